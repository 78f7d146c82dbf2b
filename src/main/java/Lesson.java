import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Represents a lesson in a dictionary.
 */
public class Lesson implements Printable {
  private String title;
  private List<Word> vocabulary;
  private List<Word> randomizedVocab = null;
  private int currWord = 0;
  /**
   * Shared only to draw each lesson's starting seed; the shuffles themselves use their own Random
   * built from that seed.
   */
  private static final Random random = new Random();
  private final String soundFolder; //Folder where files are stored that belong to words in this lesson.
  private final String version;
  private static Font characterFont, letterFont;
  private static NoteManager noteManager;
  
  /*Seed used to generate the list of randomized words.*/
  private int seed;
  private int currRandomWord = 0;
  
  public boolean downloadValid; //True if it is valid to download this lesson.

  /**Create an empty lesson with the given parameters.
   */
  public Lesson(String title, String soundFolder, String version) {
    this.title = title;
    vocabulary = new ArrayList<Word>();
    this.soundFolder = soundFolder;
    // Each lesson gets its own starting seed, so two lessons shuffle differently even with the
    // same words.
    seed = random.nextInt();
    this.version = version;
    downloadValid = false;
  }
  
  /**
   * Must be called before print, because print and drawWord read these static fields and print
   * dereferences noteManager.
   */
  static void setPrintData(Font characterFont, Font letterFont, NoteManager noteManager) {
	  Lesson.characterFont = characterFont;
	  Lesson.letterFont = letterFont;
	  Lesson.noteManager = noteManager;
  }

  /**Get the title of this lesson.
   * @return  The lesson title.
   */
  public String getTitle() {
    return title;
  }

  /**Return the path where audio files are stored for this lesson.
   * @return  The sound folder.
   */
  public String getSoundFolder() {
    return soundFolder;
  }

  /**Return the version of this lesson, or an empty string if none was given.
   * @return  The version.
   */
  public String getVersion() {
    return version;
  }
  
  /**Add a word to this lesson's list of vocabulary.
   * @param   word  The word to add.
   */
  public void addWord(Word word){
    vocabulary.add(word);
  }
  
  /**Add all the words from the given lesson to this list.
   * @param   list  Another lesson to copy all words from.
   */
  public void addAllWords(Lesson list) {
    for(Word word : list.vocabulary) {
      addWord(word);
    }
  }

  /**Set it up so that, when getWord() is called, the words from this lesson are returned in order.
   */
  public void startLinearIteration() {
    randomizedVocab = null;
    currWord = 0;
  }

  /**Advance to the next word in this lesson.
   */
  public void nextWord() {
    if(randomizedVocab == null) {
      currWord++;
      if(currWord == vocabulary.size()) {
        currWord = 0;
      }
    }
    else { //Going in the random list instead.
      currRandomWord++;
      if(currRandomWord == vocabulary.size()) { //We have gone to the end of the list.
        // Moving to seed + 1 gives a new order for the next pass. prevWord steps back to seed - 1,
        // so going back across the boundary rebuilds exactly the order that was just left.
        seed++; //Reshuffle with the next seed.
        makeRandomList();
        currRandomWord = 0;
      }
    }
  }

  /**Go back to the previous word in this lesson.
   */
  public void prevWord() {
    if(randomizedVocab == null) {
      currWord--;
      if(currWord == -1) {
        currWord = vocabulary.size() - 1;
      }
    }
    else {
      currRandomWord--;
      if(currRandomWord == -1) { //We have gone past the beginning of the list.
        // Undoes the seed + 1 step from nextWord. Going forward past the end and then back returns
        // to the last word of the previous shuffle.
        seed--; //Reshuffle with the previous seed.
        makeRandomList();
        currRandomWord = randomizedVocab.size() - 1;
      }
    }
  }

  /**Get this lesson's current word.
   * @return   The current word in this lesson, or null if iterating randomly and this lesson contains no words.
   */
  public Word getWord() {
    // In linear mode there is no empty check, so an empty vocabulary throws
    // IndexOutOfBoundsException here.
    if(randomizedVocab == null) {
      return vocabulary.get(currWord);
    }
    else {
      if(randomizedVocab.size() == 0) {
        return null;
      }
      else {
        return randomizedVocab.get(currRandomWord);
      }
    }
  }
  
  /**Generate the random list based on the currently set seed.
   */
  private void makeRandomList() {
    randomizedVocab = new ArrayList<Word>();
    randomizedVocab.addAll(vocabulary);
    // A fresh Random from the same seed always gives the same order, which is what lets prevWord
    // rebuild an earlier shuffle.
    Random r = new Random(seed);
    // Does 10 random swaps per word, for example 50 swaps for 5 words. With no words the loop
    // never runs, so nextInt(0) is never reached.
    for(int i = 0; i < vocabulary.size() * 10; i++) {
      int ind1 = r.nextInt(vocabulary.size());
      int ind2 = r.nextInt(vocabulary.size());
      Word temp = randomizedVocab.get(ind1);
      randomizedVocab.set(ind1, randomizedVocab.get(ind2));
      randomizedVocab.set(ind2, temp);
    }
  }

