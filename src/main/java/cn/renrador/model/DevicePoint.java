/*
 * Holds one pen or touch sample in device units, together with the window geometry needed to place
 * it on screen, and converts in both directions. init maps window coordinates to device units, and
 * getWindowX/getWindowY map them back with the same window size and offset. The size table is
 * indexed by DeviceType.getValue(), so its rows must follow the order of the DeviceType values.
 * State bytes tell pen down (route), hover and leave apart; the sync-record constructor only ever
 * sets route or hover.
 */
package cn.renrador.model;

import cn.renrador.model.symbol.DeviceType;

/**
 * One pen or touch sample and the window it is shown in.
 * <p>
 * Original coordinates are in device units. For TOUCH they are window coordinates already; for a
 * pen device the writing area (getWidth/getHeight) is scaled to fill the window, plus the offset.
 * <p>
 * The 5-byte sync record read by {@link #DevicePoint(DeviceType, byte[], int, String)}:
 * byte 0 marker (checked by PenDataUtil.validateT9E), byte 1 x low 8 bits, byte 2 y low 8 bits,
 * byte 3 x high 4 bits in its low nibble and y high 4 bits in its high nibble, byte 4 pressure
 * 0..255 (0 means the pen is lifted and hovering).
 */
public class DevicePoint {
    /**
     * States are compared with ==, so any other byte counts as neither route nor leave.
     */
    public static final byte STATE_ROUTE = 0x11;
    public static final byte STATE_HOVER = 0x10;
    public static final byte STATE_LEAVE = 0x00;

    /**
     * Raw pressure of a full press, the same for every device.
     */
    public static final int MAX_PRESSURE = 1023;

    /**
     * Portrait writing area (width, height) in device units and default pen width, one row per
     * DeviceType value.
     */
    private static final float[][] DEVICE_SIZES = {
            {1080, 1920, 3}, // TOUCH
            {1480, 2100, 4}, // T9A
            {1480, 2100, 4}, // T9W
            {1480, 2100, 4}, // T9W_QX
            {1480, 2100, 4}, // T9A_EN
            {1480, 2100, 4}, // T9W_TY
            {1480, 2100, 4}, // T9W_YJ
            {1480, 2100, 4}, // T9W_B
            {1480, 2100, 4}, // T9B_ZXB
            {1480, 2100, 4}, // T9W_B_KZ
            {1480, 2100, 4}, // T9W_WX
            {1480, 2100, 4}, // T9E
            {1480, 2100, 4}, // J0_T9
            {2100, 2970, 5}, // J0_A4_P
            {1480, 2100, 4}, // T9B_YD
            {1480, 2100, 4}, // T9B_YD2
            {2100, 2970, 5}, // T8A
            {2100, 2970, 5}, // T8B
            {2100, 2970, 5}, // T8C
    };

    /**
     * Defaults to TOUCH, so a point made with the no-argument constructor passes coordinates
     * through unchanged until setDeviceType is called.
     */
    private DeviceType deviceType = DeviceType.TOUCH;
    private boolean isHorizontal;
    private float windowWidth;
    private float windowHeight;
    /**
     * Added only for non-TOUCH devices, after scaling.
     */
    private float offsetX;
    private float offsetY;
    private byte stateValue;
    private short pressureValue;
    private float originalX;
    private float originalY;

    public DevicePoint() {
    }

    /**
     * Reads the sync record at data[index]; the tag is not needed by this layout.
     */
    public DevicePoint(DeviceType deviceType, byte[] data, int index, String tag) {
        this.deviceType = deviceType;
        // Each coordinate has 12 bits (0..4095). The & 0xFF masks stop the signed bytes from
        // sign-extending. For example, bytes 1..3 = 0x34, 0x12, 0xA5 give x = 0x534 = 1332 and y =
        // 0xA12 = 2578.
        this.originalX = (data[index + 1] & 0xFF) | ((data[index + 3] & 0x0F) << 8);
        this.originalY = (data[index + 2] & 0xFF) | ((data[index + 3] & 0xF0) << 4);
        // Read as unsigned: a byte of 0xC8 is 200, not -56, and it gives pressureValue 800.
        int p = data[index + 4] & 0xFF;
        this.pressureValue = (short) (p * 4);
        this.stateValue = p != 0 ? STATE_ROUTE : STATE_HOVER;
    }

