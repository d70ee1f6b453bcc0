/*
 * Action and name strings in the library's package namespace. toString returns the string itself,
 * so a constant can be passed wherever its text is needed.
 */
package net.pelvevik.androidcolocator.utils;

public enum  PackageStrings {
    EXPIRE("net.pelvevik.androidcolocator.EXPIRE"),
    BROADCAST_ACTION_STATS("net.pelvevik.androidcolocator.ServerConnector.stats"),
    ACTION_RECONNECT("net.pelvevik.androidcolocator.RECONNECT"),
    GEO("net.pelvevik.androidcolocator.GEO");

    private final String name;

    PackageStrings(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
