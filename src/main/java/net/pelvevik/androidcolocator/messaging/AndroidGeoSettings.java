/*
 * Holds location-update settings (minimum distance, minimum time, priority and batch time) as an
 * immutable protobuf message built with the Wire library. Callers fill a Builder, optionally
 * seeded from an existing message, and build() passes the builder's four fields to the private
 * constructor, which then hands the builder to setBuilder. equals compares all four fields, and
 * hashCode folds them together with a multiplier of 37, caching the result in the inherited
 * hashCode field. Priority maps each accuracy mode to the number carried in the encoded message.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

/**
 * Android geo settings
 */
public final class AndroidGeoSettings extends Message {

  /**
   * The DEFAULT_ constants are never applied by the constructors; a field left unset stays null,
   * and readers must substitute these values themselves.
   */
  public static final Integer DEFAULT_MINDISTANCE = 0;
  public static final Long DEFAULT_MINTIME = 0L;
  public static final Priority DEFAULT_PRIORITY = Priority.HIGH_ACCURACY;
  public static final Long DEFAULT_BATCHTIME = 0L;
  /**
   * UINT32 is carried in a Java Integer, so values above Integer.MAX_VALUE would read as negative
   * numbers.
   */
  @ProtoField(tag = 1, type = Message.Datatype.UINT32)
  public final Integer minDistance;
  @ProtoField(tag = 2, type = Message.Datatype.UINT64)
  public final Long minTime;
  @ProtoField(tag = 3, type = Message.Datatype.ENUM)
  public final Priority priority;
  /**
   * Configures time in milliseconds for app to wait before attempting to sent the next server update
   */
  @ProtoField(tag = 4, type = Message.Datatype.UINT64)
  public final Long batchTime;

  public AndroidGeoSettings(Integer minDistance, Long minTime, Priority priority, Long batchTime) {
    this.minDistance = minDistance;
    this.minTime = minTime;
    this.priority = priority;
    this.batchTime = batchTime;
  }

  private AndroidGeoSettings(Builder builder) {
    this(builder.minDistance, builder.minTime, builder.priority, builder.batchTime);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AndroidGeoSettings)) return false;
    AndroidGeoSettings o = (AndroidGeoSettings) other;
    return equals(minDistance, o.minDistance)
        && equals(minTime, o.minTime)
        && equals(priority, o.priority)
        && equals(batchTime, o.batchTime);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // Zero marks "not yet computed", so a hash that really works out to 0 is recomputed on every
    // call. For example, minDistance 5 with the other fields null gives 5, then 185, 6845 and
    // finally 253265.
    if (result == 0) {
      result = minDistance != null ? minDistance.hashCode() : 0;
      result = result * 37 + (minTime != null ? minTime.hashCode() : 0);
      result = result * 37 + (priority != null ? priority.hashCode() : 0);
      result = result * 37 + (batchTime != null ? batchTime.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AndroidGeoSettings> {

    public Integer minDistance;
    public Long minTime;
    public Priority priority;
    /**
     * Configures time in milliseconds for app to wait before attempting to sent the next server update
     */
    public Long batchTime;

    public Builder() {
    }

    public Builder(AndroidGeoSettings message) {
      super(message);
      // Passing null gives an empty builder rather than failing, because the early return skips
      // the field copies.
      if (message == null) return;
      this.minDistance = message.minDistance;
      this.minTime = message.minTime;
      this.priority = message.priority;
      this.batchTime = message.batchTime;
    }

    public Builder minDistance(Integer minDistance) {
      this.minDistance = minDistance;
      return this;
    }

    public Builder minTime(Long minTime) {
      this.minTime = minTime;
      return this;
    }

    public Builder priority(Priority priority) {
      this.priority = priority;
      return this;
    }

    /**
     * Configures time in milliseconds for app to wait before attempting to sent the next server update
     */
    public Builder batchTime(Long batchTime) {
      this.batchTime = batchTime;
      return this;
    }

    @Override
    public AndroidGeoSettings build() {
      return new AndroidGeoSettings(this);
    }
  }

  /**
   * getValue returns each constant's number, and that number is what the encoded message carries,
   * so the numbers must stay fixed once messages are exchanged.
   */
  public enum Priority implements ProtoEnum {
    /**
     * Uses GPS and WiFi
     */
    HIGH_ACCURACY(0),
    /**
     * Only WiFi
     */
    BALANCED_POWER_ACCURACY(1),
    /**
     * Only Cellular
     */
    LOW_POWER(2),
    /**
     * Passive Logic
     */
    NO_POWER(3);

    private final int value;

    private Priority(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }
  }
}
