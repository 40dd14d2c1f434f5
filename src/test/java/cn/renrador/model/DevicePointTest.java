/*
 * Checks DevicePoint's mapping from device coordinates to window coordinates, its decoding of a
 * raw record, and DeviceType's round trip through values. A touch point passes through unchanged.
 * A pen point maps the device's full writing area onto the window size and adds the offset, and
 * width and height swap when horizontal.
 */
package cn.renrador.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.renrador.model.symbol.DeviceType;

public class DevicePointTest {

    @Test
    public void mapsCoordinatesToWindow() {
        DevicePoint touch = new DevicePoint();
        // The offset is set, yet a touch point's window position still equals its original one.
        touch.setOffset(7, 9);
        touch.setOriginalX(120);
        touch.setOriginalY(340);
        assertEquals(120, touch.getWindowX(), 0);
        assertEquals(340, touch.getWindowY(), 0);
        // For a touch point, init's first two arguments become the original coordinates.
        touch.init(5, 6, 100, 100);
        assertEquals(5, touch.getOriginalX(), 0);
        assertEquals(6, touch.getOriginalY(), 0);

        // This is the T8A writing area, so a point at its far corner must land at the window's far
        // corner.
        float w = DevicePoint.getWidth(DeviceType.T8A, false);
        float h = DevicePoint.getHeight(DeviceType.T8A, false);
        DevicePoint pen = new DevicePoint();
        pen.setDeviceType(DeviceType.T8A);
        pen.setWindowWidth(600);
        pen.setWindowHeight(800);
        pen.setOffset(10, 20);
        pen.setOriginalX(w);
        pen.setOriginalY(h);
        // The window width 600 plus offset 10 gives 610; for y, 800 plus 20 gives 820.
        assertEquals(610, pen.getWindowX(), 1e-3f);
        assertEquals(820, pen.getWindowY(), 1e-3f);

        pen.setStateValue((byte) 0x11);
        // The later horizontal check lands at 510 and 720, so this call leaves the window at 500
        // by 700 with the offset unchanged.
        pen.init(300, 400, 500, 700);
        assertEquals(300, pen.getWindowX(), 1e-3f);
        assertEquals(400, pen.getWindowY(), 1e-3f);
        assertTrue(pen.isRoute());

        // In horizontal mode the device's width and height swap.
        assertEquals(h, DevicePoint.getWidth(DeviceType.T8A, true), 0);
        assertEquals(w, DevicePoint.getHeight(DeviceType.T8A, true), 0);
        pen.setIsHorizontal(true);
        pen.setOriginalX(h);
        pen.setOriginalY(w);
        assertEquals(510, pen.getWindowX(), 1e-3f);
        assertEquals(720, pen.getWindowY(), 1e-3f);
    }

    @Test
    public void readsSyncRecord() {
        byte[] data = {0, 0, 0, (byte) 0xC0, (byte) 0xBC, (byte) 0xDE, 0x5A, (byte) 0x80};
        // Offset 3 skips the three leading zero bytes, so the record starts at the fourth byte.
        DevicePoint p = new DevicePoint(DeviceType.T9E, data, 3, "");
        assertSame(DeviceType.T9E, p.getDeviceType());
        assertEquals(0xABC, p.getOriginalX(), 0);
        assertEquals(0x5DE, p.getOriginalY(), 0);
        // Pressure is expected as a fraction of 1023.
        assertEquals(512 / 1023f, p.getPressure(), 1e-6f);
        assertTrue(p.isRoute());

        // A record with no pressure counts as neither on the route nor leaving.
        DevicePoint hover = new DevicePoint(DeviceType.T9E, new byte[]{(byte) 0xC0, 1, 2, 0, 0}, 0, "");
        assertFalse(hover.isRoute());
        assertFalse(hover.isLeave());
        assertEquals(0, hover.getPressure(), 0);
    }

    @Test
    public void deviceTypeRoundTripsThroughValue() {
        for (DeviceType t : DeviceType.values()) {
            assertSame(t, DeviceType.toDeviceType(t.getValue()));
        }
        // A value that no device uses falls back to TOUCH.
        assertSame(DeviceType.TOUCH, DeviceType.toDeviceType(0x1002));
    }
}
