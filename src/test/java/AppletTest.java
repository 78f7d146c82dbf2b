import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Jobs 21-22: the applets in the stand-in applet host. */
class AppletTest {
	@BeforeEach
	void setUp() throws IOException {
		TestSupport.reset();
	}

	@AfterEach
	void tearDown() {
		ChineseVocabPanel.applet = null;
	}

	private static JFrame host(String applet) throws Exception {
		AppletHost.main(new String[] { applet });
		return TestSupport.frame(applet);
	}

	@Test
	void testBedShowsTheLessonsFirstLineAndPlaysItsSound() throws Exception {
		TestSupport.wav("sound/xiao3 jie5.wav");
		JFrame frame = host("TestBed");
		String first = new BufferedReader(new InputStreamReader(
				ClassLoader.getSystemResourceAsStream("sound/data.txt"), "UTF-8")).readLine();
		assertEquals(first, TestSupport.find(frame, JLabel.class, l -> true).getText());
		TestSupport.SOUND_OUT.delete();
		TestSupport.button(frame, "Playit").doClick();
		assertTrue(TestSupport.played() > 0);
	}

	@Test
	void launcherBuildsTheProgramFromTheSitesLessons() throws Exception {
		JFrame frame = host("Launcher");
		assertNotNull(TestSupport.find(frame, JLabel.class, l -> l.getText().startsWith("Could not read the lessons file.")));
		frame.dispose();

		TestSupport.write("site/chinesevocab/sound/data.txt", TestSupport.LESSONS.replace("Lesson 2", "Served"));
		HttpServer site = TestSupport.serve(80);
		try {
			frame = host("Launcher");
		} finally {
			site.stop(0);
		}
		ChineseVocabPanel panel = TestSupport.find(frame, ChineseVocabPanel.class, p -> true);
		assertNotNull(TestSupport.button(panel, "Served"));
		assertEquals(ChineseVocabPanel.applet, frame.getContentPane().getComponent(0));
		assertEquals("http://www.vocab-site.example/chinesevocab/sound/", panel.download.urls[0]);
		assertEquals("File", ((Launcher) ChineseVocabPanel.applet).getJMenuBar().getMenu(0).getText());
	}
}
