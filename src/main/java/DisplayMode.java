/**
 * Named sequence of steps, each giving a three-way rule for showing characters, pinyin and English
 * and for playing sound. ALWAYS forces an item on, NEVER forces it off, and USE_SETTING defers to
 * the user's setting through showFor. toString returns the name, so that is what shows when a mode
 * is rendered as text.
 */
public class DisplayMode {
	public static final int ALWAYS = 1;
	public static final int USE_SETTING = 0;
	public static final int NEVER = -1;
	
	public static class Step {
		public final int characters;
		public final int pinyin;
		public final int english;
		public final int playSound;
		
		public Step(int characters, int pinyin, int english, int playSound) {
			this.characters = characters;
			this.pinyin = pinyin;
			this.english = english;
			this.playSound = playSound;
		}
	}
	
	public final String name;
	
	public Step[] steps;
	
	/**
	 * Any mode value other than NEVER or ALWAYS, not only USE_SETTING, returns the setting.
	 */
	public static boolean showFor(int mode, boolean setting) {
		if (mode == NEVER) {
			return false;
		}
		if (mode == ALWAYS) {
			return true;
		}
		return setting;
	}
	
	public DisplayMode(String name, Step... steps) {
		this.name = name;
		this.steps = steps;
	}
	
	public String toString() {
		return this.name;
	}
}
