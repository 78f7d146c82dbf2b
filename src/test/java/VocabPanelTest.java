/*
 * Drives a ChineseVocabPanel built by TestSupport.panel over the lesson site in the working
 * directory's "site" folder, pressing its buttons, action-map keys, check boxes and combo boxes
 * and reading results back from its fields. setUp calls TestSupport.reset before each test, and
 * each test then calls start() to build the panel; tests that need strokes.dat or sound files
 * write them before start() so the panel finds them as it loads. Dialog answers are queued with
 * TestSupport.answer before the click that raises the dialog. Exit paths run under trapExit, and a
 * second start() then shows what notes.dat kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4-7 and 9-15 through the vocabulary program as main joins it. */
class VocabPanelTest {
	/**
	 * Panel under test; null until start() runs, and replaced by each later start() call.
	 */
	ChineseVocabPanel p;

	@BeforeEach
	void setUp() throws IOException {
		TestSupport.reset();
	}

	/**
	 * The trailing slash makes the base a folder URL, so relative lesson paths resolve inside
	 * "site"; a second call in one test builds a new panel that reloads what the first one saved.
	 */
	private void start() throws IOException {
		p = TestSupport.panel(new File("site").getAbsoluteFile().toURI() + "/");
	}

	/**
	 * Null when no word passes the current filters, as filterByDifficultyAndKind checks after
	 * unticking every difficulty in use.
	 */
	private String shown() {
		return p.currentWord == null ? null : p.currentWord.characters;
	}

	/**
	 * Returns the text of the first JLabel in wordHolder containing the fragment, or null when
	 * none does, which is how a hidden step is detected.
	 */
	private String label(String contains) {
		JLabel l = TestSupport.find(p.wordHolder, JLabel.class, x -> x.getText().contains(contains));
		return l == null ? null : l.getText();
	}

	/**
	 * Runs the named action-map entry with a null event, the way its key binding would.
	 */
	private void key(String name) {
		p.getActionMap().get(name).actionPerformed(null);
	}

	/**
	 * Index 0 is Lesson 1, index 1 is Lesson 2.
	 */
	private Lesson lesson(int i) {
		return p.getLessons().get(i);
	}

	@Test
	void flashcardsStepThroughTheCheckedLessons() throws IOException {
		start();
		assertEquals("你好", shown());
		assertEquals("Lesson 1, Item 1 / 4", label("Item"));
		// The button and the key each advance one word, so together they move from item 1 to item
		// 3.
		p.cmdNext.doClick();
		key("next");
		assertEquals("老师", shown());
		assertEquals("Lesson 1, Item 3 / 4", label("Item"));
		key("next"); // the sentence is filtered out, so this wraps round
		assertEquals("你好", shown());
		key("previous");
		assertEquals("老师", shown());
		p.cmdPrevious.doClick();
		assertEquals("小姐", shown());

		// After both changes only Lesson 2 is checked, and its first item becomes current.
		p.lessonCheck.get(lesson(1)).setSelected(true);
		p.lessonCheck.get(lesson(0)).setSelected(false);
		assertEquals("中国", shown());
		assertEquals("Lesson 2, Item 1 / 2", label("Item"));

		assertEquals("zhōng guó", p.lblPinyin.getText());
		assertEquals("China", p.lblEnglish.getText());
		key("pinyin");
		assertEquals(" ", p.lblPinyin.getText());
		key("english");
		assertEquals(" ", p.lblEnglish.getText());
		// Pinyin stays blank on the next word, so the toggle holds across words rather than per
		// word.
		key("next");
		assertEquals(" ", p.lblPinyin.getText());

		// With both lessons checked, three words from Lesson 1 and two from Lesson 2 give five,
		// and five distinct results show that no word repeats within those five steps.
		p.chkRandomize.setSelected(true);
		p.lessonCheck.get(lesson(0)).setSelected(true);
		HashSet<String> seen = new HashSet<String>();
		// The word is recorded before each advance, so the first word counts as well.
		for (int i = 0; i < 5; i++, key("next")) seen.add(shown());
		assertEquals(5, seen.size());
	}

