/*
 * Holds a device's reported feature and state flags plus an expiry time as an immutable Wire
 * protobuf message. Values come in through the public constructor or through the nested Builder,
 * whose setters fill public fields that build() passes to the private constructor. equals and
 * hashCode compare and hash all eight fields in tag order. Unset fields stay null, because nothing
 * here substitutes the DEFAULT_ constants.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class Capability extends Message {

  /**
   * Defaults for each field when it is absent from the wire. The constructors never apply them, so
   * a caller reading an unset field gets null and must fall back to these itself.
   */
  public static final Boolean DEFAULT_HASBLE = false;
  public static final Boolean DEFAULT_CANADVERTISE = false;
  public static final Boolean DEFAULT_ISBTON = false;
  public static final Boolean DEFAULT_HASLOCATIONPERMISSION = false;
  public static final Boolean DEFAULT_ISGPSON = false;
  public static final Boolean DEFAULT_FOREGROUNDSERVICE = false;
  public static final Long DEFAULT_EXPIRYTIME = 0L;
  public static final Boolean DEFAULT_RTT = false;

  @ProtoField(tag = 1, type = Message.Datatype.BOOL)
  public final Boolean hasBle;

  @ProtoField(tag = 2, type = Message.Datatype.BOOL)
  public final Boolean canAdvertise;

  @ProtoField(tag = 3, type = Message.Datatype.BOOL)
  public final Boolean isBTOn;

  @ProtoField(tag = 4, type = Message.Datatype.BOOL)
  public final Boolean hasLocationPermission;

  @ProtoField(tag = 5, type = Message.Datatype.BOOL)
  public final Boolean isGPSOn;

  @ProtoField(tag = 6, type = Message.Datatype.BOOL)
  public final Boolean foregroundService;

  /**
   * Tag 7 is an unsigned 64-bit value held in a signed Long, so any value above Long.MAX_VALUE
   * shows up here as a negative number.
   */
  @ProtoField(tag = 7, type = Message.Datatype.UINT64)
  public final Long expiryTime;

  @ProtoField(tag = 8, type = Message.Datatype.BOOL)
  public final Boolean rtt;

  /**
   * Stores each argument as given, nulls included. Parameters follow tags 1 to 8, so swapping two
   * adjacent Boolean arguments compiles without complaint.
   */
  public Capability(Boolean hasBle, Boolean canAdvertise, Boolean isBTOn, Boolean hasLocationPermission, Boolean isGPSOn, Boolean foregroundService, Long expiryTime, Boolean rtt) {
    this.hasBle = hasBle;
    this.canAdvertise = canAdvertise;
    this.isBTOn = isBTOn;
    this.hasLocationPermission = hasLocationPermission;
    this.isGPSOn = isGPSOn;
    this.foregroundService = foregroundService;
    this.expiryTime = expiryTime;
    this.rtt = rtt;
  }

  /**
   * Java requires this(...) to come first, so every field is set before setBuilder hands the
   * builder to the Message base class.
   */
  private Capability(Builder builder) {
    this(builder.hasBle, builder.canAdvertise, builder.isBTOn, builder.hasLocationPermission, builder.isGPSOn, builder.foregroundService, builder.expiryTime, builder.rtt);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Capability)) return false;
    Capability o = (Capability)other;
    // Uses the base class's two-argument equals for each field and stops at the first mismatch. A
    // field that is null on both sides counts as equal.
    return equals(hasBle, o.hasBle)
            && equals(canAdvertise, o.canAdvertise)
            && equals(isBTOn, o.isBTOn)
            && equals(hasLocationPermission, o.hasLocationPermission)
            && equals(isGPSOn, o.isGPSOn)
            && equals(foregroundService, o.foregroundService)
            && equals(expiryTime, o.expiryTime)
            && equals(rtt, o.rtt);
  }

  @Override
  public int hashCode() {
    // The result is cached in the base class's hashCode field, where zero means not yet computed,
    // so a message whose hash truly comes to zero is rehashed on every call. A null field adds
    // zero, and each step multiplies the running value by 37 before adding the next field's hash.
    int result = hashCode;
    if (result == 0) {
      result = hasBle != null ? hasBle.hashCode() : 0;
      result = result * 37 + (canAdvertise != null ? canAdvertise.hashCode() : 0);
      result = result * 37 + (isBTOn != null ? isBTOn.hashCode() : 0);
      result = result * 37 + (hasLocationPermission != null ? hasLocationPermission.hashCode() : 0);
      result = result * 37 + (isGPSOn != null ? isGPSOn.hashCode() : 0);
      result = result * 37 + (foregroundService != null ? foregroundService.hashCode() : 0);
      result = result * 37 + (expiryTime != null ? expiryTime.hashCode() : 0);
      result = result * 37 + (rtt != null ? rtt.hashCode() : 0);
      hashCode = result;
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

    /**
     * Copies every field from an existing message so that one value can be changed and a new
     * message built. super(message) runs before the null check, and a null message leaves all
     * fields null.
     */
    public Builder(Capability message) {
      super(message);
      if (message == null) return;
      this.hasBle = message.hasBle;
      this.canAdvertise = message.canAdvertise;
      this.isBTOn = message.isBTOn;
      this.hasLocationPermission = message.hasLocationPermission;
      this.isGPSOn = message.isGPSOn;
      this.foregroundService = message.foregroundService;
      this.expiryTime = message.expiryTime;
      this.rtt = message.rtt;
    }

    /**
     * Each setter stores its value, null allowed, and returns this so that calls can be chained.
     */
    public Builder hasBle(Boolean hasBle) {
      this.hasBle = hasBle;
      return this;
    }

    public Builder canAdvertise(Boolean canAdvertise) {
      this.canAdvertise = canAdvertise;
      return this;
    }

    public Builder isBTOn(Boolean isBTOn) {
      this.isBTOn = isBTOn;
      return this;
    }

    public Builder hasLocationPermission(Boolean hasLocationPermission) {
      this.hasLocationPermission = hasLocationPermission;
      return this;
    }

    public Builder isGPSOn(Boolean isGPSOn) {
      this.isGPSOn = isGPSOn;
      return this;
    }

    public Builder foregroundService(Boolean foregroundService) {
      this.foregroundService = foregroundService;
      return this;
    }

    public Builder expiryTime(Long expiryTime) {
      this.expiryTime = expiryTime;
      return this;
    }

    public Builder rtt(Boolean rtt) {
      this.rtt = rtt;
      return this;
    }

    @Override
    public Capability build() {
      // Creates a new message from the builder's current fields on each call. The fields are
      // immutable Boolean and Long objects, so later changes to the builder do not alter messages
      // already built.
      return new Capability(this);
    }
  }
}
