/*
 * Acts as the app-facing singleton for the locator: init checks a fixed set of manifest
 * permissions, stores the websocket URI in shared preferences, then starts and binds
 * CoLocatorService. Values given before the binding completes (aliases, survey mode, expiry, user
 * locations) are held in fields and replayed by CoLoConnection.onServiceConnected. Calls made
 * after binding are still stored and are also forwarded at once, gated by the connected flag. An
 * expiry time schedules an alarm broadcast whose receiver calls destroy, which unbinds, stops the
 * service and unregisters that receiver.
 */
package net.pelvevik.androidcolocator;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.PackageStrings;
import net.pelvevik.androidcolocator.utils.TagStrings;

public class CoLocator {
    /**
     * Stays null until init runs; each init call replaces it with a new object.
     */
    private static CoLocator instance = null;
    /**
     * Set only by onServiceConnected; every forwarding setter checks connected first, so
     * coLoService is not touched before binding.
     */
    private CoLocatorService coLoService;
    private boolean connected;

    /**
     * Boxed so that null means never set; only a non-null value is pushed to the service on
     * connect.
     */
    private Boolean surveyMode;

    /**
     * Milliseconds since the epoch; null until setExpiryTime runs.
     */
    private Long expiryTime;

    private static boolean debugging = false;

    private final Application application;
    private final CoLoConnection coLoConnection;
    private final AlarmReceiver alarmReceiver;

    /**
     * Keeps every alias ever set, keyed by alias key, so a later value for the same key replaces
     * the earlier one and only the latest is replayed on each connect.
     */
    private final Map<String, String> aliases = new HashMap<>();
    /**
     * Every location is kept, and the whole list is resent on each service connection, not only
     * the first.
     */
    private final List<UserLocation> userLocations = new ArrayList<>();

    private CoLocator(Application application) {
        this.application = application;
        coLoConnection = new CoLoConnection();
        alarmReceiver = new AlarmReceiver();
    }

    /**
     * A missing permission throws SecurityException before the instance is created, so instance
     * keeps its previous value.
     */
    public static void init(Application application, String endpoint, String apiKey) {
        checkPermissions(application);
        instance = new CoLocator(application);
        instance.persist(TagStrings.URI.toString(), "wss://" + endpoint + '/' + apiKey);

        // Start background services
        try {
            Intent intent = new Intent(application, CoLocatorService.class);
            application.startService(intent);
            application.bindService(intent, instance.coLoConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.COLO_TAG.toString(), "Not allowed to start service, app is in background");
        }
    }

    public static void init(Application application, String apikey) {
        // With this overload the key appears twice in the stored URI: once in the host prefix and
        // once as the last path segment.
        String endpoint = apikey + ".colocator.net:443/socket";
        init(application, endpoint, apikey);
    }

