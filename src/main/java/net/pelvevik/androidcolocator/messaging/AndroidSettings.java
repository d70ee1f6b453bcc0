package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Top-level Android settings: optional geo, beacon and wifi sub-settings plus the foreground
 * service flag.
 */
public final class AndroidSettings extends Message {

  /**
   * Used when foregroundService is null, meaning unset on the wire.
   */
  public static final Boolean DEFAULT_FOREGROUNDSERVICE = false;
  @ProtoField(tag = 1)
  public final AndroidGeoSettings geoSettings;
  @ProtoField(tag = 2)
  public final AndroidBeaconSettings beaconSettings;
  @ProtoField(tag = 3)
  public final AndroidWifiSettings wifiSettings;
  /**
   * Configures whether to, or not to, attempt to be started in the foreground
   * Servers can override the default if they want to start the app in the background.
   * This is required for API level 26 onwards.
   * If the value is set to true, then it can be overridden locally. If it's false, it cannot be
   * overridden. Defaults to false.
   */
  @ProtoField(tag = 4, type = Message.Datatype.BOOL)
  public final Boolean foregroundService;

  /**
   * Nested settings messages are stored by reference. A null argument means that section was
   * absent.
   */
  public AndroidSettings(AndroidGeoSettings geoSettings, AndroidBeaconSettings beaconSettings, AndroidWifiSettings wifiSettings, Boolean foregroundService) {
    this.geoSettings = geoSettings;
    this.beaconSettings = beaconSettings;
    this.wifiSettings = wifiSettings;
    this.foregroundService = foregroundService;
  }

  /**
   * The fields are copied from the builder through the public constructor before the builder is
   * handed to the base class.
   */
  private AndroidSettings(Builder builder) {
    this(builder.geoSettings, builder.beaconSettings, builder.wifiSettings, builder.foregroundService);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AndroidSettings)) return false;
    AndroidSettings o = (AndroidSettings) other;
    // Equality compares nested messages with their own equals(), so two settings objects built
    // separately can be equal.
    return equals(geoSettings, o.geoSettings)
        && equals(beaconSettings, o.beaconSettings)
        && equals(wifiSettings, o.wifiSettings)
        && equals(foregroundService, o.foregroundService);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // Each nested message hash is folded in with multiplier 37, and a null field contributes 0.
      // Nested messages cache their own hashes.
      result = geoSettings != null ? geoSettings.hashCode() : 0;
      result = result * 37 + (beaconSettings != null ? beaconSettings.hashCode() : 0);
      result = result * 37 + (wifiSettings != null ? wifiSettings.hashCode() : 0);
      result = result * 37 + (foregroundService != null ? foregroundService.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AndroidSettings> {

    public AndroidGeoSettings geoSettings;
    public AndroidBeaconSettings beaconSettings;
    public AndroidWifiSettings wifiSettings;
    /**
     * Configures whether to, or not to, attempt to be started in the foreground
     * Servers can override the default if they want to start the app in the background.
     * This is required for API level 26 onwards.
     * If the value is set to true, then it can be overridden locally. If it's false, it cannot be
     * overridden. Defaults to false.
     */
    public Boolean foregroundService;

    public Builder() {
    }

    /**
     * A null message leaves the builder empty. Otherwise nested messages are shared with the
     * source, not copied.
     */
    public Builder(AndroidSettings message) {
      super(message);
      if (message == null) return;
      this.geoSettings = message.geoSettings;
      this.beaconSettings = message.beaconSettings;
      this.wifiSettings = message.wifiSettings;
      this.foregroundService = message.foregroundService;
    }

    public Builder geoSettings(AndroidGeoSettings geoSettings) {
      this.geoSettings = geoSettings;
      return this;
    }

    public Builder beaconSettings(AndroidBeaconSettings beaconSettings) {
      this.beaconSettings = beaconSettings;
      return this;
    }

    public Builder wifiSettings(AndroidWifiSettings wifiSettings) {
      this.wifiSettings = wifiSettings;
      return this;
    }

    /**
     * Configures whether to, or not to, attempt to be started in the foreground
     * Servers can override the default if they want to start the app in the background.
     * This is required for API level 26 onwards.
     * If the value is set to true, then it can be overridden locally. If it's false, it cannot be
     * overridden. Defaults to false.
     */
    public Builder foregroundService(Boolean foregroundService) {
      this.foregroundService = foregroundService;
      return this;
    }

    @Override
    public AndroidSettings build() {
      return new AndroidSettings(this);
    }
  }
}
