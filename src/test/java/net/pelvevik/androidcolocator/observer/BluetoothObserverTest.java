/*
 * Checks the Bluetooth LE scanning the app runs from the server's ranging settings, and what
 * reaches the server as iBeacon, Eddystone and plain Bluetooth messages. Tests start a Host with a
 * ranging JSON. They then feed hand-built scan results into the app's running scans through
 * advertise, which does its own filter matching, and poll the server's received messages. Each
 * result is parsed from raw advertising bytes with ScanRecord.parseFromBytes, so the app sees
 * records as a device would report them. The exclude-region test instead queues results on the
 * shadow scanner before start, and the scanner reports them to each scan.
 */
package net.pelvevik.androidcolocator.observer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;

import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's beaconSettings.ranging, scanned with Robolectric's Bluetooth LE scanner. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothObserverTest {
    /**
     * The proximity UUID for every iBeacon result here; the exclude-region test sends it in upper
     * case.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Host host;
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Shadow of the scanner taken from the default adapter; advertise and the tests read its
        // active scans.
        scanner = shadowOf(adapter.getBluetoothLeScanner());
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private void start(String ranging) throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"beaconSettings\": {\"ranging\": "
                + ranging + "}}}");
        // Declared before start, after the Host exists, so the app sees LE support when it starts.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.start();
    }

    /** A scan result as the device reports it: the advertising data's structures, raw. */
    static ScanResult scanResult(String mac, int rssi, String advertisingData) {
        ScanRecord record = ScanRecord.parseFromBytes(ByteString.decodeHex(advertisingData).toByteArray());
        // The result's timestamp is the current elapsed realtime in nanoseconds.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Flags, then Apple's manufacturer data with the iBeacon prefix, UUID, major, minor and power. */
    static ScanResult iBeacon(String mac, int rssi, String uuid, int major, int minor) {
        // Major and minor each become four hex digits, for example major 1 gives 0001.
        return scanResult(mac, rssi, "020106" + "1aff4c000215" + uuid.replace("-", "")
                + String.format("%04x%04x", major, minor) + "c5");
    }

    /**
     * As the device does: each advertisement goes to every running scan whose filters match it, and
     * to every scan without filters. (Robolectric's scanner gives a scan without filters nothing.)
     */
    private void advertise(ScanResult... results) {
        // Waits for a running scan, because results fed while none runs would reach no callback.
        host.await(() -> !scanner.getActiveScans().isEmpty());
        // Loops over a copy of the active scans, so a change to the shadow's list during a
        // callback does not disturb the loop.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            for (ScanResult result : results) {
                // A scan without filters gets every result; otherwise one matching filter is
                // enough.
                if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    @Test
    public void iBeaconsEddystoneUidsAndOtherDevicesReachTheServer() throws Exception {
        // 5000 ms scans with 1000 ms off between them, and all three kinds of scan switched on.
        start("{\"maxRunTime\": 5000, \"minOffTime\": 1000, \"iBeaconScan\": true, \"eddystoneScan\": true, \"nonBeaconScan\": true}");
        // First, Eddystone service data too short for a frame.
        advertise(scanResult("00:11:22:33:44:04", -70, "020106" + "0416aafe00"),
                iBeacon("00:11:22:33:44:01", -60, UUID, 1, 2),
                scanResult("00:11:22:33:44:02", -65, "020106" + "0303aafe" + "1716aafe" + "00ee" + "00112233445566778899" + "aabbccddeeff" + "0000"),
                scanResult("00:11:22:33:44:03", -75, "020106" + "05094d617267"));

        // The non-beacon device is picked out by its MAC among the Bluetooth messages.
        host.await(() -> !host.received(m -> m.ibeaconMessage).isEmpty() && !host.received(m -> m.eddystonemessage).isEmpty()
                && host.received(m -> m.bluetoothMessage).stream().anyMatch(b -> b.mac.utf8().equals("00:11:22:33:44:03")));
        IBeacon iBeacon = host.received(m -> m.ibeaconMessage).get(0);
        assertEquals(ByteString.decodeHex(UUID.replace("-", "")), iBeacon.uuid);
        assertEquals(Integer.valueOf(1), iBeacon.major);
        assertEquals(Integer.valueOf(2), iBeacon.minor);
        EddystoneBeacon eddystone = host.received(m -> m.eddystonemessage).get(0);
        // The eid field holds the 10-byte namespace followed by the 6-byte instance from the
        // frame.
        assertEquals(ByteString.decodeHex("00112233445566778899aabbccddeeff"), eddystone.eid);
        assertEquals(Integer.valueOf(-18), eddystone.tx);
        assertTrue(host.received(m -> m.bluetoothMessage).stream()
                .anyMatch(b -> b.mac.utf8().equals("00:11:22:33:44:03") && b.rssi == -75));
    }

    @Test
    public void theAveragingWindowSendsTheLastSightingPerBeaconAndTheStrongestMaxObservationsWhileScansCycle() throws Exception {
        // A 3000 ms window that keeps at most 2 observations.
        start("{\"maxRunTime\": 5000, \"minOffTime\": 1000, \"iBeaconScan\": true,"
                + " \"filter\": {\"windowSize\": 3000, \"maxObservations\": 2}}");
        // Beacon 1 is seen twice, at -60 and then -61; beacons 2 and 3 are seen once each, at -80
        // and -90.
        advertise(iBeacon("00:11:22:33:44:01", -60, UUID, 1, 1), iBeacon("00:11:22:33:44:01", -61, UUID, 1, 1),
                iBeacon("00:11:22:33:44:02", -80, UUID, 2, 1), iBeacon("00:11:22:33:44:03", -90, UUID, 3, 1));

        host.await(() -> host.received(m -> m.ibeaconMessage).stream().map(b -> b.major).collect(Collectors.toSet())
                .containsAll(Arrays.asList(1, 2)));
        // One more second lets any repeated batches arrive before the count.
        host.runFor(Duration.ofSeconds(1));
        // A batch whose frame is not sent yet may go out again: what counts is the distinct sightings.
        Set<IBeacon> sent = new HashSet<>(host.received(m -> m.ibeaconMessage));
        assertEquals(sent.toString(), 2, sent.size());
        // Beacon 1 keeps its later sighting at -61, not its stronger -60, and beacon 3 at -90, the
        // weakest, is cut by maxObservations.
        assertTrue(sent.toString(), sent.stream().anyMatch(b -> b.major == 1 && b.rssi == -61));
        assertTrue(sent.toString(), sent.stream().anyMatch(b -> b.major == 2));

        // The scan stops after maxRunTime, and the windows go on over the next scan.
        host.await(() -> scanner.getActiveScans().isEmpty());
        // A beacon seen in the next scan is still sent, so the window runs across scans.
        advertise(iBeacon("00:11:22:33:44:04", -50, UUID, 4, 1));
        host.await(() -> host.received(m -> m.ibeaconMessage).stream().anyMatch(b -> b.major == 4));
    }

    @Test
    public void theIBeaconParseFindsItsStructureAndDropsATruncatedRecord() throws Exception {
        // Only the non-beacon scan is on, yet the iBeacon is still parsed out of the record.
        start("{\"maxRunTime\": 5000, \"minOffTime\": 1000, \"nonBeaconScan\": true}");
        // The iBeacon structure follows another structure, so the parser has to walk the
        // structures; the second record's iBeacon structure stops partway through the UUID.
        advertise(scanResult("00:11:22:33:44:01", -60, "020106" + "05094d617267" + "1aff4c000215"
                        + UUID.replace("-", "") + "0102" + "0304" + "c5"),
                scanResult("00:11:22:33:44:02", -60, "020106" + "0cff4c000215" + "f7826da64fa24e"),
                // A structure whose length byte, 0xff, says it runs past the record's end.
                scanResult("00:11:22:33:44:03", -60, "020106" + "ff" + "0000000000000000"));

        // All three devices arrive as Bluetooth messages, the malformed records included.
        host.await(() -> host.received(m -> m.bluetoothMessage).stream().map(b -> b.mac.utf8()).collect(Collectors.toSet())
                .containsAll(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"))
                && !host.received(m -> m.ibeaconMessage).isEmpty());
        // A HashSet removes resent batches, which must leave exactly one well-formed iBeacon.
        List<IBeacon> iBeacons = new ArrayList<>(new HashSet<>(host.received(m -> m.ibeaconMessage)));
        assertEquals(iBeacons.toString(), 1, iBeacons.size());
        // Major and minor are read big-endian from the bytes 0102 and 0304.
        assertEquals(Integer.valueOf(0x0102), iBeacons.get(0).major);
        assertEquals(Integer.valueOf(0x0304), iBeacons.get(0).minor);
    }

    @Test
    public void anIBeaconInsideAnExcludeRegionDoesNotReachTheServer() throws Exception {
        // Queued before start, so the shadow reports both beacons to each scan the app starts.
        scanner.addScanResult(iBeacon("00:11:22:33:44:01", -60, UUID, 1, 7));
        scanner.addScanResult(iBeacon("00:11:22:33:44:02", -70, UUID, 2, 7));
        // The region is given in upper case and still excludes major 1, so the UUID comparison
        // ignores case.
        start("{\"maxRunTime\": 1000, \"minOffTime\": 1000, \"iBeaconScan\": true,"
                + " \"filter\": {\"excludeRegions\": [{\"UUID\": \"" + UUID.toUpperCase() + "\", \"major\": 1}]}}");

        // Each scan cycle reports both beacons again: two distinct sightings of the one outside are two cycles.
        host.await(() -> new HashSet<>(host.received(m -> m.ibeaconMessage)).stream().filter(b -> b.major == 2).count() >= 2);
        List<IBeacon> received = host.received(m -> m.ibeaconMessage);
        // By the time beacon 2 has been sent from two cycles, beacon 1 has never been sent.
        assertTrue(received.toString(), received.stream().noneMatch(b -> b.major == 1));
    }
}
