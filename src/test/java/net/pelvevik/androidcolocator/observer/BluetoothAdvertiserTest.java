/*
 * Checks the beacon advertisements the app starts from the server's settings by reading them back
 * from Robolectric's shadow advertiser. bluetoothOn runs before each test and turns on the adapter
 * and multiple-advertisement support. start wraps one advertisement object in the settings and
 * declares the LE feature before the host starts. The tests then poll the shadow's last
 * advertising data or its count of running advertisements. The eid helper computes the ephemeral
 * identifier separately with javax.crypto, so the advertised frame can be compared against it.
 */
package net.pelvevik.androidcolocator.observer;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import okio.ByteString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The server's beaconSettings.advertisements, advertised through Robolectric's Bluetooth LE advertiser. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAdvertiserTest {
    /**
     * The identity key as hex, used both in the settings sent and by eid, so both sides compute
     * from the same key.
     */
    private static final String SECRET = "009e604a6e419cd6a010ed980eea3d8a";

    private Host host;
    /**
     * Taken in bluetoothOn from the default adapter's advertiser; the tests poll it for data and
     * request counts.
     */
    private ShadowBluetoothLeAdvertiser advertiser;

    @Before
    public void bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private void start(String advertisement) throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}, \"androidSettings\": {\"beaconSettings\": {\"advertisements\": ["
                + advertisement + "]}}}");
        // Set after the Host is built, because it needs host.application, and before start, so the
        // app sees LE support when it starts.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.start();
    }

    @Test
    public void anIBeaconAdvertisementStartsWithTheIdentifierAndPower() throws Exception {
        start("{\"identifier\": {\"UUID\": \"e2c56db5-dffb-48d2-b060-d0f5a71096e0\", \"major\": 1, \"minor\": 2},"
                + " \"frequency\": \"BALANCED_FREQUENCY\", \"power\": \"MEDIUM_POWER\"}");
        host.await(() -> advertiser.getLastAdvertisingData() != null);

        // Expected manufacturer data: a fixed prefix, the UUID without dashes, major and minor as
        // two bytes each, then one power byte.
        byte[] expected = ByteString.decodeHex("0215" + "e2c56db5dffb48d2b060d0f5a71096e0" + "0001" + "0002" + "be").toByteArray();
        assertArrayEquals(expected, advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004c));
    }

    @Test
    public void onAndOffPeriodsSwitchTheAdvertisementOffAndOnAgain() throws Exception {
        start("{\"identifier\": {\"UUID\": \"e2c56db5-dffb-48d2-b060-d0f5a71096e0\"}, \"frequency\": \"LOW_FREQUENCY\","
                + " \"power\": \"LOW_POWER\", \"onPeriod\": 3000, \"offPeriod\": 3000}");
        // Right after start, no advertisement runs yet.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        host.await(() -> advertiser.getAdvertisementRequestCount() == 1);
        host.await(() -> advertiser.getAdvertisementRequestCount() == 0);
        // The count going 1, 0, 1 shows one on period, one off period and the next on period, each
        // 3000 ms.
        host.await(() -> advertiser.getAdvertisementRequestCount() == 1);

        // Bluetooth is off when the next on alarm goes off: the cycle goes on once it is back.
        host.await(() -> advertiser.getAdvertisementRequestCount() == 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Four seconds is longer than the 3000 ms off period.
        host.runFor(Duration.ofSeconds(4));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.await(() -> advertiser.getAdvertisementRequestCount() == 1);
    }

    @Test
    public void anEidAdvertisementCarriesTheSpecificationsEphemeralId() throws Exception {
        start("{\"eid\": {\"secret\": \"" + SECRET + "\", \"k\": 10}, \"frequency\": \"HIGH_FREQUENCY\", \"power\": \"HIGH_POWER\"}");
        host.await(() -> advertiser.getLastAdvertisingData() != null);
        // Seconds on the app's clock, which is the time the id is computed from.
        int time = (int) (TimeHelper.getTime(host.application) / 1000);

        byte[] frame = advertiser.getLastAdvertisingData().getServiceData().get(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        // 0x30 is the EID frame type; byte 1 is skipped, and bytes 2 to 9 hold the 8-byte id.
        assertEquals(0x30, frame[0]);
        byte[] id = Arrays.copyOfRange(frame, 2, 10);
        // The advertisement may have started in the rotation period before this one.
        if (!Arrays.equals(eid(time, 10), id)) {
            // With k = 10 the id changes every 2^10 = 1024 s, so the previous period starts 1024 s
            // earlier.
            assertArrayEquals(eid(time - 1024, 10), id);
        }
    }

    /** Eddystone-EID: the temporary key from the identity key and the time's top 16 bits, then the id from the quantised time. */
    private static byte[] eid(int time, int k) throws Exception {
        // ECB without padding over exactly one 16-byte block, so each doFinal is a single AES
        // block encryption.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteString.decodeHex(SECRET).toByteArray(), "AES"));
        // The block is eleven zero bytes, 0xff, two zero bytes, then the top 16 bits of time; for
        // example, time 0x00012345 ends the block in 0001.
        byte[] temporaryKey = aes.doFinal(ByteString.decodeHex(String.format("0000000000000000000000ff0000%04x", time >>> 16)).toByteArray());
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(temporaryKey, "AES"));
        // Clears the low k bits: with k = 10, time 5000 becomes 4096.
        int quantised = time >>> k << k;
        // The block is eleven zero bytes, k as one byte, then the quantised time as four bytes;
        // the id is the first 8 bytes of its encryption.
        return Arrays.copyOf(aes.doFinal(ByteString.decodeHex(String.format("0000000000000000000000%02x%08x", k, quantised)).toByteArray()), 8);
    }
}
