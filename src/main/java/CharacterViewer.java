/*
 * Animates the writing of one character. The constructor wraps each stroke's curve list in a
 * CompoundBezierCurve. start() sets the CharacterPlayer and launches a thread whose run() raises
 * the shared progress value toward the total drawn length and repaints each time. paint() spends
 * that progress across the strokes in order, and a gap between strokes costs a fixed pause. When
 * the animation ends without stop() having been called, run() hands control back through
 * player.next(); a viewer built from null curves draws a crossed box and calls next() at once.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class CharacterViewer extends JPanel implements Runnable {
	
	/**
	 * Null when the viewer was built from null curves, which makes paint() draw the placeholder
	 * and run() skip the animation.
	 */
	List<CompoundBezierCurve> strokes;
	private static final long serialVersionUID = -823609590733805945L;
	/**
	 * run() keeps looping only while this still refers to its own thread, so stop() or a new
	 * start() ends the old loop and keeps it from calling player.next().
	 */
	volatile Thread thread = null;
	/**
	 * Progress units spent as a pause whenever a stroke starts 0.01 or more away from where the
	 * previous stroke ended.
	 */
	static double progressBetweenStrokes = .5;
	
	/**
	 * Kept within [0, total length] because run() clamps it, and only paint() reads it.
	 */
	double progress; //lower bound at 0, upper bound at total length
	CharacterPlayer player;

	/**
	 * The early return on null leaves the preferred size and opacity at their defaults.
	 */
	public CharacterViewer(List<List<BezierCurve>> curves) {
		if (curves == null) {
			strokes = null;
			return;
		}
		strokes = new ArrayList<CompoundBezierCurve>();
		for (List<BezierCurve> list : curves) {
			strokes.add(new CompoundBezierCurve(list));
		}
		setPreferredSize(new Dimension(200,200));
		this.setOpaque(true);
	}
	
	/**
	 * Reads big-endian binary: an int character count, then per character a char and an int stroke
	 * count, then per stroke an int curve count followed by 8 doubles per curve, passed in order
	 * to the BezierCurve constructor. On an IOException the trace is printed and the characters
	 * read so far are returned.
	 */
	public static Map<Character, List<List<BezierCurve>>> loadLibrary(String file) {
		Map<Character, List<List<BezierCurve>>> strokeLibrary = new HashMap<Character, List<List<BezierCurve>>>();

		try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int cCount = d.readInt();
			for (int c = 0; c < cCount; c++) {
				char ch = d.readChar();
				int sCount = d.readInt();
				List<List<BezierCurve>> characterStrokes = new ArrayList<List<BezierCurve>>();
				for (int s = 0; s < sCount; s++) {
					List<BezierCurve> stroke = new ArrayList<BezierCurve>();
					int curveCount = d.readInt();
					for (int curve = 0; curve < curveCount; curve++) {
						stroke.add(new BezierCurve(d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble()));
					}
					characterStrokes.add(stroke);
				}
				strokeLibrary.put(ch, characterStrokes);
			}
			
			return strokeLibrary;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strokeLibrary;
	}
	/**
	 * Stroke coordinates are multiplied by this, so unit-range points fill a square whose side is
	 * the panel's shorter dimension.
	 */
	double getCharacterScale() {
		return Math.min(getWidth(), getHeight()); //TODO custom-sized panels
	}

	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		
		if (strokes != null) {	
			g.setColor(Color.BLACK);
			Stroke oldStroke = g2d.getStroke();
			g2d.setStroke(new BasicStroke(3.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
			
			// Example: strokes of length 0.8 and 0.6 with a gap between them and progress 1.5. The
			// first stroke is drawn whole, leaving 0.7, the gap takes 0.5, and the second stroke
			// is drawn to 0.2/0.6, about a third.
			double lengthLeft = progress;
			double len;
			
			int currentStroke = 0;
			Point2D lastPoint = null; 
			while(lengthLeft > 0 && currentStroke < strokes.size()) {
				CompoundBezierCurve c = strokes.get(currentStroke);
				
				// This gap test must stay the same as the one in run(), or the total length and
				// the drawn length will disagree.
				if (lastPoint != null && lastPoint.distance(c.startPoint()) >= .01) {
					lengthLeft -= progressBetweenStrokes;
					if (lengthLeft < 0) {
						break;
					}
				}
				lastPoint = c.endPoint();
				
				len = c.getLength();
				
				// Caps the fraction at 1, because CompoundBezierCurve.paint throws above 1.
				if (lengthLeft > len) {
					c.paint(g, 1.0d, getCharacterScale());
				} else {
					c.paint(g, lengthLeft / len, getCharacterScale());
				}
				lengthLeft -= len;
				currentStroke++;
				
			}
			g2d.setStroke(oldStroke);
			return;
		}
		
		// Placeholder drawn when there are no strokes: the border plus both diagonals.
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawLine(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawLine(0, getHeight() - 1, getWidth() - 1, 0);
	}

	public void run() {
		if (strokes == null) {
			player.next();
			return;
		}
		//how weird am i to just use length to calc percent? must be the wacky equations of order whatever
		double totalLen = 0;
		Point2D lastPoint = null;
		
		for (CompoundBezierCurve c : strokes) {
			totalLen += c.getLength();
			Point2D start = c.startPoint();
			Point2D end = c.endPoint();
			// Adds the same inter-stroke pause that paint() subtracts, so progress reaching
			// totalLen means everything is drawn.
			if (lastPoint != null && lastPoint.distance(start) >= 0.01) {
				//need to make a pause
				totalLen += progressBetweenStrokes;
			}
			lastPoint = end;
		}
		
		Thread thisThread = Thread.currentThread();
		do {
			//when all stroke order stuff fails, just use progress bars ;)
			progress += .2;
			// The clamp makes the final frame show every stroke complete and ends the loop.
			if (progress > totalLen) {
				progress = totalLen;
			}
			repaint();
			try {
				// The 0.2 step every 50 ms advances drawing by about 4 length units per second.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			
		} while( progress < totalLen && thread == thisThread);
		// Skipped after stop() or a restart, so only the thread that is still current advances the
		// player.
		if (thread == thisThread) {
			player.next();
		}
	}
    /**
     * The player is stored before the thread starts because run() calls player.next() on it.
     */
    public void start(CharacterPlayer player) {
    	this.player = player;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
    	thread = null;
    }
	
	public static void main(String[] arguments) {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		Map<Character, List<List<BezierCurve>>> library = loadLibrary("strokes.dat");
		// Shows whichever character the HashMap iterates first, and throws if the library is
		// empty.
		CharacterViewer viewer = new CharacterViewer(library.entrySet().iterator().next().getValue());
		f.add(viewer);
		
		f.pack();
		f.setVisible(true);
		CharacterPlayer player = new CharacterPlayer();
		player.add(viewer);
		player.start();
	}
		
}
