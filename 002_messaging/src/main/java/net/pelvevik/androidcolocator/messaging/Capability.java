package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Immutable Wire message; every field stays null unless set, and null means the field is absent on
 * the wire.
 */
public final class Capability extends Message {

    /**
     * The DEFAULT_* constants are never applied by the constructors; a reader of an unset field
     * gets null and must fall back to these itself.
     */
    public static final Boolean DEFAULT_HASBLE = false;
    public static final Boolean DEFAULT_CANADVERTISE = false;
    public static final Boolean DEFAULT_ISBTON = false;
    public static final Boolean DEFAULT_HASLOCATIONPERMISSION = false;
    public static final Boolean DEFAULT_ISGPSON = false;
    public static final Boolean DEFAULT_FOREGROUNDSERVICE = false;
    public static final Long DEFAULT_EXPIRYTIME = 0L;
    public static final Boolean DEFAULT_RTT = false;
    /**
     * Tag numbers identify fields on the wire; renumbering or reusing one breaks decoding of
     * messages from peers built with the old layout.
     */
    @ProtoField(
            tag = 1,
            type = Message.Datatype.BOOL
    )
    public final Boolean hasBle;
    @ProtoField(
            tag = 2,
            type = Message.Datatype.BOOL
    )
    public final Boolean canAdvertise;
    @ProtoField(
            tag = 3,
            type = Message.Datatype.BOOL
    )
    public final Boolean isBTOn;
    @ProtoField(
            tag = 4,
            type = Message.Datatype.BOOL
    )
    public final Boolean hasLocationPermission;
    @ProtoField(
            tag = 5,
            type = Message.Datatype.BOOL
    )
    public final Boolean isGPSOn;
    @ProtoField(
            tag = 6,
            type = Message.Datatype.BOOL
    )
    public final Boolean foregroundService;
    /**
     * UINT64 is held in a signed Long, so wire values above Long.MAX_VALUE read back as negative
     * numbers.
     */
    @ProtoField(
            tag = 7,
            type = Message.Datatype.UINT64
    )
    public final Long expiryTime;
    @ProtoField(
            tag = 8,
            type = Message.Datatype.BOOL
    )
    public final Boolean rtt;

    public Capability(Boolean hasBle, Boolean canAdvertise, Boolean isBTOn,
                      Boolean hasLocationPermission, Boolean isGPSOn, Boolean foregroundService,
                      Long expiryTime, Boolean rtt) {
        this.hasBle = hasBle;
        this.canAdvertise = canAdvertise;
        this.isBTOn = isBTOn;
        this.hasLocationPermission = hasLocationPermission;
        this.isGPSOn = isGPSOn;
        this.foregroundService = foregroundService;
        this.expiryTime = expiryTime;
        this.rtt = rtt;
    }

    private Capability(Capability.Builder builder) {
        this(builder.hasBle, builder.canAdvertise, builder.isBTOn,
                builder.hasLocationPermission, builder.isGPSOn, builder.foregroundService,
                builder.expiryTime, builder.rtt);
        // Hands the builder's unknown fields to the message, so fields this class does not declare
        // survive a decode and re-encode.
        this.setBuilder(builder);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Capability)) {
            return false;
        } else {
            Capability o = (Capability) other;

            // Compares every declared field in tag order; a field added to the class must be added
            // here and in hashCode.
            return this.equals(this.hasBle, o.hasBle) &&
                    this.equals(this.canAdvertise, o.canAdvertise) &&
                    this.equals(this.isBTOn, o.isBTOn) &&
                    this.equals(this.hasLocationPermission, o.hasLocationPermission) &&
                    this.equals(this.isGPSOn, o.isGPSOn) &&
                    this.equals(this.foregroundService, o.foregroundService) &&

                    this.equals(this.expiryTime, o.expiryTime) &&
                    this.equals(this.rtt, o.rtt);
        }
    }

    public int hashCode() {
        // The hash is cached in the inherited field, which is valid only because all fields are
        // final; 0 means not yet computed.
        int result = this.hashCode;
        // A message whose real hash is 0, such as one with every field null, is recomputed on each
        // call.
        if (result == 0) {
            // Each unset field counts as 0. With only rtt set to true, the result is
            // Boolean.TRUE.hashCode() = 1231.
            result = this.hasBle != null ? this.hasBle.hashCode() : 0;
            result = result * 37 + (this.canAdvertise != null ? this.canAdvertise.hashCode() : 0);
            result = result * 37 + (this.isBTOn != null ? this.isBTOn.hashCode() : 0);
            result = result * 37 + (this.hasLocationPermission != null ? this.hasLocationPermission.hashCode() : 0);
            result = result * 37 + (this.isGPSOn != null ? this.isGPSOn.hashCode() : 0);
            result = result * 37 + (this.foregroundService != null ? this.foregroundService.hashCode() : 0);

            result = result * 37 + (this.expiryTime != null ? this.expiryTime.hashCode() : 0);
            result = result * 37 + (this.rtt != null ? this.rtt.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    public static final class Builder extends Message.Builder<Capability> {
        public Boolean hasBle;
        public Boolean canAdvertise;
        public Boolean isBTOn;
        public Boolean hasLocationPermission;
        public Boolean isGPSOn;
        public Boolean foregroundService;
        public Long expiryTime;
        public Boolean rtt;

        public Builder() {
        }

        public Builder(Capability message) {
            super(message);
            // A null message leaves every builder field null.
            if (message == null) {
            } else {
                this.hasBle = message.hasBle;
                this.canAdvertise = message.canAdvertise;
                this.isBTOn = message.isBTOn;
                this.hasLocationPermission = message.hasLocationPermission;
                this.isGPSOn = message.isGPSOn;
                this.foregroundService = message.foregroundService;
                this.expiryTime = message.expiryTime;
                this.rtt = message.rtt;
            }
        }

        public Capability.Builder hasBle(Boolean hasBle) {
            this.hasBle = hasBle;
            return this;
        }

        public Capability.Builder canAdvertise(Boolean canAdvertise) {
            this.canAdvertise = canAdvertise;
            return this;
        }

        public Capability.Builder isBTOn(Boolean isBTOn) {
            this.isBTOn = isBTOn;
            return this;
        }

        public Capability.Builder hasLocationPermission(Boolean hasLocationPermission) {
            this.hasLocationPermission = hasLocationPermission;
            return this;
        }

        public Capability.Builder isGPSOn(Boolean isGPSOn) {
            this.isGPSOn = isGPSOn;
            return this;
        }

        public Capability.Builder foregroundService(Boolean foregroundService) {
            this.foregroundService = foregroundService;
            return this;
        }

        public Capability.Builder expiryTime(Long expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        public Capability.Builder rtt(Boolean rtt) {
            this.rtt = rtt;
            return this;
        }

        /**
         * There are no required fields, so build never rejects a builder; unset fields come out
         * null.
         */
        public Capability build() {
            return new Capability(this);
        }
    }
}
