/*
 * A Swing panel for a sentence-reordering exercise. setWord splits a sentence into pieces with a
 * dictionary-scored segmenter and shuffles them into a top row, and the user drags pieces into an
 * ordered answer row below. paint lays out both rows and records their rectangles, and the mouse
 * handlers and placeIndex hit-test against those rectangles, so a paint must happen before mouse
 * input is meaningful. The static dictionary is built from the non-sentence words of all lessons
 * and is shared by every instance. When the answer row's concatenation equals the original, done
 * is set and the assembled sentence replaces the answer row.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Rearranger
        extends JPanel
        implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 7349529964551676232L;
    /**
     * Pieces from segment in correct order; their concatenation is the target the answer row must
     * match.
     */
    private String[] chunks = null; // seg of source
    /**
     * Shuffled copy of chunks shown in the top area; index i here matches index i in placed and
     * placeFromRectangles.
     */
    private ArrayList<String> placeFrom;
    /**
     * True once that top-row piece has been dropped into the answer row; such pieces are drawn
     * grey and cannot be picked up again.
     */
    private ArrayList<Boolean> placed;
    /**
     * The answer row in the user's current order; setup briefly uses it as the pool the shuffle
     * draws from, leaving it empty.
     */
    private ArrayList<String> placeTo;
    /**
     * Rebuilt on every paint, so hit tests always use the most recent layout.
     */
    private ArrayList<Rectangle> placeFromRectangles;
    private ArrayList<Rectangle> placeToRectangles;

    /**
     * Drops above this y count as returning a piece to the top area; placeIndex returns -1 for
     * them.
     */
    int bottomAreaStartY; // Don't drop if outside of this

    private Font font;
    /**
     * Pointer offset inside the grabbed box, so the dragged copy keeps its position relative to
     * the pointer.
     */
    Point dragOffset = null;
    Point mousePos = null;
    boolean done = false;
    Word source;

    List<Lesson> lessons;

    /**
     * Zero means nothing is dragged; indexes are shifted by one so index 0 differs from zero, e.g.
     * placeFrom index 2 is stored as 3 and placeTo index 0 as -1.
     */
    int draggedChunk; // Positive for the #th-1 square,
    // negative for the #th-1 drop zone.

    public Rearranger(List<Lesson> lessons, Font font) {
        // The float cast selects deriveFont(float), which sets size 30; an int argument would set
        // the style instead.
        this.font = font.deriveFont((float) 30);
        source = null;
        this.lessons = lessons;
        // The dictionary is static, so only the first instance pays for building it; segment
        // depends on it.
        if (dictionary == null) {
            makeDictionary(lessons);
        }
        this.setOpaque(true);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }

    public Word getWord() {
        return source;
    }

    public void setWord(Word sentence) {
        if (sentence == null) {
            source = null;
            chunks = null;
        } else {
            source = sentence;
            chunks = segment(source.characters);
            // Reshuffles, so each new word starts with an empty answer row and nothing marked
            // placed.
            setup();
        }
        repaint();
    }

    /**
     * Removing a random element from the remaining pool each time gives a uniformly random order
     * in placeFrom.
     */
    private void setup() {
        placeTo = new ArrayList<String>();
        placeFrom = new ArrayList<String>();
        placed = new ArrayList<Boolean>();
        for (String h : chunks) {
            placeTo.add(h);
            placed.add(false);
        }
        Random r = new Random();

        while (placeTo.size() > 0) {
            placeFrom.add(placeTo.remove(r.nextInt(placeTo.size())));
        }
        done = false;
    }

    /**
     * Draws the text inside of a virtual boundary with maximum width.  Splits
     * at spaces if needed.
     * <p/>
     * If no spaces allow it to fit in the width, then simply break it up.
     *
     * @param g         Graphics to draw with.
     * @param text      The string to draw
     * @param x         Leftmost x coordinate to start at.
     * @param y         Topmost y coordinate to start at.
     * @param wrapWidth The maximum width the text can fill.
     * @return Y coord of bottom line.
     */
    int drawMultiline(Graphics g, String text, int x, int y, int wrapWidth) {
        // Pass one extends fittableIndex past each space while the prefix width stays below
        // wrapWidth; e.g. for "ab cd" where only "ab" fits, it takes "ab " and leaves "cd" for the
        // next line. If no whole word fits, pass two grows the prefix one character at a time, and
        // if even one character is too wide, the whole remaining text goes on one line.
        FontMetrics metrics = g.getFontMetrics();
        while ((text = text.trim()).length() > 0) {
            boolean passTwo = false;
            int fittableIndex = 0;
            do {
                int index;
                do {	// Find the last piece the will fit on a line
                    boolean gotASpace = false;
                    if (passTwo) {
                        // Pass two advances by one character instead of to the next space.
                        index = fittableIndex + 1;
                    } else {
                        index = text.indexOf(' ', fittableIndex);
                        gotASpace = true;
                    }
                    if (index == -1) {
                        index = text.length();
                        gotASpace = false;
                    }
                    int width = metrics.stringWidth(text.substring(0, index));

                    if (width < wrapWidth) {
                        fittableIndex = index;
                        if (gotASpace) {
                            fittableIndex++;
                        }
                    } else {
                        break;
                    }

                }
                while (index != text.length());
                // Pass two runs only once, right after pass one found nothing that fits.
                if (passTwo) {
                    break;
                }
                if (fittableIndex == 0) {
                    // Turns out you can't fit even a complete word. Break it up.
                    passTwo = true;
                }
            } while (passTwo);

            if (fittableIndex == 0) { // One char wider than width
                fittableIndex = text.length();
            }

            // y moves down before drawing because drawString takes a baseline, so the returned y
            // is the last line's baseline.
            y += metrics.getHeight();
            g.drawString(text.substring(0, fittableIndex), x, y);

            text = text.substring(fittableIndex);
        }
        return y;
    }

    @Override
    public void paint(Graphics g) {
        // The panel is opaque, so the superclass paint clears the previous frame first.
        super.paint(g);
        if (source == null) {
            return; // Nothing to do.
        }
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();

        // Boxes are 80% of the line height tall; text is placed with the descent subtracted so it
        // sits inside them.
        int height = ((int) (metrics.getHeight() * 0.8));
        int descent = metrics.getDescent();

        int y = 20;
        int x = 10;

        // Draw the english.
        g.setFont(new Font("Dialog", Font.PLAIN, 16));

        y = drawMultiline(g, source.english, x, y, getWidth() - 20);

        y += 20;
        x = 10;
        g.setFont(font);

        placeFromRectangles = new ArrayList<Rectangle>();
        // Boxes are 4 px wider than their text with 6 px gaps and wrap to a new row, height + 8
        // lower, when the next one would pass the panel's right edge.
        for (int i = 0; i < placeFrom.size(); i++) {
            String s = placeFrom.get(i);
            boolean notFree = placed.get(i);
            int width = metrics.stringWidth(s) + 4;
            if (x + width + 6 > getWidth()) {
                x = 10;
                y += height + 8;
            }
            g.setColor(notFree ? Color.GRAY : Color.BLACK);
            Rectangle r = new Rectangle(x, y, width, height + 4);
            placeFromRectangles.add(r);
            g.drawRect(r.x, r.y, r.width, r.height);
            g.drawString(s, x + 2, y + height + 2 - descent);
            x += width + 6;
        }
        // The bottom of the last top-row box marks where the drop area begins.
        bottomAreaStartY = y + height;

        y += height * 2;
        x = 10;

        if (!done) {

            g.setColor(Color.BLACK);
            placeToRectangles = new ArrayList<Rectangle>();
            for (int i = 0; i < placeTo.size(); i++) {
                String s = placeTo.get(i);
                int width = metrics.stringWidth(s) + 4;
                if (x + width + 6 > getWidth()) {
                    x = 10;
                    y += height + 8;
                }
                Rectangle r = new Rectangle(x, y, width, height + 4);
                placeToRectangles.add(r);
                g.drawRect(r.x, r.y, r.width, r.height);
                g.drawString(s, x + 2, y + height + 2 - descent);
                x += width + 6;

            }
        } else { // done
            g.setColor(Color.BLACK);

            StringBuilder result = new StringBuilder();
            for (String h : chunks) {
                result.append(h);
            }
            // Subtracting one line height offsets the line height drawMultiline adds first, so the
            // first baseline lines up with where box text would sit.
            y = drawMultiline(g, result.toString(), x + 2, y + height + 2 - descent - metrics.getHeight(), getWidth() - 20);
        }

        if (draggedChunk != 0) {

            // Draw the marker
            g.setColor(Color.BLACK);
            // placeIndex returns an insertion index into placeTo, so the marker goes 3 px, half a
            // gap, before the first box or after box k-1.
            int placeToIndex = placeIndex(mousePos);
            if (placeToIndex == 0) {
                // With an empty answer row, the marker appears at the position where the first box
                // would be laid out.
                if (placeToRectangles.size() == 0) {
                    drawDivider(g, x, y, height + 4);
                } else {
                    Rectangle r = placeToRectangles.get(0);
                    drawDivider(g, r.x - 3, r.y, height + 4);
                }
            } else if (placeToIndex > 0) {
                Rectangle r = placeToRectangles.get(placeToIndex - 1);
                drawDivider(g, r.x + r.width + 3, r.y, height + 4);
            } // Else no drop marker

            // Draw the dragged square.
            g.setColor(new Color(0, 0, 0, 100));

            x = mousePos.x - dragOffset.x;
            y = mousePos.y - dragOffset.y;

            // Decodes draggedChunk back into the list and index it refers to.
            String s = draggedChunk < 0 ? placeTo.get(-(draggedChunk + 1)) : placeFrom.get(draggedChunk - 1);

            int width = metrics.stringWidth(s) + 4;
            Rectangle r = new Rectangle(x, y, width, height + 4);
            g.drawRect(r.x, r.y, r.width, r.height);
            g.drawString(s, x + 2, y + height + 2 - descent);
            x += width + 6;
        }
    }

    /**
     * Draws an I-beam: a vertical line of height h with 3 px caps at both ends.
     */
    void drawDivider(Graphics g, int x, int y, int h) {
        g.drawLine(x - 1, y, x + 1, y);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x - 1, y + h, x + 1, y + h);
    }

    // Collects the pieces of every non-sentence word.
    static void makeDictionary(List<Lesson> lessons) {
        // Splits each non-sentence word on runs of periods and whitespace and adds every resulting
        // piece; duplicates collapse in the set.
        dictionary = new HashSet<String>();
        for (Lesson l : lessons) {
            for (Word w : l.getWords()) {
                if (!w.isSentence) {
                    String[] chunk = w.characters.split("[\\.\\s]+");
                    for (String h : chunk) {
                        dictionary.add(h);
                    }
                }
            }
        }
    }

    /**
     * Greedy longest match: at each position it takes the longest non-sentence word piece the
     * remaining text starts with, or a single character otherwise, then trims it and drops pieces
     * that are only whitespace. For example, with pieces "ab" and "abc", "abcd" yields "abc" and
     * then "d".
     */
    static String[] toChunks(String sentence, List<Lesson> lessons) {
        ArrayList<String> chunks = new ArrayList<String>();

        while (sentence.length() > 0) {
            String longestWordChunk = sentence.substring(0, 1);
            for (Lesson l : lessons) {
                for (Word w : l.getWords()) {
                    if (!w.isSentence) {
                        String[] toSplitChunk = w.characters.split("[\\.\\s]+");
                        for (String h : toSplitChunk) {
                            if ((h.length() > longestWordChunk.length()) && sentence.startsWith(h)) {
                                longestWordChunk = h;
                            }
                        }
                    }
                }
            }
            // The untrimmed length is passed over, so a space is skipped instead of repeated.
            sentence = sentence.substring(longestWordChunk.length());
            longestWordChunk = longestWordChunk.trim();
            if (longestWordChunk.length() > 0) {
                chunks.add(longestWordChunk);
            }
        }

        return chunks.toArray(new String[chunks.size()]);
    }

    public static void main2(String[] arguments) {
        BufferedReader br = null;
        List<Lesson> lessons;
        try {
            // The file is read as UTF-8; on failure, a dialog is shown and no window opens.
            br = new BufferedReader(new InputStreamReader(new FileInputStream("sound/data.txt"), "UTF-8"));
            lessons = Lesson.fromFile(br, true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Could not read the lessons file.\n\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // too bad
                }
            }
        }

        ArrayList<Word> allSentences = new ArrayList<Word>();
        for (Lesson l : lessons) {
            for (Word w : l.getWords()) {
                if (w.isSentence) {
                    allSentences.add(w);
                }
            }
        }

        JFrame f = new JFrame();
        // The panel starts without a word, so it paints nothing until setWord is called.
        Font font = ChineseVocabPanel.getCharacterFont();
        f.add(new Rearranger(lessons, font));
        f.setSize(400, 200);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

    @Override // XXX unimplemented
    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) { // XXX unimplemented
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mousePressed(MouseEvent ev) {
        // Nothing can be picked up after completion or before a word is set.
        if (done || (source == null)) {
            return;
        }

        Point pt = ev.getPoint();
        mousePos = pt;

        // Top-row boxes are tested first, and pieces already placed are skipped.
        for (int i = 0; i < placeFromRectangles.size(); i++) {
            Rectangle rect = placeFromRectangles.get(i);
            if (!placed.get(i) && rect.contains(pt)) {
                draggedChunk = i + 1;
                dragOffset = new Point(pt.x - rect.x, pt.y - rect.y);
                return;
            }
        }

        for (int i = 0; i < placeToRectangles.size(); i++) {
            Rectangle rect = placeToRectangles.get(i);
            if (rect.contains(pt)) {
                draggedChunk = -(i + 1);
                dragOffset = new Point(pt.x - rect.x, pt.y - rect.y);
                return;
            }
        }
        // A press on empty space clears any drag, so the following release changes nothing.
        dragOffset = null;
        draggedChunk = 0;
        System.out.println(draggedChunk);
    }

    /**
     * Rows are the distinct tops of the answer boxes in layout order. The pointer picks the last
     * row whose top is above it, or the last row if it is below them all. Candidates are x = 0
     * plus each box's right edge in that row, and the nearest wins, with ties going to the earlier
     * one. For example, for a row starting at placeTo index 3 whose boxes end at x = 50 and 90,
     * mouse.x = 80 gives distances 80, 30 and 10, so it returns 5.
     */
    int placeIndex(Point mouse) {
        if (mouse.y < bottomAreaStartY) {
            return -1;
        }

        ArrayList<Integer> rows = new ArrayList<Integer>();
        for (Rectangle r : placeToRectangles) {
            if (!rows.contains(r.y)) {
                rows.add(r.y);
            }
        }
        int chosenRow = 0;

        if (rows.size() > 0) { // Standard case
            if (mouse.y > rows.get(rows.size() - 1)) {
                chosenRow = rows.get(rows.size() - 1);
            } else {
                chosenRow = rows.get(0);
                for (int i = 1; i < rows.size(); i++) {
                    if (rows.get(i) >= mouse.y) {
                        chosenRow = rows.get(i - 1);
                        break;
                    }
                }
            }
        }

        ArrayList<Integer> insertPoints = new ArrayList<Integer>();
        insertPoints.add(0);
        int rowStartIndex = -1;

        for (int i = 0; i < placeToRectangles.size(); i++) {
            Rectangle r = placeToRectangles.get(i);
            if (r.y == chosenRow) {
                if (rowStartIndex == -1) {
                    rowStartIndex = i;
                }
                insertPoints.add(r.x + r.width);
            }
        }
        // With no answer boxes, the only candidate is 0, so the piece becomes the first one.
        if (rowStartIndex == -1) {
            rowStartIndex = 0;
        }

        int minDiff = Integer.MAX_VALUE;
        int minDiffIndex = 0;
        for (int i = 0; i < insertPoints.size(); i++) {
            int diff = Math.abs(insertPoints.get(i) - mouse.x);
            if (diff < minDiff) {
                minDiff = diff;
                minDiffIndex = rowStartIndex + i;
            }
        }
        return minDiffIndex;
    }

    /**
     * Compares concatenated text rather than piece order, so swapping two identical pieces still
     * counts as correct.
     */
    private void checkForDone() {
        StringBuilder correct = new StringBuilder();
        StringBuilder current = new StringBuilder();

        for (String h : chunks) {
            correct.append(h);
        }
        for (String h : placeTo) {
            current.append(h);
        }
        if (correct.toString().equals(current.toString())) {
            done = true;
        }
    }

    public void mouseReleased(MouseEvent ev) {
        if (done || (source == null)) {
            return;
        }

        int fromIndex = draggedChunk;
        // Clearing the drag first keeps the repaint below from drawing the dragged box or the
        // marker.
        draggedChunk = 0;
        int toIndex = placeIndex(ev.getPoint());

        if (fromIndex > 0) { // From placeFrom
            // Each top-row piece can be inserted only once, because mousePressed skips pieces
            // already marked placed.
            if (toIndex >= 0) {
                placed.set(fromIndex - 1, true);
                String toAdd = placeFrom.get(fromIndex - 1);
                placeTo.add(toIndex, toAdd);
            } // Else came from placeFrom and put into nowhere, so changes aren't necessary.
        } else if (fromIndex < 0) { // From placeTo
            // Unmarks the first placed top-row entry with the same text; identical strings are
            // interchangeable, so which copy is unmarked does not matter.
            if (toIndex == -1) { // drop back with all of the squares
                // Unmark the orig
                int topIndex = -1;
                String beingMoved = placeTo.get(-(fromIndex + 1));
                for (int i = 0; i < placeFrom.size(); i++) {
                    if (placeFrom.get(i).equals(beingMoved) && placed.get(i)) {
                        topIndex = i;
                        break;
                    }
                }
                placeTo.remove(-(fromIndex + 1));
                placed.set(topIndex, false);
            } else if (toIndex >= 0) { // Move around
                int index1 = -(fromIndex + 1);
                int index2 = toIndex;
                String temp = placeTo.remove(index1);
                // Removal shifts later positions left, so the target slot drops by one; e.g.
                // moving index 1 to slot 4 reinserts at index 3.
                if (index1 < index2) {
                    index2--;
                }
                placeTo.add(index2, temp);
            }
        }
        checkForDone();
        repaint();
    }

    public void mouseDragged(MouseEvent ev) {
        if (done || (source == null)) {
            return;
        }

        // Storing the pointer and repainting makes the dragged box and the marker follow the
        // mouse.
        mousePos = ev.getPoint();
        repaint();
    }

    public void mouseMoved(MouseEvent ev) { // XXX unimplemented
    }
    ///////////////////////////////////////////////////////////////////////////

    public void showAnswer() {
        // Fills the answer row with the pieces in correct order and marks every top-row piece
        // placed; checkForDone then sets done. A word must have been set first.
        placeTo.clear();
        for (int i = 0; i < chunks.length; i++) {
            placed.set(i, true);
            placeTo.add(chunks[i]);
        }
        checkForDone();
        repaint();
    }

    //// Here be dragons (the segmenter)
    private static HashSet<String> dictionary = null;
    /**
     * Caps the length of candidate pieces the segmenter tries at each position.
     */
    static final int MAX_WORD_LENGTH = 8;

    private String[] segment(String sentence) {
        if (sentence.length() == 0) {
            return new String[0];
        }

        List<String> words = new ArrayList<String>();

        // bestScoreArray[n] is the best score for the suffix starting at n, and
        // bestWordLenArray[n] is the length of the first piece that achieves it.
        int[] bestScoreArray = new int[sentence.length()]; // dynamic programming arrays
        int[] bestWordLenArray = new int[sentence.length()];

        // Dictionary pieces score their length squared and other pieces score 0, which favours
        // fewer, longer known words. For example, with {"ab","c"}, "abc" scores 1 from index 2 and
        // 1 from index 1, and from index 0 "ab" gives 4 + 1 = 5, so the result is "ab","c".
        for (int n = sentence.length() - 1; n >= 0; n--) {
            int bestScore = 0;
            // The default length of 1 makes characters not covered by the dictionary become
            // single-character pieces.
            int bestWordLen = 1;

            for (int wordLen = 1; wordLen <= MAX_WORD_LENGTH; wordLen++) {
                int score;

                // A piece that reaches the end of the text has no suffix after it to add.
                if (wordLen == (sentence.length() - n)) { // word goes to end
                    score = dictionary.contains(sentence.substring(n, n + wordLen)) ? wordLen * wordLen : 0;
                } else if (wordLen >= (sentence.length() - n)) { // word too big
                    break;
                } else {
                    score = bestScoreArray[n + wordLen] + (dictionary.contains(sentence.substring(n, n + wordLen)) ? wordLen * wordLen : 0);
                }

                // Strict comparison keeps the shorter length on ties.
                if (score > bestScore) {
                    bestScore = score;
                    bestWordLen = wordLen;
                }
            }

            bestScoreArray[n] = bestScore;
            bestWordLenArray[n] = bestWordLen;
        }

        // Follows the stored best lengths forward from index 0 to rebuild the split.
        for (int n = 0; n < sentence.length(); n += bestWordLenArray[n]) {
            words.add(sentence.substring(n, n + bestWordLenArray[n]));
        }

        return words.toArray(new String[words.size()]);
    }
    //// End the segmenter
}
