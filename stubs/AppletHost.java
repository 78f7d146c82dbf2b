import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * Stand-in applet viewer (not part of the program), as no registry serves one for this Java. It
 * does the viewer's part only: creates the applet class named first on the command line, gives it
 * a stub and a context whose document and code base are the URL given second (else the working
 * directory), puts it in a frame, and calls init and start.
 * <p>
 * Usage: java AppletHost TestBed [document base URL]
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Applet applet;
	private final URL base;

	AppletHost(Applet applet, URL base) {
		this.applet = applet;
		this.base = base;
	}

	public static void main(String[] arguments) throws Exception {
		URL base = arguments.length > 1 ? new URL(arguments[1]) : new File("").getAbsoluteFile().toURI().toURL();
		Applet applet = (Applet) Class.forName(arguments[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletHost(applet, base));
		JFrame frame = new JFrame(arguments[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
