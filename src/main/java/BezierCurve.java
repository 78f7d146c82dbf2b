/*
 * Models one cubic Bezier segment and fits it to a traced pixel path. getPos evaluates the curve
 * in Bernstein form. getPosDistanceFrom and getPointList step along t to sample points roughly a
 * given distance apart. getDistanceFrom scores the curve against target points using those
 * samples. improve moves only the two control points at random and keeps each change that does not
 * raise that score.
 */
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

class BezierCurve {
  private static final long serialVersionUID = 5464840124570768702L;

  /**
   * Start point. xOut/yOut and xIn/yIn below are the control points nearer the start and nearer
   * the end, and x2/y2 is the end point.
   */
  double x1, y1;
  double xOut, yOut;
  double xIn, yIn;
  double x2, y2;

  public BezierCurve(double x1, double y1, double xOut, double yOut, double xIn, double yIn, double x2, double y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.xOut = xOut;
    this.yOut = yOut;
    this.xIn = xIn;
    this.yIn = yIn;
    this.x2 = x2;
    this.y2 = y2;
  }

  /**
   * Writes the position at t into point. At t=0.5 the four weights are 0.125, 0.375, 0.375 and
   * 0.125.
   */
  void getPos(double t, Point2D point)
  {
    if (t<0 || t>1) throw new IllegalArgumentException("Out of range.");

    double it = 1-t;
    double b3 = t*t*t;
    double b2 = 3*t*t*it;
    double b1 = 3*t*it*it;
    double b0 = it*it*it;

    point.setLocation(
        b0*x1+b1*xOut+b2*xIn+b3*x2,
        b0*y1+b1*yOut+b2*yIn+b3*y2);
  }

  double getPosDistanceFrom(double startT, double distance)
  {
    return getPosDistanceFrom(null, startT, distance);
  }
  /**
   * Advances t from startT in steps of 0.01 until the point is at least distance from original or
   * t reaches 1, and returns that t. When original is null it is the curve's own position at
   * startT, so t always moves forward unless startT is already 1.
   */
  double getPosDistanceFrom(Point2D original, double startT, double distance)
  {
    double t=startT;
    Point2D point = new Point2D.Double();
    if (original==null) getPos(startT, original=new Point2D.Double());
    do
    {
      t+=0.01;
      if (t>1) t=1;
      getPos(t, point);
    } while (point.distance(original)<distance && t<1);
    if (t>1) getPos(t=1, point);
    return t;
  }

  /**
   * Samples from t=0, with each sample at least distance from the one before it. The end point is
   * always appended and may lie closer than distance to the previous sample.
   */
  List<Point2D> getPointList(double distance)
  {
    double t = 0;
    List<Point2D> points = new ArrayList<Point2D>();
    do
    {
      Point2D p = new Point2D.Double();
      getPos(t, p);
      points.add(p);
      t = getPosDistanceFrom(t, distance);
    } while (t<1);
    Point2D p = new Point2D.Double();
    getPos(1, p);
    points.add(p);

    return points;
  }

  /**
   * Sums each sample's distance to its nearest target point, with samples 5 units apart. A lower
   * total means the curve lies closer to the targets.
   */
  double getDistanceFrom(List<Point> matchTo)
  {
    double totalDis = 0.0;
    for (Point2D point: getPointList(5.0))
    {
      double minDis = Double.MAX_VALUE;
      for (Point2D p2: matchTo)
      {
        double dis = point.distance(p2);
        if (dis<minDis) minDis=dis;
      }
      totalDis+=minDis;
    }
    return totalDis;
  }

  void improve(List<Point> matchTo)
  {
    double length = 0.0;
    // Polyline length of the targets, used to turn the error into a step size.
    for (int i=1;i<matchTo.size();i++) length+=matchTo.get(i).distance(matchTo.get(i-1));

    double minError=getDistanceFrom(matchTo);
    Queue<Double> lastValues = new LinkedList<Double>();
    Random rand = new Random();
    for(;;)
    {
      double prevOutX = xOut;
      double prevOutY = yOut;
      double prevInX = xIn;
      double prevInY = yIn;

      // The step radius shrinks with the error: an error of 50 over a path of length 100 allows
      // moves of up to 5 units.
      double maxDistance = minError/length*10;

      double random = rand.nextDouble();
      // The square root spreads the offsets evenly over the area of the disc instead of bunching
      // them near its centre.
      double distance = Math.sqrt(random)*maxDistance;
      double direction = rand.nextDouble()*Math.PI*2;
      xOut += distance*Math.cos(direction);
      yOut += distance*Math.sin(direction);

      random = rand.nextDouble();
      distance = Math.sqrt(random)*maxDistance;
      direction = rand.nextDouble()*Math.PI*2;
      xIn += distance*Math.cos(direction);
      yIn += distance*Math.sin(direction);

      double newDis = getDistanceFrom(matchTo);
      // An equal error is accepted, so the curve can drift across flat regions of the score.
      if (newDis> minError)
      {
        xIn = prevInX;
        yIn = prevInY;
        xOut = prevOutX;
        yOut = prevOutY;
      }
      else minError = newDis;

      lastValues.add(minError);
      // Stops once the best error has dropped by no more than 2 since 99 tries earlier; at least
      // 100 tries always run.
      if (lastValues.size()<100) continue;
      if (lastValues.remove()-minError>2) continue;
      break;
    }
  }

  public void scale(double d) {
    x1 *= d;
    y1 *= d;
    xOut *= d;
    yOut *= d;
    xIn *= d;
    yIn *= d;
    x2 *= d;
    y2 *= d;
  }
}
