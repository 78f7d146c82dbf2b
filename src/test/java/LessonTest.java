import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The lesson file format, iteration, search and printing that the vocabulary program rests on. */
class LessonTest {
	@Test
	void readsLessonsWordsSentencesDialogsAndIncludes() throws IOException {
		TestSupport.reset();
		TestSupport.write("sound/extra.txt", "Extra\tX\n一\tyi1\tone\n");
		List<Lesson> lessons = TestSupport.lessons(
				"A\tfa\t3\n" +
				"好 \t hao3\tgood\n" +
				"sentences\n" +
				"好。\tA1\tGood.\n" +
				"dialog\tAd\n" +
				"\t你好！\tHello!\n" +
				"\t好。\tGood.\n" +
				"#include extra\n" +
				"\n" +
				"B\tfb\n" +
				"是\tshi4\tto be\n");
		assertEquals("[Extra  , A  , B  ]", lessons.toString());
		Lesson a = lessons.get(1);
		assertEquals("fa", a.getSoundFolder());
		assertEquals("3", a.getVersion());
		assertEquals("", lessons.get(2).getVersion());
		List<Word> words = a.getWords();
		assertEquals(3, words.size());
		assertEquals("hao3", words.get(0).pronunciation);
		assertFalse(words.get(0).isSentence);
		assertTrue(words.get(1).isSentence);
		Word dialog = words.get(2);
		assertTrue(dialog.isSentence);
		assertEquals("你好！\n好。", dialog.characters);
		assertEquals("Hello!\nGood.", dialog.english);
		assertEquals("Ad", dialog.pronunciation);
		assertEquals(a, dialog.lesson);
	}

	@Test
	void badFilesAreRefusedWithTheirReason() throws IOException {
		TestSupport.reset();
		String[][] cases = {
			{ "", "No lessons in the file." },
			{ "Title only\n", "The lesson-starting \"Title only\" is invalid" },
			{ "A\tf\n好\thao3\n", "The line \"好\thao3\" is invalid" },
			{ "A\tf\ndialog\n", "The dialog-starting line" },
			{ "A\tf\ndialog\td\n\tonly one\n", "The dialog line \"only one\" is invalid" },
			{ "A\tf\n#include missing\n", "Could not open data file sounds/missing.txt" },
		};
		for (String[] c : cases) {
			IOException e = assertThrows(IOException.class, () -> TestSupport.lessons(c[0]));
			assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
		}
		TestSupport.write("sound/nested.txt", "N\tn\n#include extra\n");
		IOException e = assertThrows(IOException.class, () -> TestSupport.lessons("#include nested\n"));
		assertEquals("Could not open data file sounds/nested.txt", e.getMessage());
	}

	@Test
	void iterationWrapsAndRandomOrderVisitsEveryWordOnceAndStepsBack() throws IOException {
		Lesson l = TestSupport.lessons(TestSupport.LESSONS).get(0);
		l.startLinearIteration();
		l.prevWord();
		assertEquals("你好小姐", l.getWord().characters);
		l.nextWord();
		assertEquals("你好", l.getWord().characters);

		l.startRandomIteration();
		List<Word> pass = new ArrayList<Word>();
		for (int i = 0; i < 4; i++) {
			pass.add(l.getWord());
			l.nextWord();
		}
		assertEquals(new HashSet<Word>(l.getWords()), new HashSet<Word>(pass));
		l.prevWord();
		assertEquals(pass.get(3), l.getWord());
	}

	@Test
	void searchMatchesCharactersEnglishAndPronunciation() throws IOException {
		Lesson l = TestSupport.lessons(TestSupport.LESSONS).get(0);
		assertEquals(2, l.search("小姐").size());
		assertEquals("老师", l.search("TEACH").get(0).characters);
		assertEquals("你好", l.search("ni3").get(0).characters);
		assertTrue(l.search("zzz").isEmpty());
	}

	@Test
	void printsWordsWithNotesPageByPage() throws Exception {
		TestSupport.reset();
		NoteManager notes = new NoteManager(new JTextArea(), new RatingPanel(1));
		notes.notes.put("小姐", new CustomWordInfo("polite", 1));
		Lesson.setPrintData(ChineseVocabPanel.getCharacterFont().deriveFont(50f), new java.awt.Font("Dialog", 0, 12), notes);
		Lesson l = TestSupport.lessons(TestSupport.LESSONS).get(0);
		PageFormat pf = new PageFormat();
		BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setColor(java.awt.Color.BLACK);
		assertEquals(Printable.PAGE_EXISTS, l.print(g, pf, 0));
		assertEquals(Printable.NO_SUCH_PAGE, l.print(g, pf, 1));
		// Each word has a 95-high box, 100 apart; the note line sits 90 below the second box's top.
		int x = (int) pf.getImageableX() + 32, y = (int) pf.getImageableY() + 32;
		assertEquals(0xff000000, page.getRGB(x + 20, y + 100));
		assertEquals(0xff000000, page.getRGB(x + 20, y + 395));
		assertEquals(0xffffffff, page.getRGB(x + 20, y + 405));
		assertTrue(TestSupport.ink(page, x + 5, y + 180, 40, 12), "the note is printed");
		assertFalse(TestSupport.ink(page, x + 5, y + 80, 40, 12), "no note, nothing printed");
		assertEquals(Printable.NO_SUCH_PAGE, new Lesson("Empty", "", "").print(g, pf, 0));
	}
}
