/*
 * Checks how settings pushed by the test server as JSON change the running app: how long items
 * wait in the cache, which observers run, and whether settings survive a restart. Each test builds
 * a Host with starting settings and starts it. It then either sends new settings with server.send
 * or starts a second Host. Results are read by polling the Robolectric shadows of LocationManager
 * and the Bluetooth LE scanner, or the messages the server has received.
 */
package net.pelvevik.androidcolocator.connector;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.observer.WifiObserverTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the server's settings set, and that they are kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Settings that start GPS location updates, shared by the persistence test and the
     * missing-block test.
     */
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
        // At 60000 ms of radioSilence, a location waits in the cache until the main looper's clock
        // has moved on a full minute.
        host = new Host("{\"globalSettings\": {\"radioSilence\": 60000}}");
        host.start().sendUserLocation(1, 2, 3, 4);
        // A real second lets the connector's thread act on the item before the main looper is
        // drained; the location must still not be sent.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // allMatch also holds when the server has received nothing yet.
        assertTrue(host.server.received.stream().allMatch(m -> m.userInputLocationMessage.isEmpty()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty());
    }

    @Test
    public void aNewRadioSilenceKeepsWhatIsQueuedForTheConnector() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        // The connector's thread is busy while an observer's item waits in its queue.
        Handler connector = host.connector().getHandler();
        // running signals that the blocking task has started; busy holds it until the test
        // releases it.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        connector.post(() -> {
            running.countDown();
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Waiting here makes the location below queue behind the blocking task instead of running
        // first.
        running.await();
        UserInputLocationMessage location = new UserInputLocationMessage.Builder().latitude(1.0).longitude(2.0).altitude(3.0).timestamp(7L).build();
        // The what is the user-location field number and the obj is the location, the form the
        // connector's handler receives.
        connector.sendMessage(Message.obtain(connector, FieldNumber.USER_LOCATION.getValue(), location));

        host.server.send("{\"globalSettings\": {\"radioSilence\": 1000}}");
        // The field changes while the connector's thread is still blocked, so the new radioSilence
        // is applied from another thread; reflection reads the private field.
        host.await(() -> Long.valueOf(1000).equals(ReflectionHelpers.getField(host.connector(), "radioSilence")));
        // The new flush timer is posted right after.
        Thread.sleep(200);
        // Releasing the blocker runs the queued location after the timer change, and it must still
        // reach the server.
        busy.countDown();
        host.awaitMessage(m -> m.userInputLocationMessage.contains(location));
    }

    @Test
    public void storedSettingsAreAppliedAgainAtTheNextStart() throws Exception {
        host = new Host(GEO);
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Stopping removes the GPS listener, so a listener seen after the next start is a new
        // request.
        host.stop();
        assertTrue(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // This Host is given no geoSettings, yet GPS updates come back, so they come from what the
        // first run stored.
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aMissingSettingsBlockStopsItsObserver() throws Exception {
        host = new Host(GEO);
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // These settings lack the geoSettings block, and the GPS listener is removed.
        host.server.send("{\"androidSettings\": {\"foregroundService\": false}}");
        host.await(() -> locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aStopFromTheServerStopsScanningWifiCyclesAndLocationUpdates() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before the host starts, so beacon ranging can begin a scan.
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {"
                + "\"geoSettings\": {\"priority\": \"HIGH_ACCURACY\"},"
                + " \"beaconSettings\": {\"ranging\": {\"maxRunTime\": 60000, \"minOffTime\": 1000, \"iBeaconScan\": true}},"
                + " \"wifiSettings\": {\"enabled\": true, \"interval\": 1000}}}");
        // One access point as the Wi-Fi scan result, so each Wi-Fi cycle yields a message to
        // count.
        WifiObserverTest.setScanResults(host.application, WifiObserverTest.accessPoint("00:11:22:33:44:55", false));
        host.start();
        host.await(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && !scanner.getActiveScans().isEmpty() && !host.received(m -> m.wifiMessage).isEmpty());

        host.server.send("{\"stop\": \"STOP\"}");
        host.await(() -> locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && scanner.getActiveScans().isEmpty());
        // With a 1000 ms interval, three more seconds would bring about three Wi-Fi cycles; the
        // count must stay the same.
        int wifiMessages = host.received(m -> m.wifiMessage).size();
        host.runFor(Duration.ofSeconds(3));
        assertEquals(wifiMessages, host.received(m -> m.wifiMessage).size());
    }
}
