package net.pelvevik.androidcolocator.example;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.service.CoLocatorService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's start, as an app uses it, under Robolectric, which plays the device. The lines
 * marked "Android" are what the system does for the app. Run it with src/example/run-example.
 */
@RunWith(RobolectricTestRunner.class)
public class ColocatorExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Android: the user grants the permissions; the device has an id and is on Wi-Fi.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Android: binds CoLocatorService when the library asks.
        ServiceController<CoLocatorService> service = Robolectric.buildService(CoLocatorService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CoLocatorService.class), service.get().onBind(null));

        CoLocator.setDebugging(true);
        CoLocator.setServiceNotificationInfo(application, "Finding where you are", android.R.drawable.ic_menu_mylocation, "colocator");
        CoLocator.init(application, "localhost:" + Integer.getInteger("colocator.port", 8443) + "/socket", "example-key");
        // Android: creates the service that the library started and binds it; time runs on.
        service.withIntent(shadowOf(application).getNextStartedService()).create();
        CoLocator coLocator = CoLocator.instance();
        for (int i = 0; i < 500 && coLocator.getDeviceId().isEmpty(); i++) {
            runFor(1);
        }
        System.out.println("device id: " + coLocator.getDeviceId());

        coLocator.setAlias("user", "alice");
        coLocator.setAlias("team", "red");
        coLocator.setSurveyMode(true);
        coLocator.sendUserLocation(59.9139, 10.7522, 23.0, System.currentTimeMillis());
        coLocator.sendUserLocation(59.9142, 10.7530, 24.0, System.currentTimeMillis());
        runFor(50);

        coLocator.destroy();
        // Android: destroys the service that the library stopped.
        service.destroy();
    }

    /** Runs the main looper with the clock running, 100 ms at a time. */
    private static void runFor(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
