/*
 * Android service that owns one ServerConnector for its lifetime and exposes it to bound clients
 * through a local binder. onCreate builds and starts the connector, onDestroy tears it down, and
 * the public methods forward calls to it. The setters and sendUserLocation skip the call when no
 * connector exists, while sendAlias and getAssignedDeviceId do not check.
 */
package net.pelvevik.androidcolocator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.LogLevel;

public class CoLocatorService extends Service {

    private static final String SERVICE_TAG = "SERVICE";

    /**
     * Set in onCreate and released through destroyConnector; null until the first onCreate runs.
     */
    private ServerConnector serverConnector;

    private final IBinder ccBinder = new CCBinder();

    /**
     * Local binder: a client in the same process casts the IBinder from onBind to this type and
     * calls getService to reach the running instance directly.
     */
    public class CCBinder extends Binder {
        public CoLocatorService getService() {
            return CoLocatorService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG, "Start Command Called");
        // START_STICKY asks the system to recreate the service after its process is killed, and
        // that recreation runs onCreate again, which builds a new connector.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG, "Creating CoLo Service");

        // Releases any connector still held before replacing it; on a first creation the field is
        // null and this does nothing.
        destroyConnector();

        serverConnector = new ServerConnector(getApplicationContext(), this);
        serverConnector.start();
    }

    @Override
    public void onDestroy() {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG, "Destroying CoLo Service");

        destroyConnector();
    }

    @Override
    public IBinder onBind(Intent intent) {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG, "CoLo Service Bind method called");
        // Every bind gets the same binder instance.
        return ccBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG, "CoLo Service unbind method called");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ColoLogger.logIfDebugging(LogLevel.INFO, SERVICE_TAG , "CoLo Service on task removed method called");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unlike the setters below, this and getAssignedDeviceId assume onCreate has already set
     * serverConnector.
     */
    public void sendAlias(String key, String value) {
        serverConnector.sendAlias(key, value);
    }

    public UUID getAssignedDeviceId() {
        return serverConnector.getDeviceId();
    }

    private void destroyConnector() {
        if (serverConnector != null) {
            serverConnector.destroyConnector();
        }
    }

    public void setSurveyMode(boolean surveyMode){
        // Calls made before onCreate, while serverConnector is null, are dropped without effect.
        if(serverConnector != null){
            serverConnector.setSurveyMode(surveyMode);
        }
    }

    public void setExpiryTime(long expiryTime){
        if(serverConnector != null){
            serverConnector.setExpiryTime(expiryTime);
        }
    }

    public void sendUserLocation(double lat, double lng, double alt, long timestamp){
        if(serverConnector != null){
            serverConnector.sendUserLocation(lat, lng, alt, timestamp);
        }
    }
}
