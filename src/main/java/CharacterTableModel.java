import javax.swing.table.DefaultTableModel;

/**
 * The List tab's model. The program adds and removes its rows; no cell is edited in place.
 */
public class CharacterTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 4470153786270346961L;

	public CharacterTableModel(Object[][] data, String[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