	@Test
	void displayModesHideAndShowInSteps() throws IOException {
		start();
		p.cboMode.setSelectedIndex(1); // Dictation: nothing shown, then everything
		assertEquals("你好", shown());
		key("pinyin");
		key("pinyin"); // checking Pinyin again keeps the step's hidden pinyin
		assertEquals(" ", p.lblPinyin.getText());
		assertEquals(" ", p.lblEnglish.getText());
		assertNull(label("你好"));
		// Dictation's second step shows everything for the same word; the following next then
		// reaches 小姐 at its blank first step.
		key("next");
		assertEquals("你好", shown());
		assertEquals("nĭ hăo", p.lblPinyin.getText());
		assertNotNull(label("你好"));
		key("next");
		assertEquals("小姐", shown());
		assertNull(label("小姐"));

		p.cboMode.setSelectedIndex(2); // From English: the English first, even when unchecked
		// English is unchecked here, yet it still shows at this mode's first step.
		p.chkEnglish.setSelected(false);
		assertEquals("你好", shown());
		assertEquals("hello", p.lblEnglish.getText());
		assertNull(label("你好"));
		key("next");
		assertEquals("hello", p.lblEnglish.getText());
		assertNotNull(label("你好"));

		p.cboMode.setSelectedIndex(3); // From Character: characters, then the rest
		assertEquals(" ", p.lblEnglish.getText());
		assertNotNull(label("你好"));
		assertEquals("From Character", p.cboMode.getSelectedItem().toString());

		p.sentences.doClick(); // the filter hides the word at its first step: the next one shows
		assertEquals("你好小姐", shown());
		// Moving to a new word restarts the mode at step 0.
		assertEquals(0, p.modeStep);
	}

	@Test
	void drawStrokesAnimatesKnownCharactersAndCrossesUnknownOnes() throws Exception {
		// strokes.dat holds data for 你 only and is written before start(), so 好 gets no strokes
		// and is drawn crossed.
		DataOutputStream d = new DataOutputStream(new FileOutputStream("strokes.dat"));
		d.writeInt(1);
		d.writeChar('你');
		d.writeInt(1);
		d.writeInt(1);
		for (double v : new double[] { .2, .2, .3, .3, .4, .4, .5, .8 }) d.writeDouble(v);
		d.close();
		start();
		key("strokes");
		List<CharacterViewer> viewers = new ArrayList<CharacterViewer>();
		for (Component c : p.playingCharactersPanel.getComponents()) viewers.add((CharacterViewer) c);
		assertEquals(2, viewers.size());
		assertEquals(1, viewers.get(0).strokes.size());
		assertNull(viewers.get(1).strokes);
		// Polls for up to 5 s (100 × 50 ms) until the first viewer's animation thread ends; full
		// progress then equals the stroke's length.
		for (int i = 0; i < 100 && viewers.get(0).thread != null && viewers.get(0).thread.isAlive(); i++) Thread.sleep(50);
		assertEquals(viewers.get(0).strokes.get(0).getLength(), viewers.get(0).progress, 1e-9);
		// Pressing the key again returns from the animation to the FillLabel showing the word.
		key("strokes");
		assertNotNull(TestSupport.find(p.wordHolder, FillLabel.class, l -> l.getText().equals("你好")));
	}

