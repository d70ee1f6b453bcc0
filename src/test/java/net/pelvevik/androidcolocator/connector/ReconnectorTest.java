package net.pelvevik.androidcolocator.connector;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.androidcolocator.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connector tries again with growing delays until the server is back. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectorTest {
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Runs the clock on, 100 ms at a time, each step once the connector's thread has done what was
     * due by then, until a try has set an alarm: the clock stands still while the library reads it.
     */
    private void awaitAlarm() {
        Looper connector = host.connector().getLooper();
        host.await(() -> {
            shadowOf(connector).idle();
            return !alarms().isEmpty();
        });
    }

    private void loseTheServer() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        host.server.stop();
    }

    @Test
    public void afterTheServerGoesAwayItTriesByHandlerThenByAlarmAndConnectsWhenItIsBack() throws Exception {
        loseTheServer();
        long lost = SystemClock.elapsedRealtime();
        awaitAlarm();
        // Four tries by handler, 1000, 1200, 1440 and 1728 ms apart, then one by alarm, 2073 ms on.
        long now = SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(now - lost), now - lost >= 1000 + 1200 + 1440 + 1728);
        long delay = alarms().get(0).triggerAtTime - now;
        assertTrue(String.valueOf(delay), delay > 1900 && delay <= 2073);

        host.restartServer();
        host.await(() -> host.server.queries.size() == 1);
    }

    @Test
    public void leavingDozeConnectsAtOnceInPlaceOfTheOpenSocket() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        ShadowPowerManager power = shadowOf((PowerManager) host.application.getSystemService(Context.POWER_SERVICE));
        power.setIsDeviceIdleMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        power.setIsDeviceIdleMode(false);

        host.await(() -> host.server.queries.size() == 2 && host.server.closed == 1);
        assertEquals(1, host.server.getConnections().size());
    }

    @Test
    public void theDelayGrowsByAFifthUpToAnHour() throws Exception {
        loseTheServer();
        awaitAlarm();
        Looper connector = host.connector().getLooper();
        List<Long> delays = new ArrayList<>();
        while (delays.size() < 45) {
            long trigger = alarms().get(0).triggerAtTime;
            delays.add(trigger - SystemClock.elapsedRealtime());
            // The alarm goes off; the clock stands still until the try that it starts has set the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(trigger - SystemClock.elapsedRealtime()));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(connector).idle();
        }
        for (int i = 2; i < delays.size(); i++) {
            long expected = Math.min((long) (delays.get(i - 1) * 1.2f), 60 * 60 * 1000);
            assertEquals(delays.toString(), expected, (long) delays.get(i));
        }
        assertEquals(60 * 60 * 1000, (long) delays.get(delays.size() - 1));
    }
}
