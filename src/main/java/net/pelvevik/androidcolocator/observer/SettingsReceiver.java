package net.pelvevik.androidcolocator.observer;

import android.os.Handler;

/**
 * An observer that takes settings and commands from the ServerConnector as messages on its own
 * handler.
 */
public interface SettingsReceiver extends Handler.Callback {

    Handler getHandler();

    /**
     * Stops observing until new settings arrive.
     */
    void stop();

    /**
     * Stops observing and releases what the observer holds.
     */
    void destroy();
}
