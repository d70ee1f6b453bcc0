package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import okio.ByteString;

/**
 * Immutable Wire message carrying per-platform settings, identifiers and an optional stop
 * instruction; unset fields are null.
 */
public final class ServerMessage extends Message {

    /**
     * These defaults are not substituted for null fields by the constructors; callers must apply
     * them when a field is absent.
     */
    public static final String DEFAULT_CLIENTKEY = "";
    public static final ByteString DEFAULT_DEVICEID = ByteString.EMPTY;
    public static final Long DEFAULT_SENTTIMESTAMP = 0L;
    public static final ByteString DEFAULT_MESSAGEIDENTIFIER = ByteString.EMPTY;
    public static final ServerMessage.StopType DEFAULT_STOP = ServerMessage.StopType.STOP;
    /**
     * No type is given for tags 1 to 3, so Wire encodes them as nested messages of the declared
     * field types.
     */
    @ProtoField(
            tag = 1
    )
    public final GlobalSettings globalSettings;
    @ProtoField(
            tag = 2
    )
    public final IosSettings iosSettings;
    @ProtoField(
            tag = 3
    )
    public final AndroidSettings androidSettings;
    @ProtoField(
            tag = 4,
            type = Datatype.STRING
    )
    public final String clientKey;
    @ProtoField(
            tag = 5,
            type = Datatype.BYTES
    )
    public final ByteString deviceId;
    /**
     * UINT64 is held in a signed Long; wire values above Long.MAX_VALUE appear negative here.
     */
    @ProtoField(
            tag = 6,
            type = Datatype.UINT64
    )
    public final Long sentTimestamp;
    @ProtoField(
            tag = 7,
            type = Datatype.BYTES
    )
    public final ByteString messageIdentifier;
    /**
     * An unset stop stays null here, even though DEFAULT_STOP is STOP, so null and STOP read
     * differently unless the default is applied.
     */
    @ProtoField(
            tag = 8,
            type = Datatype.ENUM
    )
    public final ServerMessage.StopType stop;

    public ServerMessage(GlobalSettings globalSettings, IosSettings iosSettings,
                         AndroidSettings androidSettings, String clientKey, ByteString deviceId,
                         Long sentTimestamp, ByteString messageIdentifier, ServerMessage.StopType stop) {
        this.globalSettings = globalSettings;
        this.iosSettings = iosSettings;
        this.androidSettings = androidSettings;
        this.clientKey = clientKey;
        this.deviceId = deviceId;
        this.sentTimestamp = sentTimestamp;
        this.messageIdentifier = messageIdentifier;
        this.stop = stop;
    }

    private ServerMessage(ServerMessage.Builder builder) {
        this(builder.globalSettings, builder.iosSettings, builder.androidSettings,
                builder.clientKey, builder.deviceId, builder.sentTimestamp,
                builder.messageIdentifier, builder.stop);
        // Copies the builder's unknown fields onto the message, so they are kept when the message
        // is encoded again.
        this.setBuilder(builder);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof ServerMessage)) {
            return false;
        } else {
            ServerMessage o = (ServerMessage) other;
            // Nested settings are compared with their own equals; keep this list in step with
            // hashCode and the declared fields.
            return this.equals(this.globalSettings, o.globalSettings) &&
                    this.equals(this.iosSettings, o.iosSettings) &&
                    this.equals(this.androidSettings, o.androidSettings) &&
                    this.equals(this.clientKey, o.clientKey) &&
                    this.equals(this.deviceId, o.deviceId) &&
                    this.equals(this.sentTimestamp, o.sentTimestamp) &&
                    this.equals(this.messageIdentifier, o.messageIdentifier) &&
                    this.equals(this.stop, o.stop);
        }
    }

    @Override
    public int hashCode() {
        // The cache relies on every field being final; 0 marks it as not yet computed, so a real
        // hash of 0 is recomputed on each call.
        int result = this.hashCode;
        if (result == 0) {
            result = this.globalSettings != null ? this.globalSettings.hashCode() : 0;
            result = result * 37 + (this.iosSettings != null ? this.iosSettings.hashCode() : 0);
            result = result * 37 + (this.androidSettings != null ? this.androidSettings.hashCode() : 0);
            result = result * 37 + (this.clientKey != null ? this.clientKey.hashCode() : 0);
            result = result * 37 + (this.deviceId != null ? this.deviceId.hashCode() : 0);
            result = result * 37 + (this.sentTimestamp != null ? this.sentTimestamp.hashCode() : 0);
            result = result * 37 + (this.messageIdentifier != null ? this.messageIdentifier.hashCode() : 0);
            result = result * 37 + (this.stop != null ? this.stop.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    public static final class Builder extends com.squareup.wire.Message.Builder<ServerMessage> {
        public GlobalSettings globalSettings;
        public IosSettings iosSettings;
        public AndroidSettings androidSettings;
        public String clientKey;
        public ByteString deviceId;
        public Long sentTimestamp;
        public ByteString messageIdentifier;
        public ServerMessage.StopType stop;

        public Builder() {
        }

        /**
         * Passing null yields an empty builder with all fields null.
         */
        public Builder(ServerMessage message) {
            super(message);
            if (message == null) {
            } else {
                this.globalSettings = message.globalSettings;
                this.iosSettings = message.iosSettings;
                this.androidSettings = message.androidSettings;
                this.clientKey = message.clientKey;
                this.deviceId = message.deviceId;
                this.sentTimestamp = message.sentTimestamp;
                this.messageIdentifier = message.messageIdentifier;
                this.stop = message.stop;
            }
        }

        public ServerMessage.Builder globalSettings(GlobalSettings globalSettings) {
            this.globalSettings = globalSettings;
            return this;
        }

        public ServerMessage.Builder iosSettings(IosSettings iosSettings) {
            this.iosSettings = iosSettings;
            return this;
        }

        public ServerMessage.Builder androidSettings(AndroidSettings androidSettings) {
            this.androidSettings = androidSettings;
            return this;
        }

        public ServerMessage.Builder clientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public ServerMessage.Builder deviceId(ByteString deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public ServerMessage.Builder sentTimestamp(Long sentTimestamp) {
            this.sentTimestamp = sentTimestamp;
            return this;
        }

        public ServerMessage.Builder messageIdentifier(ByteString messageIdentifier) {
            this.messageIdentifier = messageIdentifier;
            return this;
        }

        public ServerMessage.Builder stop(ServerMessage.StopType stop) {
            this.stop = stop;
            return this;
        }

        public ServerMessage build() {
            return new ServerMessage(this);
        }
    }

    /**
     * Wire numbers start at 1 and no constant uses 0; new constants need unused numbers, and
     * existing ones must keep theirs.
     */
    public enum StopType implements ProtoEnum {
        STOP(1),
        TERMINATE(2);

        private final int value;

        private StopType(int value) {
            this.value = value;
        }

        /**
         * The number written to the wire, not the ordinal: STOP has ordinal 0 but value 1, and
         * TERMINATE has ordinal 1 but value 2.
         */
        public int getValue() {
            return this.value;
        }
    }
}
