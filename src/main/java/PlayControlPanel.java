/*
 * Draws a play triangle and a two-bar pause sign on small fixed-size buttons, shown in a demo
 * frame. main works out each shape's points in a button's own 20-by-20 pixel space from
 * CompactButton.size and passes them to the constructor. CompactButton keeps those polygons and,
 * on each paint, fills its background, fills every polygon in black, then draws a light top and
 * left edge and a darker bottom and right edge so the button looks raised.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class PlayControlPanel extends JPanel {

	private static final long serialVersionUID = 8639252155809866410L;

	public static void main(String[] arguments) {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		int h = CompactButton.size.height;
		int w = CompactButton.size.width;
		
		//play button
		int r = h/2 - 1;
		
		// The triangle's left side sits at x = w/2 - r/2 and its tip r pixels to the right. With
		// the 20-pixel size, r is 9, giving the points (6,1), (15,10) and (6,19).
		int minX = w/2-r/2;
		int maxX = minX + r;
		int minY = h/2-r;
		int maxY = h/2+r;
		Point[][] playDiagram = new Point[][] {
			new Point[] {
				new Point(minX, minY),
				new Point(maxX, h/2),
				new Point(minX, maxY),
			},
		};
		
		
		//pause button
		int l = (h-6)/4;
		minY = 3;
		maxY = h-3;
		
		// Four x positions one bar width apart make two bars with an equal gap between them. With
		// the 20-pixel size, l is 3, so the bars span x 6 to 9 and 12 to 15, from y 3 to 17.
		int p1 = w/2-3*l/2;
		int p2 = p1 + l;
		int p3 = p2 + l;
		int p4 = p3 + l;
		
		Point[][] pauseDiagram = new Point[][] {
			new Point[] {
				new Point(p1, minY),
				new Point(p2, minY),
				new Point(p2, maxY),
				new Point(p1, maxY),
			},
			new Point[] {
				new Point(p3, minY),
				new Point(p4, minY),
				new Point(p4, maxY),
				new Point(p3, maxY),
			}
		};
		f.setLayout(new FlowLayout());
		f.add(new CompactButton(playDiagram));
		f.add(new CompactButton(pauseDiagram));
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
	
	private static class CompactButton extends JPanel {
		private static final long serialVersionUID = 1722657464764485604L;
		
		private final static Color background = new Color(200,200,200);
		private final static Color highlight = new Color(255,255,255);
		private final static Color shadow = new Color(150, 150, 150);
		public static final Dimension size = new Dimension(20, 20);
		
		//each Point[] is one polygon
		Point[][] diagram;
	
		public CompactButton(Point[][] diagram) {
			this.diagram = diagram;
		}
		
		@Override
		public void paint(Graphics g) {
			g.setColor(background);
			g.fillRect(0, 0, getWidth() + 1, getHeight() + 1);
	
			g.setColor(Color.BLACK);
			for (Point[] d: diagram) {
				int[] x = new int[d.length], y = new int[d.length];
				for (int i = 0; i < d.length; i++) {
					x[i] = d[i].x;
					y[i] = d[i].y;
				}
				g.fillPolygon(x, y, d.length);
			}
			
			// Light top and left edges against shadowed bottom and right edges give the raised
			// look.
			g.setColor(highlight);
			g.drawLine(0, 0, 0, getHeight());
			g.drawLine(0, 0, getWidth(), 0);
			
			g.setColor(shadow);
			g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
			g.drawLine(getWidth()-1, 0, getWidth()-1, getHeight());
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Each call returns a new Dimension, so a caller that changes it does not alter the
			// shared size.
			return new Dimension(size);
		}
		@Override
		public Dimension getMaximumSize() {
			return new Dimension(size);
		}
		@Override
		public Dimension getMinimumSize() {
			return new Dimension(size);
		}
	}
}
