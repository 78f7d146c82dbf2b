import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared helpers. The tests run in target/test-work (see pom.xml), which reset() empties.
 */
class TestSupport {
	static final String LESSONS =
			"Lesson 1\tL1\t1\n" +
			"你好\tni3 hao3\thello\n" +
			"小姐\txiao3 jie5\tmiss\n" +
			"老师\tlao3 shi1\tteacher\n" +
			"sentences\n" +
			"你好小姐\tL1s1\tHello, miss\n" +
			"\n" +
			"Lesson 2\tL2\t2\n" +
			"中国\tzhong1 guo2\tChina\n" +
			"绿\tlv4\tgreen\n";
	/** Where stubs/asoundrc has ALSA write what is played. */
	static final File SOUND_OUT = new File("/tmp/chinesevocab-sound.wav");

	/** Empties the working directory and writes sound/data.txt and its file list. */
	static void reset() throws IOException {
		File work = new File("").getAbsoluteFile();
		if (!work.getName().equals("test-work")) throw new IllegalStateException("Not in test-work: " + work);
		for (Window w : Window.getWindows()) w.dispose();
		for (File f : work.listFiles()) delete(f);
		write("sound/data.txt", LESSONS);
		write("sound/data-file-list.txt", "data.txt\n");
	}

	static void delete(File f) {
		if (f.isDirectory()) for (File c : f.listFiles()) delete(c);
		f.delete();
	}

	static File write(String path, String text) throws IOException {
		File f = new File(path);
		if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static List<Lesson> lessons(String text) throws IOException {
		return Lesson.fromFile(new BufferedReader(new StringReader(text)), true);
	}

	/** The vocabulary program as main joins it, downloading from the given source. */
	static ChineseVocabPanel panel(String source) throws IOException {
		return new ChineseVocabPanel(lessons(LESSONS), new String[] { source }, new JMenuBar());
	}

	/** Serves the files of the folder "site" on this machine's port (0: any free one). */
	static HttpServer serve(int port) throws IOException {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		site.createContext("/", exchange -> {
			File f = new File("site" + exchange.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		return site;
	}

	/** A short tone as a 16-bit mono WAV file. */
	static void wav(String path) throws IOException {
		byte[] data = new byte[8000];
		for (int i = 0; i < data.length / 2; i++) data[2 * i + 1] = (byte) (40 * Math.sin(i / 3.0));
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2),
				AudioFileFormat.Type.WAVE, new File(path));
	}

	/** Waits until ALSA's file stand-in has stopped receiving samples; returns their byte count. */
	static long played() throws InterruptedException {
		long last = -1;
		for (int i = 0; i < 100 && (SOUND_OUT.length() <= 44 || SOUND_OUT.length() != last); i++) {
			last = SOUND_OUT.length();
			Thread.sleep(200);
		}
		return SOUND_OUT.length() - 44;
	}

	/** Whether a dark pixel lies in the rectangle. */
	static boolean ink(BufferedImage image, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++) {
				int rgb = image.getRGB(i, j);
				if ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) < 384) return true;
			}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Answers the next option or input dialog from another thread: types the input, if any, and
	 * presses the button. The future gives the dialog's message.
	 */
	static Future<String> answer(String buttonText, String input) {
		return CompletableFuture.supplyAsync(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing()) continue;
					JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
					AbstractButton b = button(w, buttonText);
					if (pane == null || b == null) continue;
					if (input != null) find(w, JTextField.class, t -> true).setText(input);
					b.doClick();
					return String.valueOf(pane.getMessage());
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return null; }
			}
			return null;
		});
	}

	static String message(Future<String> dialog) throws Exception {
		return dialog.get(15, TimeUnit.SECONDS);
	}

	@SuppressWarnings("serial")
	static class Exit extends SecurityException {
		final int status;
		Exit(int status) { this.status = status; }
	}

	/** Runs the code with System.exit turned into an Exit exception, which is returned (null: no exit). */
	@SuppressWarnings("removal")
	static Exit trapExit(ThrowingRunnable code) throws Exception {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) {
				// JFrame's EXIT_ON_CLOSE asks too; only Runtime.exit ends the program.
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().equals("java.lang.Runtime")) throw new Exit(status);
			}
		});
		try {
			code.run();
			return null;
		} catch (Exit e) {
			return e;
		} finally {
			System.setSecurityManager(old);
		}
	}

	interface ThrowingRunnable { void run() throws Exception; }

	/** The showing frame with this title, or null. */
	static JFrame frame(String title) {
		for (Window w : showing(JFrame.class))
			if (title.equals(((JFrame) w).getTitle())) return (JFrame) w;
		return null;
	}

	static List<Window> showing(Class<? extends Window> type) {
		List<Window> list = new ArrayList<Window>();
		for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) list.add(w);
		return list;
	}
}
