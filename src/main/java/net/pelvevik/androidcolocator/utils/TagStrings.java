/*
 * Log tags plus a preference file name and preference keys, each returned unchanged by toString.
 */
package net.pelvevik.androidcolocator.utils;

public enum TagStrings {
    COLO_TAG("COLO"),
    URI("colocator_uri"),
    COLOCATOR_ID("coLocator_id"),
    PREFERENCE_FILE("CoLo.prefs"),

    CONN_TAG("CONN"),
    RECONN_TAG("RECONN"),
    SOCKET_TAG("SOCKET"),

    BT_OBSERVER_TAG("BT"),
    /**
     * Same text as BT_OBSERVER_TAG, so log lines from both share the "BT" tag.
     */
    BT_ADVERTISER_TAG("BT"),
    GPS_TAG("GPS"),

    WIFI_TAG("WIFI"),

    TIMER("TIMER"),

    CACHE("CACHE"),

    STORED_SETTINGS("STORED_SETTINGS"),

    NOTIFICATION_TEXT("notificationText"),
    NOTIFICATION_ICON("notificationIcon"),
    NOTIFICATION_CHANNEL_ID("channelID"),
    SERVICE_MANAGER("SERVICE_MANAGER");

    private final String name;

    TagStrings(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
