/*
 * Checks the SQLite cache that holds outgoing items, by running the app through Host against a
 * test server. Each test starts a Host whose settings set radioSilence to 0, then stops or
 * restarts the server so that items pile up in the SingleMessageStore table. rows() counts that
 * table directly, and sent() counts the user locations the server received with a given timestamp.
 * Two tests write rows straight into the database in the Base64 form the store uses, so the app
 * must read them back once the server returns.
 */
package net.pelvevik.androidcolocator.connector;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.Host;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.utils.FieldNumber;

import static org.junit.Assert.assertEquals;

/** Every outgoing item passes through the SQLite cache, which keeps it until its frame is sent. */
@RunWith(RobolectricTestRunner.class)
public class MessageCacheTest {
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    /**
     * Opens a fresh handle on each call and closes it in finally, so polling from await leaves no
     * handles open; the count is the number of items still waiting to be sent.
     */
    private long rows() {
        SQLiteDatabase database = host.application.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
        try {
            return DatabaseUtils.queryNumEntries(database, "SingleMessageStore");
        } finally {
            database.close();
        }
    }

    /**
     * Counts matches across every received frame, so a second delivery of the same item shows up
     * as a count of 2.
     */
    private long sent(long timestamp) {
        return host.received(m -> m.userInputLocationMessage).stream().filter(l -> l.timestamp == timestamp).count();
    }

    @Test
    public void rowsGoOnceTheirFrameIsSentAndWhatIsSentOfflineArrivesOnceLater() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        CoLocator coLocator = host.start();
        // The last argument is the timestamp that sent() matches on.
        coLocator.sendUserLocation(1, 2, 3, 1);
        // Both conditions must hold: the frame has arrived and its row is gone.
        host.await(() -> sent(1) == 1 && rows() == 0);

        host.stopServer();
        coLocator.sendUserLocation(1, 2, 3, 2);
        // The row is already there right after the call returns, with no wait, so the item reaches
        // the cache within sendUserLocation.
        assertEquals(1, rows());
        host.restartServer();
        host.await(() -> sent(2) == 1 && rows() == 0);
        // The extra two seconds check that the cached item is not sent a second time after its row
        // is gone.
        host.runFor(Duration.ofSeconds(2));
        assertEquals(1, sent(2));
    }

    @Test
    public void aBatchHoldsAtMost101RowsAndAnUndecodableRowIsDroppedWithGapsInTheRowids() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        CoLocator coLocator = host.start();
        host.stopServer();
        // The row goes in while the server is down, so nothing drains the table before the
        // locations are added behind it.
        SQLiteDatabase database = host.application.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
        // Field number 11 (a user location), then bytes that are no Wire message.
        database.execSQL("INSERT INTO SingleMessageStore(Message) VALUES(?)",
                new Object[] {Base64.encodeToString(new byte[] {11, 0, 0, 0, (byte) 0xff, (byte) 0xff}, Base64.NO_WRAP)});
        database.close();
        // Timestamps 1 to 150 land in rows 2 to 151, behind the hand-written row 1.
        for (int i = 1; i <= 150; i++) {
            coLocator.sendUserLocation(1, 2, 3, i);
        }
        // Row 51, the location at 50, is gone already.
        database = host.application.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
        database.execSQL("DELETE FROM SingleMessageStore WHERE rowid = ?", new Object[] {51});
        database.close();

        host.restartServer();
        // 149 distinct locations are the 150 sent minus the deleted one, and the undecodable row
        // adds none; the HashSet lets rows that went out twice count once.
        host.await(() -> new HashSet<>(host.received(m -> m.userInputLocationMessage)).size() == 149 && rows() == 0);
        UserInputLocationMessage first = host.server.received.get(0).userInputLocationMessage.get(0);
        // The first batch is rows 1 to 101: the undecodable row and 99 locations.
        assertEquals(99, host.server.received.get(0).userInputLocationMessage.size());
        // Rows go out in rowid order, so location 1 leads the first batch.
        assertEquals(Long.valueOf(1), first.timestamp);
    }

    @Test
    public void aClientMessageThatWasCachedWhenItsSendFailedIsSentAgain() throws Exception {
        host = new Host("{\"globalSettings\": {\"radioSilence\": 0}}");
        host.start();
        host.stopServer();
        ClientMessage failed = new ClientMessage.Builder().userInputLocationMessage(Collections.singletonList(
                new UserInputLocationMessage.Builder().latitude(1.0).longitude(2.0).altitude(3.0).timestamp(5L).build())).build();
        // The row is a 4-byte little-endian field number, here the one for a whole client message,
        // followed by that message's encoded bytes.
        byte[] row = ByteBuffer.allocate(4 + failed.toByteArray().length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(FieldNumber.CLIENT.getValue()).put(failed.toByteArray()).array();
        SQLiteDatabase database = host.application.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
        database.execSQL("INSERT INTO SingleMessageStore(Message) VALUES(?)", new Object[] {Base64.encodeToString(row, Base64.NO_WRAP)});
        database.close();

        host.restartServer();
        // Written as at least one rather than exactly one, so the test only checks that the cached
        // message is sent again.
        host.await(() -> sent(5) >= 1 && rows() == 0);
    }
}
