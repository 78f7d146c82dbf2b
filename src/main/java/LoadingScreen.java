import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LoadingScreen extends JFrame {
	private JLabel status;
	
	private static final long serialVersionUID = 3512993479481687969L;

	public LoadingScreen() {
		setSize(300, 100);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		status = new JLabel("Loading");
		status.setAlignmentX(CENTER_ALIGNMENT);
		status.setAlignmentY(CENTER_ALIGNMENT);
		// The fillers pad the label vertically so it sits near the middle of the 100-high window.
		p.add(new Box.Filler(new Dimension(1,1), new Dimension(1,20), new Dimension(1,50)));
		p.add(status);
		p.add(new Box.Filler(new Dimension(1,1), new Dimension(1,20), new Dimension(1,50)));
		setContentPane(p);
		// Swing only allows this before the frame is displayable, so it has to stay in the
		// constructor before the frame is shown.
		setUndecorated(true);
		// Closing the loading screen ends the whole application.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Comes after setSize, so the final size is centered on the screen.
		setLocationRelativeTo(null);
	}
	
	/**Set the message being displayed on this screen.
	 * @param   message   New message to display.
	 */
	void setMessage(final String message) {
	    //This can be called from any thread, so use the Swing thread to actually make the GUI change happen.
	    SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            status.setText(message);
            repaint();
          }
        });
	}
	
	//Draw window edge through personal window decoration.
	@Override
	public void paint(Graphics g) {
	  // The content is painted first, so the border is drawn on top of it.
	  super.paint(g);

	  g.setColor(Color.BLACK);
	  // drawRect covers width + 1 pixels, so subtracting 1 keeps the outer line inside the window.
	  g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	  g.setColor(Color.GRAY);
	  g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
	}
}
