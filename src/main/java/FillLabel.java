/*
 * Label that shrinks its font until the text fits its width. Each paint starts from the preferred
 * size and cuts it by 5% per try (e.g. 20, 19, 18.05) until the text is narrower than the label or
 * the size drops to 5 or below. The font is replaced only when the chosen size differs from the
 * last one used.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;

public class FillLabel extends JLabel {

	private static final long serialVersionUID = -7277190674681756125L;
	float preferredSize;
	Font font;
	float lastSize = -1;
	
	public FillLabel(String text, Font font, float preferredSize) {
		super(text);
		this.preferredSize = preferredSize;
		this.font = font;
	}
	
	public void paint(Graphics g) {
		float testSize = preferredSize;
		do {
			Font testFont = font.deriveFont(testSize);
			FontMetrics metrics = g.getFontMetrics(testFont);
			if (metrics.stringWidth(getText()) < getWidth()) {
				break;
			}
			testSize *= 0.95;
		} while (testSize > 5f);
		// Resetting the font only on change avoids a new font and component update on every paint.
		if (lastSize != testSize) {
			lastSize = testSize;
			setFont(font.deriveFont(testSize));
		}
		super.paint(g);
	}
}
