/*
 * Maps integer field numbers to named kinds of data and back: getValue gives the number, and
 * getFieldNumberFromInt gives the constant for a number.
 */
package net.pelvevik.androidcolocator.utils;

public enum FieldNumber {
    LOCATION(1),
    BLUETOOTH(2),
    WIFI(4),
    CLIENT(5),
    CAPABILITY(7),
    IBEACON(8),
    MARKER(9),
    ALIAS(10),
    USER_LOCATION(11),
    WIFI_RTT(12),
    EDDYSTONE(13),
    UNKNOWN(-1);

    private final int value;

    FieldNumber(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static FieldNumber getFieldNumberFromInt(int value) throws  IllegalArgumentException {
        // Cases must mirror the constructor values, so a new constant needs a case here too.
        // Example: 12 gives WIFI_RTT, while 3, 6 or -1 fall to default and give UNKNOWN.
        switch (value) {
            case 1:
                return LOCATION;
            case 2:
                return BLUETOOTH;
            case 4:
                return WIFI;
            case 5:
                return CLIENT;
            case 7:
                return CAPABILITY;
            case 8:
                return IBEACON;
            case 9:
                return MARKER;
            case 10:
                return ALIAS;
            case 11:
                return USER_LOCATION;
            case 12:
                return WIFI_RTT;
            case 13:
                return EDDYSTONE;
            default:
                return UNKNOWN;
        }
    }
}
