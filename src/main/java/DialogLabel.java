/*
 * Panel that draws a word's characters on a red background. Sentence words are split on newlines
 * and drawn 20 px apart from y=10, other words at (30, 30), and a null word gets only the default
 * painting.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class DialogLabel extends JPanel {
	private static final long serialVersionUID = 1436179647177914630L;
	
	private Word word;
	
	public DialogLabel(Word word) {
		this.word = word;
		setBackground(Color.RED);
	}
	
	public void setWord(Word word) {
		this.word = word;
	}
	
	public void paintComponent(Graphics g) {
		if (word == null) {
			super.paintComponent(g);
			return;
		}
		if (word.isSentence) {
			String lines[] = word.characters.split("\n");
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 5, i * 20 + 10);
			}
		} else {
			g.drawString(word.characters, 30, 30);
		}
	}
}
