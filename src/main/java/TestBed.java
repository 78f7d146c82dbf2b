/*
 * An applet whose init adds a button that plays a wav file resolved against the applet's document
 * base. It then reads the first line of sound/data.txt as a UTF-8 class resource and shows it in a
 * label, or shows the IOException message in a label instead. Console prints trace progress.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;

public class TestBed extends JApplet {
    private static final long serialVersionUID = -6530995991012960687L;
   
    @Override
    public void init() {
        this.setLayout(new FlowLayout());
        JButton b = new JButton("Playit");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
   
                URL url;
                try {
                   // A relative URL resolves against the page's location; a malformed result is
                   // only printed.
                   url = new URL(getDocumentBase(), "sound/xiao3 jie5.wav");
                   // Applet.play fetches the audio clip and plays it.
                   play(url);
                } catch (MalformedURLException e) {
                   e.printStackTrace();
                }
            }
        });
        this.add(b);
        
        System.out.println("HERE");
        BufferedReader br = null;
        try {
            System.out.println("Trying to read sound data.");
            // getResourceAsStream resolves the path relative to this class's package.
            br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("sound/data.txt"), "UTF-8"));
            System.out.println("Done with sound data.");
            String s = br.readLine();
            this.add(new JLabel(s));
        } catch (IOException e) {
            System.out.println(e.getMessage());
            this.add(new JLabel("Could not read the lessons file.\n\n" + e.getMessage()));
            return;
        } finally {
            // The reader is closed even after a failure, and errors while closing are ignored.
            if (br != null) try { br.close(); } catch (IOException e) { /* too bad */ }
        }
    }
    
}
