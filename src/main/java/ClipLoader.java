/*
 * Plays the recorded sound for one pinyin string on its own thread, so the caller does not wait
 * while audio loads. In applet mode the applet plays sound/<pinyin>.wav resolved against its
 * document base. Otherwise the local file is loaded into a Clip and started. Nothing happens if
 * that file is missing, and a listener closes the line once playback stops.
 */
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class ClipLoader extends Thread {
	String pinyin;
	public ClipLoader(String pinyin) {
		this.pinyin = pinyin;
	}
	
	public void run() {
		// ChineseVocabPanel.applet is set only by the applet launcher, and that choice selects URL
		// playback.
		if (ChineseVocabPanel.applet != null) {
			try {
				URL url = new URL(ChineseVocabPanel.applet.getDocumentBase(), "sound/" + pinyin + ".wav");
				ChineseVocabPanel.applet.play(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return;
		}
		
		File inFile = new File("sound/" + pinyin + ".wav");
		if (inFile.exists()) {
			//if it's not, dude something must have gone wrong.
			AudioInputStream inSound;
			try {
				inSound = AudioSystem.getAudioInputStream(inFile);
				DataLine.Info info = new DataLine.Info(Clip.class, inSound.getFormat());
		   	    Clip clip = (Clip) AudioSystem.getLine(info);
		   	    clip.open(inSound);
		   	    // The clip holds the samples now, so the file can be closed.
		   	    inSound.close();
		   	    // Closing the line on STOP releases the audio resources after the clip finishes,
		   	    // because nothing else keeps a reference to the clip.
		   	    clip.addLineListener(new LineListener() {
		
					@Override
					public void update(LineEvent event) {
						if ( event.getType() == LineEvent.Type.STOP ) {
				           event.getLine().close();
				         }
					}
		   	    });
		   	    clip.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
