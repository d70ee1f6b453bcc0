package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

/**
 * Android settings
 */
public final class AndroidBeaconSettings extends Message {

  /**
   * Used when no advertisements are present, so readers get an empty list rather than null.
   */
  public static final List<BeaconAdvertisement> DEFAULT_ADVERTISEMENTS = Collections.emptyList();
  /**
   * Configures the multiple IBeacon advertisements to simulate in this app.
   * If you wish to simulate more than 1 beacon then you will find that some android devices will not
   * find IBeacons in the foreground. But Service interface!IBeaconService will still run a background
   * scanning process that will periodically find the beacons. Therefore to catch the beacons more effectively you
   * should run your application as a service and continuously monitor for beacons.
   */
  @ProtoField(tag = 1, label = Message.Label.REPEATED, messageType = BeaconAdvertisement.class)
  public final List<BeaconAdvertisement> advertisements;

  /**
   * Field numbers are wire tags. Changing one breaks decoding of messages encoded with the old
   * number.
   */
  @ProtoField(tag = 3)
  public final BeaconRanging ranging;

  public AndroidBeaconSettings(List<BeaconAdvertisement> advertisements, BeaconRanging ranging) {
    // Stores an immutable copy, so later changes to the caller's list do not alter this message.
    this.advertisements = immutableCopyOf(advertisements);
    this.ranging = ranging;
  }

  private AndroidBeaconSettings(Builder builder) {
    this(builder.advertisements, builder.ranging);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AndroidBeaconSettings)) return false;
    AndroidBeaconSettings o = (AndroidBeaconSettings) other;
    return equals(advertisements, o.advertisements)
        && equals(ranging, o.ranging);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // A null list starts the hash at 1. An empty list's hashCode() is also 1, so null and empty
      // contribute the same value.
      result = advertisements != null ? advertisements.hashCode() : 1;
      result = result * 37 + (ranging != null ? ranging.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AndroidBeaconSettings> {

    public List<BeaconAdvertisement> advertisements;

    public BeaconRanging ranging;

    public Builder() {
    }

    public Builder(AndroidBeaconSettings message) {
      super(message);
      if (message == null) return;
      // The builder gets its own copy of the list, so editing it cannot change the source message.
      this.advertisements = copyOf(message.advertisements);
      this.ranging = message.ranging;
    }

    /**
     * Configures the multiple IBeacon advertisements to simulate in this app.
     * If you wish to simulate more than 1 beacon then you will find that some android devices will not
     * find IBeacons in the foreground. But Service interface!IBeaconService will still run a background
     * scanning process that will periodically find the beacons. Therefore to catch the beacons more effectively you
     * should run your application as a service and continuously monitor for beacons.
     */
    public Builder advertisements(List<BeaconAdvertisement> advertisements) {
      // The list is checked for null elements before it is stored.
      this.advertisements = checkForNulls(advertisements);
      return this;
    }

    public Builder ranging(BeaconRanging ranging) {
      this.ranging = ranging;
      return this;
    }

    @Override
    public AndroidBeaconSettings build() {
      return new AndroidBeaconSettings(this);
    }
  }
}
