import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows one circle per color in a row, each DIAMETER pixels wide, and tracks which circles are
 * selected. A mouse press picks the circle at x / DIAMETER. In single mode that circle becomes the
 * only selected one, and in multiple mode it toggles. setSelected notifies the action listeners
 * only when the selection actually changes. Mouse movement keeps a hover index that paintComponent
 * uses to draw the circle under the pointer less faded.
 */
public class RatingPanel extends JPanel implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = -3240954432634668813L;
	
	//default colors, one per option
	public static final Color[] defaultColors = {
		new Color(48,95,254),
		Color.GREEN,
		Color.YELLOW,
		Color.RED
	};
	//selection modes:
	public static final int SINGLE_SELECTION = 1;
	public static final int MULTIPLE_SELECTION = 2;
	
	/**
	 * Serves as both circle size and cell width: circle i occupies x from i*20 to i*20+19.
	 */
	public static final int DIAMETER = 20;
	
	private boolean[] selected;
	private Color[] colors;
	private int selectionMode;

	ArrayList<ActionListener> actionListeners;
	
	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}
	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}
	
	//constructs a RatingPanel with the given colors.
	//if selection mode is single mode, then the first option is selected by default.
	public RatingPanel(Color[] colors, int selectionMode) {
		// At least one option is required because single mode selects index 0 at construction.
		if (colors.length == 0)
			throw new IllegalArgumentException("Must contain at least one option");
		if (selectionMode != SINGLE_SELECTION && selectionMode != MULTIPLE_SELECTION) {
			throw new IllegalArgumentException("Invalid selection mode; Must be SINGLE_SELECTION or MULTIPLE_SELECTION");
		}
		actionListeners = new ArrayList<ActionListener>();
		hoverIndex = -1;
		// The caller's array is kept as given, so defaultColors is shared by every panel built
		// with it.
		this.colors = colors;
		selected = new boolean[colors.length];
		this.selectionMode = selectionMode;
		if (selectionMode == SINGLE_SELECTION) {
			selected[0] = true;
		}
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	public RatingPanel(int selectionMode) {
		this(defaultColors, selectionMode);
	}

	@Override
	public Dimension getPreferredSize() {
		// Width is one cell per option, so the four default colors give 80 by 20.
		return new Dimension(DIAMETER * colors.length, DIAMETER);
	}
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(DIAMETER * colors.length, DIAMETER);
	}
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(DIAMETER * colors.length, DIAMETER);
	}
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final boolean enabled = isEnabled();
		for (int i = 0; i < colors.length; i++) {
			final int offset;
			//enabled and selected
			if (enabled && selected[i]) {
				g.setColor(colors[i]);
				offset = 0;
			}
			//enabled and hovering
			else if (enabled && hoverIndex == i) {
				// Hover uses alpha 80 and the resting state uses alpha 50. A disabled panel draws
				// every circle faded, selected or not.
				g.setColor(new Color(colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), 80));
				offset = 1;
			}
			//otherwise (disabled | (not-selected && not hovering))
			else {
				g.setColor(new Color(colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), 50));
				offset = 2;
			}
			// Offset 0 gives a 19-pixel circle and offset 2 gives x = i*20+2 with size 15. The -1
			// keeps the outline inside the cell, because drawOval covers width+1 pixels.
			g.fillOval(i * DIAMETER + offset, offset, DIAMETER-1-(offset<<1), DIAMETER-1-(offset<<1));
			g.setColor(Color.BLACK);
			g.drawOval(i * DIAMETER + offset, offset, DIAMETER-1-(offset<<1), DIAMETER-1-(offset<<1));
		}
	}
	public static void main(String arg[]) {
		JFrame f = new JFrame();
		f.setLayout(new FlowLayout());
		RatingPanel r = new RatingPanel(SINGLE_SELECTION);
		r.setSelected(2, true);
		f.add(r);
		f.add(new JButton("Button!"));
		f.add(new RatingPanel(MULTIPLE_SELECTION));
		f.pack();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		
	}
	/**
	 * Single mode ignores the boolean argument: index becomes the only true entry, and an index
	 * outside the range clears them all. Multiple mode sets just that entry. Listeners receive one
	 * event, with id 0 and command "changed", after the whole update.
	 */
	public void setSelected(int index, boolean selected) {
		boolean fireEvent = false;
		switch (selectionMode) {
		case SINGLE_SELECTION:
			for (int i = 0; i < this.selected.length; i++) {
				boolean val = i == index;
				if (this.selected[i] != val) {
					this.selected[i] = val;
					fireEvent = true;
				}
			}
			break;
		case MULTIPLE_SELECTION:
			if (this.selected[index] != selected) {
				this.selected[index] = selected;
				fireEvent = true;
			}
			break;
		}
		repaint();
		if (fireEvent) {
			ActionEvent e = new ActionEvent(this, 0, "changed");
			for (ActionListener l: actionListeners) l.actionPerformed(e);
		}
	}
	@Override
	public void mouseEntered(MouseEvent e) {
	}
	@Override
	public void mouseExited(MouseEvent e) {
		setHoverIndex(-1);
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		// Integer division maps x 45 to circle 2. Pressing the already selected circle in single
		// mode changes nothing and fires no event.
		int square = ev.getX()/DIAMETER;
		if (square < 0 || square >= colors.length) 
			return;
		switch (selectionMode) {
		case SINGLE_SELECTION:
			setSelected(square, true);
			break;
		case MULTIPLE_SELECTION:
			setSelected(square, !selected[square]);
			break;
		}
		
	}
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	/**
	 * Returns the lowest selected index, or -1 when none is selected.
	 */
	int getSelectedIndex() {
		for (int i = 0; i < selected.length; i++) {
			if (selected[i])
				return i;
		}
		return -1;
	}
	boolean isSelectedIndex(int index) {
		return selected[index];
	}
	@Override
	public void mouseDragged(MouseEvent ev) {
	}
	@Override
	public void mouseMoved(MouseEvent ev) {
		int square = ev.getX()/DIAMETER;
		// Positions beyond the last circle give -1, which clears the hover highlight.
		if (square < 0 || square >= colors.length) 
			square = -1;
		setHoverIndex(square);
	}
	private void setHoverIndex(int hoverIndex) {
		// Repainting only when the index changes avoids a repaint for every move inside one
		// circle.
		if (hoverIndex != this.hoverIndex) {
			this.hoverIndex = hoverIndex;
			repaint();
		}
	}
	/**
	 * -1 means no circle is under the pointer. The constructor sets it before the mouse listeners
	 * are attached.
	 */
	private int hoverIndex;
}
