package net.pelvevik.androidcolocator.connector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.PackageStrings;
import net.pelvevik.androidcolocator.utils.TagStrings;

/**
 * Class to manage the delay between reconnection attempts.
 */
public class Reconnector {

    /**
     * The first delay after construction or reset() is one second. Each call to delayedReconnect()
     * multiplies the delay by FACTOR, and the result is capped at MAX_DELAY.
     */
    private static final int MIN_DELAY = 1000;
    private static final int MAX_DELAY = 60 * 60 * 1000;    // 1 hour
    /**
     * Once reconnect alarms have been firing for longer than this, measured from startTime, every
     * listener is stopped once.
     */
    private static final int LOST_SERVER = 24 * 60 * 60 * 1000;       // 24 hours
    private static final float FACTOR = 1.2f;

    private final AlarmManager alarmMgr;
    private final Handler handler;
    private final AlarmReceiver alarmReceiver;

    private final Context applicationContext;
    private final ServerConnector serverConnector;

    private boolean stoppedObservers = false;
    private boolean reconnecting = false;

    private Long startTime;
    private int delay = MIN_DELAY;

    /**
     * Constructor
     *
     * @param serverConnector the ServerConnector to reconnect
     */
    Reconnector(ServerConnector serverConnector, Context applicationContext) {
        this.serverConnector = serverConnector;
        this.applicationContext = applicationContext;
        // new Handler() binds to the looper of the thread running the constructor, so that thread
        // must have a looper. Both reconnect paths run connect() on that thread.
        handler = new Handler();
        alarmMgr = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmReceiver = new AlarmReceiver();
        IntentFilter filter = new IntentFilter(PackageStrings.ACTION_RECONNECT.toString());
        applicationContext.registerReceiver(alarmReceiver, filter);
    }

    /**
     * This method attempts a reconnection to the server once a certain time has passed
     * according to the exponential backoff formula used in the reconnection.
     */
    void delayedReconnect() {

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Reconnector delayed Reconnect called");

        // startTime is set only on the first attempt after construction or reset(). The
        // LOST_SERVER timeout therefore counts from the start of the whole retry run, not from the
        // latest attempt.
        if (startTime == null) {
            startTime = System.currentTimeMillis();
        }

        // This flag is cleared only when the posted runnable actually runs connect().
        reconnecting = true;

        // Delays grow 1000, 1200, 1440, 1728, then 2073 ms. So the first four attempts use the
        // handler, provided its thread is alive, and later ones use an alarm.
        if (delay < 2000 && checkHandler()) {
            // Using a simple handler for reconnections less than 2000ms
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Setting handler postDelayed for: " + delay);
           handler.postDelayed(new Runnable() {
                public void run() {
                    reconnecting = false;
                    serverConnector.connect();
                }
            }, delay);
        } else {
            // Otherwise using the alarm manager
            try {
                ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Setting reconnect alarm for " + delay);

                Intent reconnectIntent = new Intent(PackageStrings.ACTION_RECONNECT.toString());
                PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, 0, reconnectIntent, 0);
                // Cancels any earlier pending reconnect alarm before scheduling the new one.
                alarmMgr.cancel(alarmIntent);

                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device when the alarm fires.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + delay, alarmIntent);

            } catch (Exception e) {
                ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.RECONN_TAG.toString(), "Failed to set reconnect alarm ");
            }
        }
       // The delay grows even when setting the alarm failed. The cast truncates: 1728 * 1.2 =
       // 2073.6 becomes 2073.
       delay = (int) Math.min(delay * FACTOR, MAX_DELAY);
    }

    /**
     * This method resets the reconnection time.
     */
    public void reset() {

        // Pending callbacks and alarms are removed first, so a stale attempt cannot fire after the
        // backoff restarts.
        removeAllCallbacks();
        delay = MIN_DELAY;
        startTime = null;
        stoppedObservers = false;
    }

    /**
     * Removes all callbacks from this Reconnector
     */
    public void removeAllCallbacks() {

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Destroying Reconnector");

        if (alarmMgr != null) {
            // Cancel any reconnection alarms
            Intent reconnectIntent = new Intent(PackageStrings.ACTION_RECONNECT.toString());
            PendingIntent alarmIntent =
                    PendingIntent.getBroadcast(applicationContext, 0, reconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(alarmIntent);
        }

        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler, including a
            // queued connect().
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Removes all callbacks and stops receiving reconnect alarms, for a connector that is destroyed.
     */
    void destroy() {
        removeAllCallbacks();
        applicationContext.unregisterReceiver(alarmReceiver);
    }

    /**
     * Method to check if the thread associated with the handler is still alive.
     *
     * @return A boolean telling the method caller if the thread associated with the handler is
     * either null, not looping, or not alive.
     */
    private boolean checkHandler() {
        // Returns false when the handler's thread has stopped. A delayed post there would never
        // run, so the alarm path is used instead.
        if (handler == null || handler.getLooper() == null || !handler.getLooper().getThread().isAlive()) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Thread is not alive");
            return false;
        }

        return true;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }


    /**
     * Receives the reconnect broadcast and runs connect() on the handler's thread. It also checks
     * the LOST_SERVER timeout on each alarm.
     */
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Received reconnect alarm");

            handler.post(new Runnable() {
                public void run() {
                    reconnecting = false;
                    serverConnector.connect();
                }
            });

            // After a period of time it gives up and turns of all scanning
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "Delay " + delay);

            if (startTime == null) {
                ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.RECONN_TAG.toString(), "This should not happen... But is recoverable");
                startTime = System.currentTimeMillis();
            }

            // stoppedObservers keeps the listeners from being stopped again on later alarms until
            // reset() clears it.
            if (!stoppedObservers && System.currentTimeMillis() - startTime > LOST_SERVER) {
                for (SettingsReceiver nextObserver : serverConnector.getListeners()) {
                    nextObserver.stop();
                }
                stoppedObservers = true;
            }
        }
    }
}
