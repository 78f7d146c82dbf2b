/*
 * Applet entry point. It registers itself as ChineseVocabPanel.applet, which switches sound
 * playback to URLs, then fetches sound/data.txt from the base site. It parses the lessons and
 * fills the applet with a ChineseVocabPanel plus a menu bar, giving base + "sound/" as the only
 * download source. If the lessons cannot be read, only an error label is shown.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

public class Launcher extends JApplet {
	private static final long serialVersionUID = -4251276700801734407L;
	final static String base = "http://www.vocab-site.example/chinesevocab/";
	
    /**
     * Returns null after printing a message when the URL is invalid or the connection fails, so
     * callers must check for null.
     */
    static InputStream getInputStream(String path) {
    	try {
	    	URL url = new URL(base + path);
	        URLConnection urlConn = url.openConnection();
	        return urlConn.getInputStream();
    	} catch (MalformedURLException e) {
    		System.out.println("Invalid URL: " + path);
    	} catch (IOException e) {
    		System.out.println("IO Error getting input stream: " + path);
    	}
    	return null;
    }

    /**
     * Builds the vocabulary program from the site's lessons file; its download source is the
     * site's sound folder.
     */
    @Override
    public void init() {
    	// Must be set before any sound plays, because ClipLoader reads it to pick applet playback.
    	ChineseVocabPanel.applet = this;
    	InputStream in = getInputStream("sound/data.txt");
    	List<Lesson> lessons;
    	try {
    		// A null stream is turned into an IOException so it shows the same error label as a
    		// read failure.
    		if (in == null) throw new IOException("No answer from " + base);
    		lessons = Lesson.fromFile(new BufferedReader(new InputStreamReader(in, ChineseVocabPanel.TEXT_ENCODING)), true);
    		in.close();
    	} catch (IOException e) {
    		add(new JLabel("Could not read the lessons file. " + e.getMessage()));
    		return;
    	}
    	JMenuBar menuBar = new JMenuBar();
    	setJMenuBar(menuBar);
    	add(new ChineseVocabPanel(lessons, new String[] { base + "sound/" }, menuBar));
    }
}
