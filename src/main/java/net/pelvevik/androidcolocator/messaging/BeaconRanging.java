/*
 * Defines an immutable Wire protobuf message made of a maximum run time, a minimum off time, a
 * list of BeaconRegion messages, a nested BeaconFilter, and three boolean scan flags (non-beacon,
 * Eddystone, iBeacon). Values enter either through the seven-argument constructor or through a
 * Builder whose build() calls the private constructor. Only the regions list is passed through
 * immutableCopyOf; the other fields are stored as given, and any of them may be null. equals and
 * hashCode cover all seven fields, and the hash is cached after its first nonzero computation.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class BeaconRanging extends Message {

  public static final Long DEFAULT_MAXRUNTIME = Long.valueOf(0L);
  public static final Long DEFAULT_MINOFFTIME = Long.valueOf(0L);
  public static final List<BeaconRegion> DEFAULT_REGIONS = Collections.emptyList();
  /**
   * The three flag defaults are false, but the constructor stores null for unset flags. Code
   * reading these fields must handle null itself.
   */
  public static final Boolean DEFAULT_NONBEACONSCAN = Boolean.valueOf(false);
  public static final Boolean DEFAULT_EDDYSTONESCAN = Boolean.valueOf(false);
  public static final Boolean DEFAULT_IBEACONSCAN = Boolean.valueOf(false);

  /**
   * Both time fields are UINT64 in a signed Long, so encoded values above Long.MAX_VALUE read back
   * negative.
   */
  @ProtoField(
          tag = 1,
          type = Datatype.UINT64
  )
  public final Long maxRunTime;

  @ProtoField(
          tag = 2,
          type = Datatype.UINT64
  )
  public final Long minOffTime;

  @ProtoField(
          tag = 3,
          label = Label.REPEATED,
          messageType = BeaconRegion.class
  )
  public final List<BeaconRegion> regions;

  /**
   * Nested message field. equals and hashCode defer to BeaconFilter's own equals and hashCode.
   */
  @ProtoField(
          tag = 4
  )
  public final BeaconFilter filter;

  @ProtoField(
          tag = 5,
          type = Datatype.BOOL
  )
  public final Boolean nonBeaconScan;

  @ProtoField(
          tag = 6,
          type = Datatype.BOOL
  )
  public final Boolean eddystoneScan;

  @ProtoField(
          tag = 7,
          type = Datatype.BOOL
  )
  public final Boolean iBeaconScan;

  /**
   * Arguments are stored in declaration order. Only regions is passed through immutableCopyOf, and
   * none of the arguments is checked or defaulted.
   */
  public BeaconRanging(Long maxRunTime, Long minOffTime, List<BeaconRegion> regions, BeaconFilter filter, Boolean nonBeaconScan, Boolean eddystoneScan, Boolean iBeaconScan) {
    this.maxRunTime = maxRunTime;
    this.minOffTime = minOffTime;
    this.regions = immutableCopyOf(regions);
    this.filter = filter;
    this.nonBeaconScan = nonBeaconScan;
    this.eddystoneScan = eddystoneScan;
    this.iBeaconScan = iBeaconScan;
  }

  private BeaconRanging(BeaconRanging.Builder builder) {
    this(builder.maxRunTime, builder.minOffTime, builder.regions, builder.filter, builder.nonBeaconScan, builder.eddystoneScan, builder.iBeaconScan);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof BeaconRanging)) {
      return false;
    } else {
      BeaconRanging o = (BeaconRanging)other;
      return this.equals(this.maxRunTime, o.maxRunTime) && this.equals(this.minOffTime, o.minOffTime) && this.equals(this.regions, o.regions) && this.equals(this.filter, o.filter) && this.equals(this.nonBeaconScan, o.nonBeaconScan) && this.equals(this.eddystoneScan, o.eddystoneScan) && this.equals(this.iBeaconScan, o.iBeaconScan);
    }
  }

  public int hashCode() {
    int result = this.hashCode;
    if(result == 0) {
      result = this.maxRunTime != null?this.maxRunTime.hashCode():0;
      result = result * 37 + (this.minOffTime != null?this.minOffTime.hashCode():0);
      // A null list counts as 1, the same as an empty list; other null fields count as 0. Example
      // with only regions set, to an empty list: 0, 0, then 1, then 37, 1369, 50653 and finally
      // 1874161. A false flag adds 1237 instead of 0, per Boolean.hashCode.
      result = result * 37 + (this.regions != null?this.regions.hashCode():1);
      result = result * 37 + (this.filter != null?this.filter.hashCode():0);
      result = result * 37 + (this.nonBeaconScan != null?this.nonBeaconScan.hashCode():0);
      result = result * 37 + (this.eddystoneScan != null?this.eddystoneScan.hashCode():0);
      result = result * 37 + (this.iBeaconScan != null?this.iBeaconScan.hashCode():0);
      this.hashCode = result;
    }

    return result;
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<BeaconRanging> {
    public Long maxRunTime;
    public Long minOffTime;
    public List<BeaconRegion> regions;
    public BeaconFilter filter;
    public Boolean nonBeaconScan;
    public Boolean eddystoneScan;
    public Boolean iBeaconScan;

    public Builder() {
    }

    /**
     * filter is shared with the source message by reference, while regions goes through copyOf. A
     * null message gives an empty builder.
     */
    public Builder(BeaconRanging message) {
      super(message);
      if(message != null) {
        this.maxRunTime = message.maxRunTime;
        this.minOffTime = message.minOffTime;
        this.regions = BeaconRanging.copyOf(message.regions);
        this.filter = message.filter;
        this.nonBeaconScan = message.nonBeaconScan;
        this.eddystoneScan = message.eddystoneScan;
        this.iBeaconScan = message.iBeaconScan;
      }
    }

    public BeaconRanging.Builder maxRunTime(Long maxRunTime) {
      this.maxRunTime = maxRunTime;
      return this;
    }

    public BeaconRanging.Builder minOffTime(Long minOffTime) {
      this.minOffTime = minOffTime;
      return this;
    }

    /**
     * Only this setter calls checkForNulls on the list; setting the public field directly does
     * not.
     */
    public BeaconRanging.Builder regions(List<BeaconRegion> regions) {
      this.regions = Message.Builder.checkForNulls(regions);
      return this;
    }

    public BeaconRanging.Builder filter(BeaconFilter filter) {
      this.filter = filter;
      return this;
    }

    public BeaconRanging.Builder nonBeaconScan(Boolean nonBeaconScan) {
      this.nonBeaconScan = nonBeaconScan;
      return this;
    }

    public BeaconRanging.Builder eddystoneScan(Boolean eddystoneScan) {
      this.eddystoneScan = eddystoneScan;
      return this;
    }

    public BeaconRanging.Builder iBeaconScan(Boolean iBeaconScan) {
      this.iBeaconScan = iBeaconScan;
      return this;
    }

    /**
     * Routes through the private constructor, which also hands this builder to the base class via
     * setBuilder.
     */
    public BeaconRanging build() {
      return new BeaconRanging(this);
    }
  }
}
