import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JApplet;

public class Launcher extends JApplet {
	private static final long serialVersionUID = -4251276700801734407L;
	final static String base = "http://www.vocab-site.example/chinesevocab/";
	
    /**
     * Returns null after printing the error, so callers must check for null.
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

}
