/*
 * Serializable pair of free-text notes and an integer difficulty value.
 */
import java.io.Serializable;

public class CustomWordInfo implements Serializable {
	private static final long serialVersionUID = 222920065845956627L;
	public String notes;
	public int difficulty;
	
	public CustomWordInfo(String notes, int difficulty) {
		this.notes = notes;
		this.difficulty = difficulty;
	}
}
