/*
 * Checks PenDataUtil's parsing of concatenated 8-byte pen records into DevicePoints, its
 * little-endian byte helpers, its hex formatting, and its validation of a record's first byte.
 */
package cn.renrador.views.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

public class PenDataUtilTest {

    /**
     * Packs one record: a type byte, a state byte, then x, y and pressure as little-endian 16-bit
     * values.
     */
    private static byte[] record(int type, int state, int x, int y, int p) {
        return new byte[]{(byte) type, (byte) state, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) p, (byte) (p >> 8)};
    }

    @Test
    public void getPointListParsesPenRecordsAndDropsNearDuplicates() {
        // The hover record comes first: it is always kept and resets the static last point.
        byte[][] records = {
                record(0x02, 0x10, 500, 600, 0),
                record(0x02, 0x11, 500, 601, 700),
                record(0x02, 0x11, 501, 601, 700),
                record(0x01, 0x11, 900, 900, 700),
                record(0x02, 0x00, 501, 601, 0)};
        // Records are laid back to back, 8 bytes each, with no separator.
        byte[] data = new byte[records.length * 8];
        for (int i = 0; i < records.length; i++) {
            System.arraycopy(records[i], 0, data, i * 8, 8);
        }

        DevicePoint[] points = PenDataUtil.getPointList(data);
        // The result has one slot per record, and records that are dropped leave null in their
        // slot.
        assertEquals(5, points.length);
        assertEquals(500, points[0].getOriginalX(), 0);
        assertEquals(600, points[0].getOriginalY(), 0);
        assertFalse(points[0].isRoute());
        // The second record, one unit away from the first, leaves a null slot, while the third is
        // kept.
        assertNull(points[1]);
        assertEquals(501, points[2].getOriginalX(), 0);
        assertEquals(601, points[2].getOriginalY(), 0);
        // Pressure is scaled by 1023, so 700 becomes about 0.684.
        assertEquals(700 / 1023f, points[2].getPressure(), 1e-6f);
        assertTrue(points[2].isRoute());
        assertNull(points[3]);
        assertTrue(points[4].isLeave());
        // Empty input gives null, not an empty array.
        assertNull(PenDataUtil.getPointList(new byte[0]));
        // A trailing partial record is left out.
        assertEquals(1, PenDataUtil.getPointList(java.util.Arrays.copyOf(data, 12)).length);
    }

    @Test
    public void byteHelpers() {
        // The low byte comes first.
        assertEquals(0x1234, PenDataUtil.byteToshort(new byte[]{0x34, 0x12}));
        // Reading from offset 1, FE FF makes 0xFFFE, which is −2 as a signed short.
        assertEquals(-2, PenDataUtil.byteToshort(new byte[]{0, (byte) 0xFE, (byte) 0xFF}, 1));
        assertEquals(0x12345678, PenDataUtil.byteToInteger(new byte[]{0x78, 0x56, 0x34, 0x12}));
        // Only two bytes remain after offset 1, and the result 0x0302 shows the missing high bytes
        // count as zero.
        assertEquals(0x0302, PenDataUtil.byteToInteger(new byte[]{1, 2, 3}, 1));
        // A set top bit gives a negative int, so no sign is lost.
        assertEquals(0x80000001, PenDataUtil.byteToInteger(new byte[]{1, 0, 0, (byte) 0x80}));
        assertEquals("CE", PenDataUtil.toHex((byte) 0xCE));
        assertEquals("0A", PenDataUtil.toHex((byte) 0x0A));
        // Each byte is written as a space, "0x" and two uppercase hex digits.
        assertEquals(" 0x0A 0xCE", PenDataUtil.bytes2Str((byte) 0x0A, (byte) 0xCE));
    }

    @Test
    public void validateChecksMarkerBits() {
        assertFalse(PenDataUtil.validate((byte) 0xCE));
        assertTrue(PenDataUtil.validate((byte) 0xE0));
        assertTrue(PenDataUtil.validateT9E((byte) 0xC0, DeviceType.T9A, ""));
        assertFalse(PenDataUtil.validateT9E((byte) 0x80, DeviceType.T9A, ""));
        assertFalse(PenDataUtil.validateT9E((byte) 0xC0, DeviceType.TOUCH, ""));
        assertTrue(PenDataUtil.validateT9E((byte) 0xE0, DeviceType.TOUCH, ""));
        // T8A keeps the older rule while 100 * tag is at most 0.22.
        assertFalse(PenDataUtil.validateT9E((byte) 0xC0, DeviceType.T8A, "0.001"));
        assertTrue(PenDataUtil.validateT9E((byte) 0xC0, DeviceType.T8A, " 0.01 "));
    }
}
