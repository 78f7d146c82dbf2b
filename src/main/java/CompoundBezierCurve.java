/*
 * Joins several Bezier curves into one stroke and samples it into a polyline with points about
 * 0.02 apart. setCurves copies the curves and rebuilds the samples, so the samples always match
 * the curves. getLength sums the sample distances. paint draws the part of the polyline that
 * matches a progress fraction. cornerMerge concatenates two strokes at their shared corner.
 */
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CompoundBezierCurve {
	private List<BezierCurve> curves;
	private List<Point2D> pts;
	
	/**
	 * The spacing given to getPointList each time the curves are set; smaller values give smoother
	 * but longer polylines.
	 */
	private static final double distance = 0.02;
	
	/**
	 * Only cornerMerge uses this, and it fills both fields directly.
	 */
	private CompoundBezierCurve() {
	}
	
	public CompoundBezierCurve(BezierCurve c) {
		this.setCurves(Collections.singletonList(c));
	}
	
	public CompoundBezierCurve(List<BezierCurve> c) {
		this.setCurves(c);
	}
	
	/**
	 * The list is copied, so later changes to the caller's list do not affect this stroke. It must
	 * be non-empty, because the sampling and the start and end points read index 0.
	 */
	public void setCurves(List<BezierCurve> c) {
		curves = new ArrayList<BezierCurve>();
		curves.addAll(c);
		pts = getPointList(distance);
	}

	public Point2D startPoint() {
		return new Point2D.Double(curves.get(0).x1, curves.get(0).y1);
	}
	
	public Point2D endPoint() {
		return new Point2D.Double(curves.get(curves.size() - 1).x2, curves.get(curves.size() - 1).y2);
	}
	
	/**
	 * The merged point list drops c2's first sample because it is taken to repeat c1's last. c1's
	 * last sample, an object shared with the merged list, is moved to the midpoint of the two, and
	 * c2's first sample is removed from c2 itself.
	 */
	public static CompoundBezierCurve cornerMerge(CompoundBezierCurve c1, CompoundBezierCurve c2) {
		CompoundBezierCurve curve = new CompoundBezierCurve();
		curve.curves = new ArrayList<BezierCurve>();
		curve.curves.addAll(c1.curves);
		curve.curves.addAll(c2.curves);
		
		curve.pts = new ArrayList<Point2D>();
		curve.pts.addAll(c1.pts);
		curve.pts.addAll(c2.pts.subList(1, c2.pts.size()));
		
		double averageX = (
				c1.pts.get(c1.pts.size() - 1).getX()
				+ c2.pts.get(0).getX()
				) / 2;
		double averageY = (
				c1.pts.get(c1.pts.size() - 1).getY()
				+ c2.pts.get(0).getY()
				) / 2;
		
		c1.pts.get(c1.pts.size() - 1).setLocation(
				averageX,
				averageY
				);
		c2.pts.remove(0); //obselete now
		
		return curve;
	}
	
	public List<BezierCurve> getCurves() {
		List<BezierCurve> cs = new ArrayList<BezierCurve>();
		cs.addAll(curves);
		return cs;
	}
	
	/**
	 * Advances t along each curve using getPosDistanceFrom and adds each point with t below 1.
	 * When t reaches 1 it moves to the next curve at t=0 and passes the point at the previous t as
	 * a reference, so the spacing carries across the join. The exact end of the last curve is
	 * appended afterwards.
	 */
	List<Point2D> getPointList(double distance) {
		double t = 0;
		int currentCurve = 0;
		List<Point2D> points = new ArrayList<Point2D>();
		Point2D lastPoint = null;
		double lastT = 0;
		do {
			Point2D p = new Point2D.Double();
			curves.get(currentCurve).getPos(t, p);
			if (t < 1.0d) {
				points.add(p);
				lastPoint = null;
			} else {
				//move to next curve
				lastPoint = new Point2D.Double();
				curves.get(currentCurve).getPos(lastT, lastPoint);
				currentCurve++;
				t = 0;
			}
			lastT = t;
			if (currentCurve < curves.size()) {
				t = curves.get(currentCurve).getPosDistanceFrom(lastPoint, t, distance );
			}
		} while (currentCurve < curves.size());
		
		Point2D p = new Point2D.Double();
		curves.get(curves.size() - 1).getPos(1.0d, p);
		points.add(p);
		
		return points;
	}
	
	/**
	 * A single sample gives length 0, and an empty list returns 0 early.
	 */
	public double getLength() {
		if (pts.size() == 0) return 0;
		double length = 0;
		Point2D lastPoint = pts.get(0);
		for (int i = 1; i < pts.size(); i++) {
			Point2D pt = pts.get(i);
			length += lastPoint.distance(pt);
			lastPoint = pt;
		}
		return length;
	}
	
	/**
	 * Example with 11 samples and progress 0.35: 10 segments, 3 completed. Points 0 to 3 are
	 * drawn, and the last vertex lies 0.5 of the way from point 3 to point 4. At progress 1 the
	 * extra vertex falls back to the final point.
	 */
	void paint(Graphics g, double progress, double scale) {
		if (progress < 0 || progress > 1) {
			throw new IllegalArgumentException("Out of range");
		}
		
		//for now, greedy
		int segCount = pts.size() - 1;
		int completedSegCount = (int)(segCount * progress);
		
		int x[] = new int[completedSegCount + 2];
		int y[] = new int[completedSegCount + 2];
		for (int i = 0; i < completedSegCount + 1; i++) {
			x[i] = (int) (pts.get(i).getX() * scale + 0.5);
			y[i] = (int) (pts.get(i).getY() * scale + 0.5);
		}
		
		
		//between stroke levels
		double leftOverPercent = segCount * progress - completedSegCount;
		
		double comingFromX = pts.get(completedSegCount).getX();
		double comingFromY = pts.get(completedSegCount).getY();
		
		double wouldBeX = completedSegCount + 1 < pts.size() ? pts.get(completedSegCount + 1).getX() : comingFromX;
		double wouldBeY = completedSegCount + 1 < pts.size() ? pts.get(completedSegCount + 1).getY() : comingFromY;
		
		
		double scaledX = wouldBeX * leftOverPercent + comingFromX * (1.0d - leftOverPercent);
		double scaledY = wouldBeY * leftOverPercent + comingFromY * (1.0d - leftOverPercent);
		

		x[completedSegCount + 1] = (int) (scaledX * scale + 0.5);
		y[completedSegCount + 1] = (int) (scaledY * scale + 0.5);
		
		// When rounding puts the partial vertex on the same pixel as the previous one, it is left
		// out so no zero-length segment is drawn.
		boolean lastMoves = (x[completedSegCount + 1] != x[completedSegCount]) || (y[completedSegCount + 1] != y[completedSegCount]);
		
		g.drawPolyline(x, y, completedSegCount + (lastMoves ? 2 : 1));
	}
}
