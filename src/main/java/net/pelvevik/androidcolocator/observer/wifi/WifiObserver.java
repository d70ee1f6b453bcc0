/*
 * Runs periodic Wi-Fi scans and, on Android P devices with the RTT feature, distance ranging,
 * turning each result into a message that is dispatched to the ServerConnector's handler. run()
 * has to be executed on its own thread before anything else works, since it creates the handler
 * that settings, triggers and the registered broadcasts all go through. A settings message sets
 * the flags and intervals, clears pending cycles and restarts them. Each WIFI_TRIGGER requests a
 * scan and re-arms itself, and the following results broadcast is forwarded once. Each RTT trigger
 * ranges to 802.11mc responders taken from the cached scan results, with callbacks delivered on a
 * single-thread executor.
 */
package net.pelvevik.androidcolocator.observer.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.InternalCommunicationCode;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import static net.pelvevik.androidcolocator.utils.TagStrings.WIFI_TAG;

/**
 * Scans Wi-Fi on a timer and, where the device supports it, ranges to 802.11mc responders, passing
 * each result to the connector's handler. Timer and settings messages arrive on the looper that
 * run() creates, and so do broadcasts, through onReceive.
 */
public class WifiObserver extends BroadcastReceiver implements SettingsReceiver, Runnable {
    /**
     * Maximum age in milliseconds of a scan result before passesFilter drops it, measured against
     * SystemClock.elapsedRealtime().
     */
    private static final long MAX_AGE = 10000;
	
	/**
	 * Milliseconds between scan triggers, added to SystemClock.uptimeMillis() in setAlarm;
	 * processSettings resets it to 30000 when the setting is null.
	 */
	private long interval = 30000;
    /**
     * Milliseconds between RTT triggers; processSettings resets it to 5000 when the setting is
     * null.
     */
    private long rttInterval = 5000;

    /**
     * Ranging callbacks run on this single worker thread, not on the looper, so sendRttResult
     * dispatches from that thread.
     */
    private ExecutorService executor;

    /**
     * Stays null until run() creates it, which is why destroy and the clear methods check it
     * first.
     */
    private Handler handler;
    /**
     * Marks the pending scan alarm on the handler, so that clearing the cycle removes it too.
     */
    private final Object cycleToken = new Object();

    /**
     * Guards against starting a second scan before the pending alarm's runnable resets it to
     * false.
     */
    private boolean scanning = false;
    /**
     * Set when ranging starts and reset only by the runnable posted in setRttAlarm, whether or not
     * ranging succeeded.
     */
    private boolean rttScanning = false;

    /**
     * Gates scanning and re-arming; set from settings and cleared by STOP_WIFI or STOP_ALL.
     */
    private boolean enabled;
    private boolean rttEnabled;

	private final ServerConnector connector;
	private final Context applicationContext;
	
	private final WifiManager wifiManager;
	/**
	 * Stays null below Android P or when the device lacks FEATURE_WIFI_RTT, and every RTT path
	 * checks for that.
	 */
	private WifiRttManager wifiRttManager;

