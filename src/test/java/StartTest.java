import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-3: ChineseVocabPanel.main starts, updates from the first source and loads lessons. */
class StartTest {
	@BeforeEach
	void setUp() throws IOException {
		TestSupport.reset();
	}

	private static JFrame started() {
		return TestSupport.frame("Chinese Vocabulary");
	}

	private static String site(String folder) {
		return new File(folder).getAbsoluteFile().toURI().toString();
	}

	/** Sends the event on the event thread, then lets a focus change it causes take place. */
	private static void send(Component c, int id, int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(id == KeyEvent.KEY_PRESSED
				? new KeyEvent(c, id, 0, 0, key, KeyEvent.CHAR_UNDEFINED)
				: new MouseEvent(c, id, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
		Thread.sleep(300);
	}

	private static Component focusOwner() throws InterruptedException {
		for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null; i++)
			Thread.sleep(50);
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	@Test
	void startsWithTheListedLessonsAndTheArrowKeysStepTheCards() throws Exception {
		TestSupport.write("sound/sources.txt", site("no-site") + "\n");
		ChineseVocabPanel.main(new String[0]);
		JFrame frame = started();
		assertNotNull(frame);
		assertNotNull(TestSupport.button(frame, "Lesson 2"));
		assertFalse(new File("sound/version.txt").exists());

		ChineseVocabPanel p = TestSupport.find(frame, ChineseVocabPanel.class, x -> true);
		send(focusOwner(), KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		assertEquals("小姐", p.currentWord.characters);
		send(p.chkPinyin, MouseEvent.MOUSE_PRESSED, 0);
		send(p.chkPinyin, MouseEvent.MOUSE_RELEASED, 0);
		assertFalse(p.chkPinyin.isSelected());
		send(focusOwner(), KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		assertEquals("老师", p.currentWord.characters);
		assertEquals(0, p.tabs.getSelectedIndex());
	}

	@Test
	void oldJavaAndMissingFilesEndWithAnErrorDialog() throws Exception {
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "1.4.2");
		try {
			Future<String> dialog = TestSupport.answer("OK", null);
			ChineseVocabPanel.main(new String[0]);
			assertTrue(TestSupport.message(dialog).startsWith("Your Java version is out of date."));
		} finally {
			System.setProperty("java.version", version);
		}

		Future<String> dialog = TestSupport.answer("OK", null);
		assertEquals(-1, TestSupport.trapExit(() -> ChineseVocabPanel.main(new String[0])).status);
		assertTrue(TestSupport.message(dialog).startsWith("Could not read the download sources file."));

		TestSupport.write("sound/sources.txt", site("no-site") + "\n");
		TestSupport.write("sound/data.txt", "Lesson without a folder\n");
		dialog = TestSupport.answer("OK", null);
		assertEquals(-1, TestSupport.trapExit(() -> ChineseVocabPanel.main(new String[0])).status);
		assertTrue(TestSupport.message(dialog).startsWith("Could not read the lessons file."));
		assertEquals(null, started());
	}

	@Test
	void newVersionFetchesTheListedFilesAndStrokes() throws Exception {
		// The list names data.txt and an entry that leads out of sound/, which is skipped.
		TestSupport.write("site/sub/version.txt", "7\n");
		TestSupport.write("site/sub/data-file-list.txt", "data.txt\n../outside.txt\n");
		TestSupport.write("site/sub/data.txt", TestSupport.LESSONS.replace("Lesson 2", "Lesson 2b"));
		TestSupport.write("site/outside.txt", "not to be fetched\n");
		TestSupport.write("site/sub/strokes.dat", "\0\0\0\0");
		TestSupport.write("sound/sources.txt", site("site/sub") + "\n" + site("other") + "\n");

		ChineseVocabPanel.main(new String[0]);

		assertEquals("7", TestSupport.read("sound/version.txt"));
		assertFalse(new File("outside.txt").exists());
		assertEquals("\0\0\0\0", TestSupport.read("strokes.dat"));
		assertNotNull(TestSupport.button(started(), "Lesson 2b"));
	}

	@Test
	void aFileThatFailsKeepsTheOldVersionForTheNextStart() throws Exception {
		TestSupport.write("site/version.txt", "7\n");
		TestSupport.write("site/data-file-list.txt", "data.txt\n");
		TestSupport.write("site/data.txt", TestSupport.LESSONS);
		TestSupport.write("sound/sources.txt", site("site") + "\n");

		ChineseVocabPanel.main(new String[0]); // the site has no strokes.dat

		assertFalse(new File("sound/version.txt").exists());
		assertNotNull(started());
	}

	@Test
	void sameVersionFetchesNothing() throws Exception {
		TestSupport.write("site/version.txt", "7\n");
		TestSupport.write("site/data.txt", TestSupport.LESSONS.replace("Lesson 2", "Lesson 2b"));
		TestSupport.write("site/data-file-list.txt", "data.txt\n");
		TestSupport.write("sound/version.txt", "7");
		TestSupport.write("sound/sources.txt", site("site") + "\n");

		ChineseVocabPanel.main(new String[0]);

		assertEquals(TestSupport.LESSONS, TestSupport.read("sound/data.txt"));
		assertNotNull(TestSupport.button(started(), "Lesson 2"));
	}
}
