/*
 * Integer codes for messages passed inside the library, grouped by hundreds: 100s connection
 * state, 200s settings, 300s triggers, 400s stop commands. getValue returns the number.
 */
package net.pelvevik.androidcolocator.utils;

public enum InternalCommunicationCode {
    ONLINE_MESSAGE(101),

    OFFLINE_MESSAGE(100),

    GEO_SETTINGS_MESSAGE(200),

    BT_SETTINGS_MESSAGE(201),

    WIFI_SETTINGS_MESSAGE(202),

    WIFI_TRIGGER(300),

    BT_TRIGGER_ON(301),

    BT_TRIGGER_OFF(302),

    WIFI_RTT_TRIGGER(303),

    STOP_GEO(400),

    STOP_BT(401),

    STOP_WIFI(402),

    STOP_ALL(403);

    private final int value;

    InternalCommunicationCode(final int newValue) {
        this.value = newValue;
    }

    public int getValue() { return this.value; }
}
