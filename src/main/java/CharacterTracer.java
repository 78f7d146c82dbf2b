/*
 * Swing editor for recording how a glyph from simkai.ttf is written. Two mouse presses pick the
 * endpoints of a curve. path finds the cheapest pixel route through the glyph's non-white pixels,
 * preferring pixels far from white, and smoothPath fits a cubic Bezier to that route and scales it
 * to unit size before it is added to strokes. Keys toggle an animated preview, delete the last
 * curve, save every character to strokes.dat or switch character. A thread started in the
 * constructor advances progress every 50 ms while preview is on, and paint reads progress and
 * strokes on the event thread.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CharacterTracer extends JPanel implements MouseListener, KeyListener, Runnable {
  private static final long serialVersionUID = 8316137892855126350L;
  Font font;
  char ch;
  /**
   * Search cell holding the cell it was reached from and the accumulated route cost; the start
   * cell holds (-1, -1, 0).
   */
  static class PathPoint implements Comparable<PathPoint>
  {
    int cameFromX;
    int cameFromY;
    int distanceTo;
    public PathPoint(int cameFromX, int cameFromY, int distanceTo)
    {
      this.cameFromX = cameFromX;
      this.cameFromY = cameFromY;
      this.distanceTo = distanceTo;
    }
    public int compareTo(PathPoint p)
    {
      return p.distanceTo-distanceTo;
    }
  }
  /**
   * Point size of the derived font, also used as the baseline y when the glyph is drawn.
   */
  int characterSize = 400;
  /**
   * Width and height of the font's largest character box. They set the panel size and the pixel
   * grid used for the path search.
   */
  Dimension fontSize;
  /**
   * Unit-coordinate tolerance: a curve that starts within 0.01 of the previous curve's end
   * continues that stroke, and any other curve begins a new numbered stroke.
   */
  private final static double newStrokeThreshold = 0.01;

  //// Settings if pathTask=true ////
  boolean pathTask = true;
  /**
   * Squared distance from each pixel of the rendered glyph to the nearest white pixel, zero on
   * white. path builds it lazily and switchToChar clears it.
   */
  int[][] distances;
  Map<Character, List<List<BezierCurve>>> strokeLibrary;
  /**
   * Characters used in the lessons that have no saved strokes yet; pressing 'n' and entering a
   * space takes the next one from this set.
   */
  Set<Character> undoneCharacters;
  List<CompoundBezierCurve> strokes;

  /**
   * Animation position in unit lengths. It counts curve lengths plus progressBetweenStrokes for
   * each jump to a new stroke, then progressAfterFinish of pause before it wraps.
   */
  double progress;
  boolean previewMode = false;
  double progressBetweenStrokes = 0.5;
  double progressAfterFinish = 2;
  /**
   * Set by any curve added or removed. A successful save or switchToChar clears it, and 'n' asks
   * whether to save while it is set.
   */
  boolean changesMade = false;

  public CharacterTracer()
  {
    font = getCharacterFont();
    Rectangle2D size = font.getMaxCharBounds(
        new FontRenderContext(new AffineTransform(), false, false));
    fontSize=new Dimension((int)size.getWidth(), (int)size.getHeight());
    setFocusable(true);
    addMouseListener(this);
    addKeyListener(this);
    new Thread(this).start();
    strokes = new ArrayList<CompoundBezierCurve>();
    strokeLibrary = CharacterViewer.loadLibrary("strokes.dat");
    // First key in the library map's iteration order, or 'a' when the file held no characters.
    if (strokeLibrary.size()>0) ch = strokeLibrary.entrySet().iterator().next().getKey();
    else ch = 'a';

    // Starts from every character used in the lessons and drops those the library already has.
    undoneCharacters = getAllCharacters();
    String str = "";
    for (int i=0;i<str.length();i++) undoneCharacters.add(str.charAt(i));
    for (Map.Entry<Character, List<List<BezierCurve>>> entry: strokeLibrary.entrySet())
    {
      undoneCharacters.remove(entry.getKey());
    }

    switchToChar(ch);
  }
  Set<Character> getAllCharacters()
  {
    List<Lesson> lessons = new ArrayList<Lesson>();
    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new InputStreamReader(
          new FileInputStream("sound/data.txt"), "UTF-8"));
      lessons = Lesson.fromFile(br, true);
    } catch (IOException e)
    {
      // On failure lessons stays empty, so the returned set is empty too.
      JOptionPane.showMessageDialog(
          null,
          "Could not read the lessons file.\n\n" + e.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    } finally
    {
      if (br != null)
      {
          try { br.close(); } catch (IOException e2) { }
      }
    }
    final int lessonCount = 99;
    int lesson = 0;
    Set<Character> undone = new HashSet<Character>();
    for (Lesson l:lessons)
    {
      // The post-increment makes this break on the 100th lesson, so only the first 99 lessons are
      // read.
      if (lesson++==lessonCount) break;
      for (Word w:l.getWords())
      {
        for (char c: w.characters.toCharArray()) undone.add(c);
      }
    }
    return undone;
  }

  private Font getCharacterFont()
  {
    Font font;
    try
    {
      font = Font.createFont(Font.TRUETYPE_FONT, new File("simkai.ttf"));
    }
    catch (FontFormatException e)
    {
      e.printStackTrace();
      font = new Font("Dialog", Font.PLAIN, 1);
    } catch (IOException e)
    {
      e.printStackTrace();
      font = new Font("Dialog", Font.PLAIN, 1);
    }
    // Sets the point size to characterSize, for the fallback font as well as the loaded one.
    return font.deriveFont((float)characterSize);
  }

  double getCharacterScale()
  {
    // Stored curves are divided by this value, so painting multiplies by it to get back to pixels.
    return Math.max(fontSize.width, fontSize.height);
  }

  @Override
  public void paint(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

      // set the background to be white
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(font);
      // Editing mode shows the glyph in black as a template under the red curves; preview hides
      // it.
      if (!previewMode)
      {
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(ch),0,characterSize);
      }
      if (previewMode)
      {
          g.setColor(Color.BLACK);
          Stroke oldStroke = g2d.getStroke();
          // The preview pen is one fiftieth of the character scale wide.
          g2d.setStroke(new BasicStroke((float)getCharacterScale()/50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
          // Spends the progress budget along the curves in order. For example, progress 1.2 with a
          // first curve of length 0.8 draws that curve whole; a jump to a separate stroke then
          // costs 0.5, the budget goes negative and drawing stops.
          double lengthLeft = progress;
          int currentStroke = 0;
          Point2D lastPoint = null;
          while (lengthLeft>0 && currentStroke < strokes.size())
          {
            CompoundBezierCurve c = strokes.get(currentStroke);
            if (lastPoint != null && lastPoint.distance(c.startPoint())>=newStrokeThreshold)
            {
              lengthLeft -= progressBetweenStrokes;
              if (lengthLeft<0) break;
            }
            lastPoint = c.endPoint();
            double len = c.getLength();
            if (lengthLeft>len) c.paint(g, 1, getCharacterScale());
            else c.paint(g, lengthLeft/len, getCharacterScale());
            lengthLeft -= len;
            currentStroke++;
          }
          g2d.setStroke(oldStroke);
      }
      else
      {
        // Numbers each stroke in red at its start, counting only curves that do not continue from
        // the previous curve's end.
        int i=0;
        g.setFont(new Font("Dialog", Font.PLAIN, 12));
        g.setColor(Color.RED);
        Point2D lastPoint = null;
        for (CompoundBezierCurve c: strokes)
        {
          Point2D pt = c.startPoint();
          if (lastPoint==null || lastPoint.distance(pt)>=newStrokeThreshold)
          {
            i++;
            // Converts the unit-coordinate start point back to pixels to place the label.
            g.drawString(String.valueOf(i), (int)(pt.getX()*getCharacterScale()),
              (int)(pt.getY()*getCharacterScale()));
          }
          c.paint(g, 1, getCharacterScale());
          lastPoint = c.endPoint();
        }
      }
  }

  BezierCurve path(Point from, Point to)
  {
    // Builds the distance map once per character from an off-screen render placed exactly as paint
    // draws the glyph, so click coordinates match grid cells.
    if (distances==null)
    {
      BufferedImage img = new BufferedImage(fontSize.width,fontSize.height,
          BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0,0,fontSize.width,fontSize.height);
      g.setFont(font);
      g.setColor(Color.BLACK);
      g.drawString(String.valueOf(ch),0,characterSize);

      int[] data = img.getRGB(0, 0, fontSize.width, fontSize.height, null, 0, fontSize.width);
      distances = createDistances(fontSize.width, fontSize.height, data);
    }
    // A click outside the glyph's image, in a window made larger, has no route.
    if (!new Rectangle(fontSize).contains(from) || !new Rectangle(fontSize).contains(to)) return null;
    return smoothPath(path(from, to, distances), distances);
  }
  BezierCurve smoothPath(List<Point> path, int[][] distances)
  {
    if (path==null) return null;
    List<Point> result = new ArrayList<Point>();
    int i=0;
    for (Point p: path)
    {
      // Keeps the first point, the last point and every fifth point as fitting targets, which
      // reduces the work done in improve.
      if (i==0 || i==path.size()-1 || i%5==0) result.add(p);
      i++;
    }

    // Two presses on the same cell give an empty route, because the route never contains its start
    // cell, so no curve is made.
    if (path.size()<2) return null;
    int startX = path.get(0).x;
    int startY = path.get(0).y;
    int endX = path.get(path.size()-1).x;
    int endY = path.get(path.size()-1).y;
    // The initial guess is a straight line with control points at the thirds, using integer
    // division: from (0,0) to (30,60) it gives (10,20) and (20,40).
    BezierCurve theCurve = new BezierCurve(
        startX, startY,
        (startX*2+endX)/3, (startY*2+endY)/3,
        (startX+endX*2)/3, (startY+endY*2)/3,
        endX, endY);
    theCurve.improve(result);

    // improve fits the curve in pixel coordinates; this scaling converts it to unit coordinates
    // for storage and painting.
    theCurve.scale(1/getCharacterScale());
    return theCurve;
  }

  List<Point> path(Point from, Point to, int[][] distances)
  {
    // distances is indexed [x][y], so its lengths give the grid width and height.
    int width = distances.length;
    int height = distances[0].length;
    Point[] offset = new Point[] {
        new Point(-1, -1),
        new Point(-1, 0),
        new Point(-1, 1),
        new Point(0, 1),
        new Point(1, 1),
        new Point(1, 0),
        new Point(1, -1),
        new Point(0, -1)};
    PathPoint[][] cameFrom = new PathPoint[width][height];
    cameFrom[from.x][from.y] = new PathPoint(-1, -1, 0);
    int lowX = 0, lowY = 0, highX = width, highY = height;
    // Sweeps the whole grid again and again, relaxing the neighbours of every reached cell as in
    // Bellman-Ford. It stops after the first sweep in which the target has a route, or when a
    // sweep changes nothing.
    for (;;)
    {
      boolean expanding = false;
      for (int x=lowX;x<highX;x++)
      {
        for (int y=lowY;y<highY;y++)
        {
          if (cameFrom[x][y]==null) continue;
          for (int i=0;i<8;i++)
          {
            int lx=x+offset[i].x, ly=y+offset[i].y;
            if (lx<0 || lx>=width || ly<0 || ly>=height) continue;
            // White pixels, with distance 0, act as walls; skipping them also keeps the division
            // below from dividing by zero.
            if (distances[lx][ly]==0) continue;
              // A step costs 1000 straight or 1414 diagonal, times 100, divided by the squared
              // distance to white. A straight step onto a pixel 5 from white costs 4000, while one
              // onto a pixel 1 from white costs 100000, so routes keep to stroke centres.
              int totalDis = cameFrom[x][y].distanceTo+
              ((offset[i].x!=0 && offset[i].y!=0) ? 1414 : 1000)*100/distances[lx][ly];
              if (cameFrom[lx][ly]==null ||
                  cameFrom[lx][ly].distanceTo>totalDis)
                {
              cameFrom[lx][ly] = new PathPoint(x, y, totalDis);
              expanding = true;
                }
          }
        }
      }
      if (cameFrom[to.x][to.y]!=null) break;
      if (!expanding) break;
    }
    //now follow the route from the end to the beginning
    if (cameFrom[to.x][to.y]==null) return null;
    List<Point> p = new LinkedList<Point>();
    Point trace = new Point(to);
    // Follows the predecessors back to from, inserting at the front. from itself is never added,
    // so the list begins at the step after it.
    while (trace.x!=from.x || trace.y!=from.y)
    {
      p.add(0, trace);
      PathPoint pt = cameFrom[trace.x][trace.y];
      trace = new Point(pt.cameFromX, pt.cameFromY);
    }
    return p;
  }

  int[][] createDistances(int width, int height, int[] data)
  {
    int[][] distances = new int[width][height];

    // For each pixel, searches outward for the nearest opaque white pixel and stores the squared
    // distance to it.
    for (int x=0;x<width;x++)
      for (int y=0;y<height;)
      {
        int lookX = x;
        int lookY = y;
        // walk outwards in a square spiral around (x, y)
        int lineLength = 1;
        int lineLengthRemaining = 1;
        int dir = 0;
        int whichTick = 0;
        int closestDistance = Integer.MAX_VALUE;

        for(;;)
        {
          // 0xFFFFFFFF is opaque white in ARGB, the background colour filled in before the glyph
          // was drawn.
          if (lookX>=0 && lookX<width && lookY>=0 && lookY<height && data[lookX+lookY*width]==0xFFFFFFFF)
          {
            int distance = (x-lookX)*(x-lookX)+
                (y-lookY)*(y-lookY);
            if (distance<closestDistance) closestDistance=distance;
          }

          // Directions cycle through y+1, x+1, y-1 and x-1, and leg lengths run 1, 1, 2, 2, 3, 3,
          // so the walk circles (x, y) in growing squares.
          if ((dir&1)!=0) //dir==1 or 3
            if (dir==1) lookX++; else lookX--;
          else
            if (dir==0) lookY++; else lookY--;

          if (--lineLengthRemaining==0)
          {
            if ((++whichTick&1)==0) lineLength++;
            lineLengthRemaining=lineLength;
            dir = (dir+1)&3;
            // Stops once the squared half leg length reaches the best distance found, since the
            // cells still unvisited lie at least about that far away. A white pixel finds 0 on its
            // first check and stops after one step.
            if (lineLength*lineLength/4>=closestDistance) break;
          }
        }
        distances[x][y] = closestDistance;
        y++;
      }
    return distances;
  }

  @Override
  public Dimension getPreferredSize() {
    // Returns a new Dimension, so callers cannot alter fontSize.
    return new Dimension(fontSize);
  }

  public static void main(String[] arguments) {
    JFrame frame = new JFrame("Character Tracer");
    frame.add(new CharacterTracer());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  /**
   * Endpoints of the curve being entered: null until the first press, and cleared again after the
   * second.
   */
  Point from = null;
  Point to = null;

  @Override
  public void mousePressed(MouseEvent ev) {
    if (from==null)
    {
      from = ev.getPoint();
    }
    else if (to==null)
    {
      to = ev.getPoint();
      // Can be null when a click is outside the glyph, no route exists or the route is empty;
      // changesMade is set even then.
      BezierCurve theCurve = path(from, to);
      if (theCurve!=null)
        strokes.add(new CompoundBezierCurve(theCurve));
      to = null;
      from = null;
      changesMade = true;
      repaint();
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  @Override
  public void keyPressed(KeyEvent e) {
  }

  @Override
  public void keyReleased(KeyEvent e) {
  }

  @Override
  public void keyTyped(KeyEvent e) {
    // Space toggles preview and restarts the animation from zero.
    if (e.getKeyChar()==' ')
    {
      previewMode=!previewMode;
      progress = 0;
      repaint();
    }
    else
    if (e.getKeyChar()=='d')
    {
      // Removes only the last curve, not a whole numbered stroke.
      if (strokes.size()>0)
        {
        changesMade=true;
        strokes.remove(strokes.size()-1);
        repaint();
        }
    }
    else
    if (e.getKeyChar()=='s')
    {
      // changesMade is cleared only when the write succeeded.
      if (saveLibrary()) changesMade=false;
    }
    else
    if (e.getKeyChar()=='n')
    {
      // Yes saves first and abandons the switch if saving fails, Cancel abandons it, and any other
      // answer discards the edits.
      if (changesMade)
      {
        int result = JOptionPane.showConfirmDialog(this, "Save changes to "+ch+"?");
        if (result == JOptionPane.YES_OPTION)
        {
          if (!saveLibrary()) return;
        }
        else if (result == JOptionPane.CANCEL_OPTION) return;
      }
      String str = JOptionPane.showInputDialog("Character:");
      if (str==null) return;
      if (str.length()!=1) return;
      // A single space picks the next unfinished character in the set's iteration order, removes
      // it from the set and prints how many remain.
      if (str.equals(" "))
      {
        if (undoneCharacters.size()==0) return;
        Character c = undoneCharacters.iterator().next();
        str = String.valueOf(c);
        undoneCharacters.remove(c);
        System.out.println(undoneCharacters.size());
      }
      switchToChar(str.charAt(0));
    }
  }
  /**
   * Rewrites all of strokes.dat: the entry count, then per character the char and its stroke
   * count, then per stroke the curve count and eight doubles per curve in field order. A character
   * with no strokes is removed. Returns false, after an error message, when the file cannot be
   * written.
   */
  boolean saveLibrary()
  {
    // The library is updated in memory before the write, so it keeps the change even if the write
    // fails.
    if (strokes.size()!=0)
    {
      List<List<BezierCurve>> sStrokes = new ArrayList<List<BezierCurve>>();
      for (CompoundBezierCurve c: strokes) sStrokes.add(c.getCurves());
      strokeLibrary.put(ch, sStrokes);
    }
    else strokeLibrary.remove(ch);
      try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("strokes.dat"))))
      {
      d.writeInt(strokeLibrary.size());
      for (Map.Entry<Character, List<List<BezierCurve>>> entry: strokeLibrary.entrySet())
      {
        d.writeChar(entry.getKey());
        List<List<BezierCurve>> characterStrokes = entry.getValue();
        d.writeInt(characterStrokes.size());
        for (List<BezierCurve> stroke: characterStrokes)
        {
          d.writeInt(stroke.size());
          for (BezierCurve c: stroke)
          {
            d.writeDouble(c.x1);
            d.writeDouble(c.y1);
            d.writeDouble(c.xOut);
            d.writeDouble(c.yOut);
            d.writeDouble(c.xIn);
            d.writeDouble(c.yIn);
            d.writeDouble(c.x2);
            d.writeDouble(c.y2);
          }
        }
      }
      } catch (IOException e1)
      {
        JOptionPane.showMessageDialog(this, "Could not save strokes.dat.\n\n" + e1.getMessage(),
            "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
  }

  public void switchToChar(char c)
  {
    // Rebuilds strokes from the library entry for c, or starts empty, and clears distances so the
    // next path call renders the new glyph.
    changesMade=false;
    progress=0;
    ch = c;
    strokes = new ArrayList<CompoundBezierCurve>();
    List<List<BezierCurve>> savedStrokes = strokeLibrary.get(ch);
    if (savedStrokes!=null) for (List<BezierCurve> curves: savedStrokes)
      strokes.add(new CompoundBezierCurve(curves));
    distances = null;
    repaint();
  }

  @Override
  public void run()
  {
    for(;;)
    {
      if (previewMode)
      {
          // Recomputes the total length on every tick with the same accounting as paint, so edits
          // made during preview take effect at once.
          double totalLen = 0;
          Point2D lastPoint = null;
          // A copy, since the event thread may add or remove strokes meanwhile.
          for (CompoundBezierCurve c: new ArrayList<CompoundBezierCurve>(strokes))
          {
            totalLen += c.getLength();
            Point2D start = c.startPoint();
            Point2D end = c.endPoint();
            if (lastPoint != null && lastPoint.distance(start)>=newStrokeThreshold)
              totalLen += progressBetweenStrokes;
            lastPoint = end;
          }
        // At 0.1 per 50 ms tick, the 2-unit pause after the last curve lasts 20 ticks, about one
        // second, before progress wraps to 0.
        progress+=0.1;
        if (progress>totalLen+progressAfterFinish) progress = 0;
        repaint();
      }
      try { Thread.sleep(50); } catch (InterruptedException e1) {}
    }
  }
}
