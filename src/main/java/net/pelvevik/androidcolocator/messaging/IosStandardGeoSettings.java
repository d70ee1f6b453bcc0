/*
 * Describes how an iOS device should take position fixes, as an immutable Wire message with six
 * fields tagged 1 to 6: run and off times as unsigned 64-bit values, accuracy and distance as
 * zigzag-encoded signed 32-bit values, a pause flag and an activity enum. Builder gathers values,
 * and build() hands the builder to the private constructor. Builder(IosStandardGeoSettings) seeds
 * a builder from an existing message. equals compares the fields in tag order, and hashCode folds
 * them in that order with multiplier 37 and caches the result.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class IosStandardGeoSettings extends Message {

  /**
   * None of the DEFAULT_ constants is assigned by the constructor or Builder; a field left unset
   * stays null, and callers needing the default must substitute it.
   */
  public static final Long DEFAULT_MAXRUNTIME = 0L;

  public static final Long DEFAULT_MINOFFTIME = 0L;

  public static final Integer DEFAULT_DESIREDACCURACY = 0;

  public static final Integer DEFAULT_DISTANCEFILTER = 0;

  public static final Boolean DEFAULT_PAUSESUPDATES = false;

  public static final Activity DEFAULT_ACTIVITYTYPE = Activity.OTHER;

  /**
   * Maximum time the device is allowed to run, in order to make a position fix.
   */
  @ProtoField(tag = 1, type = Message.Datatype.UINT64)
  public final Long maxRunTime;

  /**
   * Minimum time where the device will be sleeping.
   */
  @ProtoField(tag = 2, type = Message.Datatype.UINT64)
  public final Long minOffTime;

  /**
   * Minimum gps standard accuracy allowed to save an position.
   */
  @ProtoField(tag = 3, type = Message.Datatype.SINT32)
  public final Integer desiredAccuracy;

  /**
   * Minimum distance between positions, before save a new one.
   */
  @ProtoField(tag = 4, type = Message.Datatype.SINT32)
  public final Integer distanceFilter;

  /**
   * True if the iOS device can pause the position updates.
   */
  @ProtoField(tag = 5, type = Message.Datatype.BOOL)
  public final Boolean pausesUpdates;

  /**
   * Type of activity used when saving a new position.
   */
  @ProtoField(tag = 6, type = Message.Datatype.ENUM)
  public final Activity activityType;

  /**
   * Stores each argument as given, nulls included, with no defaults or range checks. Tags 1 and 2
   * are UINT64 held in a signed Long, so an encoded value above Long.MAX_VALUE shows up here as
   * negative.
   */
  public IosStandardGeoSettings(Long maxRunTime, Long minOffTime, Integer desiredAccuracy,
      Integer distanceFilter, Boolean pausesUpdates, Activity activityType) {
    this.maxRunTime = maxRunTime;
    this.minOffTime = minOffTime;
    this.desiredAccuracy = desiredAccuracy;
    this.distanceFilter = distanceFilter;
    this.pausesUpdates = pausesUpdates;
    this.activityType = activityType;
  }

  private IosStandardGeoSettings(Builder builder) {
    this(builder.maxRunTime, builder.minOffTime, builder.desiredAccuracy, builder.distanceFilter,
        builder.pausesUpdates, builder.activityType);
    // Runs after the six fields are set, so the base Message can take builder-held data beyond
    // them, such as unknown fields.
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof IosStandardGeoSettings)) {
      return false;
    }
    IosStandardGeoSettings o = (IosStandardGeoSettings) other;
    return equals(maxRunTime, o.maxRunTime)
        && equals(minOffTime, o.minOffTime)
        && equals(desiredAccuracy, o.desiredAccuracy)
        && equals(distanceFilter, o.distanceFilter)
        && equals(pausesUpdates, o.pausesUpdates)
        && equals(activityType, o.activityType);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // A cached 0 means not yet computed. For example, with only activityType = OTHER set, the
    // first five fields contribute 0, then the result is 0*37 + OTHER.hashCode(). Enum hash codes
    // are identity-based, so this hash can differ between runs and must not be persisted.
    if (result == 0) {
      result = maxRunTime != null ? maxRunTime.hashCode() : 0;
      result = result * 37 + (minOffTime != null ? minOffTime.hashCode() : 0);
      result = result * 37 + (desiredAccuracy != null ? desiredAccuracy.hashCode() : 0);
      result = result * 37 + (distanceFilter != null ? distanceFilter.hashCode() : 0);
      result = result * 37 + (pausesUpdates != null ? pausesUpdates.hashCode() : 0);
      result = result * 37 + (activityType != null ? activityType.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<IosStandardGeoSettings> {

    public Long maxRunTime;
    public Long minOffTime;
    public Integer desiredAccuracy;
    public Integer distanceFilter;
    public Boolean pausesUpdates;
    public Activity activityType;

    public Builder() {
    }

    public Builder(IosStandardGeoSettings message) {
      // The base constructor runs before the null check, so a null message yields an empty builder
      // whose fields all stay null.
      super(message);
      if (message == null) {
        return;
      }
      this.maxRunTime = message.maxRunTime;
      this.minOffTime = message.minOffTime;
      this.desiredAccuracy = message.desiredAccuracy;
      this.distanceFilter = message.distanceFilter;
      this.pausesUpdates = message.pausesUpdates;
      this.activityType = message.activityType;
    }

    public Builder maxRunTime(Long maxRunTime) {
      this.maxRunTime = maxRunTime;
      return this;
    }

    public Builder minOffTime(Long minOffTime) {
      this.minOffTime = minOffTime;
      return this;
    }

    public Builder desiredAccuracy(Integer desiredAccuracy) {
      this.desiredAccuracy = desiredAccuracy;
      return this;
    }

    public Builder distanceFilter(Integer distanceFilter) {
      this.distanceFilter = distanceFilter;
      return this;
    }

    public Builder pausesUpdates(Boolean pausesUpdates) {
      this.pausesUpdates = pausesUpdates;
      return this;
    }

    public Builder activityType(Activity activityType) {
      this.activityType = activityType;
      return this;
    }

    @Override
    public IosStandardGeoSettings build() {
      return new IosStandardGeoSettings(this);
    }
  }

  /**
   * getValue() returns the number written to the wire for each constant, so OTHER encodes as 0 and
   * NAVIGATION as 3. Renumbering a constant changes what peers decode.
   */
  public enum Activity implements ProtoEnum {
    OTHER(0),
    AUTO(1),
    FITNESS(2),
    NAVIGATION(3);

    private final int value;

    private Activity(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }
  }
}
