/*
 * Persists outgoing Android Message objects in a SQLite table so they can be sent in batches
 * later. addMessage writes each message as a 4-byte little-endian field number followed by the
 * protobuf bytes of its obj, Base64-encodes the result and inserts it as one row. getNextBatch
 * reads a rowid range starting at the lowest rowid, decodes the rows back into Messages targeted
 * at the shared handler, and returns them keyed by rowid. Rows that fail to decode are deleted
 * inside getNextBatch; decoded rows stay in the table until their ids are passed to safeToDelete.
 */
package net.pelvevik.androidcolocator.connector;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.squareup.wire.Wire;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.MarkerMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TagStrings;

class MessageCache {
    private final SQLiteDatabase sqlDatabase;
    private final Handler handler;

    /**
     * The table is created only if absent, so rows left from an earlier run survive and are
     * returned by later batches.
     */
    MessageCache(Context applicationContext, Handler handler) {
        ColoLogger.logIfDebugging(LogLevel.INFO,TagStrings.CACHE.toString(), "Message Cache Init");
        this.handler = handler;
        sqlDatabase = applicationContext.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
        // The id of each message is SQLite's implicit rowid, and the single column holds Base64
        // text.
        sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS SingleMessageStore(Message NVARCHAR);");
    }

    /**
     * If serialization yields no bytes, an empty string row is inserted; getNextBatch later
     * decodes it to null and deletes it.
     */
    void addMessage(Message message) {
        try {
            // Base64 keeps the binary payload inside the quoted SQL literal, since its alphabet
            // has no quote character, and NO_WRAP keeps it free of line breaks.
            sqlDatabase.execSQL("INSERT INTO SingleMessageStore(Message) VALUES('" + Base64.encodeToString(getDelimitedBytesFrom(message), Base64.NO_WRAP) + "');");
        } catch (Exception e) {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.CACHE.toString(), "A message was dropped. this is probably due to a high rate of adds", e);
        }
    }

    /**
     * If a query throws, the entries collected before the failure are still returned, possibly
     * none.
     */
    Map<Integer, Message> getNextBatch() {
        Map<Integer, Message> nextBatch = new HashMap<>();

        Cursor resultSet = null;
        try {
            int tableSize, lowestID, highestID, toID, id;
            // The count only decides whether to query further; the range bounds come from the two
            // rowid lookups.
            resultSet = sqlDatabase.rawQuery("Select count(*) from SingleMessageStore", null);
            resultSet.moveToFirst();
            tableSize = resultSet.getInt(0);
            resultSet.close();
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.CACHE.toString(), "Table Size is: " + tableSize);

            if (tableSize > 0) {
                resultSet = sqlDatabase.rawQuery("Select rowid FROM SingleMessageStore ORDER BY rowid LIMIT 1", null);
                resultSet.moveToFirst();
                lowestID = resultSet.getInt(0);
                ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.CACHE.toString(), "Lowest ID is: " + lowestID);
                resultSet.close();

                resultSet = sqlDatabase.rawQuery("Select rowid FROM SingleMessageStore ORDER BY rowid DESC LIMIT 1", null);
                resultSet.moveToFirst();
                highestID = resultSet.getInt(0);
                ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.CACHE.toString(), "Highest rowid is: " + highestID);

                // The range covers at most 101 rowids; e.g. lowest 5 and highest 300 give toID
                // 105, while lowest 5 and highest 40 give toID 40.
                toID = (lowestID + 100 > highestID) ? highestID : lowestID + 100;

                resultSet.close();
                // BETWEEN includes both ends, and rowids already deleted leave gaps, so fewer than
                // 101 rows may come back.
                resultSet = sqlDatabase.rawQuery("Select rowid, Message from SingleMessageStore where rowid between " + lowestID + " AND " + toID, null);
                resultSet.moveToFirst();

                String messageString;
                List<Integer> safeToDeleteIds = new ArrayList<>();
                // The loop runs once per row in the range, as rowids already deleted leave gaps.
                for (int i = 0; i < resultSet.getCount(); i++) {
                    id = resultSet.getInt(0);
                    messageString = resultSet.getString(1);

                    // Returns null for an empty, unreadable or unknown-type row, which routes that
                    // row to the delete list instead of the batch.
                    Message message = getMessagesFromDelimitedBytes(Base64.decode(messageString, Base64.NO_WRAP));

                    if (message == null) {
                        //this message is dodgy, so remove it
                        safeToDeleteIds.add(id);
                    } else {
                        //add this to the batch
                        nextBatch.put(id, message);
                    }
                    resultSet.moveToNext();
                }
                //Need to make sure we only delete those pulled from the DB
                safeToDelete(safeToDeleteIds);
            }
        } catch (Exception e) {
            ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.CACHE.toString(), "Get Next Batch Failed", e);
        } finally {
            // At the end of the whole method call, make sure to close fd
            if (resultSet != null && !resultSet.isClosed()) {
                resultSet.close();
            }
        }

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.CACHE.toString(), "Batch returned with " + nextBatch.size() + " entries");

        return nextBatch;
    }

    /**
     * Builds one DELETE from OR-ed rowid terms: ids [3, 7] give " rowid=3 OR rowid=7 OR", and
     * cutting the last two characters leaves " rowid=3 OR rowid=7 ", whose leading space joins it
     * to WHERE. An empty list issues no statement.
     */
    void safeToDelete(List<Integer> safeToDeleteIds) {
        if (!safeToDeleteIds.isEmpty()) {
            String conditionString = "";

            for(int i : safeToDeleteIds) {
                conditionString += " rowid=" + i + " OR";
            }

            conditionString = conditionString.substring(0,conditionString.length() - 2);
            ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.CACHE.toString(), "DELETE FROM SingleMessageStore WHERE " + conditionString + ";");
            sqlDatabase.execSQL("DELETE FROM SingleMessageStore WHERE" + conditionString + ";");
        }
    }

    /**
     * Returns empty bytes when what matches no case, when the payload serializes to nothing, or
     * when anything throws; the 4-byte header is written only with a non-empty payload, e.g. field
     * value 1 gives the header 01 00 00 00.
     */
    private byte[] getDelimitedBytesFrom(Message message) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // message.obj must be the class that matches what; a mismatch throws
            // ClassCastException, which the catch turns into empty bytes.
            FieldNumber fieldNumber = FieldNumber.getFieldNumberFromInt(message.what);
            byte[] messageBytes = new byte[]{};
            switch (fieldNumber) {
                case LOCATION:
                    messageBytes = ((LocationMessage) message.obj).toByteArray();
                    break;
                case BLUETOOTH:
                    messageBytes = ((Bluetooth) message.obj).toByteArray();
                    break;
                case WIFI:
                    messageBytes = ((WifiMessage) message.obj).toByteArray();
                    break;
                case CLIENT:
                    messageBytes = ((ClientMessage) message.obj).toByteArray();
                    break;
                case CAPABILITY:
                    messageBytes = ((Capability) message.obj).toByteArray();
                    break;
                case IBEACON:
                    messageBytes = ((IBeacon) message.obj).toByteArray();
                    break;
                case MARKER:
                    messageBytes = ((MarkerMessage) message.obj).toByteArray();
                    break;
                case ALIAS:
                    messageBytes = ((AliasMessage) message.obj).toByteArray();
                    break;
                case USER_LOCATION:
                    messageBytes = ((UserInputLocationMessage) message.obj).toByteArray();
                    break;
                case WIFI_RTT:
                    messageBytes = ((WifiRTTMessage) message.obj).toByteArray();
                    break;
                case EDDYSTONE:
                    messageBytes = ((EddystoneBeacon) message.obj).toByteArray();
                    break;
            }
            if (messageBytes.length != 0) {
                byte[] fieldBytes = leIntToByteArray(fieldNumber.getValue());
                outputStream.write(fieldBytes);
                outputStream.write(messageBytes);
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.CACHE.toString(), "Failed byte write", e);
            return new byte[]{};
        }
    }

    /**
     * Reverses getDelimitedBytesFrom, parsing the payload with Wire into the class matched by the
     * header. Returns null for empty input, an unmatched type or any parse failure.
     */
    private Message getMessagesFromDelimitedBytes(byte[] bytes) {
        try {
            if (bytes.length == 0) {
                return null;
            }

            // Wire initialisation
            Wire wire = new Wire();

            // Extract field header (first 4 bytes)
            byte[] fieldBytes = Arrays.copyOfRange(bytes, 0, 4);
            FieldNumber fieldNumber = FieldNumber.getFieldNumberFromInt(byteArrayToLeInt(fieldBytes));

            // Extract message payload (remaining bytes)
            byte[] messageBytes = Arrays.copyOfRange(bytes, 4, bytes.length);

            switch (fieldNumber) {
                case LOCATION:
                    // The rebuilt message uses the handler as its target and the field number as
                    // what, so it has the same what and obj as the message addMessage received.
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, LocationMessage.class));
                case BLUETOOTH:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, Bluetooth.class));
                case WIFI:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, WifiMessage.class));
                case CLIENT:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, ClientMessage.class));
                case CAPABILITY:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, Capability.class));
                case IBEACON:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, IBeacon.class));
                case MARKER:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, MarkerMessage.class));
                case ALIAS:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, AliasMessage.class));
                case USER_LOCATION:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, UserInputLocationMessage.class));
                case WIFI_RTT:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, WifiRTTMessage.class));
                case EDDYSTONE:
                    return Message.obtain(handler, fieldNumber.getValue(), wire.parseFrom(messageBytes, EddystoneBeacon.class));
                default:
                    return null;
            }
        } catch (Exception e) {
            ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.CACHE.toString(), "Failed byte read", e);
            return null;
        }
    }

    /**
     * Reads the first four bytes as a little-endian int, e.g. {1, 0, 0, 0} gives 1.
     */
    private static int byteArrayToLeInt(byte[] b) {
        final ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * Integer.SIZE / Byte.SIZE is 32 / 8 = 4 bytes, written low byte first, e.g. 258 becomes {2,
     * 1, 0, 0}.
     */
    private static byte[] leIntToByteArray(int i) {
        final ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(i);
        return bb.array();
    }
}
