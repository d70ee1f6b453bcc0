package net.pelvevik.androidcolocator.observer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.IBeacon;

import okio.ByteString;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the server's beaconSettings.ranging, scanned with Robolectric's Bluetooth LE scanner. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothObserverTest {
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Host host;
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private void start(String ranging) throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"beaconSettings\": {\"ranging\": "
                + ranging + "}}}");
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.start();
    }

    /** A scan result as the device reports it: the advertising data's structures, raw. */
    static ScanResult scanResult(String mac, int rssi, String advertisingData) {
        ScanRecord record = ScanRecord.parseFromBytes(ByteString.decodeHex(advertisingData).toByteArray());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Flags, then Apple's manufacturer data with the iBeacon prefix, UUID, major, minor and power. */
    static ScanResult iBeacon(String mac, int rssi, String uuid, int major, int minor) {
        return scanResult(mac, rssi, "020106" + "1aff4c000215" + uuid.replace("-", "")
                + String.format("%04x%04x", major, minor) + "c5");
    }

    @Test
    public void anIBeaconInsideAnExcludeRegionDoesNotReachTheServer() throws Exception {
        scanner.addScanResult(iBeacon("00:11:22:33:44:01", -60, UUID, 1, 7));
        scanner.addScanResult(iBeacon("00:11:22:33:44:02", -70, UUID, 2, 7));
        start("{\"maxRunTime\": 1000, \"minOffTime\": 1000, \"iBeaconScan\": true,"
                + " \"filter\": {\"excludeRegions\": [{\"UUID\": \"" + UUID.toUpperCase() + "\", \"major\": 1}]}}");

        // Each scan cycle reports both beacons again: two sightings of the one outside are two cycles.
        host.await(() -> host.received(m -> m.ibeaconMessage).stream().filter(b -> b.major == 2).count() >= 2);
        List<IBeacon> received = host.received(m -> m.ibeaconMessage);
        assertTrue(received.toString(), received.stream().noneMatch(b -> b.major == 1));
    }
}
