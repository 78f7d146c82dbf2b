/**
 * An immutable entry holding a word's characters, pronunciation, English text, owning lesson, and
 * whether it is a full sentence.
 */
public class Word {
   public final String characters;
   public final String pronunciation;
   public final String english;
   public final Lesson lesson;
   public final boolean isSentence;
   
   public Word(String characters, String pronunciation, String english, Lesson lesson, boolean isSentence) {
      this.characters = characters;
      this.pronunciation = pronunciation;
      this.english = english;
      this.lesson = lesson;
      this.isSentence = isSentence;
   }
}
