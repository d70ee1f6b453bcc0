package net.pelvevik.androidcolocator;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.server.ServerStandIn;
import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.utils.PackageStrings;
import net.pelvevik.androidcolocator.utils.TagStrings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays what Android and an app do around the library: grants the permissions, creates, binds and
 * stops CoLocatorService when the library asks, and waits for what reaches the server stand-in.
 */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public final Application application = RuntimeEnvironment.getApplication();
    public ServerStandIn server;
    public ServiceController<CoLocatorService> service;
    public CoLocator coLocator;

    private final String settingsJson;

    public Host(String settingsJson) throws Exception {
        this.settingsJson = settingsJson;
        server = ServerStandIn.start(0, settingsJson);
        shadowOf(application).grantPermissions(PERMISSIONS);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** The app's init: calls made before bind() come before the binding. */
    public CoLocator init() {
        service = Robolectric.buildService(CoLocatorService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CoLocatorService.class), service.get().onBind(null));
        CoLocator.init(application, "localhost:" + server.getPort() + "/socket", "key");
        coLocator = CoLocator.instance();
        return coLocator;
    }

    /**
     * The host's part: creates the service that the library started, which delivers the binding,
     * and waits until the connector has connected and stored the server's settings.
     */
    public void bind() {
        service.withIntent(shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        String settings = Base64.encodeToString(server.settings.toByteArray(), Base64.DEFAULT);
        SharedPreferences preferences = application.getSharedPreferences(TagStrings.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
        // The connector applies the settings right after it stores them: the flush rule is the last to wait for.
        // Its connected flag is set on another of the socket's threads, which may come later.
        Long radioSilence = server.settings.globalSettings == null ? null : server.settings.globalSettings.radioSilence;
        ServerConnector connector = connector();
        await(() -> !server.queries.isEmpty()
                && settings.equals(preferences.getString(TagStrings.STORED_SETTINGS.toString(), null))
                && (radioSilence == null || radioSilence.equals(ReflectionHelpers.getField(connector, "radioSilence")))
                && (Boolean) ReflectionHelpers.getField(connector, "connected"));
    }

    /** The service's connector, which nothing outside the library holds. */
    public ServerConnector connector() {
        return ReflectionHelpers.getField(service.get(), "serverConnector");
    }

    public CoLocator start() {
        init();
        bind();
        return coLocator;
    }

    /** The app's destroy, then the host's part. */
    public void stop() throws InterruptedException {
        coLocator.destroy();
        destroyStoppedService();
        server.stop();
    }

    /** The host's part: the service that the library stopped is destroyed. */
    private void destroyStoppedService() {
        if (service != null && shadowOf(application).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    /** The server goes away, and the host waits until the library has seen it go: its stats broadcast says so. */
    public void stopServer() throws InterruptedException {
        List<String> connected = new ArrayList<>();
        BroadcastReceiver stats = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.add(intent.getStringExtra("connected"));
            }
        };
        application.registerReceiver(stats, new IntentFilter(PackageStrings.BROADCAST_ACTION_STATS.toString()));
        CoLocator.setDebugging(true);
        try {
            server.stop();
            await(() -> connected.contains("false"));
        } finally {
            CoLocator.setDebugging(false);
            application.unregisterReceiver(stats);
        }
    }

    /** The server goes away and comes back on the same port. */
    public void restartServer() throws Exception {
        int port = server.getPort();
        server.stop();
        server = ServerStandIn.start(port, settingsJson);
    }

    /** Runs the main looper, as Android does, with the clock running, until the condition holds. */
    public void await(BooleanSupplier condition) {
        if (!await(condition, 1000)) {
            fail("timed out");
        }
    }

    /** Each step is 100 ms on the clock and 20 ms of real time. */
    private boolean await(BooleanSupplier condition, long steps) {
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            destroyStoppedService();
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(20);
        }
        return false;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The items of one kind that the server has received so far, in order. */
    public <T> List<T> received(Function<ClientMessage, List<T>> items) {
        return server.received.stream().flatMap(message -> items.apply(message).stream()).collect(Collectors.toList());
    }

    /** Runs the main looper with the clock running for a while. */
    public void runFor(Duration duration) {
        long steps = duration.toMillis() / 100;
        await(() -> false, steps);
    }

    /** Waits for a ClientMessage that matches, and returns it. */
    public ClientMessage awaitMessage(Predicate<ClientMessage> matches) {
        await(() -> server.received.stream().anyMatch(matches));
        return server.received.stream().filter(matches).findFirst().get();
    }
}