    public WifiObserver(Context applicationContext, ServerConnector connector) {
	    // One thread is enough because ranging requests are serialised by the rttScanning guard.
	    executor = Executors.newSingleThreadExecutor();

		this.connector = connector;
		// Get the wifi manager from the application context
		this.wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		this.applicationContext = applicationContext;

        // The RTT classes exist only from API 28, so the lookup sits behind this check and in a
        // @TargetApi method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setupRttManager();
        }
	}

    @TargetApi(Build.VERSION_CODES.P)
    private void setupRttManager() {
        if (applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
            wifiRttManager = applicationContext.getApplicationContext()
                    .getSystemService(WifiRttManager.class);
        }
    }

    @Override
    public void run() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(),"Wifi thread run");
        // Prepare looper to utilise a handler for timed messages and initialise notification handler
        Looper.prepare();
        // Handing this object in as the callback makes handleMessage process every message posted
        // to the handler.
        handler = new Handler(this);

        // Broadcasts are handled on this thread too, so only this thread touches the scan state.
        applicationContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
        // The same receiver object takes three filters; the single unregisterReceiver call in
        // destroy removes all of them.
        applicationContext.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), null, handler);
        applicationContext.registerReceiver(this, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED), null, handler);

        // Registered only after the handler exists, so getHandler() no longer returns null to the
        // connector.
        connector.addListener(this);

        // Blocks this thread until destroy quits the looper.
        Looper.loop();
    }
	
	// -----------------------------------------------------------------
	// SettingsReceiver interface methods
	
	@Override
	public void destroy() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Destroying...");
		// Pending alarms are removed before the looper quits, so no trigger fires against a
		// stopped observer.
		clearCycleMessages();
        clearRttCycleMessages();
        executor.shutdown();
        // If run() never ran, no receiver was registered and unregistering would throw, so both
        // steps are skipped.
        if (this.handler != null) {
            applicationContext.unregisterReceiver(this);
            if (handler.getLooper() != null) {
                handler.getLooper().quit();
            }
        }
	}
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void stop() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Paused cycling");
		clearCycleMessages();
        clearRttCycleMessages();
	}
	
	// -----------------------------------------------------------------
	// Wifi Interface methods
    @Override
	public boolean handleMessage(Message message) {

		if (message.what == InternalCommunicationCode.OFFLINE_MESSAGE.getValue()) {
			disconnected();
		} else if (message.what == InternalCommunicationCode.ONLINE_MESSAGE.getValue()) {
			connected();
		} else if (message.what == InternalCommunicationCode.WIFI_SETTINGS_MESSAGE.getValue()) {
			processSettings((AndroidWifiSettings) message.obj);
		} else if (message.what == InternalCommunicationCode.WIFI_TRIGGER.getValue()) {
			startScan();
        } else if (message.what == InternalCommunicationCode.WIFI_RTT_TRIGGER.getValue()) {
            startRttScan();
        } else if (message.what == InternalCommunicationCode.STOP_WIFI.getValue() || message.what == InternalCommunicationCode.STOP_ALL.getValue()) {
            // Clearing enabled as well keeps later Wi-Fi state broadcasts from restarting the
            // cycle through startScan.
            stop();
            enabled = false;
        }


		
		return true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure, including a null action that makes the switch throw, is logged and
		// swallowed so the looper keeps running.
		try {
		    switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    processScan(wifiManager.getScanResults());
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    processStateChange();
                    break;
                case WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED:
                    processRttStateChange();
                    break;
            }
		} catch (Exception e) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, WIFI_TAG.toString(), "Failed to get scan results");
		}
	}

    /**
     * Set when this observer requests a scan and cleared after the first non-empty result batch,
     * so results from scans requested elsewhere are not forwarded.
     */
    private boolean shouldSend;

	private void startScan() {
	    if (!scanning && enabled && wifiManager != null) {
            try {
                ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Starting scan");
                scanning = true;
                shouldSend = true;
                wifiManager.startScan();
            } catch (Exception ignore) {
                ColoLogger.logIfDebugging(LogLevel.ERROR, WIFI_TAG.toString(), "Wifi Start Scan failed");
            }
        }
        // Re-arms the cycle even when the scan was skipped or failed, so a busy or failed scan
        // does not end the timer; setAlarm itself does nothing while disabled.
        setAlarm();
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void startRttScan() {
	    // When any condition fails no RTT alarm is set, so the RTT cycle stops until a settings or
	    // RTT state change calls this again.
	    if (!rttScanning && rttEnabled && wifiRttManager != null && wifiManager != null) {
            ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Starting RTT scan");
            rttScanning = true;
            // Ranging uses whatever scan results the system has cached, copied into a new list
            // before filtering.
            List<ScanResult> scanResults = new ArrayList<>(wifiManager.getScanResults());
            processRTT(scanResults);
            setRttAlarm();
        }
    }

    private void setAlarm() {
        if (enabled) {
            // The cycleToken lets clearCycleMessages remove this pending runnable; with the
            // default 30000 the next WIFI_TRIGGER is sent 30 seconds after this post.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    if (handler != null) {
                        handler.sendMessage(Message.obtain(handler, InternalCommunicationCode.WIFI_TRIGGER.getValue()));
                    }
                }
            }, cycleToken, SystemClock.uptimeMillis() + interval);
        }
    }

    /**
     * Unlike setAlarm, this runnable is posted without a token and does not check rttEnabled.
     */
    private void setRttAlarm() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rttScanning = false;
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, InternalCommunicationCode.WIFI_RTT_TRIGGER.getValue()));
                }
            }
        }, rttInterval);
    }
	
	private void connected() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Wifi going online");

    }
	
	private void disconnected() {

        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Wifi going offline");
	}
	
	private void processSettings(AndroidWifiSettings wifiSettings) {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(),"Updating settings");

		// Clearing first keeps a second settings message from leaving an older cycle running next
		// to the new one.
		clearCycleMessages();
        clearRttCycleMessages();

        // A null flag counts as disabled, and a null interval below also disables its feature even
        // when the flag is true.
        enabled = wifiSettings.enabled == null ? false : wifiSettings.enabled;
        rttEnabled = wifiSettings.rttEnabled == null ? false : wifiSettings.rttEnabled;

        if (wifiSettings.interval == null) {
            interval = 30000;
            enabled = false;
        } else {
            interval =  wifiSettings.interval;
        }
        if (wifiSettings.rttInterval == null) {
            rttInterval = 5000;
            rttEnabled = false;
        } else {
            rttInterval = wifiSettings.rttInterval;
        }

        // Scanning starts at once only while Wi-Fi is on; otherwise processStateChange starts it
        // when Wi-Fi turns on.
        if (wifiManager != null && wifiManager.isWifiEnabled() && enabled) {
            startScan();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setStartRttScan();
        }
	}

    @TargetApi(Build.VERSION_CODES.P)
    private void setStartRttScan() {
        if (wifiRttManager != null && wifiRttManager.isAvailable() && rttEnabled) {
            startRttScan();
        }
    }

    /**
     * Removes both a queued WIFI_TRIGGER and the not-yet-fired alarm runnable, which would
     * otherwise send a new trigger.
     */
    private void clearCycleMessages() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Clearing cycle messages");

        if (handler != null) {
            try {
                handler.removeMessages(InternalCommunicationCode.WIFI_TRIGGER.getValue());
                handler.removeCallbacksAndMessages(cycleToken);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Removes only queued RTT trigger messages, not a runnable already posted by setRttAlarm.
     */
    private void clearRttCycleMessages() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Clearing RTT cycle messages");

        if (handler != null) {
            try {
                handler.removeMessages(InternalCommunicationCode.WIFI_RTT_TRIGGER.getValue());
            } catch (Exception ignore) {
            }
        }
    }
	
	private void processStateChange() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Wifi state changed");

        // Turning Wi-Fi on restarts the cycle at once, and turning it off stops the scan timer
        // while leaving RTT alone.
        if (wifiManager.isWifiEnabled()) {
            startScan();
        } else {
            clearCycleMessages();
        }
	}

	@TargetApi(Build.VERSION_CODES.P)
	private void processRttStateChange() {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Wifi RTT state changed");

		// Mirrors processStateChange for RTT availability.
		if (wifiRttManager.isAvailable()) {
			startRttScan();
		} else {
			clearRttCycleMessages();
		}
	}

    @SuppressWarnings("deprecation")
	private void sendScanResult(ScanResult scanResult) {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Sending scan result");

	    // Results older than MAX_AGE are skipped silently; below API 17 every result passes.
	    if (passesFilter(scanResult)) {
            WifiMessage.Builder wifiMessage = new WifiMessage.Builder()
                    .bssid(scanResult.BSSID)
                    .ssid(scanResult.SSID)
                    .rssi(scanResult.level)
                    .frequency(scanResult.frequency)
                    .timestamp(TimeHelper.getTime(applicationContext))
                    .centerFreq0(scanResult.centerFreq0)
                    .centerFreq1(scanResult.centerFreq1)
                    .channelWidth(getChannelWidth(scanResult.channelWidth));

            // is80211mcResponder needs API 23, so older devices send the message without the
            // responder flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                wifiMessage.rttResponder(scanResult.is80211mcResponder());
            }

            Message message = Message.obtain(connector.getHandler(), FieldNumber.WIFI.getValue(), wifiMessage.build());

            // dispatchMessage runs the connector's handler synchronously on this looper thread
            // instead of queueing the message.
            if (connector.getHandler() != null && message != null) {
                connector.getHandler().dispatchMessage(message);
            }
        }
    }
	
    /**
     * ScanResult.timestamp is in microseconds since boot, so dividing by 1000 compares it with
     * elapsedRealtime in milliseconds; at elapsedRealtime 100000 a timestamp of 95000000 gives age
     * 5000, which passes the 10000 limit.
     */
    private boolean passesFilter(ScanResult result) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || SystemClock.elapsedRealtime() - result.timestamp / 1000 < MAX_AGE;
	}
	
	/**
	 * An empty or null list leaves shouldSend set, so a later non-empty batch is still forwarded.
	 */
	private void processScan(List<ScanResult> results) {
		ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(),"Processing scan results");

		if (results != null && !results.isEmpty()) {
			for (ScanResult result: results) {
			    if (shouldSend) {
                    sendScanResult(result);
                }
			}

            // Cleared after the whole batch, so every result of this batch was forwarded before
            // further broadcasts are ignored.
            shouldSend = false;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.P)
	private void processRTT(List<ScanResult> latestScans) {

		// Filter bssids for duplicates
        Map<String, ScanResult> scanResults = new HashMap<>();
        // Keying by BSSID keeps one entry per access point, the last in list order, and only
        // 802.11mc responders are kept.
        for (ScanResult scanResult : latestScans) {
            if (scanResult.is80211mcResponder()) {
                scanResults.put(scanResult.BSSID, scanResult);
            }
        }

		// With no responders the list is empty and no ranging request is made.
		List<ScanResult> rttScanResults = new ArrayList<>(scanResults.values());

		if (wifiRttManager != null && !rttScanResults.isEmpty()) {
            RangingRequest.Builder builder = new RangingRequest.Builder();
            builder.addAccessPoints(rttScanResults);

            RangingRequest request = builder.build();

            // Failures are ignored; the rttScanning flag is reset by the RTT alarm regardless of
            // the outcome.
            wifiRttManager.startRanging(request, executor, new RangingResultCallback() {
                @Override
                public void onRangingFailure(int errorCode) {
                }

                @Override
                public void onRangingResults(List<RangingResult> results) {
                    for (RangingResult rangingResult : results) {
                        if (rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                            // Maps each successful range back to its scan entry by matching the
                            // MAC string against the BSSID key used above.
                            ScanResult scanResult = scanResults.get(rangingResult.getMacAddress().toString());
                            sendRttResult(scanResult, rangingResult);
                        }
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void sendRttResult(ScanResult scanResult, RangingResult rangingResult) {
        ColoLogger.logIfDebugging(LogLevel.INFO, WIFI_TAG.toString(), "Sending RTT result");

        // The timestamp shifts TimeHelper's time back by how far the ranging timestamp lies behind
        // elapsedRealtime; with elapsedRealtime 50000 and a ranging timestamp of 49800, the result
        // is TimeHelper's time minus 200.
        WifiMessage wifiMessage = new WifiMessage.Builder()
                .bssid(scanResult.BSSID)
                .ssid(scanResult.SSID)
                .rssi(rangingResult.getRssi())
                .frequency(scanResult.frequency)
                .timestamp((TimeHelper.getTime(applicationContext) - SystemClock.elapsedRealtime() + rangingResult.getRangingTimestampMillis()))
                .centerFreq0(scanResult.centerFreq0)
                .centerFreq1(scanResult.centerFreq1)
                .channelWidth(getChannelWidth(scanResult.channelWidth))
                .rttResponder(scanResult.is80211mcResponder())
                .build();

        WifiRTTMessage wifiRTTMessage = new WifiRTTMessage.Builder()
                .accessPoint(wifiMessage)
                .distance(rangingResult.getDistanceMm())
                .distanceStdDev(rangingResult.getDistanceStdDevMm())
                .attemptedMeasurements(rangingResult.getNumAttemptedMeasurements())
                .successfulMeasurements(rangingResult.getNumSuccessfulMeasurements())
                .build();

        // Runs on the executor thread, so the connector's handler code executes there rather than
        // on its own looper.
        Message message = Message.obtain(connector.getHandler(), FieldNumber.WIFI_RTT.getValue(), wifiRTTMessage);

        if (connector.getHandler() != null && message != null) {
            connector.getHandler().dispatchMessage(message);
        }
    }

    /**
     * Maps the platform channel-width constants to the message enum one to one.
     */
    private WifiMessage.ChannelWidth getChannelWidth(int width) {
        switch (width) {
            case ScanResult.CHANNEL_WIDTH_20MHZ:
                return WifiMessage.ChannelWidth.CHANNEL_WIDTH_20MHZ;

            case ScanResult.CHANNEL_WIDTH_40MHZ:
                return WifiMessage.ChannelWidth.CHANNEL_WIDTH_40MHZ;

            case ScanResult.CHANNEL_WIDTH_80MHZ:
                return WifiMessage.ChannelWidth.CHANNEL_WIDTH_80MHZ;

            case ScanResult.CHANNEL_WIDTH_160MHZ:
                return WifiMessage.ChannelWidth.CHANNEL_WIDTH_160MHZ;

            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                return WifiMessage.ChannelWidth.CHANNEL_WIDTH_80MHZ_PLUS_MHZ;

            // Any width outside the five constants above leaves the message's channel width null.
            default:
                return null;
        }
    }
}
