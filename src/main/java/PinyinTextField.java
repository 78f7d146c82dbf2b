import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PinyinTextField extends JTextField {
	private static final long serialVersionUID = -3298477179173887052L;
	
	/**
	 * Rows hold u, ü, i, o, e, a, then the same six in uppercase. getPriority depends on this row
	 * order and on each uppercase row sitting exactly six rows after its lowercase one. Within a
	 * row, the position is the tone minus one.
	 */
	private static String[] vowels = {
		"ūúŭùu", // tones 1-4, then the toneless letter
		"ǖǘǚǜü",
		"īíĭìi",
		"ōóŏòo",
		"ēéĕèe",
		"āáăàa",
		"ŪÚŬÙU",
		"ǕǗǙǛÜ",
		"ĪÍĬÌI",
		"ŌÓŎÒO",
		"ĒÉĔÈE",
		"ĀÁĂÀA",
	};
	//put greedy endings at the top.
	//This is an ordered set.
	private static String[] endings = {
		"iang","iong","uang","ueng","yang","ying","yong","yuan",
		"ang","eng","ong","iao","ian","ing","uai","uan","üan","yao","you","yan","yin","yue","yun",
		"ai","ei","ao","ou","an","en","ia","ie","iu","ya","ye","yo","yu","wo","in","ua","uo","ui","un","üe","ün","er",
		"a","o","e","i","u","ü",
	};
	
	public PinyinTextField() {
		super();
	}
	public PinyinTextField(String text) {
		super(text);
	}
	
	/**
	 * Turns number-marked text into tone-marked text, e.g. "hao3" gives "hăo". v and V become ü
	 * and Ü, and each digit 1-5 is removed once its tone is placed; 5 leaves the syllable
	 * toneless.
	 */
	public static String numberedToUnicoded(String numbered) {
		numbered = numbered.replaceAll("v", "ü");
		numbered = numbered.replaceAll("V", "Ü");
		
		for (int i = 0; i < numbered.length(); i++) {
			char c = numbered.charAt(i);
			if (c >= '1' && c <= '5') {
				int tone = c - '0'; // 1-5
				// Spaces and other non-letters do not stop this search, so a digit with no vowel
				// in its own word tones the last vowel before it.
				int j = i-1;
				//iterate over all letters in previous pinyin word
				while (j >= 0) {
					c = numbered.charAt(j);
					if (isVowel(c))
						break;
					
					j--;
				}
				//if there isn't a preceding vowel, throw it on the first letter of the word
				if (j < 0 && i > 0)
					j = 0;
				// With no vowel anywhere before the digit, j is 0 and the character there is a
				// consonant that setTone leaves unchanged, so the digit is only dropped. A digit
				// that starts the text keeps j at -1 and is dropped too.
				int k = j-1;
				// Only toneless vowels extend the run, so a vowel toned by an earlier digit ends
				// it and that syllable is left alone. For "hao3", k stops at 'h' and the run is
				// "ao".
				while (k >= 0) {
					c = numbered.charAt(k);
					//break if the character isn't a vowel
					//or if it is a vowel and isn't 5th tone;
					//this means k is one before the beginning of the vowel run
					if (!isVowel(c) || getTone(c) != 5)
						break;
					
					k--;
				}
				//k is now the start of the vowel run
				k++;
				if (k < 0)
					k = 0;
					
				// The digit at i is dropped here, so the string shrinks by one.
				numbered = numbered.substring(0, k) + setTone(numbered.substring(k, j+1), tone) + numbered.substring(j+1, i) + numbered.substring(i+1);
			}
		}
		return numbered;
	}
	
	//converts the string to the pinyin format with number-appended tones
	//unrecognized characters are copied verbatim
	//recognized character strings run together are split up as such:
	//	each pinyin syllable is given its own number-appended tone at the end.
	private static String unicodedToNumbered(String unicoded) {
		// Example: "zhōngguó" gives "zhong1guo2". Initials are copied one letter at a time until
		// an ending matches, and a toneless syllable gets no digit.
		String numbered = "";
		while (unicoded.length() > 0) {
			char c = unicoded.charAt(0);
			if (!isLetter(c)) {
				numbered += c;
				unicoded = unicoded.substring(1);
				continue;
			}
			//is a letter; get syllbale
			int i = 1;
			while (i < unicoded.length() && isLetter(unicoded.charAt(i)))
				i++;
			String letters = unicoded.substring(0, i);
			// pinyin is the lowercase, toneless copy used for matching. It stays index-aligned
			// with letters, whose original case and tone marks are what get written out.
			String pinyin = setTone(letters, 5).toLowerCase();
			parts:
			while (pinyin.length() > 0) {
				int end = -1;
				search:
				for (int i2 = 0; i2 < pinyin.length() && end == -1; i2++) {
					// The first matching ending wins, so longer endings must come before their
					// prefixes in endings, e.g. "ang" before "an".
					for (String ending: endings) {
						if (pinyin.startsWith(ending)) {
							end = i2 + ending.length();
							break search;
						}
					}
				}
				if (end == -1) {
					numbered += letters.charAt(0);
					letters = letters.substring(1);
					pinyin = pinyin.substring(1);
					continue parts;
				}
				String part = letters.substring(0, end);
				// The tone is read from the original letters before they are stripped.
				int tone = getTone(part);
				letters = letters.substring(end);
				pinyin = pinyin.substring(end);
				numbered += setTone(part, 5);
				if (tone != 5)
					numbered += tone;
			}
			unicoded = unicoded.substring(i);
		}
		// ü is written back as v, the same spelling numberedToUnicoded accepts.
		return numbered.replace('ü', 'v').replace('Ü', 'V');
	}
	
	public void processKeyEvent(KeyEvent e) {
		// An Alt-modified key skips all handling below, so Alt with a digit, v or colon types that
		// character literally.
		if ((e.getModifiers() & (KeyEvent.ALT_MASK | KeyEvent.ALT_DOWN_MASK)) != 0) {
			//strip altModifier
			KeyEvent unAlted = new KeyEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers() & ~(KeyEvent.ALT_MASK | KeyEvent.ALT_DOWN_MASK), e.getKeyCode(), e.getKeyChar());
			super.processKeyEvent(unAlted);
			return;
		}
		// The digit is consumed for every key event that carries it and is never inserted. setTone
		// strips any existing tone first, so applying the same digit again yields the same text.
		int tone = e.getKeyChar() - '0';
		//is numeral
		if (tone >= 1 && tone <= 5) {
			String text = getText();
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			if (selStart != selEnd) {
				text = text.substring(0, selStart) + text.substring(selEnd);
				setText(text);
				setCaretPosition(selStart);
			}
			int i = selStart - 1;
			boolean foundVowel = false;
			
			// Unlike numberedToUnicoded, this search stays inside the word left of the caret. With
			// no vowel there, the key only deletes the selection.
			while (i >= 0) {
				char c = text.charAt(i);
				if (isVowel(c)) {
					foundVowel = true;
					break;
				}
				//stop looking once a non-letter is reached
				if (!isLetter(c)) {
					break;
				}
				i--;
			}
			if (foundVowel) {
				//done on first iteration so we don't go over the vowel
				i--;
				// Walks back over the whole vowel run, toned or not, and the next loop finds its
				// end. With the caret after "hao", the run "ao" becomes "ăo".
				while (i >= 0) {
					char c = text.charAt(i);
					if (!isVowel(c)) {
						i++;
						break;
					}
					i--;
				}
				//if there isn't a preceding non-vowel, start at the first letter
				if (i < 0)
					i = 0;
				int vowelStart = i;
				int j = vowelStart;
				while (j < text.length()) {
					char c = text.charAt(j);
					if (!isVowel(c)) {
						break;
					}
					j++;
				}
				text = text.substring(0, vowelStart) + setTone(text.substring(vowelStart, j), tone) + text.substring(j);
				setText(text);
				//restore selection
				setSelectionStart(selStart);
				setSelectionEnd(selStart);
			}
		}
		else if (e.getKeyChar() == 'v') {
			// Plain v and V always type ü and Ü here; a literal v needs Alt.
			e.setKeyChar('ü');
			e.setKeyCode(252); // code point of 'ü'
			super.processKeyEvent(e);
		}
		else if (e.getKeyChar() == 'V') {
			e.setKeyChar('Ü');
			e.setKeyCode(220); // code point of 'Ü'
			super.processKeyEvent(e);
		}
		else if (e.getKeyChar() == ':') {
			String text = getText();
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			if (selStart != selEnd) {
				text = text.substring(0, selStart) + text.substring(selEnd);
				setText(text);
				setSelectionStart(selStart);
				setSelectionEnd(selStart);
			}
			// The colon itself is never inserted. A u just before the caret becomes ü with the
			// same tone, e.g. "lŭ" becomes "lǚ".
			if (selStart > 0) {
				//if previous character is u, attempt to make it u:
				char c = text.charAt(selStart - 1);
				char c2 = setTone(c, 5);
				if (c2 == 'u' || c2 == 'U') {
					int uTone = getTone(c);
					c = setTone(c2 == 'u' ? 'ü':'Ü', uTone);
					text = text.substring(0, selStart - 1) + c + text.substring(selStart);
					setText(text);
					//restore the caret; any selection was deleted above
					setSelectionStart(selStart);
					setSelectionEnd(selStart);
				}
			}
		}
		else {
			super.processKeyEvent(e);
		}
	}
	
	//priority: a > e > o > (u, ü, i)
	private static int getPriority(char c) {
		// Uppercase rows map onto their lowercase rows via i % 6, giving a 5, e 4, o 3, and 2 for
		// u, ü and i. A non-vowel gets -1.
		for (int i = 0; i < vowels.length; i++) {
			String vset = vowels[i];
			if (vset.indexOf(c) >= 0) {
				i = i % 6;
				//u, ü and i share the lowest priority
				if (i <= 2)
					return 2;
				return i;
			}
		}
		return -1;
	}
	//tone accepts [1,5]
	private static char setTone(char c, int tone) {
		// A non-vowel is returned unchanged for any tone; tone 5 yields the toneless letter.
		assert tone >= 1 && tone <= 5;
		for (int i = 0; i < vowels.length; i++) {
			String vset = vowels[i];
			if (vset.indexOf(c) >= 0)
				return vowels[i].charAt(tone-1);
		}
		return c;
	}
	//returns [1,5]
	//not a vowel counts as toneless
	private static int getTone(char c) {
		for (int i = 0; i < vowels.length; i++) {
			String vset = vowels[i];
			int tone = vset.indexOf(c);
			if (tone >= 0)
				return tone+1;
		}
		return 5;
	}
	private static int getTone(String str) {
		// The first toned letter decides; a string with no toned letter counts as tone 5.
		for (int i = 0; i < str.length(); i++) {
			int tone = getTone(str.charAt(i));
			if (tone != 5)
				return tone;
		}
		return 5;
	}
	
	private static boolean isVowel(char c) {
		for (int i = 0; i < vowels.length; i++) {
			String vset = vowels[i];
			if (vset.indexOf(c) >= 0)
				return true;
		}
		return false;
	}
	private static boolean isLetter(char c) {
		// Toned letters and ü count as letters, as well as plain A-Z.
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || isVowel(c))
			return true;
		return false;
	}
	
	//strips all tones, then puts the given tone on the highest-priority vowel
	//(on ties, the later vowel wins)
	private static String setTone(String pinyin, int tone) {
		// e.g. "uai" with tone 4 gives "uài", and "iu" with tone 4 gives "iù" because the later of
		// two equal vowels wins.
		StringBuilder sb = new StringBuilder();
		int maxPriority = -1, maxPriorityIndex = -1;
		for (int i = 0; i < pinyin.length(); i++) {
			char c = setTone(pinyin.charAt(i), 5);
			sb.append(c);
			int priority = getPriority(c);
			// Non-vowels score -1, equal to the starting maximum, so they pass this test too. A
			// string with no vowel picks its last letter, which setTone leaves unchanged. Only an
			// empty string leaves the index at -1.
			if (priority >= maxPriority) {
				maxPriority = priority;
				maxPriorityIndex = i;
			}
		}
		if (maxPriorityIndex >= 0) {
			char c = setTone(sb.charAt(maxPriorityIndex), tone);
			sb.setCharAt(maxPriorityIndex, c);
		}
		return sb.toString();
	}
	
	public static void main(String arg[]) {
		JFrame f = new JFrame();
		final PinyinTextField t = new PinyinTextField();
		final JLabel l = new JLabel(" ");
		t.setFont(new Font("Dialog", Font.PLAIN, 18));
		f.add(t, BorderLayout.NORTH);
		f.add(l, BorderLayout.CENTER);
		JButton b = new JButton("ToNumbers");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Shows the field text converted to digits and then back to tone marks.
				String numbered = unicodedToNumbered(t.getText());
				String s = "\"" + numbered + "\"";
				String unicoded = numberedToUnicoded(numbered);
				l.setText(s + "  \"" + unicoded + "\"");
			}
		});
		f.add(b, BorderLayout.SOUTH);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
	
	//returns the converted string of this PinyinTextField
	public String getNumberedText() {
		return unicodedToNumbered(getText());
	}
}
