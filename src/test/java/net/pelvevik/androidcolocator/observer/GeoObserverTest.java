/*
 * Checks that the server's geoSettings become LocationManager update requests and that fixes come
 * back to the server as location messages. geoSettings builds the settings JSON with minTime 1000
 * ms, minDistance 5 and a given priority. Each test starts a Host with it and waits for a listener
 * on the expected provider in the shadow LocationManager. It then either feeds a simulated fix or
 * sends new settings and watches the listener move to another provider.
 */
package net.pelvevik.androidcolocator.observer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.LocationMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The server's geoSettings drive LocationManager, and each fix reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class GeoObserverTest {
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private static String geoSettings(String priority) {
        return "{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"geoSettings\":"
                + " {\"minTime\": 1000, \"minDistance\": 5, \"priority\": \"" + priority + "\"}}}";
    }

    @Test
    public void aLocationFixReachesTheServer() throws Exception {
        host = new Host(geoSettings("HIGH_ACCURACY"));
        host.start();
        ShadowLocationManager locationManager = shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE));
        // Waits for the GPS listener so that the simulated fix below has a receiver.
        host.await(() -> !locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.91);
        location.setLongitude(10.75);
        location.setAltitude(23.5);
        location.setAccuracy(4);
        location.setVerticalAccuracyMeters(6);
        location.setBearing(90);
        location.setSpeed(1.5f);
        location.setTime(1700000000000L);
        locationManager.simulateLocation(location);

        // Each Location field maps to one message field: accuracy to horizontalAccuracy, vertical
        // accuracy to verticalAccuracy, bearing to course and time to timestamp; a Location built
        // plainly here is not a mock.
        LocationMessage expected = new LocationMessage.Builder().latitude(59.91).longitude(10.75).altitude(23.5)
                .horizontalAccuracy(4.0).verticalAccuracy(6.0).course(90.0).speed(1.5).timestamp(1700000000000L)
                .isMockLocation(false).build();
        // Only the first location message of the first matching frame is compared.
        assertEquals(expected, host.awaitMessage(m -> !m.locationMessage.isEmpty()).locationMessage.get(0));
    }

    @Test
    public void thePriorityPicksTheProviderAndNewSettingsReplaceTheRequest() throws Exception {
        host = new Host(geoSettings("BALANCED_POWER_ACCURACY"));
        host.start();
        ShadowLocationManager locationManager = shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE));
        // BALANCED_POWER_ACCURACY requests updates from the network provider.
        host.await(() -> locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 1);

        host.server.send(geoSettings("NO_POWER"));
        // NO_POWER moves the request to the passive provider and removes the network listener, so
        // new settings replace the old request rather than adding to it.
        host.await(() -> locationManager.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size() == 1
                && locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        host.server.send(geoSettings("LOW_POWER"));
        // LOW_POWER also maps to the network provider, replacing the passive one.
        host.await(() -> locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 1
                && locationManager.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());
    }
}
