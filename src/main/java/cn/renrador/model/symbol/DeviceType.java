/*
 * Maps each input device to the integer stored with a note and carried as an event source, and
 * back again. toDeviceType scans the constants for a matching value, and getDeviceIdent gives the
 * constant's name.
 */
package cn.renrador.model.symbol;

/**
 * Input devices. The value is stored with a note and travels as a MotionEvent's source.
 */
public enum DeviceType {
    TOUCH(0),
    T9A(1),
    T9W(2),
    T9W_QX(3),
    T9A_EN(4),
    T9W_TY(5),
    T9W_YJ(6),
    T9W_B(7),
    T9B_ZXB(8),
    T9W_B_KZ(9),
    T9W_WX(10),
    T9E(11),
    J0_T9(12),
    J0_A4_P(13),
    T9B_YD(14),
    T9B_YD2(15),
    T8A(16),
    T8B(17),
    T8C(18);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Short name used as a key for per-device state and in a trail's ExtInfo.
     */
    public String getDeviceIdent() {
        // Returns the constant's name itself, so renaming a constant changes idents already
        // stored.
        return this.name();
    }

    /**
     * The type with this value; an unknown value (a finger's touchscreen source) gives TOUCH.
     */
    public static DeviceType toDeviceType(int value) {
        // Linear scan; the values are distinct, so each value maps back to its own constant.
        for (DeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TOUCH;
    }
}
