/*
 * Pairs one Wi-Fi access point, embedded as a nested WifiMessage, with a distance, its standard
 * deviation, and counts of attempted and successful measurements. Together these form an immutable
 * Wire protocol-buffer message. Builder collects values, and build() hands them to the private
 * constructor, which forwards to the public constructor and then attaches the builder to the
 * Message base. equals and hashCode include the nested WifiMessage, so they also cover its nine
 * fields.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class WifiRTTMessage extends Message {

    /**
     * These defaults apply to the numeric fields only, and nothing here substitutes them for null.
     */
    public static final Integer DEFAULT_DISTANCE = 0;
    public static final Integer DEFAULT_DISTANCESTDDEV = 0;
    public static final Integer DEFAULT_ATTEMPTEDMEASUREMENTS = 0;
    public static final Integer DEFAULT_SUCCESSFULMEASUREMENTS = 0;

    /**
     * No type is given because the field's class, WifiMessage, makes it an embedded message. Its
     * tags are numbered separately, so both messages can use tag 1.
     */
    @ProtoField(
            tag = 1
    )
    public final WifiMessage accessPoint;

    /**
     * This field is signed int32, while the two counts below are uint32 held in a signed Integer,
     * so counts above Integer.MAX_VALUE read as negative.
     */
    @ProtoField(
            tag = 2,
            type = Datatype.INT32
    )
    public final Integer distance;

    @ProtoField(
            tag = 3,
            type = Datatype.INT32
    )
    public final Integer distanceStdDev;

    @ProtoField(
            tag = 4,
            type = Datatype.UINT32
    )
    public final Integer attemptedMeasurements;

    @ProtoField(
            tag = 5,
            type = Datatype.UINT32
    )
    public final Integer successfulMeasurements;

    public WifiRTTMessage(WifiMessage accessPoint, Integer distance, Integer distanceStdDev,
                          Integer attemptedMeasurements, Integer successfulMeasurements) {
        this.accessPoint = accessPoint;
        this.distance = distance;
        this.distanceStdDev = distanceStdDev;
        this.attemptedMeasurements = attemptedMeasurements;
        this.successfulMeasurements = successfulMeasurements;
    }

    /**
     * The assignments through this(...) must precede setBuilder, as Java requires. This
     * constructor is reached only from build().
     */
    private WifiRTTMessage(WifiRTTMessage.Builder builder) {
        this(builder.accessPoint, builder.distance, builder.distanceStdDev, builder.attemptedMeasurements, builder.successfulMeasurements);
        this.setBuilder(builder);
    }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if (!(other instanceof WifiRTTMessage)) {
            return false;
        } else {
            WifiRTTMessage o = (WifiRTTMessage)other;
            // A match requires the nested access points to be equal as well as the four numbers,
            // so results for different access points never compare equal.
            return equals(this.accessPoint, o.accessPoint) && equals(this.distance, o.distance) &&
                    equals(this.distanceStdDev, o.distanceStdDev) && equals(this.attemptedMeasurements, o.attemptedMeasurements) &&
                    equals(this.successfulMeasurements, o.successfulMeasurements);
        }
    }

    public int hashCode() {
        // The hash is cached while non-zero. Example with only distance = 3: accessPoint gives 0,
        // then 3, 111, 4107 and finally 151959, each step multiplying by 37 and adding the next
        // field's hash or 0 for null.
        int result = this.hashCode;
        if(result == 0) {
            result = this.accessPoint != null ? this.accessPoint.hashCode() : 0;
            result = result * 37 + (this.distance != null ? this.distance.hashCode() : 0);
            result = result * 37 + (this.distanceStdDev != null ? this.distanceStdDev.hashCode() : 0);
            result = result * 37 + (this.attemptedMeasurements != null ? this.attemptedMeasurements.hashCode() : 0);
            result = result * 37 + (this.successfulMeasurements != null ? this.successfulMeasurements.hashCode() : 0);
            this.hashCode = result;
        }
        return result;
    }

    /**
     * The builder is mutable and unsynchronized. accessPoint keeps a reference to an already-built
     * WifiMessage, whose fields are final, so one access point can be shared by several results.
     */
    public static final class Builder extends Message.Builder<WifiRTTMessage> {

        public WifiMessage accessPoint;

        public Integer distance;

        public Integer distanceStdDev;

        public Integer attemptedMeasurements;

        public Integer successfulMeasurements;

        public Builder() { }

        /**
         * super(message) runs first as Java requires. A null message leaves all five fields null.
         */
        public Builder(WifiRTTMessage message) {
            super(message);
            if(message == null) {
                return;
            }
            this.accessPoint = message.accessPoint;
            this.distance = message.distance;
            this.distanceStdDev = message.distanceStdDev;
            this.attemptedMeasurements = message.attemptedMeasurements;
            this.successfulMeasurements = message.successfulMeasurements;
        }

        public WifiRTTMessage.Builder accessPoint(WifiMessage accessPoint) {
            this.accessPoint = accessPoint;
            return this;
        }

        public WifiRTTMessage.Builder distance(Integer distance) {
            this.distance = distance;
            return this;
        }

        public WifiRTTMessage.Builder distanceStdDev(Integer distanceStdDev) {
            this.distanceStdDev = distanceStdDev;
            return this;
        }

        public WifiRTTMessage.Builder attemptedMeasurements(Integer attemptedMeasurements) {
            this.attemptedMeasurements = attemptedMeasurements;
            return this;
        }

        public WifiRTTMessage.Builder successfulMeasurements(Integer successfulMeasurements) {
            this.successfulMeasurements = successfulMeasurements;
            return this;
        }

        public WifiRTTMessage build() {
            return new WifiRTTMessage(this);
        }
    }

}
