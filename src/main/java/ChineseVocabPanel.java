/*
 * A Swing flashcard panel for studying Chinese vocabulary, plus a main method that refreshes data
 * files from a download source, loads the lessons and opens the window. Checking lessons builds a
 * combined lesson, and nextWord walks through it one word at a time. For each word it steps
 * through the selected display mode and skips words hidden by the difficulty and word/sentence
 * filters, and makeDisplayPanel draws what is shown. The NoteManager holds each word's notes and
 * difficulty and is shared by the flashcard rating, the list table and the filters. The rearrange
 * tab draws its sentences from the same filtered lesson. The constructor must build the GUI before
 * creating the NoteManager and must select the first lesson last, because that selection runs the
 * whole lesson-loading path.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class ChineseVocabPanel extends JPanel implements ActionListener, ItemListener, ListSelectionListener, WindowListener {
	private static final long serialVersionUID = 410296757248657165L;

	JLabel lblEnglish;
	JLabel lblPinyin;
	JPanel wordHolder;
	JButton cmdSound;
	JCheckBox chkPinyin;
	JCheckBox chkEnglish;
	JCheckBox chkRandomize;
	JCheckBox chkDrawStrokes;
	PinyinTextField txtSearch;
	JTextArea txtNotes;
	JButton cmdSearch;
	JButton cmdBackToLesson;
	JButton cmdNext;
	JButton cmdPrevious;
	JComboBox cboMode;
	RatingPanel wordRating;
	RatingPanel difficultyFilter;
	JRadioButton words;
	JRadioButton sentences;
	JRadioButton both;
	ClipPlayer player;
	JTabbedPane tabs;
	JButton newRearrangeSentence;
	JButton showRearrangerAnswer;
	JMenuItem mnuPrint;
	JMenuItem mnuExit;
	JMenuItem mnuHelp;
	JMenuItem mnuAbout;
	JTable listTable;
	CharacterTableModel listTableModel;
	CharacterPlayer charPlayer;
	/**
	 * Characters whose stroke animation is currently playing; if the next panel shows the same
	 * characters, the running animation panel is reused instead of restarted.
	 */
	String playingCharacters = "";
	/**
	 * Animation panel for playingCharacters, handed back by makeDisplayPanel when the characters
	 * match.
	 */
	JPanel playingCharactersPanel = null;

	/**
	 * When set, the character font is read from the applet class's resources instead of a file in
	 * the working directory.
	 */
	public static Applet applet = null;

	List<Lesson> allLessons = null;
	/**
	 * One checkbox per lesson in the left column; itemStateChanged finds the changed lesson by
	 * comparing the event source against these boxes.
	 */
	Map<Lesson, JCheckBox> lessonCheck = null;
	NoteManager noteManager;
	/**
	 * The lesson being studied: either the merge of all checked lessons or a set of search
	 * results.
	 */
	Lesson currentLesson = null;
	/**
	 * Null means nothing is shown yet, which makes nextWord restart the iteration and pick a fresh
	 * word.
	 */
	Word currentWord = null;
	
	/**
	 * Point size of the character font and the side, in pixels, of each stroke viewer.
	 */
	private static final int characterSize = 130;
    Font characterFont;
    
    /**
     * Strokes for each character, each stroke being a list of curves; makeDisplayPanel looks up
     * every character of a word here.
     */
    Map<Character,List<List<BezierCurve>>> strokes;
    DownloadManager download;
    JLabel downloadStatus;
    
    public static final String TEXT_ENCODING = "UTF-8";
	
	/**
	 * A font that fails to load is replaced by Dialog at size 1; either way the result is derived
	 * to characterSize, so the fallback is also 130 points.
	 */
	public static Font getCharacterFont() {
		Font characterFont;
		try {
			if (applet != null) characterFont = Font.createFont(Font.TRUETYPE_FONT, applet.getClass().getResourceAsStream("simkai.ttf"));
			else characterFont = Font.createFont(Font.TRUETYPE_FONT, new File("simkai.ttf"));
		} catch(FontFormatException e) {
			e.printStackTrace();
			characterFont = new Font("Dialog", Font.PLAIN, 1); // Use backup
		} catch(IOException e) {
			e.printStackTrace();
			characterFont = new Font("Dialog", Font.PLAIN, 1); // Use backup
		}
		return characterFont.deriveFont((float) characterSize);
	}
	
	/**
	 * Each mode is a sequence of steps that Next and Previous move through for one word before
	 * going on to the next word. In each step, every part is set to ALWAYS, NEVER or USE_SETTING
	 * (follow the matching checkbox, combined through DisplayMode.showFor), and one flag decides
	 * whether sound plays when the step is reached.
	 */
	DisplayMode[] displayModes = new DisplayMode[] {
		new DisplayMode("Browse",
			new DisplayMode.Step(DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.NEVER)),
		new DisplayMode("Dictation",
			new DisplayMode.Step(DisplayMode.NEVER, DisplayMode.NEVER, DisplayMode.NEVER, DisplayMode.ALWAYS),
			new DisplayMode.Step(DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.NEVER)),
		new DisplayMode("From English",
			new DisplayMode.Step(DisplayMode.NEVER, DisplayMode.NEVER, DisplayMode.ALWAYS, DisplayMode.USE_SETTING),
			new DisplayMode.Step(DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.ALWAYS, DisplayMode.ALWAYS)),
		new DisplayMode("From Character",
			new DisplayMode.Step(DisplayMode.ALWAYS, DisplayMode.NEVER, DisplayMode.NEVER, DisplayMode.NEVER),
			new DisplayMode.Step(DisplayMode.ALWAYS, DisplayMode.USE_SETTING, DisplayMode.USE_SETTING, DisplayMode.ALWAYS))
	};
	
	/**
	 * The mode starts as Browse, which has a single step; modeStep indexes mode.steps.
	 */
	DisplayMode mode = displayModes[0];
	int modeStep = 0;
	Rearranger rearranger;
	/**
	 * Sentences from the current lesson that pass the difficulty filter, iterated in random order
	 * for the rearranger.
	 */
	Lesson rearrangeLesson;

	public ChineseVocabPanel(List<Lesson> lessons, String[] urls, JMenuBar menuBar) {
		characterFont = getCharacterFont();
		strokes = CharacterViewer.loadLibrary("strokes.dat");
		charPlayer = new CharacterPlayer();
		player = new ClipPlayer();
		allLessons = lessons;
		// Opens and closes each non-sentence word's audio file only to report the missing ones on
		// the console; no state changes.
		for (Lesson l : allLessons)
			for (Word w : l.getWords()) {
				if (w.isSentence) continue;
				String file = ClipPlayer.getAudioFileName(w);
				try {
					FileInputStream in = new FileInputStream(file);
					try {
						in.close();
					} catch (IOException e) {}
				} catch(FileNotFoundException e) {// Don't ignore
					System.out.println("Could not find: " + file);
				}
			}
		// initGUI creates txtNotes and wordRating, which the NoteManager on the next line needs.
		initGUI(lessons, menuBar);
	    noteManager = new NoteManager(txtNotes, wordRating);
	    // Print layout uses the character font at 50 points and reads notes from the NoteManager.
	    Lesson.setPrintData(characterFont.deriveFont(50.0f), new Font("Dialog", Font.PLAIN, 12), noteManager);
		download = new DownloadManager(urls, downloadStatus);
		// Selecting the first lesson fires itemStateChanged, which builds currentLesson and queues
		// the lesson for download, so it has to come after noteManager and download exist; an
		// empty lesson list fails here and earlier in initGUI.
		lessonCheck.get(lessons.get(0)).setSelected(true);
	}
	
	/**
	 * Advances the rearrange list and hands its word to the rearranger; makeRearrangerList must
	 * have run first.
	 */
	private void pickRearrangerWord() {
		rearrangeLesson.nextWord();
		rearranger.setWord(rearrangeLesson.getWord());
	}
	
	private void makeRearrangerList() {
		rearrangeLesson = new Lesson("Rearrange", "", "");
		for (Word word : currentLesson.getWords()) {
			// Passing true keeps only sentences whose difficulty passes the filter, whatever the
			// Words/Sentences/Both choice is.
			if (!wordFilteredOut(word, true))
				rearrangeLesson.addWord(word);
		}
		rearrangeLesson.startRandomIteration();
	}
	
	private void createBinding(int key, final String name, final JComponent component) {
		// The key without modifiers fires while any part of the window has focus; two keys given
		// the same name share one action, and the later put replaces the action with an equal one.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), name);
		
		if (component instanceof JCheckBox)
			getActionMap().put(name, new AbstractAction() {
				private static final long serialVersionUID = 5241682051141218530L;
				public void actionPerformed(ActionEvent ignored) {
					// Skipped while typing in the search or notes field, so letters such as P or K
					// reach the text instead of toggling a box.
					if (txtSearch.hasFocus() || txtNotes.hasFocus()) return;
					JCheckBox check = (JCheckBox)component;
					check.setSelected(!check.isSelected());
				}
			});
		else if (component instanceof RatingPanel) {
			// Take a bare number or the number followed by S (for state, as opposed to toggle)
			final int index = name.length() > 0 && name.charAt(0) >= '1' && name.charAt(0) <= '4' ? name.charAt(0) - '1' : 0;
			// The first digit picks the rating index and a second character of S sets it as
			// selected; for example "3S-wordrating" gives index 2, selected true, while "3-x"
			// would give selected false.
			final boolean selected = name.length() > 1 ? name.charAt(1) == 'S' : true;
			getActionMap().put(name, new AbstractAction() {
				private static final long serialVersionUID = 5241682051141218530L;
				public void actionPerformed(ActionEvent ignored) {
					if (txtSearch.hasFocus() || txtNotes.hasFocus()) return;
					RatingPanel panel = (RatingPanel)component;
					panel.setSelected(index, selected);
				}
			});
		} else {
			// Kept in a local because inside the anonymous action "this" is the action itself; the
			// new event's source is the component, so actionPerformed dispatches as if it had been
			// clicked.
			final ActionListener listener = this;
			getActionMap().put(name, new AbstractAction() {
				private static final long serialVersionUID = 5241682051141218530L;
				public void actionPerformed(ActionEvent ignored) {
					if (txtSearch.hasFocus() || txtNotes.hasFocus()) return;
					listener.actionPerformed(new ActionEvent(component, 0, ""));
				}
			});
		}
	}
	
	private void useSelectedLesson() {
		Lesson newLesson = new Lesson("Compound", "", "");
		// Words are merged in allLessons order, not in the order the boxes were checked.
		for (Lesson lesson : allLessons) {
			JCheckBox check = lessonCheck.get(lesson);
			if (check.isSelected()) newLesson.addAllWords(lesson);
		}
		currentLesson = newLesson;
		
		// A local holding the rearranger's current sentence; it is kept only if it is still in the
		// rebuilt sentence list, otherwise a new one is picked.
		Word currentWord = rearranger.getWord();
		makeRearrangerList();
		if (!rearrangeLesson.getWords().contains(currentWord)) pickRearrangerWord();
		
		updateTable();
		startIteration(currentLesson);
		// Clearing the field makes nextWord(0) restart the iteration and start at the first step.
		this.currentWord = null;
		nextWord(0);
	}
	
	void updateTable() {
		// Rows are removed from the last one down so the remaining indices stay valid during the
		// loop.
		for (int i = listTableModel.getRowCount() - 1; i >= 0; i--)
			listTableModel.removeRow(i);
		for (Word word : currentLesson.getWords()) {
			// Rows follow currentLesson order without sentences and filtered words;
			// selectedTableWord relies on this same order to map a row back to a word.
			if (word.isSentence || wordFilteredOut(word, false)) continue;
			listTableModel.addRow(new Object[]{ noteManager.get(word.characters).difficulty, word.characters, PinyinTextField.numberedToUnicoded(word.pronunciation), word.english });
		}
	}
	
	private void startIteration(Lesson lesson) {
		if (chkRandomize.isSelected()) lesson.startRandomIteration();
		else lesson.startLinearIteration();
	}
	
	/**
	 * Returns true when the word is hidden. With Words chosen, a sentence gives false ^ true =
	 * true, so it is hidden; with Sentences chosen, a plain word gives true ^ false = true.
	 */
	boolean wordFilteredOut(Word word, boolean onlySentences) {
		CustomWordInfo info = noteManager.get(word.characters);
		if (!difficultyFilter.isSelectedIndex(info.difficulty)) return true;
		if (onlySentences) return !word.isSentence;
		if (both.isSelected()) return false;
		return sentences.isSelected() ^ word.isSentence;
	}

	/** change == -1 (prev), 0 (refresh), 1 (next) */
	private void nextWord(int change) {
		// Runs past either end of the mode's steps to change word; in Dictation, with 2 steps,
		// Next at step 1 gives 2, so the step resets to 0 and the next word is picked, while
		// Previous at step 0 gives -1, so the step becomes 1 on the previous word.
		modeStep += change;
		if (currentWord == null || modeStep == mode.steps.length || modeStep == -1) {
			if (modeStep == -1) modeStep = mode.steps.length - 1;
			else modeStep = 0;
			// Stores the text area's notes for the word being left before the NoteManager switches
			// to another.
			noteManager.saveNotes();
			boolean wasNull = currentWord == null;
			List<Word> words = currentLesson.getWords();
			// Without at least one visible word, the do-while below would never find a word to
			// stop on.
			boolean unfilteredExists = false;
			for (Word word : words) {
				if (!wordFilteredOut(word, false)) {
					unfilteredExists = true;
					break;
				}
			}
			
			if (unfilteredExists) {
				do {
					// A refresh restarts the iteration and then counts as a forward move, so the
					// first visible word is taken.
					if (change == 0) {
						startIteration(currentLesson);
						change = 1;
					} else if (change > 0)
						currentLesson.nextWord();
					else if (change < 0)
						currentLesson.prevWord();
					currentWord = currentLesson.getWord();
				} while (wordFilteredOut(currentWord, false));
			} else currentWord = null;
			
			// Coming from no word counts as a move, so a step that plays sound does so for the
			// first word.
			if (wasNull) change = 1;
		}
		
		// A plain refresh of the same word does not replay the sound.
		if (change != 0 && mode.steps[modeStep].playSound > 0) playSound();
		rebuildWordHolder();
		noteManager.switchToWord(currentWord);
		wordRating.setEnabled(currentWord != null);
		CustomWordInfo info = noteManager.get(currentWord);
		wordRating.setSelected(info.difficulty, true);
	}

	void rebuildWordHolder() {
		wordHolder.removeAll();
		// Characters have no checkbox, so their USE_SETTING always means shown; English and pinyin
		// follow their checkboxes.
		wordHolder.add(makeDisplayPanel(currentWord,
			DisplayMode.showFor(mode.steps[modeStep].characters, true),
			DisplayMode.showFor(mode.steps[modeStep].english, chkEnglish.isSelected()),
			DisplayMode.showFor(mode.steps[modeStep].pinyin, chkPinyin.isSelected())
		));
		// Re-lays out the holder after its only child was replaced.
		wordHolder.revalidate();
	}
	
	/**
	 * Builds one of three layouts: a "No word." label, a scrolling two-column sentence grid, or a
	 * single word with characters, pinyin and English. Parts that are hidden become a single
	 * space, which keeps their rows in place.
	 */
	JPanel makeDisplayPanel(Word word, boolean characters, boolean english, boolean pinyin) {
		JPanel p = new JPanel();
		if (word == null) { // No word
			p.setLayout(new BorderLayout());
			JLabel label = new JLabel("No word.");
			label.setHorizontalAlignment(JLabel.CENTER);
			p.add(label);
		} else if (word.isSentence) { // Sentence
			JPanel gridHolder = new JPanel();
			gridHolder.setLayout(new BoxLayout(gridHolder, BoxLayout.Y_AXIS));
			JLabel wordNumber = new JLabel(getLessonNumbering(word));
			wordNumber.setAlignmentX(CENTER_ALIGNMENT);
			gridHolder.add(wordNumber);
			JPanel grid = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			grid.setLayout(gridbag);
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 0.5;
			// Lines are paired by index; extra lines in the longer of the two texts are not shown.
			String[] charLines = word.characters.split("\n");
			String[] englishLines = word.english.split("\n");
			Font f = characterFont.deriveFont(30.0f);
			for (int i = 0; i < charLines.length && i < englishLines.length; i++) {
				JTextArea charLabel = new JTextArea(characters ? charLines[i] : " ");
				JTextArea englishLabel = new JTextArea(english ? englishLines[i] : " ");
				charLabel.setWrapStyleWord(true);
				englishLabel.setWrapStyleWord(true);
				charLabel.setEditable(false);
				englishLabel.setEditable(false);
				charLabel.setOpaque(false);
				englishLabel.setOpaque(false);
				charLabel.setLineWrap(true);
				englishLabel.setLineWrap(true);
				charLabel.setFont(f);
				englishLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
				// RELATIVE puts the character line in the left column and REMAINDER ends the row
				// with the English line.
				c.gridwidth = GridBagConstraints.RELATIVE;
				gridbag.setConstraints(charLabel, c);
				grid.add(charLabel);
				c.gridwidth = GridBagConstraints.REMAINDER;
				gridbag.setConstraints(englishLabel, c);
				grid.add(englishLabel);
			}
			p.setLayout(new GridLayout(1, 1));
			JScrollPane scroll = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			gridHolder.add(scroll);
			p.add(gridHolder);
		} else { // Word
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			JLabel wordNumber = new JLabel(getLessonNumbering(word));
			wordNumber.setAlignmentX(CENTER_ALIGNMENT);
			JComponent charHolder = new JPanel();
			charHolder.setLayout(new BorderLayout());
			// A null checkbox means the GUI is still being built; in stroke mode with characters
			// hidden, the character area is left empty.
			if (chkDrawStrokes == null || chkDrawStrokes.isSelected()) {
				if (characters) {
					JPanel animation;
					// Rebuilding the same word, for example after toggling English, keeps the
					// running animation instead of resetting it.
					if (!word.characters.equals(playingCharacters)) {
						charPlayer.reset();
						animation = new JPanel();
						animation.setLayout(new FlowLayout());
						for (int i = 0; i < word.characters.length(); i++) {
							char c = word.characters.charAt(i);
							// A space gets an empty stroke list; every other character is looked
							// up in the stroke library.
							CharacterViewer ch = new CharacterViewer(c == ' ' ? new ArrayList<List<BezierCurve>>() : strokes.get(c));
							ch.setPreferredSize(new Dimension(characterSize, characterSize));
							animation.add(ch);
							charPlayer.add(ch);
						}
						playingCharactersPanel = animation;
						playingCharacters = word.characters;
						charPlayer.start();
					} else {
						animation = playingCharactersPanel;
					}
					charHolder.add(animation, BorderLayout.CENTER);
					JScrollPane scroll = new JScrollPane(charHolder, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					scroll.setBorder(BorderFactory.createEmptyBorder());
					// From here on the scroll pane stands in for the holder, so it is what gets
					// added to the panel below.
					charHolder = scroll; // Kind of a hack
				}
			} else {
				JLabel lblCharacters = new FillLabel(characters ? word.characters : " ", characterFont, characterFont.getSize());
				lblCharacters.setHorizontalAlignment(JLabel.CENTER);
				charHolder.add(lblCharacters, BorderLayout.CENTER);
				lblCharacters.setFont(characterFont);
			}

			// The label fields are replaced on every rebuild and always refer to the panel shown
			// last.
			lblEnglish = new JLabel(english ? word.english : " ");
			lblEnglish.setAlignmentX(CENTER_ALIGNMENT);
			lblPinyin = new JLabel(pinyin ? PinyinTextField.numberedToUnicoded(word.pronunciation) : " ");
			lblPinyin.setFont(lblPinyin.getFont().deriveFont(25.0f));
			lblPinyin.setAlignmentX(CENTER_ALIGNMENT);
			p.add(wordNumber);
			p.add(charHolder);
			p.add(lblPinyin);
			p.add(lblEnglish);
		}
		return p;
	}
	
	List<Lesson> getLessons() { return allLessons; }
	
	/**
	 * Compares by identity, so a word in a combined or search lesson still reports its own lesson;
	 * for example, the 3rd of 20 words gives "Title, Item 3 / 20". A single space keeps the
	 * label's height when no lesson holds the word.
	 */
	String getLessonNumbering(Word word) {
		List<Lesson> lessons = getLessons();
		for (int i = 0; i < lessons.size(); i++) {
			List<Word> words = lessons.get(i).getWords();
			for (int j = 0; j < words.size(); j++)
				if (words.get(j) == word) return lessons.get(i).getTitle() + ", Item " + (j + 1) + " / " + words.size();
		}
		return " ";
	}

	/** Builds the menus and all panels of the window. */
	private void initGUI(List<Lesson> lessons, JMenuBar menuBar) {
		JMenu file = new JMenu("File");
		menuBar.add(file);
		
		mnuPrint = new JMenuItem("Print");
		file.add(mnuPrint);
		mnuPrint.addActionListener(this);
		
		mnuExit = new JMenuItem("Exit");
		file.add(mnuExit);
		mnuExit.addActionListener(this);
		
		JMenu help = new JMenu("Help");
		menuBar.add(help);
		
		mnuHelp = new JMenuItem("Help");
		help.add(mnuHelp);
		mnuHelp.addActionListener(this);
		
		mnuAbout = new JMenuItem("About");
		help.add(mnuAbout);
		mnuAbout.addActionListener(this);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel columnHolder = new JPanel();
		columnHolder.setLayout(new BoxLayout(columnHolder, BoxLayout.X_AXIS));
		columnHolder.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		JPanel lessonPanel = new JPanel();
		lessonPanel.setLayout(new BoxLayout(lessonPanel, BoxLayout.Y_AXIS));
		lessonCheck = new HashMap<Lesson, JCheckBox>();
		for (Lesson lesson : lessons) {
			JCheckBox check = new JCheckBox(lesson.getTitle());
			check.addItemListener(this);
			check.setFocusable(false);
			lessonPanel.add(check);
			lessonCheck.put(lesson, check);
		}
		JScrollPane scroll = new JScrollPane(lessonPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// A preferred height of 1 lets the box layout size the list by the space available instead
		// of by the number of lessons.
		scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, 1));
		columnHolder.add(scroll);
		
		tabs = new JTabbedPane();
		tabs.setPreferredSize(new Dimension(500, 1));
		JPanel flashcardPanel = new JPanel();
		flashcardPanel.setLayout(new BoxLayout(flashcardPanel, BoxLayout.Y_AXIS));
		wordHolder = new JPanel();
		wordHolder.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		wordHolder.setLayout(new BoxLayout(wordHolder, BoxLayout.Y_AXIS));
		wordHolder.setMinimumSize(new Dimension(150, 200));
		wordHolder.setPreferredSize(new Dimension(150, 200));
		// Placeholder with every part hidden; chkDrawStrokes is still null here, so no animation
		// is built.
		JPanel wordPanel = makeDisplayPanel(lessons.get(0).getWord(), false, false, false);
		wordHolder.add(wordPanel);
		wordPanel.setPreferredSize(new Dimension(1, 1));
		wordPanel.setMaximumSize(new Dimension(200, 400));
		flashcardPanel.add(wordHolder);
		wordHolder.setPreferredSize(new Dimension(1, 1));
		flashcardPanel.setMaximumSize(new Dimension(100, 200));
		flashcardPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		{JPanel prevNext = new JPanel();
			prevNext.setLayout(new BorderLayout());
			cmdNext = new JButton("\u21e8");
			cmdNext.addActionListener(this);
			createBinding(KeyEvent.VK_RIGHT, "next", cmdNext);
			createBinding(KeyEvent.VK_PAGE_DOWN, "next", cmdNext);
			wordRating = new RatingPanel(RatingPanel.SINGLE_SELECTION);
			wordRating.addActionListener(this);
			// Keys 1 to 4 select rating index 0 to 3 for the current word.
			createBinding(KeyEvent.VK_1, "1S-wordrating", wordRating);
			createBinding(KeyEvent.VK_2, "2S-wordrating", wordRating);
			createBinding(KeyEvent.VK_3, "3S-wordrating", wordRating);
			createBinding(KeyEvent.VK_4, "4S-wordrating", wordRating);
			cmdPrevious = new JButton("\u21e6");
			cmdPrevious.addActionListener(this);
			createBinding(KeyEvent.VK_LEFT, "previous", cmdPrevious);
			createBinding(KeyEvent.VK_PAGE_UP, "previous", cmdPrevious);
			prevNext.add(cmdPrevious, BorderLayout.WEST);
			JPanel ratingPanel = new JPanel();
			ratingPanel.add(wordRating);
			prevNext.add(ratingPanel, BorderLayout.CENTER);
			prevNext.add(cmdNext, BorderLayout.EAST);
			prevNext.setMaximumSize(new Dimension(prevNext.getMaximumSize().width, cmdNext.getPreferredSize().height));
		flashcardPanel.add(prevNext);}
		tabs.addTab("Flashcards", flashcardPanel);
		
		{DefaultTableCellRenderer characters = new FontedCellRenderer(characterFont.deriveFont(30.0f));
		DefaultTableCellRenderer pinyin = new FontedCellRenderer(new JLabel().getFont().deriveFont(15.0f));
		TableCellRenderer rating = new RatingCellRenderer(RatingPanel.defaultColors);
		pinyin.setToolTipText("Press . to hear the selection");
		listTable = new JTable() {
			private static final long serialVersionUID = 8682432184258898014L;

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// Column 0 shows difficulty as a colored rating, column 1 uses the character font,
				// column 2 larger pinyin; English uses the default renderer.
				if (column == 1) return characters;
				if (column == 2) return pinyin;
				if (column == 0) return rating;
				return super.getCellRenderer(row, column);
			}
		};
		listTable.setRowHeight(30);
		listTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listTableModel = new CharacterTableModel(new Object[][]{},
			new String[]{"", "Character", "Pinyin", "English"}
		);
		listTable.setModel(listTableModel);
		listTable.getSelectionModel().addListSelectionListener(this);
		TableColumnModel cols = listTable.getColumnModel();
		cols.getColumn(0).setMaxWidth(30);
		listTable.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent ev) {
				int col = listTable.columnAtPoint(ev.getPoint());
				int row = listTable.rowAtPoint(ev.getPoint());
				// Clicking the rating column cycles the word's difficulty
				if (col == 0) {
					String chars = (String)listTable.getModel().getValueAt(row, 1);
					CustomWordInfo info = noteManager.get(chars);
					noteManager.switchToWord(chars);
					info.difficulty = (info.difficulty + 1) % 4;
					noteManager.notes.put(chars, info);
					noteManager.saveNotes();
					listTable.getModel().setValueAt(info.difficulty, row, col);
				}
			}
			public void mouseEntered(MouseEvent ev) {}
			public void mouseExited(MouseEvent ev) {}
			public void mousePressed(MouseEvent ev) {}
			public void mouseClicked(MouseEvent ev) {}
		});
		JScrollPane p = new JScrollPane(listTable);
		p.setPreferredSize(new Dimension(p.getPreferredSize().width, 1));
		tabs.addTab("List", p);}
		
		{JPanel rearrangePanel = new JPanel();
		rearrangePanel.setLayout(new BoxLayout(rearrangePanel, BoxLayout.Y_AXIS));
		rearranger = new Rearranger(allLessons, characterFont);
		rearranger.setAlignmentX(CENTER_ALIGNMENT);
		rearrangePanel.add(rearranger);
		{JPanel controls = new JPanel();
			controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
			newRearrangeSentence = new JButton("New Sentence");
			newRearrangeSentence.addActionListener(this);
			controls.add(newRearrangeSentence);
			showRearrangerAnswer = new JButton("Show Answer");
			showRearrangerAnswer.addActionListener(this);
			controls.add(showRearrangerAnswer);
			controls.setAlignmentX(CENTER_ALIGNMENT);
			rearrangePanel.add(controls);
		}
		tabs.addTab("Rearrange", rearrangePanel);}
		
		columnHolder.add(tabs);
		tabs.addChangeListener(new ChangeListener() {
			// This method is called whenever the selected tab changes
			public void stateChanged(ChangeEvent ev) {
				int index = tabs.getSelectedIndex();
				// The flashcard tab shows the current word's notes and the list tab shows the
				// selected row's; the rearrange tab leaves the notes area as it was.
				if (index == 0) {
					noteManager.switchToWord(currentWord);
				} else if (index == 1) {
					Word word = selectedTableWord();
					noteManager.switchToWord(word);
				}
			}
		});
		columnHolder.add(Box.createRigidArea(new Dimension(5, 0)));
		JPanel rightColumn = new JPanel();
		rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
		cboMode = new JComboBox(displayModes);
		cboMode.setMaximumSize(cboMode.getPreferredSize());
		cboMode.setAlignmentX(LEFT_ALIGNMENT);
		cboMode.addItemListener(this);
		difficultyFilter = new RatingPanel(RatingPanel.MULTIPLE_SELECTION);
		// All four difficulties start selected, so the filter hides nothing at first.
		for (int i = 0; i < 4; i++)
			difficultyFilter.setSelected(i, true);
		difficultyFilter.setAlignmentX(LEFT_ALIGNMENT);
		difficultyFilter.addActionListener(this);
		cmdSound = new JButton("Sound ( . )");
		cmdSound.addActionListener(this);
		cmdSound.setMnemonic('.');
		cmdSound.setAlignmentX(LEFT_ALIGNMENT);
		createBinding(KeyEvent.VK_PERIOD, "sound", cmdSound);
		createBinding(KeyEvent.VK_F5, "sound", cmdSound);
		chkPinyin = new JCheckBox("P\u012bny\u012bn", true);
		chkPinyin.addItemListener(this);
		chkPinyin.setMnemonic('P');
		chkPinyin.setAlignmentX(LEFT_ALIGNMENT);
		createBinding(KeyEvent.VK_P, "pinyin", chkPinyin);
		chkEnglish = new JCheckBox("English (/)", true);
		chkEnglish.setMnemonic('/');
		createBinding(KeyEvent.VK_SLASH, "english", chkEnglish);
		chkEnglish.addItemListener(this);
		chkEnglish.setAlignmentX(LEFT_ALIGNMENT);
		chkRandomize = new JCheckBox("Randomize", false);
		chkRandomize.addItemListener(this);
		chkRandomize.setAlignmentX(LEFT_ALIGNMENT);
		chkDrawStrokes = new JCheckBox("Draw Strokes", false);
		chkDrawStrokes.setMnemonic('K');
		createBinding(KeyEvent.VK_K, "strokes", chkDrawStrokes);
		chkDrawStrokes.addItemListener(this);
		chkDrawStrokes.setAlignmentX(LEFT_ALIGNMENT);
        JPanel searchPanel = new JPanel();
        searchPanel.setAlignmentX(LEFT_ALIGNMENT);

        txtSearch = new PinyinTextField("");
        txtSearch.setMaximumSize(new Dimension(Short.MAX_VALUE, 
            txtSearch.getPreferredSize().height));
        txtSearch.setMinimumSize(new Dimension(100, 
            txtSearch.getPreferredSize().height));
        txtSearch.setPreferredSize(new Dimension(100, 
                txtSearch.getPreferredSize().height));
        txtSearch.addActionListener(this);
        cmdSearch = new JButton("Search");
        cmdSearch.addActionListener(this);
        cmdBackToLesson = new JButton("Back");
        cmdBackToLesson.addActionListener(this);
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.add(txtSearch);
        searchPanel.add(cmdSearch);
        searchPanel.add(cmdBackToLesson);
		rightColumn.add(cboMode);
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
		filterPanel.setAlignmentX(LEFT_ALIGNMENT);
		filterPanel.setBorder(BorderFactory.createTitledBorder("Filter"));
		filterPanel.add(difficultyFilter);
		words = new JRadioButton("Words");
		words.addActionListener(this);
		sentences = new JRadioButton("Sentences");
		sentences.addActionListener(this);
		both = new JRadioButton("Both");
		both.addActionListener(this);
		// Words is the default, so sentences start hidden from the flashcards and the table.
		words.setSelected(true);
		ButtonGroup typeFilter = new ButtonGroup();
		typeFilter.add(words);
		typeFilter.add(sentences);
		typeFilter.add(both);
		filterPanel.add(words);
		filterPanel.add(sentences);
		filterPanel.add(both);
		// These controls are left out of focus traversal, so keyboard focus stays on the buttons
		// and text fields.
		for (JComponent c : new JComponent[] { chkPinyin, chkEnglish, chkRandomize, chkDrawStrokes, words, sentences, both })
			c.setFocusable(false);
		rightColumn.add(filterPanel);
		rightColumn.add(cmdSound);
		rightColumn.add(chkPinyin);
		rightColumn.add(chkEnglish);
		rightColumn.add(chkRandomize);
		rightColumn.add(chkDrawStrokes);
		rightColumn.add(searchPanel);
		columnHolder.add(rightColumn);

		add(columnHolder);
		{JPanel notesPanel = new JPanel();
			notesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.Y_AXIS));
			txtNotes = new JTextArea(5, 1);
			txtNotes.setAlignmentX(LEFT_ALIGNMENT);
			txtNotes.setWrapStyleWord(true);
			txtNotes.setLineWrap(true);
			txtNotes.setFont(txtNotes.getFont().deriveFont(txtNotes.getFont().getSize2D() * 1.3f));
			JScrollPane scroller = new JScrollPane(txtNotes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, new Color(200, 200, 200), new Color(128, 128, 128)));
			notesPanel.add(scroller);
		add(notesPanel);}
		downloadStatus = new JLabel("");
		downloadStatus.setAlignmentX(CENTER_ALIGNMENT);
		add(downloadStatus);
	}
	
	public static void main(String[] arguments) {
        // A version such as "1.4.2" gives major 1, minor 4 and is refused; "17" gives major 17 and
        // minor 0 and passes.
        String javaVersion = System.getProperty("java.version");
        String[] versionNumbers = javaVersion.split("\\.");
        int versionMajor = Integer.parseInt(versionNumbers[0]);
        int versionMinor = versionNumbers.length > 1 ? Integer.parseInt(versionNumbers[1]) : 0;
        if(versionMajor == 1 && versionMinor < 5) {
            JOptionPane.showMessageDialog(null,
                "Your Java version is out of date. Please download a new version at http://www.java.com/getjava/",
                "Chinese Vocab", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The single argument "strokes" runs the stroke tracer instead of the vocabulary window.
        if (arguments.length == 1 && arguments[0].equals("strokes")) {
			CharacterTracer.main(arguments);
			return;
		}
		LoadingScreen loadScreen = new LoadingScreen();
		loadScreen.setMessage("Checking for new version...");
		loadScreen.setVisible(true);
		List<String> downloadSources = new ArrayList<String>();
		BufferedReader br = null;
		try {
			downloadSources = fileToLines(new File("sound/sources.txt"));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Could not read the download sources file.\n\n" +
					e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
			return;
		}
		// The first download source is the only one checked for updates; new files are fetched
		// only when its version differs from the local one and is not empty, which getVersion
		// returns when the source cannot be read.
		if (downloadSources.size() > 0) {
			try {
				// Result will be "" if not available
				String currentVersion = getVersion(new URL("file:///"
						+ new File("sound/version.txt").getAbsoluteFile()));
				// Load latest version
				String latestVersion = getVersion(new URL(downloadSources.get(0) + "version.txt"));
				if (!currentVersion.equals(latestVersion) && !latestVersion.equals("")) {
					loadScreen.setMessage("Downloading new file list...");
					File dataListFile = new File("sound/data-file-list.txt");
					boolean complete = downloadFile(new URL(downloadSources.get(0) + "data-file-list.txt"), dataListFile);
					List<String> dataFiles;
					try {
						dataFiles = fileToLines(dataListFile);
					} catch (IOException e) {
						JOptionPane.showMessageDialog(null, "Could not read the data file list.\n\n" +
								e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						System.exit(-1);
						return;
					}
					loadScreen.setMessage("Downloading new vocabulary...");
					for (String fileLine : dataFiles) {
						File target = new File("sound/" + fileLine);
						// List entries that resolve outside the sound folder are skipped.
						if (!isInsideFolder(new File("sound"), target)) continue;
						// With &= the download still runs after an earlier failure, so every file
						// is attempted while complete keeps any false.
						complete &= downloadFile(new URL(downloadSources.get(0) + fileLine), target);
					}
					loadScreen.setMessage("Downloading new stroke animations...");
					complete &= downloadFile(new URL(downloadSources.get(0) + "strokes.dat"), new File("strokes.dat"));
					// The new version number is written only after all files are fetched, so a run
					// that stops earlier or fails a file leaves the old number and the next start
					// tries again.
					if (complete) {
						try {
							BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
									new FileOutputStream("sound/version.txt"), TEXT_ENCODING));
							out.write(latestVersion);
							out.close();
						} catch (IOException ex) {}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		loadScreen.setMessage("Loading lessons...");
		List<String> lessonFiles;
		try {
			// Reads the list again, which may have been replaced by the download above.
			lessonFiles = fileToLines(new File("sound/data-file-list.txt"));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Could not read the data file list.\n\n" +
					e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
			return;
		}
		List<Lesson> lessons;
		try {
			lessons = new ArrayList<Lesson>();
			for (String lessonFile : lessonFiles) {
				File lessonPath = new File("sound/" + lessonFile);
				if (!isInsideFolder(new File("sound"), lessonPath)) continue;
				// Closes the previous lesson's reader before opening the next one; the finally
				// block closes the last.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {}
					br = null;
				}
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(lessonPath), TEXT_ENCODING));
				lessons.addAll(Lesson.fromFile(br, true));
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Could not read the lessons file.\n\n" +
					e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
			return;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {}
		}
		loadScreen.setVisible(false);
		// The panel is also the window listener, so closing the window saves notes and exits.
		JFrame frame = new JFrame("Chinese Vocabulary");
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		ChineseVocabPanel c = new ChineseVocabPanel(lessons,
				downloadSources.toArray(new String[downloadSources.size()]),
				menuBar);
		frame.add(c);
		frame.pack();
		frame.addWindowListener(c);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and links; the added separator makes "sound2/x"
	 * fail against base "sound". An unresolvable path counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns every line in UTF-8, empty ones included; a read error propagates after the reader
	 * is closed.
	 */
	private static List<String> fileToLines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f), TEXT_ENCODING));
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			return lines;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {}
		}
	}
	
	/** Get version from the specified source (usually a version.txt file, possibly online).
	 * @return the version or "" on error */
	private static String getVersion(URL source) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(source.openStream(), TEXT_ENCODING));
			String line = in.readLine();
			if (line == null) return "";
			return line;
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {}
		}
	}

	/**
	 * Dispatches on the identity of the event source, which also receives the events built by
	 * createBinding.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == cmdNext)
			nextWord(1);
		else if (source == cmdPrevious)
			nextWord(-1);
		else if (source == cmdSound)
			playSound();
		else if (source == cmdSearch || source == txtSearch)
			search(txtSearch.getNumberedText());
		else if (source == wordRating)
			saveRating();
		else if (source == difficultyFilter) {
			onFilterChanged();
		} else if (source == sentences || source == words || source == both) {
			onFilterChanged();
		} else if (source == cmdBackToLesson) {
			search("");
		} else if (source == mnuPrint) {
			PrinterJob job = PrinterJob.getPrinterJob();
			// Yes prints only words with notes, No prints all words, and Cancel stops; empty notes
			// count as none and sentences are never printed.
			int response = JOptionPane.showConfirmDialog(this, "Only print words with notes?",
					"Chinese Vocab", JOptionPane.YES_NO_CANCEL_OPTION);
			if (response == JOptionPane.CANCEL_OPTION) return;
			boolean includeAll = response == JOptionPane.NO_OPTION;
			// Stores the open notes first, so the word being edited is judged by its current text.
			noteManager.saveNotes();
			Lesson l = new Lesson("Title", null, null);
			for (Word word : currentLesson.getWords()) {
				String notes = noteManager.get(word) == null ? null : noteManager.get(word).notes;
				if (notes != null && notes.length() == 0) notes = null;
				if (!word.isSentence && (includeAll || notes != null)) l.addWord(word);
			}
			if (l.getWords().size() == 0) {
				JOptionPane.showMessageDialog(this, "No characters to print", "Chinese Vocab", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			job.setPrintable(l);
			boolean ok = job.printDialog();
			if (ok) {
				try {
					job.print();
					return;
				} catch (PrinterException ex) {
					JOptionPane.showMessageDialog(this, "Error printing", "Chinese Vocab", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} else if (source == newRearrangeSentence) {
			pickRearrangerWord();
		} else if (source == showRearrangerAnswer) {
			rearranger.showAnswer();
		} else if (source == mnuExit) {
			// Moves the text area into the note store before writing the store out.
			noteManager.saveNotes();
			noteManager.writeNotes();
			System.exit(0);
		} else if (source == mnuHelp) {
			BareBonesBrowserLaunch.openURL("http://vocab-help.example/faq.html");
		} else if (source == mnuAbout) {
			JOptionPane.showMessageDialog(this, "ChineseVocab January 11, 2009\n" +
				"Contact: contact@vocab.example\n\n" +
				"Organizer, data: Alex Doe, Univ. of North Florida\n" +
				"Programmer: Sam Roe, University of Oklahoma\n" +
				"Sound: Jamie Poe, Carnegie Mellon Univeristy\n" +
				"Thanks to Chris Loe, National University of Singapore", "About", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void saveRating() {
		noteManager.saveRating();
	}
	
	/**
	 * Maps a table row back to a lesson word by walking the lesson and skipping sentences and
	 * filtered words, as updateTable did. With words [sentence A, B, C], row 1 skips A, counts B,
	 * then lands on C.
	 */
	private Word selectedTableWord() {
		int sel = listTable.getSelectedRow();
		if (sel != -1) {
			List<Word> words = currentLesson.getWords();
			int i = 0;
			for (; i < words.size() && sel > 0; sel--, i++) {
				while (words.get(i).isSentence || wordFilteredOut(words.get(i), false)) i++; // Skip words not listed in the table
			}
			while (words.get(i).isSentence || wordFilteredOut(words.get(i), false)) i++;
			return words.get(i);
		}
		return null;
	}

	private void playSound() {
		// The flashcard tab plays the current word and other tabs play the table selection, in
		// both cases only when its lesson's download is valid.
		if (tabs.getSelectedIndex() == 0) {
			if (currentWord != null && currentWord.lesson.downloadValid) {
				player.start(currentWord);
			}
		} else {
			int sel = listTable.getSelectedRow();
			if (sel != -1) {
				Word word = selectedTableWord();
				if (word != null && word.lesson.downloadValid) player.start(word);
			}
		}
	}

	private void search(String text) {
		// Empty text returns to the checked lessons; this is also how Back works.
		if (text.length() == 0) {
			useSelectedLesson();
			return;
		}
		Lesson results = new Lesson("Search results", "", "");
		List<Word> words;
		for (Lesson lesson : allLessons) {
			words = lesson.search(text);
			for (Word word : words)
				results.addWord(word);
		}
		// Matches from every lesson are gathered in lesson order; with no matches the current
		// lesson stays as it was.
		if (!results.empty()) {
			currentLesson = results;
			startIteration(currentLesson);
			currentWord = null;
			updateTable();
			nextWord(0);
		} else {
			JOptionPane.showMessageDialog(this, "No results found.", "Search",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void itemStateChanged(ItemEvent ev) {
		Object source = ev.getSource();
		if (source == chkRandomize) {
			// Restarts the iteration in the new order; nextWord(0) then redraws the panel.
			startIteration(currentLesson);
			nextWord(0);
		} else if (source == chkEnglish) {
			rebuildWordHolder();
		} else if (source == chkDrawStrokes) {
			nextWord(0); // Rebuild the word panel
		} else if (source == chkPinyin) {
			// Rebuilt like English, so the mode step and a missing word are respected.
			rebuildWordHolder();
		} else if (source == cboMode) {
			// A combo box change fires both DESELECTED and SELECTED; handling only SELECTED sets
			// up the new mode once, starting over at step 0.
			if (ev.getStateChange() == ItemEvent.SELECTED) {
				mode = (DisplayMode)ev.getItem();
				modeStep = 0;
				currentWord = null;
				nextWord(0);
			}
		} else {
			// Any lesson box change rebuilds the combined lesson; a box that was just checked also
			// has its lesson queued for download.
			for (Lesson l : allLessons)
				if (lessonCheck.get(l) == source) {
					useSelectedLesson();
					if (((JCheckBox)source).isSelected()) {
						download.addLesson(l);
					}
				}
		}
	}

	public void valueChanged(ListSelectionEvent ev) {
		if (ev.getSource() == listTable.getSelectionModel()) {
			// Waits for the final selection event and acts only while the list tab is showing.
			if (ev.getValueIsAdjusting()) return;
			if (!tableMode()) return;
			Word word = selectedTableWord();
			noteManager.switchToWord(word);
		}
	}

	boolean tableMode() {
		if (this.tabs.getSelectedIndex() == 1) return true;
		return false;
	}

	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		// Same save-then-write order as the Exit menu item.
		noteManager.saveNotes();
		noteManager.writeNotes();
		System.exit(0);
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {
		// Puts the first focus on Next when the window opens.
		cmdNext.requestFocus();
	}
	public void windowActivated(WindowEvent e) {}

	/**
	 * Moves off the current word if the new filter hides it, then rebuilds the table. The step is
	 * set to the last, so that nextWord(1) picks the next word in any mode.
	 */
	private void onFilterChanged() {
		if (currentWord == null || wordFilteredOut(currentWord, false)) {
			modeStep = mode.steps.length - 1;
			nextWord(1);
		}
		// The table is rebuilt even when the current word stays, since the filter changes its
		// rows.
		updateTable();
	}
	
	/** Download a file. Note that this method is synchronous.
	 * @param to The local file to download to
	 * @param from The URL of the file to download
	 * @return True on success, false on error */
	private static boolean downloadFile(URL from, File to) {
	    InputStream in = null;
	    OutputStream out = null;
		try {
		    in = new BufferedInputStream(from.openStream());
		    out = new BufferedOutputStream(new FileOutputStream(to));
		    byte[] buf = new byte[1024];
		    int len;
		    while((len = in.read(buf)) > 0){
		    	out.write(buf, 0, len);
		    }
		    return true;
		} catch(IOException ex) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch(IOException e) {}
			try {
				if (out != null) out.close();
			} catch(IOException e) {}
		}
	}
}