	@Test
	void soundPlaysTheWordFromItsLessonFolder() throws Exception {
		// Sound files sit in the lesson's folder and are named by numbered pinyin; version.txt
		// goes with them.
		TestSupport.wav("sound/L1/ni3 hao3.wav");
		TestSupport.wav("sound/L1/xiao3 jie5.wav");
		TestSupport.write("sound/L1/version.txt", "1\n");
		start();
		// Waits up to 5 s for Lesson 1's download to be marked valid before any sound is played.
		for (int i = 0; i < 100 && !lesson(0).downloadValid; i++) Thread.sleep(50);
		TestSupport.SOUND_OUT.delete();
		p.cmdSound.doClick();
		assertEquals(4000 * 2, TestSupport.played(), 2000);

		TestSupport.SOUND_OUT.delete();
		p.tabs.setSelectedIndex(1);
		p.listTable.setRowSelectionInterval(1, 1);
		key("sound");
		assertTrue(TestSupport.played() > 0, "the List selection plays");
		p.tabs.setSelectedIndex(0);

		p.cboMode.setSelectedIndex(1); // Dictation plays as it reaches a word's first step
		TestSupport.played();
		TestSupport.SOUND_OUT.delete();
		// From 你好's first Dictation step this next only reveals the word, so it plays nothing; the
		// second next reaches 小姐's first step and plays.
		key("next");
		Thread.sleep(300);
		assertFalse(TestSupport.SOUND_OUT.exists());
		key("next");
		assertEquals("小姐", shown());
		assertTrue(TestSupport.played() > 0);
	}

	@Test
	void ratingsAndNotesAreKeptInNotesDatWhenTheWindowCloses() throws Exception {
		start();
		// The rating set here is read back later as index 2 and difficulty 2.
		key("3S-wordrating");
		p.txtNotes.setText("polite greeting");
		key("next");
		p.txtNotes.setText("");
		// trapExit captures the exit status that windowClosing produces, so the test can continue
		// and reload.
		TestSupport.Exit exit = TestSupport.trapExit(() -> p.windowClosing(null));
		assertEquals(0, exit.status);
		assertTrue(new File("notes.dat").exists());

		start();
		assertEquals("polite greeting", p.txtNotes.getText());
		assertEquals(2, p.wordRating.getSelectedIndex());
		assertEquals(2, p.noteManager.get("你好").difficulty);
		assertFalse(p.noteManager.notes.containsKey("小姐"), "an empty note with difficulty 0 is not kept");
		// A first note on a word keeps its rating 0.
		key("next");
		p.txtNotes.setText("a note");
		// Leaving 小姐 stores its first note, and its difficulty stays 0.
		key("previous");
		assertEquals(0, p.noteManager.get("小姐").difficulty);
	}

	@Test
	void filterByDifficultyAndKind() throws IOException {
		start();
		p.noteManager.notes.put("老师", new CustomWordInfo("", 3));
		// Every other word has difficulty 0, so unticking 0 leaves only 老师 in the flashcards and
		// the list.
		p.difficultyFilter.setSelected(0, false);
		assertEquals("老师", shown());
		assertEquals(1, p.listTableModel.getRowCount());
		p.difficultyFilter.setSelected(3, false);
		assertNull(shown());
		// Toggling Pinyin redraws the card, which now shows the "No word." label.
		p.chkPinyin.setSelected(false);
		p.chkPinyin.setSelected(true);
		assertEquals("No word.", ((JLabel) TestSupport.find(p.wordHolder, JLabel.class, l -> true)).getText());

		p.difficultyFilter.setSelected(0, true);
		p.sentences.doClick();
		assertEquals("你好小姐", shown());
		// The sentence is the last item, so next wraps round to 你好.
		p.both.doClick();
		key("next");
		assertEquals("你好", shown());
		// With difficulty 3 still unticked, 老师 stays out and words alone give 你好 and 小姐, two rows.
		p.words.doClick();
		assertEquals(2, p.listTableModel.getRowCount());
	}

