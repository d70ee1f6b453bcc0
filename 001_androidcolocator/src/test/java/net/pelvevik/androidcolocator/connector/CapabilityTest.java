package net.pelvevik.androidcolocator.connector;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the capability and the battery level reach the server, and again when one changes. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityTest {
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    @Test
    public void rttIsReportedAsThePackageManagerStatesTheFeatureAndAgainWhenItChanges() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        CoLocator coLocator = host.start();
        coLocator.sendUserLocation(1, 2, 3, 4);
        assertEquals(Boolean.TRUE, host.awaitMessage(m -> m.capability != null).capability.rtt);

        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, false);
        coLocator.sendUserLocation(1, 2, 3, 5);
        host.awaitMessage(m -> m.capability != null && Boolean.FALSE.equals(m.capability.rtt));
    }
}
