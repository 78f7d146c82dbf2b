/**
 * Plays a word's recording, sound/<lesson sound folder>/<pronunciation>.wav, the folder that
 * DownloadManager unpacks the lesson into.
 */
public class ClipPlayer {
	/**
	 * The name ClipLoader takes, which adds "sound/" and ".wav" itself.
	 */
	static String getSoundName(Word word) {
		return word.lesson.getSoundFolder() + "/" + word.pronunciation;
	}

	public static String getAudioFileName(Word word) {
		return "sound/" + getSoundName(word) + ".wav";
	}

	public void start(Word word) {
		new ClipLoader(getSoundName(word)).start();
	}
}