  /**Set it up so that, when getWord is called, a random word from this lesson is returned. Words will not repeat until all words have been seen once.
   */
  public void startRandomIteration() {
    // currRandomWord is not reset here, so the position carries over from any earlier random
    // iteration.
    makeRandomList();
  }

  /**Read lessons from a dictionary file. They are returned as a list of lessons, in the order in which they appeared in the file.
   * @param   in  For source.
   * @param   allowIncludes  True if include directives should be allowed to be processed. Set to false when almost inevitably calling within this method.
   * @return   A list lessons read from the given file.
   */
  public static List<Lesson> fromFile(BufferedReader in, boolean allowIncludes) throws IOException {
    String line;
    List<Lesson> lessons = new ArrayList<Lesson>();
    boolean onSentences = false;
    Lesson currentLesson = null;
    boolean expectingWord = false; //If this is true, we need a lesson open, and another word in it.
    // line works as a one-line lookahead: when it is non-null, the next pass handles that line
    // instead of reading a new one.
    line = null; //Line we are currently working on.

    while(true) {
      if(line == null) {
        line = in.readLine();
      }

      //End of file, or empty line, so if we're reading a lesson, we should finish it.
      if(line == null || (line = line.trim()).length() == 0) {
        expectingWord = false;
        if(currentLesson != null && currentLesson.vocabulary.size() > 0) {
          lessons.add(currentLesson);
          currentLesson = null;
          onSentences = false;
        }
        if(line == null) {
          if(lessons.size() == 0) {
            // An included file with no lessons also fails here, and that aborts the whole outer
            // read.
            throw new IOException("No lessons in the file.");
          }
          else {
            return lessons;
          }
        }
        //If we haven't finished the lesson yet, then the file doesn't end here, so we're not done.
        line = null;
        continue;
      }

      line = line.trim();
      // Included lessons are added at the point where the include appears, so they come before any
      // lesson still open around the directive.
      if(line.startsWith("#include")) { //Inclusions of other files.
        if(allowIncludes) {
          String path = line.substring("#include".length()).trim();
          BufferedReader br = null;
          try {
            // The path is relative to the working directory and read as UTF-8. Includes inside the
            // included file are refused, so includes go only one level deep.
            br = new BufferedReader(new InputStreamReader(new FileInputStream("sound/" + path + ".txt"), "UTF-8"));
            List<Lesson> moreLessons = Lesson.fromFile(br, false); //Read a lesson from this include directive.
            lessons.addAll(moreLessons);
          }
          catch (IOException e) {
            // Any IOException from the included file, including its format errors, is reported
            // with this message.
            throw new IOException("Could not open data file sounds/" + path + ".txt");
          }
          finally {
            if(br != null) {
              try {
                br.close();
              }
              catch (IOException ex) {}
            }
          }
          line = null;
          continue;
        }
        else {
          throw new IOException("An \"#include\" directive was found in a file that does not allow it.");
        }
      }

      // For example, "a \t b\tc" splits into ["a", "b", "c"].
      String[] chunks = line.split("\\s*\\t\\s*"); //Split into two or three parts separated by tab, with optional white space around the tabs which is trimmed.

      if(!expectingWord) { //This should be a lesson line, we can't have a word yet.
        if(chunks.length == 2) {
          // Two parts give an empty version string, which getVersion documents.
          currentLesson = new Lesson(chunks[0], chunks[1], ""); //No version set.
          expectingWord = true;
        }
        else if(chunks.length == 3) {
          currentLesson = new Lesson(chunks[0], chunks[1], chunks[2]);
          expectingWord = true;
        }
        else {
          throw new IOException("The lesson-starting \"" + line + "\" is invalid" + " because there are not two parts separated by tabs.");
        }
        line = null;
      }
      else { //Expecting a word for the lesson.
        //If this would be a dialog instead of a word, deal with that.
        if(chunks[0].toLowerCase().equals("dialog")) {
          if(chunks.length != 2) {
            throw new IOException("The dialog-starting line \"" + line + "\" is invalid" + " because there are not two parts separated by tabs.");
          }
          String sound = chunks[1];
          //Read the dialog and make it into a word.
          String characters = "";
          String english = "";
          // Only lines that start with a tab before trimming count as dialog lines. The first line
          // without a tab stays in line and is handled by the next pass.
          while((line = in.readLine()) != null && line.startsWith("\t")) {
            //Add line to dialog.
            line = line.trim();
            chunks = line.split("\\s*\\t\\s*");
            if(chunks.length != 2) {
              throw new IOException("The dialog line \"" + line + "\" is invalid" + " because there are not two parts separated by tabs.");
            }
            // Dialog lines are joined with "\n" in both fields, so line k of characters matches
            // line k of english.
            if(characters.length() > 0) {
              characters += "\n";
              english += "\n";
            }
            characters += chunks[0];
            english += chunks[1];
          }
          //Create this dialog word.
          Word word = new Word(characters, sound, english, currentLesson, true);
          currentLesson.addWord(word);
          //Initial line intentionally kept as the last line read, instead of setting it to null, so we have the good line we got from reading.
          continue;
        }
        else if(chunks[0].toLowerCase().equals("sentences")) {
          // Every later word in this lesson counts as a sentence. The flag is cleared only when
          // the lesson is closed.
          onSentences = true;
          line = null;
          continue;
        }
        if(chunks.length != 3) {
          throw new IOException("The line \"" + line + "\" is invalid" + " because there are not three parts separated by tabs.");
        }
        Word word = new Word(chunks[0], chunks[1], chunks[2], currentLesson, onSentences);
        currentLesson.addWord(word);
        line = null;
      }
    }
  }

