import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 16-20 and 23: the stroke tools, the demos, DataTxtEdit and the shared parts. */
class ToolsTest {
	@BeforeEach
	void setUp() throws IOException {
		TestSupport.reset();
	}

	private static void type(Component c, char key) {
		((java.awt.event.KeyListener) c).keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
	}

	private static void click(CharacterTracer t, Point p) {
		t.mousePressed(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, false));
	}

	/** The two ends, 10 pixels in, of the longest vertical run of ink in the tracer's glyph. */
	private static Point[] longestInk(CharacterTracer t) {
		BufferedImage img = new BufferedImage(t.fontSize.width, t.fontSize.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setFont(t.font);
		g.setColor(Color.BLACK);
		g.drawString(String.valueOf(t.ch), 0, t.characterSize);
		Point[] best = null;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0, start = -1; y < img.getHeight(); y++) {
				boolean ink = img.getRGB(x, y) == 0xff000000;
				if (ink && start < 0) start = y;
				if (!ink && start >= 0) {
					if (best == null || y - start > best[1].y - best[0].y + 20)
						best = new Point[] { new Point(x, start + 10), new Point(x, y - 10) };
					start = -1;
				}
			}
		return best;
	}

	@Test
	void tracerTracesPreviewsDeletesSavesAndSwitchesCharacters() throws Exception {
		CharacterTracer t = new CharacterTracer();
		Future<String> ask = TestSupport.answer("OK", "中");
		type(t, 'n');
		assertEquals("Character:", TestSupport.message(ask));
		assertEquals('中', t.ch);
		Point[] ends = longestInk(t);
		click(t, ends[0]);
		click(t, ends[1]);
		assertEquals(1, t.strokes.size());
		type(t, 'd');
		assertEquals(0, t.strokes.size());
		// A click beyond the glyph's image, in an enlarged window, traces nothing.
		click(t, new Point(t.fontSize.width + 50, 10));
		click(t, ends[1]);
		assertEquals(0, t.strokes.size());
		click(t, ends[0]);
		click(t, ends[1]);

		type(t, ' ');
		for (int i = 0; i < 40 && t.progress == 0; i++) Thread.sleep(50);
		assertTrue(t.previewMode && t.progress > 0);
		type(t, ' ');
		assertFalse(t.previewMode);

		type(t, 's');
		Map<Character, List<List<BezierCurve>>> library = CharacterViewer.loadLibrary("strokes.dat");
		BezierCurve saved = library.get('中').get(0).get(0);
		BezierCurve traced = t.strokes.get(0).getCurves().get(0);
		assertEquals(Arrays.asList(traced.x1, traced.y1, traced.xOut, traced.yOut, traced.x2, traced.y2),
				Arrays.asList(saved.x1, saved.y1, saved.xOut, saved.yOut, saved.x2, saved.y2));
		assertEquals(ends[0].x / t.getCharacterScale(), saved.x1, 2 / t.getCharacterScale());

		// With unsaved changes it asks first; a space takes the next character not yet traced.
		click(t, ends[0]);
		click(t, ends[1]);
		Future<String> save = TestSupport.answer("No", null);
		Future<String> next = TestSupport.answer("OK", " ");
		type(t, 'n');
		assertEquals("Save changes to 中?", TestSupport.message(save));
		TestSupport.message(next);
		assertTrue("你好小姐老师国绿".indexOf(t.ch) >= 0, "got " + t.ch);
		assertEquals(1, CharacterViewer.loadLibrary("strokes.dat").get('中').size());

		// Ink on the image's edge: the spiral goes on outside the image to the nearest white.
		int[] data = { 0, -1, -1, 0, -1, -1, 0, -1, -1 };
		int[][] distances = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> t.createDistances(3, 3, data));
		assertEquals(1, distances[0][1]);
		assertEquals(0, distances[2][2]);
	}

	private static CharacterViewer viewer() {
		return new CharacterViewer(List.of(List.of(new BezierCurve(.1, .1, .2, .2, .3, .3, .4, .9))));
	}

	private static void finish(CharacterViewer v) throws InterruptedException {
		for (int i = 0; i < 200 && (v.thread == null || v.thread.isAlive()); i++) Thread.sleep(20);
	}

	@Test
	void playerAnimatesItsViewersInTurnAndSkipsUnknownCharacters() throws Exception {
		CharacterPlayer player = new CharacterPlayer();
		CharacterViewer unknown = new CharacterViewer(null), first = viewer(), second = viewer();
		player.add(unknown);
		player.add(first);
		player.add(second);
		player.start();
		for (int i = 0; i < 100 && first.progress == 0; i++) Thread.sleep(10);
		assertTrue(first.progress > 0 && first.progress < first.strokes.get(0).getLength());
		assertNull(second.thread, "the second waits for the first");
		finish(first);
		assertEquals(first.strokes.get(0).getLength(), first.progress, 1e-9);
		finish(second);
		assertEquals(second.strokes.get(0).getLength(), second.progress, 1e-9);
		assertEquals(1.0, new CompoundBezierCurve(new BezierCurve(0, 0, .3, 0, .6, 0, 1, 0)).getLength(), 1e-9);

		BufferedImage img = paint(unknown, 50, 50);
		assertTrue(TestSupport.ink(img, 24, 24, 3, 3) && !TestSupport.ink(img, 5, 20, 10, 10), "a crossed box");
	}

	@Test
	void viewerMainAnimatesTheFirstCharacterOfStrokesDat() throws Exception {
		new CharacterTracer().saveLibrary(); // nothing traced yet: an empty library
		CharacterTracer t = new CharacterTracer();
		t.strokes.add(new CompoundBezierCurve(new BezierCurve(.1, .1, .2, .2, .3, .3, .4, .9)));
		t.saveLibrary();
		CharacterViewer.main(new String[0]);
		JFrame frame = (JFrame) TestSupport.showing(JFrame.class).get(0);
		CharacterViewer v = TestSupport.find(frame, CharacterViewer.class, x -> true);
		finish(v);
		assertTrue(v.progress > 0);
	}

	/** Types the keys over the selection from start to end; A stands for Alt+4, which types a plain 4. */
	private static String typed(PinyinTextField f, String text, int start, int end, String keys) {
		f.setText(text);
		f.select(start, end);
		for (char key : keys.toCharArray())
			f.processKeyEvent(new KeyEvent(f, KeyEvent.KEY_TYPED, 0, key == 'A' ? KeyEvent.ALT_DOWN_MASK : 0,
					KeyEvent.VK_UNDEFINED, key == 'A' ? '4' : key));
		return f.getText();
	}

	@Test
	void pinyinFieldTypesTonesAndConvertsBothWays() throws Exception {
		assertEquals("nĭ hăo", PinyinTextField.numberedToUnicoded("ni3 hao3"));
		assertEquals("lǜ shī", PinyinTextField.numberedToUnicoded("lv4 shi1"));
		assertEquals("guāi", PinyinTextField.numberedToUnicoded("guai1"));
		assertEquals("a", PinyinTextField.numberedToUnicoded("3a"));

		PinyinTextField f = new PinyinTextField();
		SwingUtilities.invokeAndWait(() -> { // the caret follows typing on the event thread only
			assertEquals("hăo", typed(f, "hao", 3, 3, "3"));
			assertEquals("hāo", typed(f, "hăo", 3, 3, "1"));
			assertEquals("lǚ3", typed(f, "lu3", 2, 2, "3:"));
			assertEquals("nü4x", typed(f, "nx", 1, 1, "vA"));
			assertEquals("lüxb", typed(f, "luab", 2, 3, ":x")); // the colon deletes the selection
		});

		PinyinTextField.main(new String[0]);
		JFrame frame = (JFrame) TestSupport.showing(JFrame.class).get(0);
		TestSupport.find(frame, PinyinTextField.class, x -> true).setText("Zhōngguó rén, lǜ, yŏng");
		TestSupport.find(frame, JButton.class, x -> true).doClick();
		assertEquals("\"Zhong1guo2 ren2, lv4, yong3\"  \"Zhōngguó rén, lǜ, yŏng\"",
				TestSupport.find(frame, JLabel.class, x -> true).getText());
	}

	@Test
	void ratingPanelMainSelectsOneOrToggles() throws Exception {
		RatingPanel.main(new String[0]);
		JFrame frame = (JFrame) TestSupport.showing(JFrame.class).get(0);
		List<RatingPanel> panels = new ArrayList<RatingPanel>();
		for (Component c : frame.getContentPane().getComponents())
			if (c instanceof RatingPanel) panels.add((RatingPanel) c);
		RatingPanel single = panels.get(0), multiple = panels.get(1);
		assertEquals(2, single.getSelectedIndex());
		assertEquals(-1, multiple.getSelectedIndex());
		List<ActionEvent> events = new ArrayList<ActionEvent>();
		single.addActionListener(events::add);
		single.mousePressed(new MouseEvent(single, MouseEvent.MOUSE_PRESSED, 0, 0, 65, 5, 1, false));
		single.mousePressed(new MouseEvent(single, MouseEvent.MOUSE_PRESSED, 0, 0, 65, 5, 1, false));
		single.mousePressed(new MouseEvent(single, MouseEvent.MOUSE_PRESSED, 0, 0, 95, 5, 1, false));
		assertEquals(3, single.getSelectedIndex());
		assertEquals(1, events.size(), "pressing the selected circle again changes nothing");
		multiple.mousePressed(new MouseEvent(multiple, MouseEvent.MOUSE_PRESSED, 0, 0, 25, 5, 1, false));
		multiple.mousePressed(new MouseEvent(multiple, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		assertTrue(multiple.isSelectedIndex(0) && multiple.isSelectedIndex(1));
		multiple.mousePressed(new MouseEvent(multiple, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		assertEquals(1, multiple.getSelectedIndex());
	}

	@Test
	void playControlPanelMainDrawsPlayAndPause() throws Exception {
		PlayControlPanel.main(new String[0]);
		JFrame frame = (JFrame) TestSupport.showing(JFrame.class).get(0);
		List<BufferedImage> glyphs = new ArrayList<BufferedImage>();
		for (Component c : frame.getContentPane().getComponents()) {
			assertEquals(20, c.getWidth());
			BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			c.paint(img.getGraphics());
			glyphs.add(img);
		}
		assertEquals(0xff000000, glyphs.get(0).getRGB(8, 10));
		assertEquals(0xff000000, glyphs.get(1).getRGB(7, 10));
		assertEquals(0xffc8c8c8, glyphs.get(1).getRGB(10, 10), "the gap between the bars");
	}

	@Test
	void dataTxtEditRewritesSoundFields() throws Exception {
		TestSupport.write("C:\\java\\eclipse\\ChineseVocab\\sound\\data.txt",
				"Lesson 1\tL1\n你\tL12 sound 3\tyou\n好\tL1 sound14\tgood\n是\tshi4\tto be\n");
		DataTxtEdit.main(new String[0]);
		assertEquals("Lesson 1\tL1\n你\tL1203\tyou\n好\tL114\tgood\n是\tshi4\tto be\n", TestSupport.read("dataedited.txt"));
	}

	@Test
	void simplifierDropsPointsCloseToTheChord() {
		List<Point> line = List.of(new Point(0, 0), new Point(1, 0), new Point(2, 1), new Point(3, 0),
				new Point(3, 1), new Point(3, 2), new Point(3, 3));
		assertEquals(List.of(new Point(0, 0), new Point(3, 0), new Point(3, 3)), new Simplifier(line).getSimplification(2));
		List<Point> peak = List.of(new Point(0, 0), new Point(2, 2), new Point(4, 0));
		assertEquals(peak, new Simplifier(peak).getSimplification(2));
		assertEquals(List.of(new Point(0, 0), new Point(4, 0)), new Simplifier(peak).getSimplification(5));
		List<Point> square = List.of(new Point(0, 0), new Point(9, 0), new Point(9, 9), new Point(0, 9), new Point(0, 0));
		assertEquals(square, new Simplifier(square).getSimplification(2));
		assertEquals(9.0, Simplifier.distanceFromSq(new Point(0, 0), new Point(4, 0), new Point(2, 3)));
		assertEquals(5.0, Simplifier.distanceFromSq(new Point(0, 0), new Point(4, 0), new Point(6, 1)));
		assertEquals(5.0, Simplifier.distanceFromSq(new Point(0, 0), new Point(4, 0), new Point(-1, 2)));
	}

	private static BufferedImage paint(JPanel c, int w, int h) {
		c.setSize(w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.fillRect(0, 0, w, h);
		c.paint(g);
		return img;
	}

	@Test
	void dialogLabelDrawsLinesAndFillLabelShrinksToFit() throws Exception {
		DialogLabel empty = new DialogLabel(null);
		assertEquals(Color.RED.getRGB(), paint(empty, 10, 10).getRGB(5, 5));
		DialogLabel d = new DialogLabel(new Word("A\nB", "d", "a\nb", null, true));
		BufferedImage img = paint(d, 60, 40);
		assertTrue(TestSupport.ink(img, 5, 0, 10, 11) && TestSupport.ink(img, 5, 20, 10, 11), "a line every 20 px");
		assertFalse(TestSupport.ink(img, 20, 0, 40, 40));
		d.setWord(new Word("A", "a", "a", null, false));
		img = paint(d, 60, 40);
		assertTrue(TestSupport.ink(img, 30, 15, 20, 16) && !TestSupport.ink(img, 0, 0, 30, 40), "a word at (30, 30)");

		Font font = new Font("Dialog", Font.PLAIN, 40);
		FillLabel fill = new FillLabel("a long line of text", font, 40);
		JPanel holder = new JPanel();
		holder.add(fill);
		fill.setSize(60, 50);
		fill.paint(new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertTrue(fill.getFont().getSize2D() < 40 && fill.getFont().getSize2D() > 5);
		fill.setText("a");
		fill.setSize(600, 50);
		fill.paint(new BufferedImage(600, 50, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals(40, fill.getFont().getSize2D());
	}
}
