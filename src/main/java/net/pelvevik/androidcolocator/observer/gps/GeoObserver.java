/*
 * Turns geo settings messages into a LocationManager update request and forwards each resulting
 * fix to the server connector as a location message. The constructor registers this object with
 * the connector via addListener, and settings and stop codes reach handleMessage through the
 * handler built there. Each settings message first removes the previous request, then requests
 * updates from the provider chosen by priority, delivered on that handler's looper.
 * onLocationChanged builds the message and runs it on the connector's handler at once, while stop
 * and destroy both just remove updates.
 */
package net.pelvevik.androidcolocator.observer.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.AndroidGeoSettings;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.InternalCommunicationCode;
import net.pelvevik.androidcolocator.utils.LogLevel;

import static net.pelvevik.androidcolocator.utils.TagStrings.GPS_TAG;

/**
 * Asks LocationManager for updates as the geo settings say, and hands each fix to the connector's
 * handler. Settings, stop commands and fixes all arrive on the looper of the constructing thread.
 */
public class GeoObserver implements SettingsReceiver, LocationListener {
    private final Handler handler;
    private final ServerConnector connector;
    private final LocationManager locationManager;

    public GeoObserver(Context context, ServerConnector connector) {
        this.connector = connector;
        // Binds to the Looper of the constructing thread, which therefore must have one; passing
        // its looper at request time makes location callbacks run on that thread too.
        handler = new Handler(this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        connector.addListener(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == InternalCommunicationCode.GEO_SETTINGS_MESSAGE.getValue()) {
            processSettings((AndroidGeoSettings) message.obj);
        } else if (message.what == InternalCommunicationCode.STOP_GEO.getValue()
                || message.what == InternalCommunicationCode.STOP_ALL.getValue()) {
            stop();
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    /**
     * New settings replace the earlier request. A missing field takes its DEFAULT_ value.
     */
    private void processSettings(AndroidGeoSettings geoSettings) {
        ColoLogger.logIfDebugging(LogLevel.INFO, GPS_TAG.toString(), "Updating settings");
        // Removing the old request first makes new settings replace the previous one instead of
        // adding a second request.
        stop();

        // Example: priority null and minTime 5000 gives DEFAULT_PRIORITY with 5000 ms, and
        // minDistance keeps its default only if it too is null.
        AndroidGeoSettings.Priority priority = geoSettings.priority == null ? AndroidGeoSettings.DEFAULT_PRIORITY : geoSettings.priority;
        long minTime = geoSettings.minTime == null ? AndroidGeoSettings.DEFAULT_MINTIME : geoSettings.minTime;
        int minDistance = geoSettings.minDistance == null ? AndroidGeoSettings.DEFAULT_MINDISTANCE : geoSettings.minDistance;
        try {
            locationManager.requestLocationUpdates(getProvider(priority), minTime, minDistance, this, handler.getLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // The earlier request was already removed, so after a failure no updates arrive until
            // the next settings message.
            ColoLogger.logIfDebugging(LogLevel.ERROR, GPS_TAG.toString(), "Location updates failed to start", e);
        }
    }

    private String getProvider(AndroidGeoSettings.Priority priority) {
        switch (priority) {
            case BALANCED_POWER_ACCURACY:
            case LOW_POWER:
                return LocationManager.NETWORK_PROVIDER;
            case NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            // Any priority not listed above, including new enum values, falls through to GPS.
            default:
                return LocationManager.GPS_PROVIDER;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationMessage.Builder builder = new LocationMessage.Builder()
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .altitude(location.getAltitude())
                .horizontalAccuracy((double) location.getAccuracy())
                .course((double) location.getBearing())
                .speed((double) location.getSpeed())
                .timestamp(location.getTime())
                .isMockLocation(location.isFromMockProvider());
        // getVerticalAccuracyMeters exists only from API 26, so on older devices the field is left
        // unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.verticalAccuracy((double) location.getVerticalAccuracyMeters());
        }

        Handler connectorHandler = connector.getHandler();
        // With no connector handler the fix is dropped, not queued.
        if (connectorHandler != null) {
            // dispatchMessage runs the connector's handler synchronously on this thread instead of
            // posting to its queue.
            connectorHandler.dispatchMessage(Message.obtain(connectorHandler, FieldNumber.LOCATION.getValue(), builder.build()));
        }
    }

    /**
     * Status and provider changes are ignored, so a disabled provider simply stops producing
     * fixes.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void stop() {
        ColoLogger.logIfDebugging(LogLevel.INFO, GPS_TAG.toString(), "Stopping location updates");
        locationManager.removeUpdates(this);
    }

    @Override
    public void destroy() {
        // Only the update request is removed; the handler and the connector registration stay in
        // place.
        stop();
    }
}