    //Used to update the status bar notification for running in the background
    public static void setServiceNotificationInfo(Application application, String serviceNotificationText, int serviceNotificationIcon, String channelId) {
        // commit writes synchronously, unlike apply in persist, so the values are on disk before
        // the method returns.
        SharedPreferences settings = application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TagStrings.NOTIFICATION_TEXT.toString(), serviceNotificationText);
        editor.putInt(TagStrings.NOTIFICATION_ICON.toString(), serviceNotificationIcon);
        if (channelId != null) editor.putString(TagStrings.NOTIFICATION_CHANNEL_ID.toString(), channelId);
        editor.commit();
    }

    /**
     * Returns null until init has run.
     */
    public static CoLocator instance() {
        return instance;
    }

    /**
     * Unbind and unregister each catch IllegalArgumentException, so destroy can run when binding
     * never happened or no expiry was ever set; instance still refers to this object afterwards.
     */
    public void destroy() {
        // Unbind so as not to leak the service
        try {
            application.unbindService(coLoConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TagStrings.COLO_TAG.toString(), "Unbind failed", e);
        }

        // Stop co:lo service
        Intent intent = new Intent(application, CoLocatorService.class);
        application.stopService(intent);

        try {
            application.unregisterReceiver(alarmReceiver);
        } catch (IllegalArgumentException e) {
            // The alarm receiver may not have been registered
        }
    }

    // Stores the alias and sends it to the service once connected
    public void setAlias(String key, String value) {
        aliases.put(key, value);
        if (connected) {
            coLoService.sendAlias(key, value);
        }
    }

    // Returns the colocator assigned device ID, or an empty string if it is not known yet
    public String getDeviceId() {
        // Reads through the service reference, which onServiceDisconnected does not clear, so a
        // once-bound service is still queried after a disconnect.
        UUID returnUUID = null;
        if (coLoService != null) {
            returnUUID = coLoService.getAssignedDeviceId();
        }

        return returnUUID != null ? returnUUID.toString() : "";
    }

    // Expiry date is represented in milliseconds since the epoch
    public void setExpiryTime(Date expiryTime) {
        // Register an alarm that destroys the locator when the expiry time comes up
        long msRemaining = Math.max(0, expiryTime.getTime() - System.currentTimeMillis());
        // A past expiry clamps msRemaining to 0, so the alarm fires at once.
        AlarmManager alarmMgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        IntentFilter intentFilter = new IntentFilter(PackageStrings.EXPIRE.toString());
        Intent intent = new Intent(PackageStrings.EXPIRE.toString());
        // The receiver is registered in code for the EXPIRE action so the alarm's broadcast
        // reaches alarmReceiver.
        application.registerReceiver(alarmReceiver, intentFilter);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // later setExpiryTime replaces the earlier alarm rather than adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The wall-clock gap is moved onto the elapsed-realtime clock, e.g. an expiry 60000 ms
        // ahead sets the alarm at elapsedRealtime() + 60000; the WAKEUP type fires even if the
        // device is asleep.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msRemaining, alarmIntent);

        // Stored so that onServiceConnected can apply it if the service binds later.
        this.expiryTime = expiryTime.getTime();
        if (connected) {
            coLoService.setExpiryTime(expiryTime.getTime());
        }
    }

    public static boolean isDebugging() {
        return debugging;
    }

    public static void setDebugging(boolean currentDebugging) {
        debugging = currentDebugging;
    }

    public void setSurveyMode(boolean surveyMode) {
        this.surveyMode = surveyMode;

        if (connected) {
            coLoService.setSurveyMode(surveyMode);
        }
    }

    public void sendUserLocation(double lat, double lng, double alt, long timestamp) {
        userLocations.add(new UserLocation(lat, lng, alt, timestamp));
        if (connected) {
            coLoService.sendUserLocation(lat, lng, alt, timestamp);
        }
    }

    /**
     * The first missing permission throws, and the remaining ones are not checked.
     */
    private static void checkPermissions(Application application) {
        checkPermission(application, Manifest.permission.INTERNET);
        checkPermission(application, Manifest.permission.ACCESS_NETWORK_STATE);
        checkPermission(application, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        checkPermission(application, Manifest.permission.BLUETOOTH);
        checkPermission(application, Manifest.permission.BLUETOOTH_ADMIN);
        checkPermission(application, Manifest.permission.ACCESS_WIFI_STATE);
        checkPermission(application, Manifest.permission.CHANGE_WIFI_STATE);
    }

    private static void checkPermission(Application application, String permission) {

        // Outside an IPC call this checks the app's own granted permissions.
        int res = application.checkCallingOrSelfPermission(permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission " + permission + " is required");
        }
    }

    /**
     * apply writes to disk asynchronously, but the new value is visible to later reads at once.
     */
    private void persist(String key, String value) {

        SharedPreferences settings = application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String read(String key) {
        SharedPreferences settings = application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
        return settings.getString(key, "notset");
    }

    /**
     * Expiry and survey mode are applied first, then connected is set, then cached aliases and
     * locations are replayed.
     */
    private class CoLoConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast holds only for a binder of type CCBinder returned by a service in this
            // process; any other binder throws ClassCastException here.
            CoLocatorService.CCBinder binder = (CoLocatorService.CCBinder) service;
            coLoService = binder.getService();

            if (expiryTime != null) {
                coLoService.setExpiryTime(expiryTime);
            }

            if (surveyMode != null) {
                coLoService.setSurveyMode(surveyMode);
            }

            // From here on the public setters forward directly as well as caching.
            connected = true;

            // Send off any cached info
            if (!aliases.isEmpty()) {
                for (Map.Entry<String, String> entry : aliases.entrySet()) {
                    coLoService.sendAlias(entry.getKey(), entry.getValue());
                }
            }

            if (!userLocations.isEmpty()) {
                for (UserLocation u : userLocations) {
                    coLoService.sendUserLocation(u.lat, u.lng, u.alt, u.timestamp);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // coLoService is kept, so only the forwarding setters stop, while getDeviceId still
            // queries the old reference.
            connected = false;
        }
    }

    /**
     * Calls destroy on the expiry broadcast, and destroy in turn unregisters this receiver.
     */
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.COLO_TAG.toString(), "Expiry Received Alarm");
            destroy();
        }
    }

    /**
     * Holds one sendUserLocation call so it can be replayed on connect.
     */
    private class UserLocation {
        private double lat;
        private double lng;
        private double alt;
        private long timestamp;

        UserLocation(double lat, double lng, double alt, long timestamp) {
            this.lat = lat;
            this.lng = lng;
            this.alt = alt;
            this.timestamp = timestamp;
        }
    }
}
