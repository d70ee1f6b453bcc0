package net.pelvevik.androidcolocator;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.utils.TagStrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that an app calls, each through CoLocator, the real service and connector, and the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoLocatorTest {
    private static final String SETTINGS = "{\"globalSettings\": {\"radioSilence\": 0}}";

    private Host host;

    @After
    public void stop() throws InterruptedException {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void initWithoutAPermissionThrowsNamingItAndStoresNothing() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        try {
            CoLocator.init(application, "localhost:1/socket", "key");
            fail("init started without BLUETOOTH_ADMIN");
        } catch (SecurityException e) {
            assertEquals("Permission " + Manifest.permission.BLUETOOTH_ADMIN + " is required", e.getMessage());
        }
        assertEquals(0, application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE).getAll().size());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void initConnectsToTheServerWithTheDeviceDescription() throws Exception {
        host = new Host(SETTINGS);
        host.start();
        assertEquals("model=robolectric&os=android&version=35&androidid=a1b2c3d4e5f60718&networkType=WIFI&libVersion=2.1.0-2-gce3cffe",
                host.server.queries.get(0));
    }

    @Test
    public void aliasesAreKeptUntilBoundPersistedAndSentOnEveryConnect() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.init();
        coLocator.setAlias("user", "alice");
        host.bind();
        coLocator.setAlias("team", "red");
        AliasMessage alice = new AliasMessage("user", "alice");
        AliasMessage red = new AliasMessage("team", "red");
        host.await(() -> host.received(message -> message.alias).containsAll(Arrays.asList(alice, red)));

        SharedPreferences stored = host.application.getSharedPreferences("net.pelvevik.androidcolocator", Context.MODE_PRIVATE);
        assertEquals("alice", stored.getString("user", null));
        assertEquals("red", stored.getString("team", null));

        host.restartServer();
        host.await(() -> host.received(message -> message.alias).containsAll(Arrays.asList(alice, red)));
    }

    @Test
    public void deviceIdIsTheOneTheServerAssignedAndIsSentOnLaterConnects() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.init();
        assertEquals("", coLocator.getDeviceId());
        host.bind();
        String id = coLocator.getDeviceId();
        assertEquals(id, UUID.fromString(id).toString());
        host.stop();

        host = new Host(SETTINGS);
        assertEquals(id, host.start().getDeviceId());
        assertTrue(host.server.queries.get(0), host.server.queries.get(0).contains("&id=" + id + "&"));
    }

    @Test
    public void userLocationReachesTheServerAtOnceWithRadioSilenceZero() throws Exception {
        host = new Host(SETTINGS);
        host.start().sendUserLocation(59.91, 10.75, 23.5, 1700000000000L);
        ClientMessage message = host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty());
        assertEquals(new UserInputLocationMessage.Builder().latitude(59.91).longitude(10.75).altitude(23.5)
                .timestamp(1700000000000L).build(), message.userInputLocationMessage.get(0));
        assertEquals(Boolean.FALSE, message.surveryMode);
    }

    @Test
    public void surveyModeIsCarriedByOutgoingMessages() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.start();
        coLocator.setSurveyMode(true);
        coLocator.sendUserLocation(1, 2, 3, 4);
        assertEquals(Boolean.TRUE, host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty()).surveryMode);
    }
}
