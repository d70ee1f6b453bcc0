/*
 * Represents one observed Wi-Fi access point as an immutable Wire protocol-buffer message. It
 * carries two identifier strings, signal strength, frequencies, a timestamp, a channel width from
 * the nested ChannelWidth enum and a responder flag. Builder gathers values one setter at a time,
 * and build() routes them through the private constructor to the public nine-argument constructor
 * before attaching the builder to the Message base. Any field may be null, equals compares all
 * nine fields, and hashCode folds them in declaration order and caches the result. WifiRTTMessage
 * embeds an instance of this type as its accessPoint field.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class WifiMessage extends Message {

    /**
     * These are defaults for callers to substitute when a field is null. Nothing here applies
     * them, so an unset field stays null.
     */
    public static final String DEFAULT_BSSID = "";
    public static final String DEFAULT_SSID = "";
    public static final Integer DEFAULT_RSSI = 0;
    public static final Integer DEFAULT_FREQUENCY = 0;
    public static final Long DEFAULT_TIMESTAMP = 0L;
    public static final Integer DEFAULT_CENTERFREQ0 = 0;
    public static final Integer DEFAULT_CENTERFREQ1 = 0;
    /**
     * The default is the first declared constant, which carries wire number 1.
     */
    public static final ChannelWidth DEFAULT_CHANNELWIDTH = ChannelWidth.CHANNEL_WIDTH_160MHZ;
    public static final Boolean DEFAULT_RTTRESPONDER = false;

    @ProtoField(
            tag = 1,
            type = Datatype.STRING
    )
    public final String bssid;

    @ProtoField(
            tag = 2,
            type = Datatype.STRING
    )
    public final String ssid;

    /**
     * sint32 uses zigzag encoding, so negative readings stay short on the wire. Changing the
     * declared type would change how already-encoded bytes decode.
     */
    @ProtoField(
            tag = 3,
            type = Datatype.SINT32
    )
    public final Integer rssi;

    /**
     * The field is declared uint32 but stored in a signed Integer, so wire values above
     * Integer.MAX_VALUE appear as negative ints. The same holds for the two centre-frequency
     * fields below.
     */
    @ProtoField(
            tag = 4,
            type = Datatype.UINT32
    )
    public final Integer frequency;

    @ProtoField(
            tag = 5,
            type = Datatype.UINT64
    )
    public final Long timestamp;

    @ProtoField(
            tag = 6,
            type = Datatype.UINT32
    )
    public final Integer centerFreq0;

    @ProtoField(
            tag = 7,
            type = Datatype.UINT32
    )
    public final Integer centerFreq1;

    /**
     * The enum is written as the number from the constant's getValue(), not as its ordinal or
     * name.
     */
    @ProtoField(
            tag = 8,
            type = Datatype.ENUM
    )
    public final ChannelWidth channelWidth;

    @ProtoField(
            tag = 9,
            type = Datatype.BOOL
    )
    public final Boolean rttResponder;

    /**
     * Each constant's wire number is its ordinal plus one; for example, CHANNEL_WIDTH_40MHZ has
     * ordinal 2 and value 3. Code that maps numbers to constants must use getValue() rather than
     * ordinal(). Reordering or renumbering the constants changes how stored values decode.
     */
    public enum ChannelWidth implements ProtoEnum {
        CHANNEL_WIDTH_160MHZ(1),
        CHANNEL_WIDTH_20MHZ(2),
        CHANNEL_WIDTH_40MHZ(3),
        CHANNEL_WIDTH_80MHZ(4),
        CHANNEL_WIDTH_80MHZ_PLUS_MHZ(5);

        private final int value;

        ChannelWidth(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    public WifiMessage(String bssid, String ssid, Integer rssi, Integer frequency, Long timestamp,
                       Integer centerFreq0, Integer centerFreq1, ChannelWidth channelWidth, Boolean rttResponder) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.rssi = rssi;
        this.frequency = frequency;
        this.timestamp = timestamp;
        this.centerFreq0 = centerFreq0;
        this.centerFreq1 = centerFreq1;
        this.channelWidth = channelWidth;
        this.rttResponder = rttResponder;
    }

    /**
     * Only build() reaches this constructor. Field values are copied by reference, and String,
     * Integer, Long, Boolean and enum constants are immutable, so later builder changes cannot
     * alter this message.
     */
    private WifiMessage(WifiMessage.Builder builder) {
        this(builder.bssid, builder.ssid, builder.rssi, builder.frequency, builder.timestamp,
                builder.centerFreq0, builder.centerFreq1, builder.channelWidth, builder.rttResponder);
        this.setBuilder(builder);
    }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if (!(other instanceof WifiMessage)) {
            return false;
        } else {
            WifiMessage o = (WifiMessage)other;
            // The messages are equal only when all nine fields match pairwise through the base
            // class's equals helper.
            return equals(this.bssid, o.bssid) && equals(this.ssid, o.ssid) &&
                    equals(this.rssi, o.rssi) && equals(this.frequency, o.frequency) &&
                    equals(this.timestamp, o.timestamp) && equals(this.centerFreq0, o.centerFreq0) &&
                    equals(this.centerFreq1, o.centerFreq1) && equals(this.channelWidth, o.channelWidth) &&
                    equals(this.rttResponder, o.rttResponder);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        // The hash is computed once and kept while non-zero. Example with only rssi = -50: the
        // steps give 0, 0, -50, -1850, -68450, -2532650, -93708050. The next ×37 overflows int and
        // wraps to 827769446, and the last step gives 562698430. A set channelWidth adds an enum
        // hashCode, which is identity-based, so hashes can differ between JVM runs.
        if(result == 0) {
            result = this.bssid != null ? this.bssid.hashCode() : 0;
            result = result * 37 + (this.ssid != null ? this.ssid.hashCode() : 0);
            result = result * 37 + (this.rssi != null ? this.rssi.hashCode() : 0);
            result = result * 37 + (this.frequency != null ? this.frequency.hashCode() : 0);
            result = result * 37 + (this.timestamp != null ? this.timestamp.hashCode() : 0);
            result = result * 37 + (this.centerFreq0 != null ? this.centerFreq0.hashCode() : 0);
            result = result * 37 + (this.centerFreq1 != null ? this.centerFreq1.hashCode() : 0);
            result = result * 37 + (this.channelWidth != null ? this.channelWidth.hashCode() : 0);
            result = result * 37 + (this.rttResponder != null ? this.rttResponder.hashCode() : 0);
            this.hashCode = result;
        }
        return result;
    }

    /**
     * The builder is a mutable, unsynchronized collector for the nine fields. Each setter stores
     * its argument as given, null included, and returns the builder so calls can be chained before
     * build().
     */
    public static final class Builder extends Message.Builder<WifiMessage> {

        public String bssid;

        public String ssid;

        public Integer rssi;

        public Integer frequency;

        public Long timestamp;

        public Integer centerFreq0;

        public Integer centerFreq1;

        public ChannelWidth channelWidth;

        public Boolean rttResponder;

        public Builder() {
        }

        /**
         * The null check must follow super(message) because Java requires the super call first. A
         * null message yields a builder with every field null.
         */
        public Builder(WifiMessage message) {
            super(message);
            if(message == null) {
                return;
            }
            this.bssid = message.bssid;
            this.ssid = message.ssid;
            this.rssi = message.rssi;
            this.frequency = message.frequency;
            this.timestamp = message.timestamp;
            this.centerFreq0 = message.centerFreq0;
            this.centerFreq1 = message.centerFreq1;
            this.channelWidth = message.channelWidth;
            this.rttResponder = message.rttResponder;
        }

        public WifiMessage.Builder bssid(String bssid) {
            this.bssid = bssid;
            return this;
        }

        public WifiMessage.Builder ssid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public WifiMessage.Builder rssi(Integer rssi) {
            this.rssi = rssi;
            return this;
        }

        public WifiMessage.Builder frequency(Integer frequency) {
            this.frequency = frequency;
            return this;
        }

        public WifiMessage.Builder timestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public WifiMessage.Builder centerFreq0(Integer centerFreq0) {
            this.centerFreq0 = centerFreq0;
            return this;
        }

        public WifiMessage.Builder centerFreq1(Integer centerFreq1) {
            this.centerFreq1 = centerFreq1;
            return this;
        }

        public WifiMessage.Builder channelWidth(ChannelWidth channelWidth) {
            this.channelWidth = channelWidth;
            return this;
        }

        public WifiMessage.Builder rttResponder(Boolean rttResponder) {
            this.rttResponder = rttResponder;
            return this;
        }

        public WifiMessage build() {
            return new WifiMessage(this);
        }
    }

}
