/*
 * Defines an immutable Wire protobuf message identifying a region by a UUID string plus major and
 * minor numbers. The other messages in this package nest it: it appears as BeaconAdvertisement's
 * identifier and in the region lists of BeaconFilter, BeaconMonitoring and BeaconRanging, so its
 * equals and hashCode drive how those lists compare. A Builder gathers the three values and
 * build() passes them through the private constructor.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class BeaconRegion extends Message {

  public static final String DEFAULT_UUID = "";
  public static final Integer DEFAULT_MAJOR = Integer.valueOf(0);
  public static final Integer DEFAULT_MINOR = Integer.valueOf(0);

  @ProtoField(
          tag = 1,
          type = Datatype.STRING
  )
  public final String UUID;

  /**
   * major and minor are UINT32 held in a signed Integer, so encoded values above Integer.MAX_VALUE
   * read back negative.
   */
  @ProtoField(
          tag = 2,
          type = Datatype.UINT32
  )
  public final Integer major;

  @ProtoField(
          tag = 3,
          type = Datatype.UINT32
  )
  public final Integer minor;

  /**
   * Fields are stored as given, so any of them may be null.
   */
  public BeaconRegion(String UUID, Integer major, Integer minor) {
    this.UUID = UUID;
    this.major = major;
    this.minor = minor;
  }

  private BeaconRegion(BeaconRegion.Builder builder) {
    this(builder.UUID, builder.major, builder.minor);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof BeaconRegion)) {
      return false;
    } else {
      BeaconRegion o = (BeaconRegion)other;
      return this.equals(this.UUID, o.UUID) && this.equals(this.major, o.major) && this.equals(this.minor, o.minor);
    }
  }

  /**
   * Example: UUID null, major 1 and minor 2 give 0, then 0*37+1 = 1, then 1*37+2 = 39. The result
   * is cached unless it comes out as 0.
   */
  public int hashCode() {
    int result = this.hashCode;
    if(result == 0) {
      result = this.UUID != null?this.UUID.hashCode():0;
      result = result * 37 + (this.major != null?this.major.hashCode():0);
      result = result * 37 + (this.minor != null?this.minor.hashCode():0);
      this.hashCode = result;
    }

    return result;
  }

  public static final class Builder extends Message.Builder<BeaconRegion> {
    public String UUID;
    public Integer major;
    public Integer minor;

    public Builder() {
    }

    /**
     * A null message leaves all three fields null. Otherwise the values are copied by reference.
     */
    public Builder(BeaconRegion message) {
      super(message);
      if(message != null) {
        this.UUID = message.UUID;
        this.major = message.major;
        this.minor = message.minor;
      }
    }

    public BeaconRegion.Builder UUID(String UUID) {
      this.UUID = UUID;
      return this;
    }

    public BeaconRegion.Builder major(Integer major) {
      this.major = major;
      return this;
    }

    public BeaconRegion.Builder minor(Integer minor) {
      this.minor = minor;
      return this;
    }

    public BeaconRegion build() {
      return new BeaconRegion(this);
    }
  }
}
