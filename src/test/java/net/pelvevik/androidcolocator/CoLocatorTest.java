/*
 * Tests the public CoLocator calls from start to finish under Robolectric. Each test builds a Host
 * with the settings JSON its server sends to the library, drives the library through init, bind or
 * start, and then checks what the server received, what was stored in shared preferences, and
 * which services and broadcasts Android recorded. Host.await advances the main looper clock in 100
 * ms steps, so alarms and timed work run while a test waits. The @After method shuts down each
 * test's server and service.
 */
package net.pelvevik.androidcolocator;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.utils.TagStrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What an app calls, each through CoLocator, the real service and connector, and the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoLocatorTest {
    /**
     * Settings used by every test but the foreground one; Host.bind waits until the connector's
     * radioSilence field equals the value sent here.
     */
    private static final String SETTINGS = "{\"globalSettings\": {\"radioSilence\": 0}}";

    /**
     * Stays null in the two init tests that build no Host, which is why stop() checks it.
     */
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
        // Nothing may be stored and no service started, so the permission check has to run before
        // init touches preferences or starts CoLocatorService.
        assertEquals(0, application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE).getAll().size());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void initConnectsToTheServerWithTheDeviceDescription() throws Exception {
        host = new Host(SETTINGS);
        host.start();
        // Host sets the android id and a connected WIFI network with type name WIFI, and those
        // values appear in the connect query the server recorded.
        assertEquals("model=robolectric&os=android&version=35&androidid=a1b2c3d4e5f60718&networkType=WIFI&libVersion=2.1.0-2-gce3cffe",
                host.server.queries.get(0));
    }

    @Test
    public void initWithTheKeyAloneUsesTheKeysOwnEndpoint() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Host.PERMISSIONS);
        CoLocator.init(application, "key");
        assertEquals("wss://key.colocator.net:443/socket/key", application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(),
                Context.MODE_PRIVATE).getString(TagStrings.URI.toString(), null));
        assertEquals(new ComponentName(application, CoLocatorService.class), shadowOf(application).getNextStartedService().getComponent());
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
        // containsAll ignores order and any repeats, so only arrival of both aliases matters.
        host.await(() -> host.received(message -> message.alias).containsAll(Arrays.asList(alice, red)));

        SharedPreferences stored = host.application.getSharedPreferences("net.pelvevik.androidcolocator", Context.MODE_PRIVATE);
        assertEquals("alice", stored.getString("user", null));
        assertEquals("red", stored.getString("team", null));

        // restartServer creates a fresh server object with an empty received list on the same
        // port, so this wait passes only if the library sends both aliases again after
        // reconnecting.
        host.restartServer();
        host.await(() -> host.received(message -> message.alias).containsAll(Arrays.asList(alice, red)));
    }

    @Test
    public void deviceIdIsTheOneTheServerAssignedAndIsSentOnLaterConnects() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.init();
        // Before any connection the id is an empty string; it is filled once the server assigns
        // one.
        assertEquals("", coLocator.getDeviceId());
        host.bind();
        String id = coLocator.getDeviceId();
        // The round trip through UUID.fromString holds only for a UUID in canonical form.
        assertEquals(id, UUID.fromString(id).toString());
        host.stop();

        // The new Host shares the same application and preferences but has a new server, so the id
        // must come from storage and appear as a middle parameter of the connect query.
        host = new Host(SETTINGS);
        assertEquals(id, host.start().getDeviceId());
        assertTrue(host.server.queries.get(0), host.server.queries.get(0).contains("&id=" + id + "&"));
    }

    @Test
    public void userLocationReachesTheServerAtOnceWithRadioSilenceZero() throws Exception {
        host = new Host(SETTINGS);
        // Arguments are latitude, longitude, altitude and a timestamp in milliseconds.
        host.start().sendUserLocation(59.91, 10.75, 23.5, 1700000000000L);
        ClientMessage message = host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty());
        assertEquals(new UserInputLocationMessage.Builder().latitude(59.91).longitude(10.75).altitude(23.5)
                .timestamp(1700000000000L).build(), message.userInputLocationMessage.get(0));
        // surveryMode is the message field as spelled; it is false unless survey mode was set.
        assertEquals(Boolean.FALSE, message.surveryMode);
    }

    @Test
    public void surveyModeIsCarriedByOutgoingMessages() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.start();
        // Survey mode is set after connecting and must be carried by the next outgoing message.
        coLocator.setSurveyMode(true);
        coLocator.sendUserLocation(1, 2, 3, 4);
        assertEquals(Boolean.TRUE, host.awaitMessage(m -> !m.userInputLocationMessage.isEmpty()).surveryMode);
    }

    @Test
    public void theExpiryTimeIsReportedAndItsAlarmDestroysTheLocator() throws Exception {
        host = new Host(SETTINGS);
        CoLocator coLocator = host.start();
        // Ten seconds ahead means about 100 of await's 100 ms clock steps, and Host auto-schedules
        // alarms so that the expiry alarm fires during the wait.
        Date expiry = new Date(System.currentTimeMillis() + 10000);
        coLocator.setExpiryTime(expiry);
        coLocator.sendUserLocation(1, 2, 3, 4);
        assertEquals(Long.valueOf(expiry.getTime()), host.awaitMessage(m -> m.capability != null).capability.expiryTime);

        // Expiry must both stop the service, which Host then destroys, and close the socket
        // exactly once.
        host.await(() -> host.service == null && host.server.closed == 1);
    }

    @Test
    public void destroyStopsTheServiceAndClosesTheSocket() throws Exception {
        host = new Host(SETTINGS);
        host.start().destroy();
        // The host destroys the service once the library has stopped it.
        host.await(() -> host.service == null && host.server.closed == 1);
        // The library's receivers are unregistered.
        assertTrue(shadowOf(host.application).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith("net.pelvevik.androidcolocator")));
    }

    @Test
    public void theServersForegroundSettingMovesTheServiceIntoAndOutOfTheForeground() throws Exception {
        // The server's androidSettings turn on the foreground service from the first connect.
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"foregroundService\": true}}");
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before the notification info names it.
        notifications.createNotificationChannel(new NotificationChannel("locating", "Locating", NotificationManager.IMPORTANCE_LOW));
        // Text, icon and channel given here must show up on the service's foreground notification.
        CoLocator.setServiceNotificationInfo(host.application, "Finding where you are", android.R.drawable.ic_menu_mylocation, "locating");
        host.start();
        ShadowService service = shadowOf(host.service.get());
        host.await(() -> service.getLastForegroundNotification() != null);
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Finding where you are", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_menu_mylocation, notification.getSmallIcon().getResId());

        // Android: the service now runs in the foreground.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.application, CoLocatorService.class);
        running.foreground = true;
        // ActivityManager's running-service list is filled in by hand so the service appears to be
        // in the foreground when the setting is turned off.
        shadowOf((ActivityManager) host.application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        // The new settings arrive over the live socket, and the service must leave the foreground.
        host.server.send("{\"androidSettings\": {\"foregroundService\": false}}");
        host.await(service::isForegroundStopped);
    }

    @Test
    public void withDebuggingTheStatsBroadcastSaysConnectedAndCountsTheMessagesSent() throws Exception {
        List<Intent> stats = new ArrayList<>();
        host = new Host(SETTINGS);
        host.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each intent is copied as it arrives, so the list keeps every broadcast's extras.
                stats.add(new Intent(intent));
            }
        }, new IntentFilter("net.pelvevik.androidcolocator.ServerConnector.stats"));
        // Debugging is switched on through a static call, so the finally block turns it off again
        // for the tests that follow.
        CoLocator.setDebugging(true);
        try {
            host.start().sendUserLocation(1, 2, 3, 4);
            // The single location sent must bring the messagesSent count to exactly 1.
            host.await(() -> stats.stream().anyMatch(intent -> intent.getIntExtra("messagesSent", 0) == 1));
            // The connected extra is a string, and it already reads "true" in the first broadcast.
            assertEquals("true", stats.get(0).getStringExtra("connected"));
        } finally {
            CoLocator.setDebugging(false);
        }
    }
}
