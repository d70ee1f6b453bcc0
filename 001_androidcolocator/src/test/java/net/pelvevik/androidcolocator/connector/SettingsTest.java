package net.pelvevik.androidcolocator.connector;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.observer.WifiObserverTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: what the server's settings set, and that they are kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String GEO = "{\"globalSettings\": {\"radioSilence\": 0},"
            + " \"androidSettings\": {\"geoSettings\": {\"priority\": \"HIGH_ACCURACY\"}}}";

    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void radioSilenceSetsHowOftenTheCacheIsFlushed() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 60000}}");
        host.start().sendUserLocation(1, 2, 3, 4);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.server.received.stream().allMatch(m -> m.userInputLocationMessage.isEmpty()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty());
    }

    @Test
    public void storedSettingsAreAppliedAgainAtTheNextStart() throws Exception {
        host = new Host(GEO);
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        host.stop();
        assertTrue(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aMissingSettingsBlockStopsItsObserver() throws Exception {
        host = new Host(GEO);
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        host.server.send("{\"androidSettings\": {\"foregroundService\": false}}");
        host.await(() -> locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aStopFromTheServerStopsScanningWifiCyclesAndLocationUpdates() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {"
                + "\"geoSettings\": {\"priority\": \"HIGH_ACCURACY\"},"
                + " \"beaconSettings\": {\"ranging\": {\"maxRunTime\": 60000, \"minOffTime\": 1000, \"iBeaconScan\": true}},"
                + " \"wifiSettings\": {\"enabled\": true, \"interval\": 1000}}}");
        WifiObserverTest.setScanResults(host.application, WifiObserverTest.accessPoint("00:11:22:33:44:55", false));
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && !scanner.getActiveScans().isEmpty() && !host.received(m -> m.wifiMessage).isEmpty());

        host.server.send("{\"stop\": \"STOP\"}");
        host.await(() -> locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && scanner.getActiveScans().isEmpty());
        int wifiMessages = host.received(m -> m.wifiMessage).size();
        host.runFor(Duration.ofSeconds(3));
        assertEquals(wifiMessages, host.received(m -> m.wifiMessage).size());
    }
}
