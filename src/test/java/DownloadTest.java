import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 8: checking a lesson fetches its sound zip and unpacks it into sound/<folder>/. */
class DownloadTest {
	@BeforeEach
	void setUp() throws IOException {
		TestSupport.reset();
	}

	private static void zip(String path, String version) throws IOException {
		TestSupport.wav("zip-content/ni3 hao3.wav");
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path));
		out.putNextEntry(new ZipEntry("L1/"));
		out.putNextEntry(new ZipEntry("L1/ni3 hao3.wav"));
		out.write(Files.readAllBytes(new File("zip-content/ni3 hao3.wav").toPath()));
		out.putNextEntry(new ZipEntry("version.txt"));
		out.write((version + "\n").getBytes());
		out.close();
	}

	private static void waitFor(Lesson l) throws InterruptedException {
		for (int i = 0; i < 200 && !l.downloadValid; i++) Thread.sleep(50);
		assertTrue(l.downloadValid);
	}

	private static Lesson lesson(String version) {
		return new Lesson("Lesson 1", "L1", version);
	}

	@Test
	void checkingALessonDownloadsItsSoundFromTheFirstSourceThatAnswers() throws Exception {
		HttpServer site = TestSupport.serve(0);
		try {
			zip("site/sound/L2_2.zip", "2");
			TestSupport.write("sound/L2/old.wav", "left from an older version");
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/sound/";
			ChineseVocabPanel p = new ChineseVocabPanel(TestSupport.lessons(TestSupport.LESSONS),
					new String[] { "file:/no/such/site/", url }, new JMenuBar());
			Lesson l2 = p.getLessons().get(1);
			p.lessonCheck.get(l2).setSelected(true);
			waitFor(l2);
			assertEquals("2\n", TestSupport.read("sound/L2/version.txt"));
			assertTrue(new File("sound/L2/ni3 hao3.wav").length() > 44);
			assertFalse(new File("sound/L2/old.wav").exists());
		} finally {
			site.stop(0);
		}
	}

	@Test
	void aMatchingVersionFileSkipsTheDownload() throws Exception {
		TestSupport.write("sound/L1/version.txt", "4\n");
		DownloadManager d = new DownloadManager(new String[] { "file:/no/such/site/" }, new JLabel());
		Lesson l = lesson("4");
		d.addLesson(l);
		waitFor(l);
		assertTrue(new File("sound/L1/version.txt").exists());
		d.stop();
	}

	@Test
	void aNewerVersionIsFetchedAndAFailureIsShownBelow() throws Exception {
		TestSupport.write("sound/L1/version.txt", "1\n");
		zip("site/L1_2.zip", "2");
		String site = new File("site").getAbsoluteFile().toURI().toString();
		JLabel status = new JLabel();
		DownloadManager d = new DownloadManager(new String[] { site }, status);
		Lesson l = lesson("2");
		d.addLesson(l);
		waitFor(l);
		assertEquals("2\n", TestSupport.read("sound/L1/version.txt"));

		Lesson missing = lesson("3");
		d.addLesson(missing);
		waitFor(missing);
		for (int i = 0; i < 50 && status.getText().isEmpty(); i++) Thread.sleep(50);
		assertEquals("Error downloading sound for Lesson 1.", status.getText());
		assertEquals("2\n", TestSupport.read("sound/L1/version.txt"));
		d.stop();
	}
}
