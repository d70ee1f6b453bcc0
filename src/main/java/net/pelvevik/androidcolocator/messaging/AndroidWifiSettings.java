package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Android wifi settings
 */
public final class AndroidWifiSettings extends Message {

  /**
   * Defaults apply when the matching field is null, meaning unset on the wire.
   */
  public static final Boolean DEFAULT_ENABLED = false;
  /**
   * Configures time in milliseconds to check WiFi scan. On Android 9 and up, there is a limit of
   * 30 scans in 120 seconds. Specify a value of 2000ms or higher in this field
   */
  public static final Long DEFAULT_INTERVAL = 0L;
  public static final String DEFAULT_STATE = "";
  public static final Boolean DEFAULT_RTTENABLED = false;
  public static final Long DEFAULT_RTTINTERVAL = 0L;
  @ProtoField(tag = 1, type = Message.Datatype.BOOL)
  public final Boolean enabled;
  /**
   * Unsigned 64-bit in milliseconds, held in a signed Long. The constructor stores it as given, so
   * the 2000 ms floor described above is not checked here.
   */
  @ProtoField(tag = 2, type = Message.Datatype.UINT64)
  public final Long interval;
  /**
   * Free-form string, stored and compared as given.
   */
  @ProtoField(tag = 3, type = Message.Datatype.STRING)
  public final String state;
  /**
   * Enables distance between WiFi routers and phone using RTT
   */
  @ProtoField(tag = 4, type = Message.Datatype.BOOL)
  public final Boolean rttEnabled;
  /**
   * Specifies the minimum interval in ms between two RTT measurements, to prevent an overload
   */
  @ProtoField(tag = 5, type = Message.Datatype.UINT64)
  public final Long rttInterval;

  /**
   * Every field may be null, and null means unset.
   */
  public AndroidWifiSettings(Boolean enabled, Long interval, String state, Boolean rttEnabled, Long rttInterval) {
    this.enabled = enabled;
    this.interval = interval;
    this.state = state;
    this.rttEnabled = rttEnabled;
    this.rttInterval = rttInterval;
  }

  /**
   * Fields are taken from the builder before the builder is passed to the base class.
   */
  private AndroidWifiSettings(Builder builder) {
    this(builder.enabled, builder.interval, builder.state, builder.rttEnabled, builder.rttInterval);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AndroidWifiSettings)) return false;
    AndroidWifiSettings o = (AndroidWifiSettings) other;
    // Two messages are equal only when all five fields match, with null equal only to null.
    return equals(enabled, o.enabled)
        && equals(interval, o.interval)
        && equals(state, o.state)
        && equals(rttEnabled, o.rttEnabled)
        && equals(rttInterval, o.rttInterval);
  }

  @Override
  public int hashCode() {
    // Folds the five fields with multiplier 37, using 0 for null. A result of 0 is recomputed on
    // every call because 0 means not cached.
    int result = hashCode;
    if (result == 0) {
      result = enabled != null ? enabled.hashCode() : 0;
      result = result * 37 + (interval != null ? interval.hashCode() : 0);
      result = result * 37 + (state != null ? state.hashCode() : 0);
      result = result * 37 + (rttEnabled != null ? rttEnabled.hashCode() : 0);
      result = result * 37 + (rttInterval != null ? rttInterval.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AndroidWifiSettings> {

    public Boolean enabled;
    /**
     * Configures time in milliseconds to check WiFi scan. On Android 9 and up, there is a limit of
     * 30 scans in 120 seconds. Specify a value of 2000ms or higher in this field
     */
    public Long interval;
    public String state;
    /**
     * Enables distance between WiFi routers and phone using RTT
     */
    public Boolean rttEnabled;
    /**
     * Specifies the minimum interval in ms between two RTT measurements, to prevent an overload
     */
    public Long rttInterval;

    public Builder() {
    }

    /**
     * Copies all five fields. A null message leaves the builder empty.
     */
    public Builder(AndroidWifiSettings message) {
      super(message);
      if (message == null) return;
      this.enabled = message.enabled;
      this.interval = message.interval;
      this.state = message.state;
      this.rttEnabled = message.rttEnabled;
      this.rttInterval = message.rttInterval;
    }

    public Builder enabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    /**
     * Configures time in milliseconds to check WiFi scan. On Android 9 and up, there is a limit of
     * 30 scans in 120 seconds. Specify a value of 2000ms or higher in this field
     */
    public Builder interval(Long interval) {
      this.interval = interval;
      return this;
    }

    public Builder state(String state) {
      this.state = state;
      return this;
    }

    /**
     * Enables distance between WiFi routers and phone using RTT
     */
    public Builder rttEnabled(Boolean rttEnabled) {
      this.rttEnabled = rttEnabled;
      return this;
    }

    /**
     * Specifies the minimum interval in ms between two RTT measurements, to prevent an overload
     */
    public Builder rttInterval(Long rttInterval) {
      this.rttInterval = rttInterval;
      return this;
    }

    @Override
    public AndroidWifiSettings build() {
      return new AndroidWifiSettings(this);
    }
  }
}
