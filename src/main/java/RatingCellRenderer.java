import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a difficulty, an Integer index into the colors, as a single RatingPanel circle of that
 * color.
 */
public class RatingCellRenderer implements TableCellRenderer {
	private final RatingPanel[] circles;

	public RatingCellRenderer(Color[] colors) {
		circles = new RatingPanel[colors.length];
		for (int i = 0; i < colors.length; i++)
			circles[i] = new RatingPanel(new Color[] { colors[i] }, RatingPanel.SINGLE_SELECTION);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		RatingPanel circle = circles[(Integer) value];
		circle.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return circle;
	}
}
