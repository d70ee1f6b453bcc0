/*
 * Checks that outgoing messages carry battery level and capability flags on the first send and
 * after that only when one of them changes. sendAndAwait sends a location with its own timestamp
 * and waits for the message carrying it, so each assertion reads the message from that send.
 * Battery levels are given as sticky broadcasts, and GPS and RTT are switched through
 * Robolectric's location and package manager shadows.
 */
package net.pelvevik.androidcolocator.connector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.ClientMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The capability and the battery level reach the server, and again when one changes. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityTest {
    /**
     * Every test assigns it before starting, so stop() does not check it for null.
     */
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private ClientMessage sendAndAwait(CoLocator coLocator, long timestamp) {
        coLocator.sendUserLocation(1, 2, 3, timestamp);
        // The timestamp picks out this send's message among everything the server has received.
        return host.awaitMessage(m -> m.userInputLocationMessage.stream().anyMatch(l -> l.timestamp == timestamp));
    }

    private void battery(int level) {
        // Sticky, so the level is there even for a receiver registered after the broadcast, as
        // with the 80 sent before start.
        host.application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    @Test
    public void capabilityAndBatteryAreSentAndAgainOnlyWhenOneChanges() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        battery(80);
        CoLocator coLocator = host.start();
        ClientMessage first = sendAndAwait(coLocator, 1);
        assertEquals(Integer.valueOf(80), first.battery.battery);
        assertEquals(Boolean.TRUE, first.capability.isGPSOn);
        assertEquals(Boolean.TRUE, first.capability.hasLocationPermission);

        // With nothing changed, both battery and capability are left out.
        ClientMessage unchanged = sendAndAwait(coLocator, 2);
        assertNull(unchanged.battery);
        assertNull(unchanged.capability);

        battery(79);
        // A battery change alone brings back battery but not capability.
        ClientMessage lowerBattery = sendAndAwait(coLocator, 3);
        assertEquals(Integer.valueOf(79), lowerBattery.battery.battery);
        assertNull(lowerBattery.capability);

        shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning GPS off changes only the capability, which returns with isGPSOn false.
        ClientMessage gpsOff = sendAndAwait(coLocator, 4);
        assertNull(gpsOff.battery);
        assertEquals(Boolean.FALSE, gpsOff.capability.isGPSOn);
    }

    @Test
    public void rttIsReportedAsThePackageManagerStatesTheFeatureAndAgainWhenItChanges() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        // The feature is set before start, so the first capability reports rtt as true.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        CoLocator coLocator = host.start();
        coLocator.sendUserLocation(1, 2, 3, 4);
        assertEquals(Boolean.TRUE, host.awaitMessage(m -> m.capability != null).capability.rtt);

        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, false);
        coLocator.sendUserLocation(1, 2, 3, 5);
        // This waits for a later capability with rtt false, since the first message that carries a
        // capability still reports true.
        host.awaitMessage(m -> m.capability != null && Boolean.FALSE.equals(m.capability.rtt));
    }
}
