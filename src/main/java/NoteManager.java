import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**Class which handles notes attached to words. These are managed in the form of a map (which is loaded on construction) from the word's characters to a note on that word.
 */
public class NoteManager {
    /**
     * Null here is also used as a map key, because saveNotes and saveRating are not guarded
     * against it.
     */
    private String word; //Word we're currently on, identified by its characters. Null if we haven't done anything yet.
    public Map<String, CustomWordInfo> notes;
    private JTextComponent noteField;
    private RatingPanel ratingPanel;

    /**@param  noteField  Field where notes are written on words.
     * @param   ratingPanel   Panel where the difficulty is rated for the showing word.
     */
    public NoteManager(JTextComponent noteField, RatingPanel ratingPanel) {
        this.noteField = noteField;
        this.ratingPanel = ratingPanel;
        notes = readNotes();
    }
    
    /**Switch to note keeping for a different word.
     * @param   word  Word, identified by its Chinese characters.
     */
    public void switchToWord(String word) {
    	// The old word's field text is stored before the field is overwritten with the new word's
    	// note.
    	if(this.word != null) { //Changing to another word, so save to the old word in memory.
            saveNotes();
    	}
        this.word = word;
        
        //Load notes for the new word.
        CustomWordInfo info = notes.get(word);
        if(info != null) {
            noteField.setText(info.notes);
        }
        else {
            noteField.setText("");
        }
    }
    
    /**Get the characters for a word.
     * @param   word  The word to get characters.
     * @return  The characters, or null if the parameter is null.
     */
    private String getCharacters(Word word) {
    	if(word == null) {
    		return null;
    	}
    	return word.characters;
    }
    
    /**Switch to note keeping for a different word.
     * @param   word  Word to switch to note keeping to.
     */
    public void switchToWord(Word word) {
    	switchToWord(getCharacters(word));
    }
    
    /**Save the notes for the current word back to memory. This needs to be manually called if the notes in the text field are changed without the word being changed.
     */
    public void saveNotes() {
        CustomWordInfo info = notes.get(word);
        String note = noteField.getText();
        // An entry is kept only while it has a note or a non-zero difficulty.
        if(note.length() == 0) { //Starting an empty note, probably needs to be removed from information.
            if(info != null) { //There previously was a note for this word, but it needs to be removed.
                if(info.difficulty == 0) { //Difficulty of 0 is not helpful, so remove the entry altogether.
                    notes.remove(word);
                }
                else {
                    info.notes = "";
                }
            }
        }
        else { //Updating or starting a note.
            if(info == null) {
                // A word with no entry has difficulty 0, which its first note keeps.
                info = new CustomWordInfo(note, 0);
            }
            else {
                info.notes = note;
            }
            notes.put(word, info);
        }
    }
    
    /**Save the rating for the current word back to memory. This needs to be manually called if the rating is changed without the word being changed.
     */
    public void saveRating() {
        CustomWordInfo info = notes.get(word);
        int sel = ratingPanel.getSelectedIndex();
        if(info == null) { //No information for this word yet.
            // Selecting 0 for a word with no entry stores nothing, so the map never holds an entry
            // that is empty in both fields.
            if(sel != 0) { //There is a difficulty, so we need to write its information.
                notes.put(word, new CustomWordInfo("", sel));
            }
        }
        else {
            info.difficulty = sel;
            if(info.difficulty == 0 && info.notes.length() == 0) {
                notes.remove(word);
            }
        }
    }

    /**Read a map of the notes from file.
     * @return  Map from character strings to notes, or an empty map no data is available, or if there was an error reading data.
     */
    @SuppressWarnings("unchecked")
	public static Map<String, CustomWordInfo> readNotes() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream("notes.dat")));
            // A missing file, a bad class or a cast failure all end in the empty map below. The
            // next writeNotes then replaces the file.
            return (HashMap<String, CustomWordInfo>) in.readObject();
        }
        catch(Exception e) {
            return new HashMap<String, CustomWordInfo>();
        }
        finally {
            try{
            	if(in != null) {
            		in.close();
            	}
            }
            catch(IOException ex) {}
        }
    }
    
    /**Write the map of notes to file.
     */
    public void writeNotes() {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream("notes.dat")));
            out.writeObject(notes);
            out.close();
        }
        catch(Exception e) {
            // The program ends after this, so the user is told that the notes were not saved.
            JOptionPane.showMessageDialog(noteField, "Could not write the notes file.\n\n" +
                    e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            try {
            	if(out != null) {
            		out.close();
            	}
            }
            catch(IOException ex) {}
        }
    }
    
    /**Get the notes that are associated with a word.
     * @param   word  The word, identified by its Chinese characters.
     * @return  Information associated with a word. Will never return null. If there is no information associated with the word, the defaults will be used, which has no notes and a difficulty rating of 0.
     */
    public CustomWordInfo get(String word) {
    	CustomWordInfo c = notes.get(word);
    	if(c == null) {
    		// The default is not put into the map, so changes to it are not kept.
    		c = new CustomWordInfo("", 0);
    	}
    	return c;
    }
    
    /**Get the additional information associated with a word.
     * @param   word   Word to get additional information for.
     * @return  Additional information about the word. Will never return null. If there is no information associated with the word, the defaults will be used, which has no notes and a difficulty rating of 0.
     */
    public CustomWordInfo get(Word word) {
    	return get(getCharacters(word));
    }
}
