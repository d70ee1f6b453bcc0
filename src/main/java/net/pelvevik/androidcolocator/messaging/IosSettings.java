/*
 * Holds the iOS part of a settings payload as an immutable Wire protocol buffer message: an
 * embedded geo settings message (tag 1), an embedded beacon settings message (tag 2) and an
 * unsigned 64-bit background extension (tag 3). Instances come from the public constructor or from
 * Builder, whose build() passes itself to the private constructor. Builder(IosSettings) copies a
 * message's fields back out for editing. equals and hashCode compare and combine the three fields
 * in the same order.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class IosSettings extends Message {

  /**
   * The constructor and Builder never apply this default, so an unset backgroundExtension stays
   * null and a reader that wants 0 must substitute this constant itself.
   */
  public static final Long DEFAULT_BACKGROUNDEXTENSION = 0L;

  @ProtoField(tag = 1)
  public final IosGeoSettings geoSettings;

  @ProtoField(tag = 2)
  public final IosBeaconSettings beaconSettings;

  @ProtoField(tag = 3, type = Message.Datatype.UINT64)
  public final Long backgroundExtension;

  public IosSettings(IosGeoSettings geoSettings, IosBeaconSettings beaconSettings, Long backgroundExtension) {
    this.geoSettings = geoSettings;
    this.beaconSettings = beaconSettings;
    this.backgroundExtension = backgroundExtension;
  }

  private IosSettings(Builder builder) {
    this(builder.geoSettings, builder.beaconSettings, builder.backgroundExtension);
    // Runs after the three fields are assigned, so the base Message can take builder-held data
    // beyond them, such as unknown fields.
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
 return true;
}
    if (!(other instanceof IosSettings)) {
 return false;
}
    IosSettings o = (IosSettings) other;
    return equals(geoSettings, o.geoSettings)
        && equals(beaconSettings, o.beaconSettings)
        && equals(backgroundExtension, o.backgroundExtension);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // Zero marks the cached hash as not yet computed. For example, all three fields null gives 0,
    // so that hash is recomputed on each call.
    if (result == 0) {
      result = geoSettings != null ? geoSettings.hashCode() : 0;
      result = result * 37 + (beaconSettings != null ? beaconSettings.hashCode() : 0);
      result = result * 37 + (backgroundExtension != null ? backgroundExtension.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<IosSettings> {

    public IosGeoSettings geoSettings;
    public IosBeaconSettings beaconSettings;
    public Long backgroundExtension;

    public Builder() {
    }

    public Builder(IosSettings message) {
      super(message);
      if (message == null) {
 return;
}
      this.geoSettings = message.geoSettings;
      this.beaconSettings = message.beaconSettings;
      this.backgroundExtension = message.backgroundExtension;
    }

    public Builder geoSettings(IosGeoSettings geoSettings) {
      this.geoSettings = geoSettings;
      return this;
    }

    public Builder beaconSettings(IosBeaconSettings beaconSettings) {
      this.beaconSettings = beaconSettings;
      return this;
    }

    public Builder backgroundExtension(Long backgroundExtension) {
      this.backgroundExtension = backgroundExtension;
      return this;
    }

    @Override
    public IosSettings build() {
      return new IosSettings(this);
    }
  }
}
