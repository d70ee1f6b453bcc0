/*
 * Carries one position sample as an immutable Wire message: coordinates, altitude, two accuracies,
 * course and speed as doubles, plus a UINT64 timestamp and a mock-location flag. Declaration and
 * constructor order differ from tag order: horizontalAccuracy is tag 3, timestamp tag 4 and
 * altitude tag 5. Encoding follows the tags, while Java callers follow the constructor's parameter
 * order. Builder collects values field by field, and build() passes it to the private constructor,
 * which delegates to the public one. equals and hashCode walk the nine fields in declaration
 * order.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class LocationMessage extends Message {

  /**
   * The constructor and Builder do not fill in these defaults, so an unset field reads as null,
   * not 0.0 or false.
   */
  public static final Double DEFAULT_LATITUDE = 0.0;

  public static final Double DEFAULT_LONGITUDE = 0.0;

  public static final Double DEFAULT_ALTITUDE = 0.0;

  public static final Double DEFAULT_HORIZONTALACCURACY = 0.0;

  public static final Double DEFAULT_VERTICALACCURACY = 0.0;

  public static final Double DEFAULT_COURSE = 0.0;

  public static final Double DEFAULT_SPEED = 0.0;

  public static final Long DEFAULT_TIMESTAMP = 0L;

  public static final Boolean DEFAULT_ISMOCKLOCATION = false;

  /**
   * The latitude in degrees.
   */
  @ProtoField(tag = 1, type = Message.Datatype.DOUBLE)
  public final Double latitude;

  /**
   * The longitude in degrees.
   */
  @ProtoField(tag = 2, type = Message.Datatype.DOUBLE)
  public final Double longitude;

  /**
   * The altitude, measured in meters.
   */
  @ProtoField(tag = 5, type = Message.Datatype.DOUBLE)
  public final Double altitude;

  /**
   * The radius of uncertainty for the location, measured in meters.
   */
  @ProtoField(tag = 3, type = Message.Datatype.DOUBLE)
  public final Double horizontalAccuracy;

  /**
   * The accuracy of the altitude value, measured in meters.
   */
  @ProtoField(tag = 6, type = Message.Datatype.DOUBLE)
  public final Double verticalAccuracy;

  /**
   * The direction in which the device is traveling, measured in degrees and relative to due north.
   */
  @ProtoField(tag = 7, type = Message.Datatype.DOUBLE)
  public final Double course;

  /**
   * The instantaneous speed of the device, measured in meters per second.
   */
  @ProtoField(tag = 8, type = Message.Datatype.DOUBLE)
  public final Double speed;

  /**
   * The time at which the provided location data was obtained.
   */
  @ProtoField(tag = 4, type = Message.Datatype.UINT64)
  public final Long timestamp;

  /**
   * Flag signaling whether the position is a mock location.
   */
  @ProtoField(tag = 9, type = Message.Datatype.BOOL)
  public final Boolean isMockLocation;

  /**
   * Arguments are positional and several share type Double, so swapping for example altitude and
   * horizontalAccuracy still compiles; the Builder's named setters avoid that. Values are stored
   * as given, nulls included.
   */
  public LocationMessage(Double latitude, Double longitude, Double altitude,
      Double horizontalAccuracy, Double verticalAccuracy, Double course, Double speed,
      Long timestamp, Boolean isMockLocation) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.horizontalAccuracy = horizontalAccuracy;
    this.verticalAccuracy = verticalAccuracy;
    this.course = course;
    this.speed = speed;
    this.timestamp = timestamp;
    this.isMockLocation = isMockLocation;
  }

  private LocationMessage(Builder builder) {
    this(builder.latitude, builder.longitude, builder.altitude, builder.horizontalAccuracy,
        builder.verticalAccuracy, builder.course, builder.speed, builder.timestamp,
        builder.isMockLocation);
    // Called after the fields are assigned, so the base Message can take builder-held data such as
    // unknown fields.
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof LocationMessage)) {
      return false;
    }
    LocationMessage o = (LocationMessage) other;
    // Double fields compare through Double.equals, so NaN equals NaN while 0.0 differs from -0.0.
    // A sample holding -0.0 is therefore not equal to one holding 0.0.
    return equals(latitude, o.latitude)
        && equals(longitude, o.longitude)
        && equals(altitude, o.altitude)
        && equals(horizontalAccuracy, o.horizontalAccuracy)
        && equals(verticalAccuracy, o.verticalAccuracy)
        && equals(course, o.course)
        && equals(speed, o.speed)
        && equals(timestamp, o.timestamp)
        && equals(isMockLocation, o.isMockLocation);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // A cached 0 means not computed. Example: with only timestamp = 10L set, latitude through
    // speed give 0, then 0*37 + Long.hashCode(10) = 10, then 10*37 + 0 for isMockLocation = 370,
    // which is cached. Overflow from repeated multiplication wraps silently and does no harm to
    // the hash.
    if (result == 0) {
      result = latitude != null ? latitude.hashCode() : 0;
      result = result * 37 + (longitude != null ? longitude.hashCode() : 0);
      result = result * 37 + (altitude != null ? altitude.hashCode() : 0);
      result = result * 37 + (horizontalAccuracy != null ? horizontalAccuracy.hashCode() : 0);
      result = result * 37 + (verticalAccuracy != null ? verticalAccuracy.hashCode() : 0);
      result = result * 37 + (course != null ? course.hashCode() : 0);
      result = result * 37 + (speed != null ? speed.hashCode() : 0);
      result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
      result = result * 37 + (isMockLocation != null ? isMockLocation.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<LocationMessage> {

    public Double latitude;
    public Double longitude;
    public Double altitude;
    public Double horizontalAccuracy;
    public Double verticalAccuracy;
    public Double course;
    public Double speed;
    public Long timestamp;
    public Boolean isMockLocation;

    public Builder() {
    }

    /**
     * A null message leaves every field null. Otherwise the nine field references are copied, and
     * the caller can change some of them before build().
     */
    public Builder(LocationMessage message) {
      super(message);
      if (message == null) {
        return;
      }
      this.latitude = message.latitude;
      this.longitude = message.longitude;
      this.altitude = message.altitude;
      this.horizontalAccuracy = message.horizontalAccuracy;
      this.verticalAccuracy = message.verticalAccuracy;
      this.course = message.course;
      this.speed = message.speed;
      this.timestamp = message.timestamp;
      this.isMockLocation = message.isMockLocation;
    }

    public Builder latitude(Double latitude) {
      this.latitude = latitude;
      return this;
    }

    public Builder longitude(Double longitude) {
      this.longitude = longitude;
      return this;
    }

    public Builder altitude(Double altitude) {
      this.altitude = altitude;
      return this;
    }

    public Builder horizontalAccuracy(Double horizontalAccuracy) {
      this.horizontalAccuracy = horizontalAccuracy;
      return this;
    }

    public Builder verticalAccuracy(Double verticalAccuracy) {
      this.verticalAccuracy = verticalAccuracy;
      return this;
    }

    public Builder course(Double course) {
      this.course = course;
      return this;
    }

    public Builder speed(Double speed) {
      this.speed = speed;
      return this;
    }

    public Builder timestamp(Long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Builder isMockLocation(Boolean isMockLocation) {
      this.isMockLocation = isMockLocation;
      return this;
    }

    /**
     * Each call makes a new message from the builder's current values, so one builder can produce
     * several messages with setter calls in between.
     */
    @Override
    public LocationMessage build() {
      return new LocationMessage(this);
    }
  }
}
