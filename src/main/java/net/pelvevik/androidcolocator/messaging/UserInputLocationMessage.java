/*
 * Holds one immutable location record as a Wire protocol-buffer message: three geographic
 * coordinates, three x/y/z coordinates and a timestamp. Instances come from the public
 * seven-argument constructor or from Builder. Builder's build() passes the builder's current
 * values through the private constructor and then attaches the builder to the Message base. Every
 * field may be null, and equals and hashCode handle null field by field. hashCode stores its
 * result in the inherited hashCode field.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class UserInputLocationMessage extends Message {

    /**
     * These defaults are for callers to fall back on when a field is null. The constructors never
     * apply them, so an unset field stays null rather than becoming 0.
     */
    public static final Double DEFAULT_LATITUDE = 0D;
    public static final Double DEFAULT_LONGITUDE = 0D;
    public static final Double DEFAULT_ALTITUDE = 0D;
    public static final Double DEFAULT_X = 0D;
    public static final Double DEFAULT_Y = 0D;
    public static final Double DEFAULT_Z = 0D;
    public static final Long DEFAULT_TIMESTAMP = 0L;

    /**
     * Tags 1 to 7 identify each field in the encoded bytes. Renumbering or reusing a tag makes
     * already-encoded data, or a peer using the old numbering, read values into the wrong field.
     */
    @ProtoField(
            tag = 1,
            type = Datatype.DOUBLE
    )
    public final Double latitude;

    @ProtoField(
            tag = 2,
            type = Datatype.DOUBLE
    )
    public final Double longitude;

    @ProtoField(
            tag = 3,
            type = Datatype.DOUBLE
    )
    public final Double altitude;

    @ProtoField(
            tag = 4,
            type = Datatype.DOUBLE
    )
    public final Double x;

    @ProtoField(
            tag = 5,
            type = Datatype.DOUBLE
    )
    public final Double y;

    @ProtoField(
            tag = 6,
            type = Datatype.DOUBLE
    )
    public final Double z;

    /**
     * The field is declared uint64 but held in a signed Long, so wire values above Long.MAX_VALUE
     * appear here as negative numbers.
     */
    @ProtoField(
            tag = 7,
            type = Datatype.UINT64
    )
    public final Long timestamp;

    public UserInputLocationMessage(Double latitude, Double longitude, Double altitude,
                                    Double x, Double y, Double z, Long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    /**
     * Only build() reaches this constructor. Java requires this(...) to come first, so the fields
     * are assigned before setBuilder runs.
     */
    private UserInputLocationMessage(UserInputLocationMessage.Builder builder) {
        this(builder.latitude, builder.longitude, builder.altitude, builder.x, builder.y, builder.z, builder.timestamp);
        this.setBuilder(builder);
    }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if (!(other instanceof UserInputLocationMessage)) {
            return false;
        } else {
            UserInputLocationMessage o = (UserInputLocationMessage)other;
            // Two messages are equal only when all seven fields match pairwise through the base
            // class's equals helper.
            return equals(this.latitude, o.latitude) && equals(this.longitude, o.longitude) &&
                    equals(this.altitude, o.altitude) && equals(this.x, o.x) &&
                    equals(this.y, o.y) && equals(this.z, o.z) &&
                    equals(this.timestamp, o.timestamp);

        }
    }

    public int hashCode() {
        // A cached 0 means the hash is not yet computed. A hash that really comes out 0, as when
        // every field is null, is recomputed on each call.
        int result = this.hashCode;
        if(result == 0) {
            result = this.latitude != null ? this.latitude.hashCode() : 0;
            // Each step multiplies by 37 and adds the next field's hash, with null counting as 0
            // and int overflow wrapping silently. With only timestamp = 5L set, every step before
            // the last yields 0 and the result is 5.
            result = result * 37 + (this.longitude != null ? this.longitude.hashCode() : 0);
            result = result * 37 + (this.altitude != null ? this.altitude.hashCode() : 0);
            result = result * 37 + (this.x != null ? this.x.hashCode() : 0);
            result = result * 37 + (this.y != null ? this.y.hashCode() : 0);
            result = result * 37 + (this.z != null ? this.z.hashCode() : 0);
            result = result * 37 + (this.timestamp != null ? this.timestamp.hashCode() : 0);
            this.hashCode = result;
        }
        return result;
    }

    /**
     * The builder is a mutable holder of the seven fields with no synchronization. Setters return
     * the builder for chaining. build() may be called repeatedly, and each call snapshots the
     * current values into a new message.
     */
    public static final class Builder extends Message.Builder<UserInputLocationMessage> {

        public Double latitude;

        public Double longitude;

        public Double altitude;

        public Double x;

        public Double y;

        public Double z;

        public Long timestamp;

        public Builder() {
        }

        /**
         * Java requires super(message) to run first, so the null check follows it. A null message
         * leaves every field null, the same as the no-argument constructor.
         */
        public Builder(UserInputLocationMessage message) {
            super(message);
            if(message == null) {
                return;
            }
            this.latitude = message.latitude;
            this.longitude = message.longitude;
            this.altitude = message.altitude;
            this.x = message.x;
            this.y = message.y;
            this.z = message.z;
            this.timestamp = message.timestamp;
        }

        public UserInputLocationMessage.Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public UserInputLocationMessage.Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public UserInputLocationMessage.Builder altitude(Double altitude) {
            this.altitude = altitude;
            return this;
        }

        public UserInputLocationMessage.Builder x(Double x) {
            this.x = x;
            return this;
        }

        public UserInputLocationMessage.Builder y(Double y) {
            this.y = y;
            return this;
        }

        public UserInputLocationMessage.Builder z(Double z) {
            this.z = z;
            return this;
        }

        public UserInputLocationMessage.Builder timestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public UserInputLocationMessage build() {
            return new UserInputLocationMessage(this);
        }
    }

}
