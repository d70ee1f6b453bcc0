/*
 * Robolectric tests that feed made-up Wi-Fi scan results, and in one case an RTT ranging result,
 * to a Host and check what its server receives or how often scans are broadcast. Each test first
 * calls start() to build the Host from a JSON settings document. It then installs shadow data and
 * calls host.start(), and finally waits with awaitMessage or await for a ClientMessage carrying
 * Wi-Fi items. stop() shuts the Host down after every test. The static helpers accessPoint and
 * setScanResults build ScanResult objects and install them in Robolectric's WifiManager.
 */
package net.pelvevik.androidcolocator.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.RangingResultBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/** The server's wifiSettings, scanned with Robolectric's WifiManager. */
@RunWith(RobolectricTestRunner.class)
public class WifiObserverTest {
    /**
     * Set by start() at the top of each test and used by stop() afterwards.
     */
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private void start(String wifiSettings) throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"wifiSettings\": " + wifiSettings + "}}");
        // Marks Wi-Fi RTT as a supported feature in Robolectric's PackageManager. The host has to
        // exist first, because its application owns that PackageManager.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
    }

    @Test
    public void aScanReachesTheServerAndSoDoesARangingResult() throws Exception {
        start("{\"enabled\": true, \"interval\": 30000, \"rttEnabled\": true, \"rttInterval\": 5000}");
        setScanResults(host.application, accessPoint("00:11:22:33:44:55", true));
        // 4200 is the distance that rtt.distance is later expected to equal. The MAC is the same
        // as the scanned access point's, so rtt.accessPoint.bssid matches it.
        RangingResult ranging = new RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString("00:11:22:33:44:55"), 0, 4200)
                .setDistanceStandardDeviation(300).setRssi(-50).setNumAttemptedMeasurements(8).setNumSuccessfulMeasurements(7).build();
        shadowOf((WifiRttManager) host.application.getSystemService(Context.WIFI_RTT_RANGING_SERVICE)).setRangeResults(Arrays.asList(ranging));
        host.start();

        // The predicate skips messages that carry no Wi-Fi items, such as capability or battery
        // reports.
        WifiMessage accessPoint = host.awaitMessage(m -> !m.wifiMessage.isEmpty()).wifiMessage.get(0);
        assertEquals("00:11:22:33:44:55", accessPoint.bssid);
        // Comes from the 80 MHz channel width that accessPoint sets.
        assertEquals(WifiMessage.ChannelWidth.CHANNEL_WIDTH_80MHZ, accessPoint.channelWidth);
        // True because accessPoint(..., true) sets FLAG_80211mc_RESPONDER.
        assertEquals(Boolean.TRUE, accessPoint.rttResponder);
        WifiRTTMessage rtt = host.awaitMessage(m -> !m.wifiRttMessage.isEmpty()).wifiRttMessage.get(0);
        assertEquals("00:11:22:33:44:55", rtt.accessPoint.bssid);
        assertEquals(Integer.valueOf(4200), rtt.distance);
        assertEquals(Integer.valueOf(7), rtt.successfulMeasurements);
    }

    @Test
    public void aScanResultOlderThanTenSecondsIsNotSent() throws Exception {
        start("{\"enabled\": true, \"interval\": 30000}");
        ScanResult stale = accessPoint("00:11:22:33:44:01", false);
        // Timestamps are in microseconds since boot, so 10000 * 1000 moves this result 10 s into
        // the past and the fresh one 5 s.
        stale.timestamp -= 10000 * 1000;
        ScanResult fresh = accessPoint("00:11:22:33:44:02", false);
        fresh.timestamp -= 5000 * 1000;
        setScanResults(host.application, stale, fresh);
        host.start();

        List<WifiMessage> sent = host.awaitMessage(m -> !m.wifiMessage.isEmpty()).wifiMessage;
        // Only the 5-second-old result may remain.
        assertEquals(1, sent.size());
        assertEquals("00:11:22:33:44:02", sent.get(0).bssid);
    }

    @Test
    public void newSettingsRestartTheScanCycleInsteadOfAddingOne() throws Exception {
        String settings = "{\"enabled\": true, \"interval\": 2000}";
        start(settings);
        setScanResults(host.application, accessPoint("00:11:22:33:44:55", false));
        // Collects every SCAN_RESULTS_AVAILABLE_ACTION broadcast, so the test can count scans.
        List<Intent> scans = new ArrayList<>();
        host.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(intent);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.start();
        // Waits until the first Wi-Fi report arrives, so that the settings updates below reach a
        // running scan cycle.
        host.await(() -> !host.received(m -> m.wifiMessage).isEmpty());

        // The same settings are sent twice to the connected client.
        host.server.send("{\"androidSettings\": {\"wifiSettings\": " + settings + "}}");
        host.server.send("{\"androidSettings\": {\"wifiSettings\": " + settings + "}}");
        int before = scans.size();
        // With a 2000 ms interval, 10 s allows about 5 scans, and the bound of 6 leaves room for
        // one more. If each update started a cycle beside the first, three cycles would give about
        // 15.
        host.runFor(Duration.ofSeconds(10));
        // One scan every 2 s, not one for each update.
        assertTrue(String.valueOf(scans.size() - before), scans.size() - before <= 6);
    }

    /** An access point as a scan reports it, seen just now. */
    public static ScanResult accessPoint(String bssid, boolean rttResponder) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "colo";
        result.level = -55;
        // 5180 MHz is channel 36, and 5210 MHz is the centre of the 80 MHz block that contains it.
        result.frequency = 5180;
        result.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        result.centerFreq0 = 5210;
        // ScanResult.timestamp counts microseconds since boot, so elapsedRealtime in ms times 1000
        // marks the result as seen now.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        if (rttResponder) {
            result.setFlag(ScanResult.FLAG_80211mc_RESPONDER);
        }
        return result;
    }

    public static void setScanResults(Context context, ScanResult... results) {
        // Replaces the list that the shadow WifiManager returns from getScanResults.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }
}
