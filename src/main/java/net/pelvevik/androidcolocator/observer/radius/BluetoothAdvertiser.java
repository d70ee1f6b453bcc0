/*
 * Runs BLE beacon advertising from server-sent settings, switching each advertisement on and off
 * on a timed cycle. New settings arrive as a message on the handler and go to updateSettings,
 * which stops everything and rebuilds one transmitter per advertisement in
 * startAllBeaconAdvertising. setAlarm posts a delayed task that sends an on or off trigger
 * carrying the advertisement's map key back to the same handler; turnOnAdvert and turnOffAdvert
 * flip the state and each schedules the opposite trigger, so one alarm keeps a cycle going. The
 * transmitters map and beaconSettings are shared state, touched only from handler callbacks on the
 * looper thread that built the handler.
 */
package net.pelvevik.androidcolocator.observer.radius;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconAdvertisement;
import net.pelvevik.androidcolocator.messaging.EID;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.InternalCommunicationCode;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TagStrings;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class BluetoothAdvertiser implements Handler.Callback, SettingsReceiver {
    private final Handler handler;
    private final Context applicationContext;
    /**
     * Keyed by a random UUID string made per advertisement at each start, so ids from an older
     * settings set never match the current entries; each value carries its running flag.
     */
    private final Map<String, TransmitterWrapper> transmitters = new HashMap<>();
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Stays null until the first settings message, which keeps isValidAdvertisingSettings false
     * until then.
     */
    private AndroidBeaconSettings beaconSettings;

    /**
     * getTransmitter uses this layout when an advertisement has an identifier, and the next one
     * for EID advertisements.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final String EDDYSTONE_EID_LAYOUT = "s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11";

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public BluetoothAdvertiser(Context applicationContext, ServerConnector serverConnector) {
        // Handler(Callback) binds to the looper of the constructing thread, so handleMessage and
        // every alarm run there.
        handler = new Handler(this);

        this.applicationContext = applicationContext;
        serverConnector.addListener(this);

        // BluetoothManager is only used from JELLY_BEAN_MR2 on; older devices fall back to the
        // default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) applicationContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    private void startAllBeaconAdvertising() {

        try {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser startAllBeaconAdvertising called");

            // One invalid advertisement blocks the whole list; below LOLLIPOP or with Bluetooth
            // disabled nothing starts, and there is no later retry from here.
            if (isValidAdvertisingSettings() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter.isEnabled()) {
                // Emptied first so that only transmitters for the current settings are reachable
                // by id.
                transmitters.clear();

                for (BeaconAdvertisement advertisement : beaconSettings.advertisements) {
                    final Beacon beacon = getBeacon(advertisement);
                    final BeaconTransmitter beaconTransmitter = getTransmitter(advertisement);

                    String id = UUID.randomUUID().toString();
                    // The wrapper is stored before any alarm is set, so the trigger message can
                    // find it by id.
                    transmitters.put(id, new TransmitterWrapper(beaconTransmitter, beacon, advertisement.onPeriod, advertisement.offPeriod, advertisement.startTime, advertisement));
                    // With no start time, a cycling advertisement waits one offPeriod before its
                    // first on phase; without both periods it is started at once and runs with no
                    // alarm.
                    if (advertisement.startTime == null) {
                        if (advertisement.onPeriod != null && advertisement.onPeriod != 0 && advertisement.offPeriod != null && advertisement.offPeriod != 0) {
                            setAlarm(advertisement.offPeriod, id, true);
                        } else {
                            TransmitterWrapper transmitterWrapper = transmitters.get(id);
                            transmitterWrapper.getTransmitter().startAdvertising(transmitterWrapper.getBeacon());

                            transmitterWrapper.setRunning(true);
                            transmitters.put(id, transmitterWrapper);
                        }


                    } else if (advertisement.onPeriod != null && advertisement.onPeriod != 0 && advertisement.offPeriod != null && advertisement.offPeriod != 0) {
                        //If there is a start time, the end and start should be handled by the alarm
                        long time = advertisement.startTime;
                        // Example: onPeriod 100 and offPeriod 200 give a 300 ms cycle anchored at
                        // startTime.
                        long period = advertisement.onPeriod + advertisement.offPeriod;
                        long waitPeriod = getWaitPeriod(time, period);

                        setAlarm(waitPeriod, id, true);
                    } else {
                        // Advertisements with a start time but no full on/off pair are skipped and
                        // never get a transmitter started.
                        ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Not starting because a synced adv didn't have off and on");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failing EID calculation, ends the loop, so later
            // advertisements in the list are not set up.
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser failed to start all beacon advertising");
        }
    }

    private long getWaitPeriod(long time, long period) {
        // Time left until the next cycle boundary counted from time. Example: now 10500, time
        // 10000, period 300 gives 500 % 300 = 200 and a wait of 100; at an exact boundary it
        // returns the full period, not 0.
        return period - ((TimeHelper.getTime(applicationContext) - time) % period);
    }

    /**
     * on selects whether the trigger sent after the delay is BT_TRIGGER_ON or BT_TRIGGER_OFF; id
     * is passed as the message object for the lookup in turnOnAdvert or turnOffAdvert.
     */
    private void setAlarm(long time, final String id, final boolean on) {
        ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Settings handler for: " + time);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after <time>ms
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, on ? InternalCommunicationCode.BT_TRIGGER_ON.getValue() : InternalCommunicationCode.BT_TRIGGER_OFF.getValue(), id));
                }
            }
        }, time);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every message is reported as handled, including codes not matched here, which are
        // ignored.
        if (message.what == InternalCommunicationCode.BT_SETTINGS_MESSAGE.getValue()) {
            updateSettings(message);
        } else if (message.what == InternalCommunicationCode.BT_TRIGGER_ON.getValue()) {
            turnOnAdvert(message);
        } else if (message.what == InternalCommunicationCode.BT_TRIGGER_OFF.getValue()) {
            turnOffAdvert(message);
        } else if (message.what == InternalCommunicationCode.STOP_BT.getValue() || message.what == InternalCommunicationCode.STOP_ALL.getValue()) {
            stop();
        }

        return true;
    }

    private void turnOffAdvert(Message message) {
        // A missing entry means the id belongs to settings that were replaced, and the message is
        // ignored.
        TransmitterWrapper transmitterWrapper = transmitters.get(message.obj);
        // With Bluetooth off the transmitter's call fails with a log line, and the next alarm is
        // still set, so the cycle goes on.
        if (transmitterWrapper != null && transmitterWrapper.isRunning()) {

            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Stopping Advertisement");
            transmitterWrapper.getTransmitter().stopAdvertising();
            transmitterWrapper.setRunning(false);

            transmitters.put((String) message.obj, transmitterWrapper);
            // Synced advertisements wait for the next cycle start rather than a fixed offPeriod,
            // so clock drift does not pile up between cycles.
            Long startTime = transmitterWrapper.getStartTime();
            if (startTime != null) {
                long waitPeriod = getWaitPeriod(startTime, (transmitterWrapper.getOffPeriod() + transmitterWrapper.getOnPeriod()));
                setAlarm(waitPeriod, message.obj.toString(), true);
            } else {
                setAlarm(transmitterWrapper.getOffPeriod(), message.obj.toString(), true);
            }
        }
    }

    private void turnOnAdvert(Message message) {
        TransmitterWrapper transmitterWrapper = transmitters.get(message.obj);
        // The running check keeps a duplicate on trigger from starting the transmitter twice or
        // scheduling a second off alarm.
        if (transmitterWrapper != null && !transmitterWrapper.isRunning()) {

            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Starting Advertisement for: " + transmitterWrapper.getBeacon() + TimeHelper.getTime(applicationContext));

            //For EID advertisements the EID key needs to be calculated before starting advertising
            if (transmitterWrapper.getAdvertisement().eid != null) {
                try {

                    // The EID is recomputed from the current time on every on phase, unlike the
                    // beacon stored in the wrapper, which is used only for identifier
                    // advertisements.
                    Beacon beacon = new Beacon.Builder()
                            .setId1(calculateEid(transmitterWrapper.getAdvertisement().eid))
                            .setManufacturer(0x004c)
                            .setTxPower(getTxPower(transmitterWrapper.getAdvertisement())).build();
                    transmitterWrapper.getTransmitter().startAdvertising(beacon);
                } catch (GeneralSecurityException e) {
                    // When the EID cannot be computed the transmitter is not started, yet the
                    // running flag is still set and the off alarm still scheduled.
                    e.printStackTrace();
                }
            } else {
                transmitterWrapper.getTransmitter().startAdvertising(transmitterWrapper.getBeacon());
            }


            transmitterWrapper.setRunning(true);
            // setTimeStarted is written here but nothing shown here reads it.
            transmitterWrapper.setTimeStarted(TimeHelper.getTime(applicationContext));

            transmitters.put((String) message.obj, transmitterWrapper);
            Long startTime = transmitterWrapper.getStartTime();
            if (startTime != null) {
                // The on phase ends offPeriod before the next cycle starts.
                long waitPeriod = getWaitPeriod(startTime, transmitterWrapper.getOnPeriod() + transmitterWrapper.getOffPeriod()) - transmitterWrapper.getOffPeriod();
                // Example: onPeriod 100, offPeriod 200, called at a cycle boundary so
                // getWaitPeriod returns 300; the off alarm fires after 300 - 200 = 100 ms.
                setAlarm(waitPeriod, message.obj.toString(), false);
            } else {
                setAlarm(transmitterWrapper.getOnPeriod(), message.obj.toString(), false);
            }
        }
    }

    private void updateSettings(Message message) {
        AndroidBeaconSettings newBeaconSettings = (AndroidBeaconSettings) message.obj;

        // The equality check keeps a resent copy of the same settings from restarting every cycle;
        // a first settings message compared with null is taken as different.
        if (newBeaconSettings.equals(beaconSettings)) {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser found identical settings");
        } else {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser found different settings");
            beaconSettings = newBeaconSettings;
            // Stopping before starting clears pending triggers and old transmitters so the two
            // sets never advertise together.
            stopAllBeaconAdvertising();
            startAllBeaconAdvertising();
        }
    }

    @Override
    public void destroy() {
        ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Destroy Called");

        stopAllBeaconAdvertising();
    }

    @Override
    public void stop() {
        ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser Stop Called");

        stopAllBeaconAdvertising();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    private void stopAllBeaconAdvertising() {

        try {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser stopAllBeaconAdvertising Called");

            if (handler != null) {
                try {
                    // These removals drop trigger messages already queued; delayed tasks still
                    // waiting in setAlarm later send triggers for ids that are no longer in the
                    // map.
                    handler.removeMessages(InternalCommunicationCode.BT_TRIGGER_ON.getValue());
                    handler.removeMessages(InternalCommunicationCode.BT_TRIGGER_OFF.getValue());
                } catch (Exception e) {

                }
            }
            // Every transmitter is told to stop whether or not its running flag is set.
            for (TransmitterWrapper transmitter : transmitters.values()) {
                transmitter.getTransmitter().stopAdvertising();
            }

            transmitters.clear();

        } catch (Exception e) {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_ADVERTISER_TAG.toString(), "Bluetooth Advertiser failed to stop all beacon advertising");
        }
    }

    private boolean isValidAdvertisingSettings() {
        if (beaconSettings == null || beaconSettings.advertisements == null || beaconSettings.advertisements.isEmpty()) {
            return false;
        } else {
            for (BeaconAdvertisement advertisement : beaconSettings.advertisements) {
                // An advertisement needs an identifier or an EID, plus a frequency and a power,
                // which also keeps the switches in getTxPower and getTransmitter from reading a
                // null.
                if ((advertisement.identifier == null && advertisement.eid == null) || advertisement.frequency == null || advertisement.power == null) {
                    return false;
                }

                if (advertisement.startTime != null) {
                    // A start time must be positive and not after the current time, so
                    // getWaitPeriod always works on a non-negative elapsed time.
                    if (advertisement.startTime <= 0 || advertisement.startTime > TimeHelper.getTime(applicationContext)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private Beacon getBeacon(BeaconAdvertisement advertisement) throws GeneralSecurityException {
        if (advertisement.identifier != null) {
            // A missing major or minor becomes "0".
            return new Beacon.Builder()
                    .setId1(advertisement.identifier.UUID)
                    .setId2(advertisement.identifier.major == null ? "0" : advertisement.identifier.major.toString())
                    .setId3(advertisement.identifier.minor == null ? "0" : advertisement.identifier.minor.toString())
                    .setManufacturer(0x004c)
                    .setTxPower(getTxPower(advertisement))
                    .setDataFields(Collections.singletonList(0L)).build();
        } else {
            return new Beacon.Builder()
                    .setId1(calculateEid(advertisement.eid))

                    .setManufacturer(0x004c)
                    .setTxPower(getTxPower(advertisement)).build();
        }
    }

    /**
     * Maps each power enum to a fixed value for the beacon's TX power field; an enum value not
     * listed leaves 0.
     */
    private int getTxPower(BeaconAdvertisement advertisement) {
        int txPower = 0;
        switch (advertisement.power) {
            case ULTRALOW_POWER:
                txPower = -100;
                break;
            case LOW_POWER:
                txPower = -75;
                break;
            case MEDIUM_POWER:
                txPower = -66;
                break;
            case HIGH_POWER:
                txPower = -56;
                break;
        }
        return txPower;
    }

    /**
     * Callers must check for LOLLIPOP first, as startAllBeaconAdvertising does before building any
     * transmitter.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private BeaconTransmitter getTransmitter(BeaconAdvertisement advertisement) {
        BeaconParser beaconParser;
        if (advertisement.identifier != null) {
            beaconParser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
        } else {
            beaconParser = new BeaconParser().setBeaconLayout(EDDYSTONE_EID_LAYOUT);
        }
        BeaconTransmitter beaconTransmitter = new BeaconTransmitter(applicationContext, beaconParser);

        // Frequency picks the Android advertise mode and power the TX power level; a value missing
        // from a switch keeps the library's default.
        switch (advertisement.frequency) {
            case LOW_FREQUENCY:
                beaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
                break;
            case BALANCED_FREQUENCY:
                beaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
                break;
            case HIGH_FREQUENCY:
                beaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                break;
        }

        switch (advertisement.power) {
            case ULTRALOW_POWER:
                beaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);
                break;
            case LOW_POWER:
                beaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
                break;
            case MEDIUM_POWER:
                beaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
                break;
            case HIGH_POWER:
                beaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
                break;
        }

        return beaconTransmitter;
    }

    private String calculateEid(EID eidSettings) throws GeneralSecurityException {
        // ECB with no padding needs input in exact 16-byte blocks, which both arrays below are.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        //Using secret as the key
        SecretKeySpec key = new SecretKeySpec(eidSettings.secret.toByteArray(), 0, 16, "AES"); //Only the first 16 bytes from the secret will be used as the key
        aes.init(Cipher.ENCRYPT_MODE, key);
        byte[] enBytes;

        //Calculate the time clock and rotation period index
        int timeCounter = getEidClock(TimeHelper.getTime(applicationContext));

        //Calculate the temporary key and use that going forward
        enBytes = aes.doFinal(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, (byte) (timeCounter >>> 24), (byte) (timeCounter >>> 16)});

        //Rotation period index
        timeCounter = getRotationIndex(timeCounter, eidSettings);

        // The first encryption's 16-byte output becomes the key for the second.
        SecretKeySpec tmpKey = new SecretKeySpec(enBytes, "AES");
        aes.init(Cipher.ENCRYPT_MODE, tmpKey);
        // eid.k is used both as a byte of this block and as the shift count in getRotationIndex.
        byte[] tmpEid = aes.doFinal(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, eidSettings.k.byteValue(),
                (byte) (timeCounter >>> 24), (byte) (timeCounter >>> 16), (byte) (timeCounter >>> 8), (byte) timeCounter});

        //Only first 8 bytes are used
        byte[] eidBytes = Arrays.copyOf(tmpEid, 8);

        // Eight bytes give a 16-character lowercase hex string for setId1.
        return bytesToHex(eidBytes);
    }

    /**
     * Example: 1234567 ms becomes 1234 seconds; the int cast keeps only the low 32 bits of the
     * quotient.
     */
    private int getEidClock(long time) {
        //Time received in mills since 1970 but we only care about the seconds since then
        return (int) (time / 1000);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Example: byte 0xAB gives v =
     * 171, 171 >>> 4 = 10 gives 'a', and 171 & 0x0F = 11 gives 'b'.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255 so the shift and the table
            // index stay in range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Clears the low k bits of the seconds counter, so the result changes once every 2^k seconds.
     * Example: time 1000 with k 4 gives 1000 >>> 4 = 62, then 62 << 4 = 992.
     */
    private int getRotationIndex(int time, EID eid) {
        // As an int shift, only the low five bits of k take effect.
        int timeCounter = time >>> eid.k; // Move bits with no sign. >> is with sign.
        timeCounter = timeCounter << eid.k;
        return timeCounter;
    }
}
