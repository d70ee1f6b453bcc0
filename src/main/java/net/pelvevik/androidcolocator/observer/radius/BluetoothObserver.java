/*
 * Scans for iBeacons and other BLE advertisements through the AltBeacon BeaconManager and forwards
 * each sighting to the ServerConnector's handler as an IBEACON or BLUETOOTH message. Settings
 * reach handleMessage as a message object. Each settings message replaces beaconSettings and calls
 * startRanging, which first tears everything down with stop() and then sets up scan timing,
 * regions and callbacks again. Scan callbacks either dispatch at once or, when a window size and
 * observation limit are configured, queue sightings for sendToConnector, which a self-rearming
 * timer runs once per window. onBeaconServiceConnect also calls startRanging, so ranging is set up
 * both on a settings message and when the service connects. destroy stops and then unbinds.
 */
package net.pelvevik.androidcolocator.observer.radius;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconRegion;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.InternalCommunicationCode;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TagStrings;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import okio.ByteString;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

public class BluetoothObserver implements Handler.Callback, SettingsReceiver, BeaconConsumer, NonBeaconLeScanCallback {

    /**
     * AltBeacon layout: after the matched prefix, the identifier byte ranges 4-19, 20-21 and 22-23
     * become id1, id2 and id3, which processBeaconMessage reads as uuid, major and minor; byte 24
     * is the power field.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Destination of every sighting; its handler is null-checked before each beacon or device is
     * turned into a message.
     */
    private final ServerConnector serverConnector;
    /**
     * Receives the settings and stop messages handled in handleMessage and is handed out by
     * getHandler.
     */
    private final Handler handler;
    /**
     * The window timer has a handler of its own, so that resetting it leaves the settings and stop
     * messages queued on handler.
     */
    private final Handler averagingHandler;
    private final Context applicationContext;

    private final BeaconManager beaconManager;

    /**
     * Null until the first settings message; averagingActive, validRangingSettings and
     * passesFilter all read it.
     */
    private AndroidBeaconSettings beaconSettings;

    /**
     * Scan callbacks offer into these queues and the window timer drains them; concurrent queues
     * let both happen without extra locking.
     */
    private final Queue<IBeacon> receivedBeacons = new ConcurrentLinkedQueue<IBeacon>();
    private final Queue<Bluetooth> receivedBluetooth = new ConcurrentLinkedQueue<Bluetooth>();

    public BluetoothObserver(Context context, ServerConnector serverConnector) {
        // Set up object
        this.serverConnector = serverConnector;
        // A Handler built this way binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one.
        handler = new Handler(this);
        averagingHandler = new Handler();
        serverConnector.addListener(this);

        // Set up beacon manager
        applicationContext = context;
        beaconManager = BeaconManager.getInstanceForApplication(applicationContext);
        // Adds the iBeacon parser to the manager's parser list, so beacons matching this layout
        // are reported to the range notifier.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));

        // Connect to the AltBeacon library's BeaconService
        beaconManager.bind(this);
    }