  /**For a lesson to have a representation in text form, return its title.
   */
  @Override
  public String toString() {
    return this.title + "  ";
  }

  /**Check whether this lesson has anything in it.
   * @return   Whether this lesson is empty.
   */
  public boolean empty() {
    if(vocabulary.size() == 0) {
      return true;
    }
    return false;
  }

  /**Return all words in this lesson that match the given string on the character, English or pronunciation key.
   * @param   str   The string to search for.
   * @return    A list of results matching the string.
   */
  List<Word> search(String str) {
    str = str.toLowerCase();
    List<Word> results = new ArrayList<Word>();
    // Characters are matched as-is against the lowercased query, while English and pronunciation
    // are lowercased first. An empty query matches every word.
    for(Word word : vocabulary) {
      if(word.characters.contains(str)
         || word.english.toLowerCase().contains(str)
         || word.pronunciation.toLowerCase().contains(str)) {
        results.add(word);
      }
    }
    return results;
  }

  /**Get all words in this lesson as an ArrayList. Note that this list can be manipulated without affecting the underlying word list.
   * @return   ArrayList of all words in this lesson.
   */
  List<Word> getWords() {
    List<Word> words = new ArrayList<Word>();
    words.addAll(vocabulary);
    return words;
  }
  
  /**Get the height needed on the page to print the given word.
   * @param   word  The word to measure.
   * @param   g   Graphics that the word should be printed to.
   * @param   width   Width in  pixels to print the word.
   * @return   The height needed on the page to print the given word.
   */
  public int getWordHeight(Word word, Graphics g, int width) {
	  // Fixed at 100 whatever the arguments. drawWord's baselines at 50, 70 and 90 and its 95-high
	  // box fit inside it.
	  return 100;
  }
  
  /**Print the given word at the given y-coordinate.
   * @param   y   The y-coordinate.
   * @param   word  The word to draw.
   * @param   g   Graphics that the word should be printed to.
   * @param   width   Width in  pixels to print the word.
   * @param   info   Extra information on the word, or null.
   */
  public void drawWord(int y, Word word, Graphics g, int width, CustomWordInfo info) {
	  g.setFont(characterFont);
      g.drawString(word.characters, 5, y + 50);
      g.setFont(letterFont);
      g.drawString(PinyinTextField.numberedToUnicoded(word.pronunciation), 5, y + 70);
      // The English text starts at the middle of the width, in a second column.
      g.drawString(word.english, width / 2, y + 50);
      
      //Draw note if it's there.
      if(info != null && info.notes.length() > 0) {
    	  g.drawString(info.notes, 5, y + 90);
      }
      
      g.drawRect(0, y, width, 95);
  }

  @Override
  public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
	  // 32 units are taken off each side. For example, an imageable width of 468 leaves 404.
	  final int margin = 32;
	  int width = (int) pf.getImageableWidth() - 2 * margin;
	  int height = (int) pf.getImageableHeight() - 2 * margin;
	  
	  //First, calculate which words will be printed on the given page.
	  int currPage = 0;
	  int currWord = 0;
	  int currY = 0;
	  // Uses the same height and overflow rule as the drawing loop below, so both passes agree on
	  // where each page starts.
	  while(currPage < page && currWord < vocabulary.size()) {
		  int h = getWordHeight(vocabulary.get(currWord), g, width);
		  if(h + currY > height) { //Needs to go on the next page.
			  currPage++;
			  currY = 0;
		  }
		  else { //On this page.
			  currY += h;
			  currWord++;
		  }
	  }
	  // Also true for an empty lesson at page 0, so an empty lesson prints no pages.
	  if(currWord == vocabulary.size()) {
		  return Printable.NO_SUCH_PAGE;
	  }
 	  
 	  //Move the origin to the printable area inside the margin.
 	  Graphics2D g2d = (Graphics2D) g;
 	  g2d.translate(pf.getImageableX() + margin, pf.getImageableY() + margin);
 	  
 	  currY = 0;
 	  //Now that we know which word is the first to be printed, draw all words that will fit on this page.
 	  while(currPage <= page && currWord < vocabulary.size()) {
		  Word word = vocabulary.get(currWord);
		  int h = getWordHeight(word, g2d, width);
		  if(h + currY > height) {
			  currPage++;
			  currY = 0;
		  }
		  else {
			  //Draw the word at this coordinate.
			  drawWord(currY, word, g2d, width, noteManager.notes.get(word.characters));
			  currY += h;
			  currWord++;
		  }
	  }
 	  
 	  return Printable.PAGE_EXISTS;
  }
}
