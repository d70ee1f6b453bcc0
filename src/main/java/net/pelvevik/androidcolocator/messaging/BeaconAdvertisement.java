/*
 * Defines an immutable protobuf message, encoded by the Wire library, with eight fields: a
 * BeaconRegion, frequency and power levels from two nested enums, on and off periods, a start
 * time, a repeat flag and a nested EID message. Callers either pass all eight values to the public
 * constructor, or fill a Builder and call build(), which goes through the private constructor.
 * equals and hashCode both cover all eight fields. The hash is cached in the inherited hashCode
 * field once it has been computed as nonzero.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class BeaconAdvertisement extends Message {

  /**
   * Default values for fields that arrive null. Neither constructor applies them, so a field left
   * unset stays null in the message.
   */
  public static final BeaconAdvertisement.Frequency DEFAULT_FREQUENCY = BeaconAdvertisement.Frequency.LOW_FREQUENCY;
  public static final BeaconAdvertisement.Power DEFAULT_POWER = BeaconAdvertisement.Power.ULTRALOW_POWER;
  public static final Long DEFAULT_ONPERIOD = Long.valueOf(0L);
  public static final Long DEFAULT_OFFPERIOD = Long.valueOf(0L);
  public static final Long DEFAULT_STARTTIME = Long.valueOf(0L);
  public static final Boolean DEFAULT_REPEAT = Boolean.valueOf(false);

  /**
   * Tag numbers, not declaration order, fix where each field sits in the encoding. Changing a tag
   * stops data encoded earlier from decoding into the same field.
   */
  @ProtoField(
          tag = 1
  )
  public final BeaconRegion identifier;

  @ProtoField(
          tag = 2,
          type = Datatype.ENUM
  )
  public final BeaconAdvertisement.Frequency frequency;

  @ProtoField(
          tag = 3,
          type = Datatype.ENUM
  )
  public final BeaconAdvertisement.Power power;

  /**
   * UINT64 is held in a signed Java Long, so an encoded value above Long.MAX_VALUE reads back as
   * negative. The same holds for offPeriod and startTime.
   */
  @ProtoField(
          tag = 4,
          type = Datatype.UINT64
  )
  public final Long onPeriod;

  @ProtoField(
          tag = 5,
          type = Datatype.UINT64
  )
  public final Long offPeriod;

  @ProtoField(
          tag = 6,
          type = Datatype.UINT64
  )
  public final Long startTime;

  @ProtoField(
          tag = 7,
          type = Datatype.BOOL
  )
  public final Boolean repeat;

  @ProtoField(
          tag = 8
  )
  public final EID eid;

  /**
   * Stores each argument exactly as given, nulls included, with no validation or defaulting.
   */
  public BeaconAdvertisement(BeaconRegion identifier, BeaconAdvertisement.Frequency frequency, BeaconAdvertisement.Power power, Long onPeriod, Long offPeriod, Long startTime, Boolean repeat, EID eid) {
    this.identifier = identifier;
    this.frequency = frequency;
    this.power = power;
    this.onPeriod = onPeriod;
    this.offPeriod = offPeriod;
    this.startTime = startTime;
    this.repeat = repeat;
    this.eid = eid;
  }

  /**
   * Reached only from Builder.build(). It copies the eight builder fields through the public
   * constructor, then hands the builder to the Message base class via setBuilder.
   */
  private BeaconAdvertisement(BeaconAdvertisement.Builder builder) {
    this(builder.identifier, builder.frequency, builder.power, builder.onPeriod, builder.offPeriod, builder.startTime, builder.repeat, builder.eid);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof BeaconAdvertisement)) {
      return false;
    } else {
      BeaconAdvertisement o = (BeaconAdvertisement)other;
      // Compares the fields pairwise with the inherited two-argument equals helper. Evaluation
      // stops at the first field that differs.
      return this.equals(this.identifier, o.identifier) && this.equals(this.frequency, o.frequency) && this.equals(this.power, o.power) && this.equals(this.onPeriod, o.onPeriod) && this.equals(this.offPeriod, o.offPeriod) && this.equals(this.startTime, o.startTime) && this.equals(this.repeat, o.repeat) && this.equals(this.eid, o.eid);
    }
  }

  /**
   * A cached value of 0 means the hash has not been computed yet. A message whose hash really is 0
   * is recomputed on every call, which gives the same result each time. Null fields contribute 0,
   * and each step multiplies the running value by 37 before adding the next field's hash.
   */
  public int hashCode() {
    int result = this.hashCode;
    if(result == 0) {
      result = this.identifier != null?this.identifier.hashCode():0;
      result = result * 37 + (this.frequency != null?this.frequency.hashCode():0);
      result = result * 37 + (this.power != null?this.power.hashCode():0);
      result = result * 37 + (this.onPeriod != null?this.onPeriod.hashCode():0);
      result = result * 37 + (this.offPeriod != null?this.offPeriod.hashCode():0);
      result = result * 37 + (this.startTime != null?this.startTime.hashCode():0);
      result = result * 37 + (this.repeat != null?this.repeat.hashCode():0);
      result = result * 37 + (this.eid != null?this.eid.hashCode():0);
      this.hashCode = result;
    }

    return result;
  }

  /**
   * Mutable staging area with public fields. Each setter returns this so calls can be chained.
   * Nothing is validated, so build() accepts any combination of nulls.
   */
  public static final class Builder extends com.squareup.wire.Message.Builder<BeaconAdvertisement> {
    public BeaconRegion identifier;
    public BeaconAdvertisement.Frequency frequency;
    public BeaconAdvertisement.Power power;
    public Long onPeriod;
    public Long offPeriod;
    public Long startTime;
    public Boolean repeat;
    public EID eid;

    public Builder() {
    }

    /**
     * A null message yields an empty builder. Otherwise every field is assigned by reference, so
     * nested messages such as identifier and eid are shared with the source message.
     */
    public Builder(BeaconAdvertisement message) {
      super(message);
      if(message != null) {
        this.identifier = message.identifier;
        this.frequency = message.frequency;
        this.power = message.power;
        this.onPeriod = message.onPeriod;
        this.offPeriod = message.offPeriod;
        this.startTime = message.startTime;
        this.repeat = message.repeat;
        this.eid = message.eid;
      }
    }

    public BeaconAdvertisement.Builder identifier(BeaconRegion identifier) {
      this.identifier = identifier;
      return this;
    }

    public BeaconAdvertisement.Builder frequency(BeaconAdvertisement.Frequency frequency) {
      this.frequency = frequency;
      return this;
    }

    public BeaconAdvertisement.Builder power(BeaconAdvertisement.Power power) {
      this.power = power;
      return this;
    }

    public BeaconAdvertisement.Builder onPeriod(Long onPeriod) {
      this.onPeriod = onPeriod;
      return this;
    }

    public BeaconAdvertisement.Builder offPeriod(Long offPeriod) {
      this.offPeriod = offPeriod;
      return this;
    }

    public BeaconAdvertisement.Builder startTime(Long startTime) {
      this.startTime = startTime;
      return this;
    }

    public BeaconAdvertisement.Builder repeat(Boolean repeat) {
      this.repeat = repeat;
      return this;
    }

    public BeaconAdvertisement.Builder eid(EID eid) {
      this.eid = eid;
      return this;
    }

    public BeaconAdvertisement build() {
      return new BeaconAdvertisement(this);
    }
  }

  /**
   * The number given to each constant and returned by getValue is the value encoded for ENUM
   * fields. Here 0–3 happen to match declaration order, but keep the numbers stable when adding or
   * reordering constants.
   */
  public static enum Power implements ProtoEnum {
    ULTRALOW_POWER(0),
    LOW_POWER(1),
    MEDIUM_POWER(2),
    HIGH_POWER(3);

    private final int value;

    private Power(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }

  /**
   * The same numbering rule applies: encoding uses getValue (0–2), not the constant's position, so
   * renumbering breaks compatibility with data already encoded.
   */
  public static enum Frequency implements ProtoEnum {
    LOW_FREQUENCY(0),
    BALANCED_FREQUENCY(1),
    HIGH_FREQUENCY(2);

    private final int value;

    private Frequency(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }
}