    /**
     * Clearing the window timer's handler first keeps at most one window timer pending.
     */
    private void setAveragingAlarm() {
        if (handler != null) {
            averagingHandler.removeCallbacksAndMessages(null);
            // The delay is windowSize in milliseconds; the runnable re-arms itself while averaging
            // stays active, so windowSize 5000 sends a batch about every 5 s until stop() clears
            // averagingHandler or new settings turn averaging off.
            averagingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Send collected observations up for processing
                    sendToConnector();

                    // Set off next round if still enabled
                    if (averagingActive()) {
                        setAveragingAlarm();
                    }
                }
            }, beaconSettings.ranging.filter.windowSize);
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                "Bluetooth Observer onBeaconServiceConnect");

        // Start ranging now that the beacon service is connected
        startRanging();

        // startRanging just ran stop(), which cancelled any window timer, so it is armed again
        // here.
        if (averagingActive()) {
            setAveragingAlarm();
        }


    }

    private void startRanging() {

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                "Bluetooth Observer Trying to start ranging");

        // Old notifiers, callback, regions and window timer are cleared first, so new settings
        // replace the previous setup instead of adding to it.
        stop();

        // Without both scan periods or both location permissions the observer stays in the stopped
        // state left by stop().
        if (validRangingSettings() && hasPermission()) {

            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                    "Bluetooth Observer Actually starting ranging");

            // Set up scan timing based on settings
            beaconManager.setForegroundScanPeriod(beaconSettings.ranging.maxRunTime);
            // Foreground and background get the same periods, so scan timing does not change when
            // the app moves to the background.
            beaconManager.setForegroundBetweenScanPeriod(beaconSettings.ranging.minOffTime);

            beaconManager.setBackgroundScanPeriod(beaconSettings.ranging.maxRunTime);
            beaconManager.setBackgroundBetweenScanPeriod(beaconSettings.ranging.minOffTime);

            // Add callback for reporting beacon sightings
            beaconManager.addRangeNotifier(getRangeCallback());

            try {

                // With no regions configured, one region with all identifiers null is ranged,
                // which matches any beacon the parser recognises.
                if (beaconSettings.ranging.regions == null || beaconSettings.ranging.regions.isEmpty()) {

                    beaconManager.startRangingBeaconsInRegion(new Region(UUID.randomUUID().toString(), null, null, null));

                } else {

                    for (BeaconRegion region : beaconSettings.ranging.regions) {

                        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                                "Bluetooth Observer Stating to range for: " + region);

                        // Each region gets a random unique id, and a null UUID, major or minor is
                        // passed as a null identifier, acting as a wildcard for that field.
                        beaconManager.startRangingBeaconsInRegion(new Region(
                                UUID.randomUUID().toString(),
                                region.UUID == null ? null : Identifier.parse(region.UUID),
                                region.major == null ? null : Identifier.fromInt(region.major),
                                region.minor == null ? null : Identifier.fromInt(region.minor)));
                    }

                }
            } catch (RemoteException e) {
                // The try wraps the whole loop, so a RemoteException on one region skips the
                // regions after it; the non-beacon callback below is still set.
                ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.BT_OBSERVER_TAG.toString(), "Start ranging failed", e);
            }

            // nonBeaconScan is a Boolean, and null counts as off.
            if (beaconSettings.ranging.nonBeaconScan != null && beaconSettings.ranging.nonBeaconScan) {
                beaconManager.setNonBeaconLeScanCallback(this);
            }
        }
    }

    private RangeNotifier getRangeCallback() {
        return new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    for (Beacon beacon : beacons) {
                        processBeaconMessage(beacon);
                    }
                }
            }
        };
    }

    /**
     * Runs once per window. It keeps the last sighting per beacon key or MAC address, sorts
     * descending by rssi and dispatches the first maxObservations. Example: 5 distinct beacons with
     * maxObservations 3 sends the 3 with the highest rssi values. dispatchMessage runs the
     * connector's handler synchronously on this thread.
     */
    private void sendToConnector() {

        // When averaging is off at window time nothing is polled, so any queued sightings stay in
        // the queues.
        if (averagingActive()) {

            // IBeacon processing
            Map<String, IBeacon> beacons = new HashMap<String, IBeacon>();

            IBeacon beacon;
            while ((beacon = receivedBeacons.poll()) != null) {
                // Later entries overwrite earlier ones with the same key, so the last sighting in
                // the window is kept, not the strongest; e.g. two sightings of one beacon at -60
                // then -80 keep -80.
                beacons.put(beacon.uuid + ":" + beacon.major + ":" + beacon.minor, beacon);
            }

            List<IBeacon> beaconSet = new ArrayList<IBeacon>();
            beaconSet.addAll(beacons.values());
            Collections.sort(beaconSet, new Comparator<IBeacon>() {
                @Override
                public int compare(IBeacon iBeaconA, IBeacon iBeaconB) {
                    if (iBeaconA.rssi > iBeaconB.rssi) {
                        return -1;
                    } else if (iBeaconA.rssi < iBeaconB.rssi) {
                        return 1;
                    }
                    return 0;
                }
            });

            // Takes the smaller of the two counts: 2 distinct beacons with maxObservations 5 gives
            // 2.
            int listLimit = beaconSet.size() > beaconSettings.ranging.filter.maxObservations ?
                    beaconSettings.ranging.filter.maxObservations : beaconSet.size();

            for (int i = 0; i < listLimit; i++) {
                serverConnector.getHandler().dispatchMessage(Message.obtain(
                        serverConnector.getHandler(),
                        FieldNumber.IBEACON.getValue(),
                        beaconSet.get(i)));
            }

            // Bluetooth processing
            Map<String, Bluetooth> bluetoothObs = new HashMap<String, Bluetooth>();

            Bluetooth bluetooth;
            while ((bluetooth = receivedBluetooth.poll()) != null) {
                // Devices are keyed by the MAC string, again keeping the latest sighting per
                // device.
                bluetoothObs.put(bluetooth.mac.toString(), bluetooth);
            }

            List<Bluetooth> bluetoothSet = new ArrayList<Bluetooth>();
            bluetoothSet.addAll(bluetoothObs.values());
            Collections.sort(bluetoothSet, new Comparator<Bluetooth>() {
                @Override
                public int compare(Bluetooth bluetoothA, Bluetooth bluetoothB) {
                    if (bluetoothA.rssi > bluetoothB.rssi) {
                        return -1;
                    } else if (bluetoothA.rssi < bluetoothB.rssi) {
                        return 1;
                    }
                    return 0;
                }
            });

            listLimit = bluetoothSet.size() > beaconSettings.ranging.filter.maxObservations ?
                    beaconSettings.ranging.filter.maxObservations : bluetoothSet.size();

            for (int i = 0; i < listLimit; i++) {
                serverConnector.getHandler().dispatchMessage(Message.obtain(
                        serverConnector.getHandler(),
                        FieldNumber.BLUETOOTH.getValue(),
                        bluetoothSet.get(i)));
            }

        }

    }

    private boolean averagingActive() {
        // Averaging needs a non-null, non-zero maxObservations and windowSize; if either is
        // missing or zero, sightings are dispatched immediately instead of queued.
        return beaconSettings != null
                && beaconSettings.ranging != null
                && beaconSettings.ranging.filter != null
                && beaconSettings.ranging.filter.maxObservations != null
                && beaconSettings.ranging.filter.maxObservations != 0
                && beaconSettings.ranging.filter.windowSize != null
                && beaconSettings.ranging.filter.windowSize != 0L;
    }

    private void processBeaconMessage(Beacon beacon) {

        // passesFilter reads beaconSettings.ranging, which validRangingSettings confirmed non-null
        // before this notifier was registered.
        if (serverConnector.getHandler() != null && passesFilter(beacon)) {

            // id1 to id3 come from the layout's three identifier ranges; the uuid is stored as raw
            // bytes and major and minor as ints.
            IBeacon iBeacon = new IBeacon.Builder()
                    .rssi(beacon.getRssi())
                    .uuid(ByteString.of(beacon.getId1().toByteArray()))
                    .major(beacon.getId2().toInt())
                    .minor(beacon.getId3().toInt())
                    .timestamp(TimeHelper.getTime(applicationContext))
                    .build();

            // Averaging decides per sighting: queue for the next window, or dispatch now on the
            // calling thread.
            if (averagingActive()) {

                receivedBeacons.offer(iBeacon);

            } else {

                serverConnector.getHandler().dispatchMessage(Message.obtain(
                        serverConnector.getHandler(),
                        FieldNumber.IBEACON.getValue(),
                        iBeacon));

            }
        }
    }

    @Override
    public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanData) {

        if (serverConnector.getHandler() != null) {

            // The MAC is stored as the UTF-8 bytes of the address string, and the raw scan record
            // is wrapped as the only element of the scanData list.
            Bluetooth bluetooth = new Bluetooth.Builder()
                    .mac(ByteString.encodeUtf8(bluetoothDevice.getAddress()))
                    .rssi(rssi)
                    .timestamp(TimeHelper.getTime(applicationContext))
                    .scanData(new ArrayList<ByteString>(Collections.singletonList(ByteString.of(scanData))))
                    .build();

            // Same queue-or-dispatch choice as for beacons, using the device queue.
            if (averagingActive()) {

                receivedBluetooth.offer(bluetooth);

            } else {

                serverConnector.getHandler().dispatchMessage(Message.obtain(
                        serverConnector.getHandler(),
                        FieldNumber.BLUETOOTH.getValue(),
                        bluetooth));

            }
        }
    }


    private boolean passesFilter(Beacon beacon) {
        // An exclude region matches only when its UUID string equals the beacon's id1 string, so a
        // region with a null UUID never excludes anything; null major or minor match any value,
        // e.g. UUID set with major 1 and minor null excludes every minor under major 1.
        if (beaconSettings.ranging.filter != null && beaconSettings.ranging.filter.excludeRegions != null) {
            // Check if we're excluding this beacon
            for (BeaconRegion region : beaconSettings.ranging.filter.excludeRegions) {
                if (beacon.getId1().toString().equals(region.UUID)
                        && (region.major == null || beacon.getId2().toInt() == region.major)
                        && (region.minor == null || beacon.getId3().toInt() == region.minor)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean hasPermission() {
        // Both fine and coarse location must be granted; either one missing blocks ranging.
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Only checks what startRanging needs to dereference; regions, filter and nonBeaconScan may be
     * absent.
     */
    private boolean validRangingSettings() {

        if (beaconSettings == null) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                    "Bluetooth Observer beaconSettings missing");
            return false;
        }

        if (beaconSettings.ranging == null) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                    "Bluetooth Observer beaconSettings.ranging missing");
            return false;
        }

        if (beaconSettings.ranging.maxRunTime == null) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                    "Bluetooth Observer beaconSettings.ranging.maxRunTime missing");
            return false;
        }

        if (beaconSettings.ranging.minOffTime == null) {
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
                    "Bluetooth Observer beaconSettings.ranging.minOffTime missing");
            return false;
        }

        return true;
    }

    // Android Service Methods
    //------------------------

    @Override
    public Context getApplicationContext() {
        // These three BeaconConsumer methods delegate to the application context, so the library
        // binds its service through it.
        return applicationContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        applicationContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return applicationContext.bindService(intent, serviceConnection, i);
    }

    // Handler Methods
    //----------------

    @Override
    public boolean handleMessage(Message message) {

        // The new settings are stored before startRanging reads them; startRanging's stop()
        // cancels the window timer, so it is armed again afterwards.
        if (message.what == InternalCommunicationCode.BT_SETTINGS_MESSAGE.getValue()) {
            // Process settings

            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(), "Bluetooth Observer found bt settings");

            beaconSettings = (AndroidBeaconSettings) message.obj;

            // Reset ranging
            startRanging();

            if (averagingActive()) {
                setAveragingAlarm();
            }

        } else if (message.what == InternalCommunicationCode.STOP_BT.getValue() ||
                message.what == InternalCommunicationCode.STOP_ALL.getValue()) {

            // Close off bluetooth observations
            stop();
        }

        // Every message is reported as handled, including codes not matched above.
        return true;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Detaches callbacks, stops ranging every region and cancels the window timer. A later settings
     * message goes through startRanging again.
     */
    @Override
    public void stop() {
        beaconManager.removeAllRangeNotifiers();
        // A failure on one region is logged and the loop goes on to the rest.
        for (Region region : beaconManager.getRangedRegions()) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.BT_OBSERVER_TAG.toString(), "Stop ranging failed");
            }
        }
        averagingHandler.removeCallbacksAndMessages(null);

        // Remove all monitoring callbacks
        beaconManager.removeAllMonitorNotifiers();

        // Remove bluetooth callbacks
        beaconManager.setNonBeaconLeScanCallback(null);
    }

    @Override
    public void destroy() {
        stop();
        // Only the constructor binds, so after destroy the observer is no longer bound to the
        // service.
        beaconManager.unbind(this);
    }
}
