/*
 * Bundles embedded global, iOS and Android settings messages with a client key string, a device id
 * and a message identifier as raw bytes, an unsigned 64-bit sent time and an optional stop
 * instruction, as an immutable Wire message. Builder(ServerMessage) copies all eight fields so a
 * message can be altered and rebuilt, and build() passes the builder to the private constructor.
 * equals compares the eight fields in tag order, and hashCode folds them in the same order with
 * multiplier 37, caching a non-zero result.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class ServerMessage extends Message {

  /**
   * The constructor and Builder never apply these constants; a reader of an unset field must
   * substitute the matching constant itself.
   */
  public static final String DEFAULT_CLIENTKEY = "";

  public static final ByteString DEFAULT_DEVICEID = ByteString.EMPTY;

  public static final Long DEFAULT_SENTTIMESTAMP = 0L;

  public static final ByteString DEFAULT_MESSAGEIDENTIFIER = ByteString.EMPTY;

  public static final StopType DEFAULT_STOP = StopType.STOP;

  /**
   * Settings shared by all platforms.
   */
  @ProtoField(tag = 1)
  public final GlobalSettings globalSettings;

  /**
   * iOS specific settings.
   */
  @ProtoField(tag = 2)
  public final IosSettings iosSettings;

  /**
   * Android specific settings.
   */
  @ProtoField(tag = 3)
  public final AndroidSettings androidSettings;

  /**
   * Key used to authenticate the client.
   */
  @ProtoField(tag = 4, type = Message.Datatype.STRING)
  public final String clientKey;

  /**
   * The client device id.
   */
  @ProtoField(tag = 5, type = Message.Datatype.BYTES)
  public final ByteString deviceId;

  /**
   * The time the message was sent.
   */
  @ProtoField(tag = 6, type = Message.Datatype.UINT64)
  public final Long sentTimestamp;

  /**
   * The message unique identifier.
   */
  @ProtoField(tag = 7, type = Message.Datatype.BYTES)
  public final ByteString messageIdentifier;

  /**
   * An instruction to stop. Unset stays null, even though DEFAULT_STOP is STOP.
   */
  @ProtoField(tag = 8, type = Message.Datatype.ENUM)
  public final StopType stop;

  /**
   * Stores the references given, including nested settings messages and ByteStrings, with no
   * defaults or checks. ByteString is immutable, so sharing deviceId and messageIdentifier with
   * the caller cannot change them afterwards.
   */
  public ServerMessage(GlobalSettings globalSettings, IosSettings iosSettings,
      AndroidSettings androidSettings, String clientKey, ByteString deviceId, Long sentTimestamp,
      ByteString messageIdentifier, StopType stop) {
    this.globalSettings = globalSettings;
    this.iosSettings = iosSettings;
    this.androidSettings = androidSettings;
    this.clientKey = clientKey;
    this.deviceId = deviceId;
    this.sentTimestamp = sentTimestamp;
    this.messageIdentifier = messageIdentifier;
    this.stop = stop;
  }

  private ServerMessage(Builder builder) {
    this(builder.globalSettings, builder.iosSettings, builder.androidSettings, builder.clientKey,
        builder.deviceId, builder.sentTimestamp, builder.messageIdentifier, builder.stop);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof ServerMessage)) {
      return false;
    }
    ServerMessage o = (ServerMessage) other;
    // Nested settings compare with their own equals, and ByteString equality compares contents.
    // Two messages whose bytes match, held in separate ByteString objects, are therefore equal.
    return equals(globalSettings, o.globalSettings)
        && equals(iosSettings, o.iosSettings)
        && equals(androidSettings, o.androidSettings)
        && equals(clientKey, o.clientKey)
        && equals(deviceId, o.deviceId)
        && equals(sentTimestamp, o.sentTimestamp)
        && equals(messageIdentifier, o.messageIdentifier)
        && equals(stop, o.stop);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // Zero marks an uncomputed hash. StopType hash codes are identity-based, so a message with
    // stop set hashes differently between JVM runs; use the value only within one process.
    if (result == 0) {
      result = globalSettings != null ? globalSettings.hashCode() : 0;
      result = result * 37 + (iosSettings != null ? iosSettings.hashCode() : 0);
      result = result * 37 + (androidSettings != null ? androidSettings.hashCode() : 0);
      result = result * 37 + (clientKey != null ? clientKey.hashCode() : 0);
      result = result * 37 + (deviceId != null ? deviceId.hashCode() : 0);
      result = result * 37 + (sentTimestamp != null ? sentTimestamp.hashCode() : 0);
      result = result * 37 + (messageIdentifier != null ? messageIdentifier.hashCode() : 0);
      result = result * 37 + (stop != null ? stop.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ServerMessage> {

    public GlobalSettings globalSettings;
    public IosSettings iosSettings;
    public AndroidSettings androidSettings;
    public String clientKey;
    public ByteString deviceId;
    public Long sentTimestamp;
    public ByteString messageIdentifier;
    public StopType stop;

    public Builder() {
    }

    public Builder(ServerMessage message) {
      // Runs before the null check, so Builder(null) still calls the base constructor and leaves
      // all eight fields null.
      super(message);
      if (message == null) {
        return;
      }
      this.globalSettings = message.globalSettings;
      this.iosSettings = message.iosSettings;
      this.androidSettings = message.androidSettings;
      this.clientKey = message.clientKey;
      this.deviceId = message.deviceId;
      this.sentTimestamp = message.sentTimestamp;
      this.messageIdentifier = message.messageIdentifier;
      this.stop = message.stop;
    }

    public Builder globalSettings(GlobalSettings globalSettings) {
      this.globalSettings = globalSettings;
      return this;
    }

    public Builder iosSettings(IosSettings iosSettings) {
      this.iosSettings = iosSettings;
      return this;
    }

    public Builder androidSettings(AndroidSettings androidSettings) {
      this.androidSettings = androidSettings;
      return this;
    }

    public Builder clientKey(String clientKey) {
      this.clientKey = clientKey;
      return this;
    }

    public Builder deviceId(ByteString deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public Builder sentTimestamp(Long sentTimestamp) {
      this.sentTimestamp = sentTimestamp;
      return this;
    }

    public Builder messageIdentifier(ByteString messageIdentifier) {
      this.messageIdentifier = messageIdentifier;
      return this;
    }

    public Builder stop(StopType stop) {
      this.stop = stop;
      return this;
    }

    @Override
    public ServerMessage build() {
      // No field is checked here, so any combination of unset fields, including all eight, builds
      // successfully.
      return new ServerMessage(this);
    }
  }

  /**
   * The numbers in parentheses are the wire values that getValue() returns.
   */
  public enum StopType implements ProtoEnum {
    /**
     * Wire numbers start at 1, so no constant maps to 0. Adding or renumbering constants changes
     * what the other side decodes.
     */
    STOP(1),
    TERMINATE(2);

    private final int value;

    private StopType(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }
  }
}
