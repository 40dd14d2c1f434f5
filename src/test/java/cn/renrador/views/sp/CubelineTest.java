/*
 * Checks Cubeline's incremental spline. The first two points come back alone, and from the third
 * point on each call returns the interpolated segment ending at the newly added point. reset()
 * starts the sequence over.
 */
package cn.renrador.views.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CubelineTest {

    private static SPoint point(float x, float y) {
        return new SPoint(x, y, SPoint.ACTION_MOVE, 0, 0);
    }

    @Test
    public void fillsTheNewestSegmentFromTheThirdPointOn() {
        Cubeline cubeline = new Cubeline();
        SPoint first = point(0, 0);
        // The first point is returned as the same instance, not a copy.
        assertSame(first, cubeline.addPoint(first).get(0));
        // A second point still yields one point, because no segment is filled yet.
        assertEquals(1, cubeline.addPoint(point(30, 60)).size());

        // Equally spaced points on y = 2x: the natural spline is the line itself. The segment
        // (30,60)-(60,120) is 67 long, so 6 points are inserted after its start.
        List<SPoint> segment = cubeline.addPoint(point(60, 120));
        assertEquals(7, segment.size());
        assertEquals(30, segment.get(0).x, 1e-3);
        float lastX = 30;
        for (SPoint p : segment.subList(1, segment.size())) {
            // Each inserted point lies on y = 2x, and x strictly increases toward the segment end.
            assertEquals(2 * p.x, p.y, 1e-3);
            assertTrue(p.x > lastX);
            lastX = p.x;
        }
        assertEquals(60, segment.get(6).x, 1e-3);
        assertEquals(120, segment.get(6).y, 1e-3);

        // A bend: the natural spline through y = 0, 60, 120, 60 has slopes 4 and -92 at the
        // segment's ends, so halfway it passes y = 120 + 2 - 24 + 4 = 102, not the chord's 90.
        List<SPoint> bend = cubeline.addPoint(point(90, 60));
        assertEquals(7, bend.size());
        // Index 3 of the seven points is the halfway point, x = 75 between 60 and 90.
        assertEquals(75, bend.get(3).x, 1e-3);
        assertEquals(102, bend.get(3).y, 1e-3);
        assertEquals(60, bend.get(6).y, 1e-3);

        // reset drops the stored points, so the next addPoint behaves like the very first one.
        cubeline.reset();
        SPoint again = point(5, 5);
        List<SPoint> afterReset = cubeline.addPoint(again);
        assertEquals(1, afterReset.size());
        assertSame(again, afterReset.get(0));
    }
}
