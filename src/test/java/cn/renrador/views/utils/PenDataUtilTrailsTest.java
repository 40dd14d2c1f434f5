/*
 * Builds synthetic 5-byte sync records and checks that PenDataUtil.getTrailList turns them into
 * one smoothed TrailsEntity per stroke. The block, user and timing come from the arguments, and
 * the tag is built from the device. Stray bytes between records must leave the resulting points
 * unchanged.
 */
package cn.renrador.views.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class PenDataUtilTrailsTest {

    /**
     * Record layout: the marker byte, the low bytes of x and y, a byte holding bits 8–11 of x in
     * its low half and of y in its high half, then pressure; y = 1240 = 4·256 + 216 gives low byte
     * 216 and high half 4.
     */
    private static void record(ByteArrayOutputStream out, int x, int y, int p) {
        out.write(0xC0);
        out.write(x);
        out.write(y);
        out.write(((x >> 8) & 0x0F) | (((y >> 8) & 0x0F) << 4));
        out.write(p);
    }

    /**
     * Stroke 1 along y = 300 from x = 100 to 400, a hovering record at x = 420 and its end record;
     * stroke 2 along x = 600 from y = 1000 to 1240 and its end record at the buffer end. Junk bytes
     * go after the third record when asked.
     */
    private static byte[] twoStrokes(boolean junk) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seven inked records from x = 100 to 400 in steps of 50 along y = 300.
        for (int k = 0; k <= 6; k++) {
            record(out, 100 + 50 * k, 300, 200);
            if (junk && k == 2) {
                // Two bytes that don't start a valid record are placed after the third record.
                out.write(0x05);
                out.write(0x80);
            }
        }
        // Two records with pressure 0; the second is the first stroke's end record.
        record(out, 420, 300, 0);
        record(out, 430, 300, 0);
        // Six inked records from y = 1000 to 1240 in steps of 60 along x = 600.
        for (int k = 0; k <= 5; k++) {
            record(out, 600, 1000 + 60 * k, 150);
        }
        return out.toByteArray();
    }

    private static void assertStroke(List<PointEntity> points, float minX, float maxX, float minY,
                                     float maxY, float lastX, float lastY) {
        // Every point stays inside the stroke's bounding box, so smoothing never overshoots the
        // recorded path, and every point has a positive width.
        assertTrue(points.size() > 5);
        for (PointEntity point : points) {
            assertTrue(point.getX() >= minX && point.getX() <= maxX);
            assertTrue(point.getY() >= minY && point.getY() <= maxY);
            assertTrue(point.getWidth() > 0);
        }
        // The stroke runs up to its last parsed record.
        PointEntity last = points.get(points.size() - 1);
        assertEquals(lastX, last.getX(), 1e-3f);
        assertEquals(lastY, last.getY(), 1e-3f);
    }

    @Test
    public void syncRecordsBecomeOneSmoothedTrailPerStroke() {
        List<TrailsEntity> trails = PenDataUtil.getTrailList(twoStrokes(false), "b1", DeviceType.T9A,
                7, 1000, "");

        assertEquals(2, trails.size());
        TrailsEntity first = trails.get(0);
        assertEquals("b1", first.getBlock());
        assertEquals(7, first.getUserId());
        // The tag is the device's ident followed by "SYNC".
        assertEquals(DeviceType.T9A.getDeviceIdent() + "SYNC", first.getExtInfo());
        assertEquals(1000, first.getStartTime());
        // The times fit 10 per record: the end record is the ninth (index 8), giving 1000 + 80 =
        // 1080, and the next stroke's first record at index 9 gives 1090.
        assertEquals(1080, first.getEndTime());
        assertEquals(1090, trails.get(1).getStartTime());
        // The hovering record (pressure 0) adds no ink: the first stroke stops at x = 400.
        assertStroke(first.getTrails(), 100, 400, 300, 300, 400, 300);
        assertStroke(trails.get(1).getTrails(), 600, 600, 1000, 1240, 600, 1240);
    }

    @Test
    public void invalidBytesAreSkippedOneAtATime() {
        List<TrailsEntity> clean = PenDataUtil.getTrailList(twoStrokes(false), "b1", DeviceType.T9A,
                7, 1000, "");
        List<TrailsEntity> trails = PenDataUtil.getTrailList(twoStrokes(true), "b1", DeviceType.T9A,
                7, 1000, "");

        assertEquals(2, trails.size());
        for (int i = 0; i < 2; i++) {
            List<PointEntity> expected = clean.get(i).getTrails();
            List<PointEntity> points = trails.get(i).getTrails();
            // With the junk present, every stroke yields the same points, widths included, as the
            // clean buffer.
            assertEquals(expected.size(), points.size());
            for (int j = 0; j < points.size(); j++) {
                assertEquals(expected.get(j).getX(), points.get(j).getX(), 0);
                assertEquals(expected.get(j).getY(), points.get(j).getY(), 0);
                assertEquals(expected.get(j).getWidth(), points.get(j).getWidth(), 0);
            }
        }

        // A lifted record followed by a stray byte: no full record follows it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 100, 300, 200);
        record(out, 150, 300, 200);
        record(out, 200, 300, 0);
        out.write(0x05);
        // The trailing stray byte neither starts a second stroke nor loses the first one.
        assertEquals(1, PenDataUtil.getTrailList(out.toByteArray(), "b1", DeviceType.T9A, 7, 1000,
                "").size());
    }
}