	@Test
	void searchFindsCharactersEnglishAndTypedPinyinThenGoesBack() throws Exception {
		start();
		// Typed pinyin with a tone mark matches the word's pinyin.
		p.txtSearch.setText("nĭ");
		p.cmdSearch.doClick();
		assertEquals("你好", shown());
		assertEquals(1, p.listTableModel.getRowCount());

		// Lower-case "china" finds China in Lesson 2 although only Lesson 1 is checked, and Enter
		// in the field searches as well.
		p.txtSearch.setText("china");
		p.txtSearch.postActionEvent();
		assertEquals("中国", shown());
		p.txtSearch.setText("老师");
		p.cmdSearch.doClick();
		assertEquals("老师", shown());

		Future<String> dialog = TestSupport.answer("OK", null);
		p.txtSearch.setText("zzz");
		p.cmdSearch.doClick();
		assertEquals("No results found.", TestSupport.message(dialog));
		// A search with no results leaves the last found word showing.
		assertEquals("老师", shown());

		// Back returns to the word and the three-row list from before the first search.
		TestSupport.button(p, "Back").doClick();
		assertEquals("你好", shown());
		assertEquals(3, p.listTableModel.getRowCount());
	}

	@Test
	void listShowsWordsCyclesDifficultyAndSwitchesNotes() throws IOException {
		start();
		p.noteManager.notes.put("老师", new CustomWordInfo("busy", 0));
		p.tabs.setSelectedIndex(1);
		JTable t = p.listTable;
		assertEquals(3, t.getRowCount());
		assertEquals("xiăo jie", t.getValueAt(1, 2));
		assertEquals("miss", t.getValueAt(1, 3));
		assertFalse(t.isCellEditable(1, 1));

		// Giving the table a size and layout makes getCellRect return real coordinates for the
		// clicks.
		t.setSize(400, 200);
		t.doLayout();
		Rectangle cell = t.getCellRect(1, 0, true);
		// Five releases on row 1's difficulty cell cycle its rating round to 1, and both the table
		// and the note manager show it.
		for (int i = 0; i < 5; i++)
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 5, cell.y + 5, 1, false));
		assertEquals(1, t.getValueAt(1, 0));
		assertEquals(1, p.noteManager.get("小姐").difficulty);
		// The renderer for rating 1 paints defaultColors[1] at the centre of a 20 by 20 cell.
		Component circle = t.getCellRenderer(1, 0).getTableCellRendererComponent(t, 1, false, false, 1, 0);
		circle.setSize(20, 20);
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		circle.paint(image.getGraphics());
		assertEquals(RatingPanel.defaultColors[1].getRGB(), image.getRGB(10, 10));

		// Selecting 老师's row shows its note; going back to the cards shows 你好's empty note.
		t.setRowSelectionInterval(2, 2);
		assertEquals("busy", p.txtNotes.getText());
		p.tabs.setSelectedIndex(0);
		assertEquals("", p.txtNotes.getText());
	}

	@SuppressWarnings("unchecked")
	private <T> T field(Object o, String name) throws Exception {
		// The field is looked up on Rearranger itself, so o must be a Rearranger.
		java.lang.reflect.Field f = Rearranger.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private void mouse(Rearranger r, int id, int x, int y) {
		r.dispatchEvent(new MouseEvent(r, id, 0, 0, x, y, 1, false));
	}

	@Test
	void rearrangeDragsTheWordChunksIntoOrder() throws Exception {
		start();
		Rearranger r = p.rearranger;
		assertEquals("你好小姐", r.getWord().characters);
		r.setSize(400, 300);
		java.awt.Graphics g = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics();
		// The chunk rectangles are laid out while painting, so paint runs before they are read and
		// after each move.
		r.paint(g);
		List<String> from = field(r, "placeFrom");
		List<Rectangle> boxes = field(r, "placeFromRectangles");
		// The chunk order in placeFrom is shuffled, so only the sets are compared.
		assertEquals(new HashSet<String>(List.of("你好", "小姐")), new HashSet<String>(from));
		for (String chunk : new String[] { "你好", "小姐" }) {
			Rectangle box = boxes.get(from.indexOf(chunk));
			mouse(r, MouseEvent.MOUSE_PRESSED, box.x + 2, box.y + 2);
			mouse(r, MouseEvent.MOUSE_DRAGGED, 390, r.bottomAreaStartY + 40);
			r.paint(g);
			mouse(r, MouseEvent.MOUSE_RELEASED, 390, r.bottomAreaStartY + 40);
			r.paint(g);
		}
		assertTrue(r.done);

		p.newRearrangeSentence.doClick();
		assertFalse(r.done);
		r.paint(g);
		Rectangle box = ((List<Rectangle>) field(r, "placeFromRectangles")).get(0);
		mouse(r, MouseEvent.MOUSE_PRESSED, box.x + 2, box.y + 2);
		// Dropping a chunk back where it started places nothing.
		mouse(r, MouseEvent.MOUSE_RELEASED, box.x + 2, box.y + 2); // dropped back where it was
		assertEquals(List.of(), field(r, "placeTo"));
		p.showRearrangerAnswer.doClick();
		assertTrue(r.done);
		assertEquals(List.of("你好", "小姐"), field(r, "placeTo"));
		// toChunks splits "你好 小姐" into two chunks and fails the test if it takes longer than 5 s.
		assertEquals(List.of("你好", "小姐"), List.of(assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> Rearranger.toChunks("你好 小姐", p.getLessons()))));
	}

	@Test
	void printWithOnlyNotedWordsAndNoNotesSaysSo() throws Exception {
		start();
		// Two answers are queued: Yes for the question, then OK for the message that follows it.
		Future<String> confirm = TestSupport.answer("Yes", null);
		Future<String> none = TestSupport.answer("OK", null);
		p.mnuPrint.doClick();
		assertEquals("Only print words with notes?", TestSupport.message(confirm));
		assertEquals("No characters to print", TestSupport.message(none));

		// A note still being typed counts: the print dialog (or "No print service found.") follows.
		p.txtNotes.setText("typed just now");
		confirm = TestSupport.answer("Yes", null);
		// Runs asynchronously because the print dialog that follows may stay open until the test
		// disposes of it.
		Future<?> print = CompletableFuture.runAsync(p.mnuPrint::doClick);
		TestSupport.message(confirm);
		Window next = null;
		for (int i = 0; i < 100 && next == null; i++, Thread.sleep(50))
			next = TestSupport.showing(JDialog.class).stream().findFirst().orElse(null);
		assertNotNull(next);
		JOptionPane pane = TestSupport.find(next, JOptionPane.class, x -> true);
		// The next dialog may not hold a JOptionPane at all; either way it must not be the
		// no-characters message.
		assertTrue(pane == null || !"No characters to print".equals(pane.getMessage()));
		next.dispose();
		print.get(15, TimeUnit.SECONDS);
	}

	@Test
	void helpOpensTheFaqAboutShowsCreditsAndExitKeepsTheNotes() throws Exception {
		start();
		p.mnuHelp.doClick();
		File url = new File("browser-url.txt");
		// Waits up to 5 s for browser-url.txt to be written, then checks it holds the FAQ address.
		for (int i = 0; i < 100 && url.length() == 0; i++) Thread.sleep(50);
		assertEquals("http://vocab-help.example/faq.html\n", TestSupport.read(url.getPath()));

		Future<String> about = TestSupport.answer("OK", null);
		p.mnuAbout.doClick();
		assertTrue(TestSupport.message(about).startsWith("ChineseVocab January 11, 2009"));

		p.txtNotes.setText("kept by Exit");
		// Exit, sent as an action from mnuExit, exits with status 0 after saving the note still in
		// the field; the next panel reads it back.
		assertEquals(0, TestSupport.trapExit(() -> p.actionPerformed(
				new java.awt.event.ActionEvent(p.mnuExit, 0, ""))).status);
		start();
		assertEquals("kept by Exit", p.txtNotes.getText());
	}
}
