import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Stand-in for the outside BareBonesBrowserLaunch class, which no registry serves: opens a URL
 * in the user's default browser, through Desktop where the platform supports it and otherwise
 * through xdg-open, and shows an error message when neither can.
 */
public class BareBonesBrowserLaunch {
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url));
			else
				new ProcessBuilder("xdg-open", url).inheritIO().start();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Could not open the web browser.\n\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
