import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class Simplifier {
    List<Point> points;

    public Simplifier(List<Point> pointList) {
        points = pointList;
    }

    /**
     * Squared distance from the point to the segment, not the infinite line. For segment
     * (0,0)-(4,0): point (2,3) gives 9, (6,1) past the end gives 5 to segEnd, and (-1,2) before
     * the start gives 5 to segStart.
     */
    static double distanceFromSq(Point segStart, Point segEnd, Point point) {
        double lineDX = segEnd.getX() - segStart.getX();
        double lineDY = segEnd.getY() - segStart.getY();
        double offshootDX = point.getX() - segStart.getX();
        double offshootDY = point.getY() - segStart.getY();
        double lineLengthSquared = lineDX * lineDX + lineDY * lineDY;
        double dotProduct = lineDX * offshootDX + lineDY * offshootDY;
        double projectionX = lineDX * dotProduct / lineLengthSquared;
        double projectionY = lineDY * dotProduct / lineLengthSquared;

        // A projection pointing against the segment means the point lies before segStart. A
        // zero-length segment also lands here, before its NaN projection is used.
        if ((lineDX != 0) ? ((lineDX < 0) != (projectionX < 0)) : (lineDY == 0) || ((lineDY < 0) != (projectionY < 0))) {
            return offshootDX * offshootDX + offshootDY * offshootDY;
        }

        double projectionLengthSquared = projectionX * projectionX + projectionY * projectionY;
        if (projectionLengthSquared > lineLengthSquared) {
            // Off the end
            offshootDX = point.getX() - segEnd.getX();
            offshootDY = point.getY() - segEnd.getY();
            return offshootDX * offshootDX + offshootDY * offshootDY;
        }

        if (projectionLengthSquared > lineLengthSquared) {
            return 0.0;
        }

        // Inside the segment, offshoot squared minus projection squared is the perpendicular
        // distance squared.
        double offshootLengthSquared = offshootDX * offshootDX + offshootDY * offshootDY;
        return offshootLengthSquared - projectionLengthSquared;
    }

    /**
     * Repeatedly drops the interior point whose removal deviates least from
     * the original points, while that deviation stays small.
     */
    public List<Point> getSimplification(int tolerance) {
        List<Point> simp = new ArrayList<Point>();
        simp.addAll(points);

        while (true) {
            double minDis = Double.MAX_VALUE;
            int minIndex = -1;

            // Endpoints are never removed. With fewer than three points nothing is tried and a
            // copy is returned.
            for (int i = 1; i < simp.size() - 1; i++) {
                Point beforePoint = simp.get(i - 1);
                Point afterPoint = simp.get(i + 1);
                // indexOf matches by coordinates, so a repeated point maps to its first position
                // in the original list; afterPoint is looked for after beforePoint, so a closed
                // path's last point is not taken for its first.
                int beforeIndex = points.indexOf(beforePoint);
                int afterIndex = beforeIndex + 1 + points.subList(beforeIndex + 1, points.size()).indexOf(afterPoint);

                double dis = 0;
                // Every original point between the neighbours is measured, not just the candidate,
                // so deviation from earlier removals accumulates.
                for (int j = beforeIndex + 1; j < afterIndex; j++) {
                    double thisDis = distanceFromSq(beforePoint, afterPoint,
                            points.get(j));
                    if (thisDis > dis) {
                        dis = thisDis;
                    }
                }
                if (dis < minDis) {
                    minDis = dis;
                    minIndex = i;
                }
            }

            // tolerance is a squared distance, so 2 lets a removal pass only while every such point
            // lies within about 1.41 units of the chord.
            if (minDis < tolerance) {
                simp.remove(minIndex);
            } else {
                return simp;
            }
        }
    }
}