    public static float getWidth(DeviceType deviceType, boolean isHorizontal) {
        // With isHorizontal set, the width and height columns trade places; for example, TOUCH is
        // 1080 wide in portrait and 1920 wide when horizontal.
        return DEVICE_SIZES[deviceType.getValue()][isHorizontal ? 1 : 0];
    }

    public static float getHeight(DeviceType deviceType, boolean isHorizontal) {
        return DEVICE_SIZES[deviceType.getValue()][isHorizontal ? 0 : 1];
    }

    public static float getPenWidth(DeviceType deviceType) {
        return DEVICE_SIZES[deviceType.getValue()][2];
    }

    public static boolean isRoute(byte state) {
        return state == STATE_ROUTE;
    }

    /**
     * Sets the window size and the original coordinates from window coordinates, the inverse of
     * getWindowX/getWindowY.
     */
    public void init(float x, float y, int windowWidth, int windowHeight) {
        // The window size is stored before the divisions below, so getWindowX/getWindowY later
        // scale by the same values.
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        if (this.deviceType == DeviceType.TOUCH) {
            this.originalX = x;
            this.originalY = y;
        } else {
            // The offset must be set before this call, because it is subtracted here. For example,
            // with T9A in portrait, a window 740 wide, offset 0 and x = 370: 370·1480/740 = 740
            // device units. A zero window size gives infinite or NaN coordinates rather than an
            // exception.
            this.originalX = (x - this.offsetX) * getWidth(this.deviceType, this.isHorizontal) / this.windowWidth;
            this.originalY = (y - this.offsetY) * getHeight(this.deviceType, this.isHorizontal) / this.windowHeight;
        }
    }

    public float getWindowX() {
        if (this.deviceType == DeviceType.TOUCH) {
            return this.originalX;
        }
        // The inverse of init: 740·740/1480 + 0 = 370, back to the window x of the example in
        // init.
        return this.originalX * this.windowWidth / getWidth(this.deviceType, this.isHorizontal) + this.offsetX;
    }

    public float getWindowY() {
        if (this.deviceType == DeviceType.TOUCH) {
            return this.originalY;
        }
        return this.originalY * this.windowHeight / getHeight(this.deviceType, this.isHorizontal) + this.offsetY;
    }

    /**
     * Raw pressure scaled to 0..1.
     */
    public float getPressure() {
        // The float cast avoids integer division, which would give 0 for every value below 1023.
        return this.pressureValue / (float) MAX_PRESSURE;
    }

    public boolean isRoute() {
        return isRoute(this.stateValue);
    }

    public boolean isLeave() {
        // True only for STATE_LEAVE, which only setStateValue can set.
        return this.stateValue == STATE_LEAVE;
    }

    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setIsHorizontal(boolean isHorizontal) {
        // The table row is read again on every conversion, so changing this after init changes
        // what getWindowX/getWindowY return.
        this.isHorizontal = isHorizontal;
    }

    public void setWindowWidth(float windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setWindowHeight(float windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setStateValue(byte stateValue) {
        this.stateValue = stateValue;
    }

    public void setPressureValue(short pressureValue) {
        this.pressureValue = pressureValue;
    }

    public float getOriginalX() {
        return this.originalX;
    }

    public void setOriginalX(float originalX) {
        this.originalX = originalX;
    }

    public float getOriginalY() {
        return this.originalY;
    }

    public void setOriginalY(float originalY) {
        this.originalY = originalY;
    }
}
