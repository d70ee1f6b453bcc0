/*
 * Bundles one client report for transport as an immutable Wire protobuf message. It holds lists of
 * location, Bluetooth, iBeacon, Wi-Fi, alias, user-input location, Wi-Fi RTT and Eddystone
 * readings, single marker, capability, battery and iOS capability messages, and identifying fields
 * such as client key, device id, timestamps and a message identifier. The nested Builder collects
 * values and passes them through build() to the private constructor, which runs every list through
 * immutableCopyOf. equals and hashCode cover all eighteen fields in tag order.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class ClientMessage extends Message {

  /**
   * Defaults assumed for absent fields. The constructor does not apply them, so an unset singular
   * field stays null. DEFAULT_SURVERYMODE keeps the field's own spelling.
   */
  public static final List<LocationMessage> DEFAULT_LOCATIONMESSAGE = Collections.emptyList();
  public static final List<Bluetooth> DEFAULT_BLUETOOTHMESSAGE = Collections.emptyList();
  public static final List<IBeacon> DEFAULT_IBEACONMESSAGE = Collections.emptyList();
  public static final List<WifiMessage> DEFAULT_WIFIMESSAGE = Collections.emptyList();
  public static final List<AliasMessage> DEFAULT_ALIAS = Collections.emptyList();
  public static final String DEFAULT_CLIENTKEY = "";
  public static final ByteString DEFAULT_DEVICEID = ByteString.EMPTY;
  public static final Long DEFAULT_RECEIVEDTIMESTAMP = 0L;
  public static final Long DEFAULT_SENTTIME = 0L;
  public static final ByteString DEFAULT_MESSAGEIDENTIFIER = ByteString.EMPTY;
  public static final List<UserInputLocationMessage> DEFAULT_USERINPUTLOCATIONMESSAGE = Collections.emptyList();
  public static final Boolean DEFAULT_SURVERYMODE = false;
  public static final List<WifiRTTMessage> DEFAULT_WIFIRTTMESSAGE = Collections.emptyList();
  public static final List<EddystoneBeacon> DEFAULT_EDDYSTONEMESSAGE = Collections.emptyList();

  @ProtoField(tag = 1, label = Message.Label.REPEATED, messageType = LocationMessage.class)
  public final List<LocationMessage> locationMessage;

  @ProtoField(tag = 2, label = Message.Label.REPEATED, messageType = Bluetooth.class)
  public final List<Bluetooth> bluetoothMessage;

  @ProtoField(tag = 3, label = Message.Label.REPEATED, messageType = IBeacon.class)
  public final List<IBeacon> ibeaconMessage;

  @ProtoField(tag = 4, label = Message.Label.REPEATED, messageType = WifiMessage.class)
  public final List<WifiMessage> wifiMessage;

  /**
   * Tag 5 has neither a type nor a label, so it is a single nested message, and the same holds for
   * capability, battery and iosCapability.
   */
  @ProtoField(tag = 5)
  public final MarkerMessage marker;

  @ProtoField(tag = 6, label = Message.Label.REPEATED, messageType = AliasMessage.class)
  public final List<AliasMessage> alias;

  @ProtoField(tag = 7)
  public final Capability capability;

  @ProtoField(tag = 8)
  public final Battery battery;

  @ProtoField(tag = 9, type = Message.Datatype.STRING)
  public final String clientKey;

  @ProtoField(tag = 10, type = Message.Datatype.BYTES)
  public final ByteString deviceId;

  /**
   * receivedTimestamp and sentTime are unsigned 64-bit on the wire but are held in a signed Long,
   * and this class fixes no time unit for them.
   */
  @ProtoField(tag = 11, type = Message.Datatype.UINT64)
  public final Long receivedTimestamp;

  @ProtoField(tag = 12, type = Message.Datatype.UINT64)
  public final Long sentTime;

  @ProtoField(tag = 13)
  public final IosCapability iosCapability;

  @ProtoField(tag = 14, type = Message.Datatype.BYTES)
  public final ByteString messageIdentifier;

  @ProtoField(tag = 15, label = Message.Label.REPEATED, messageType = UserInputLocationMessage.class)
  public final List<UserInputLocationMessage> userInputLocationMessage;

  @ProtoField(tag = 16, type = Message.Datatype.BOOL)
  public final Boolean surveryMode;

  @ProtoField(tag = 17, label = Message.Label.REPEATED, messageType = WifiRTTMessage.class)
  public final List<WifiRTTMessage> wifiRttMessage;

  @ProtoField(tag = 18, label = Message.Label.REPEATED, messageType = EddystoneBeacon.class)
  public final List<EddystoneBeacon> eddystonemessage;

  /**
   * Lists pass through the base class's immutableCopyOf, while nested messages, strings and byte
   * strings are stored as given. Parameters follow tags 1 to 18, so swapping adjacent arguments of
   * the same type, such as receivedTimestamp and sentTime, compiles without error.
   */
  public ClientMessage(List<LocationMessage> locationMessage, List<Bluetooth> bluetoothMessage, List<IBeacon> ibeaconMessage, List<WifiMessage> wifiMessage, MarkerMessage marker, List<AliasMessage> alias, Capability capability, Battery battery, String clientKey, ByteString deviceId, Long receivedTimestamp, Long sentTime, IosCapability iosCapability, ByteString messageIdentifier, List<UserInputLocationMessage> userInputLocationMessage, Boolean surveryMode, List<WifiRTTMessage> wifiRttMessage, List<EddystoneBeacon> eddystonemessage) {
    this.locationMessage = immutableCopyOf(locationMessage);
    this.bluetoothMessage = immutableCopyOf(bluetoothMessage);
    this.ibeaconMessage = immutableCopyOf(ibeaconMessage);
    this.wifiMessage = immutableCopyOf(wifiMessage);
    this.marker = marker;
    this.alias = immutableCopyOf(alias);
    this.capability = capability;
    this.battery = battery;
    this.clientKey = clientKey;
    this.deviceId = deviceId;
    this.receivedTimestamp = receivedTimestamp;
    this.sentTime = sentTime;
    this.iosCapability = iosCapability;
    this.messageIdentifier = messageIdentifier;
    this.userInputLocationMessage = immutableCopyOf(userInputLocationMessage);
    this.surveryMode = surveryMode;
    this.wifiRttMessage = immutableCopyOf(wifiRttMessage);
    this.eddystonemessage = immutableCopyOf(eddystonemessage);
  }

  /**
   * Java requires this(...) to come first, so every field is set before setBuilder gives the
   * builder to the Message base class.
   */
  private ClientMessage(Builder builder) {
    this(builder.locationMessage, builder.bluetoothMessage, builder.ibeaconMessage, builder.wifiMessage, builder.marker, builder.alias, builder.capability, builder.battery, builder.clientKey, builder.deviceId, builder.receivedTimestamp, builder.sentTime, builder.iosCapability, builder.messageIdentifier, builder.userInputLocationMessage, builder.surveryMode, builder.wifiRttMessage, builder.eddystonemessage);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ClientMessage)) return false;
    ClientMessage o = (ClientMessage)other;
    // List fields are compared as whole lists, so the same readings in a different order make two
    // messages unequal. Evaluation stops at the first field that differs.
    return equals(locationMessage, o.locationMessage)
            && equals(bluetoothMessage, o.bluetoothMessage)
            && equals(ibeaconMessage, o.ibeaconMessage)
            && equals(wifiMessage, o.wifiMessage)
            && equals(marker, o.marker)
            && equals(alias, o.alias)
            && equals(capability, o.capability)
            && equals(battery, o.battery)
            && equals(clientKey, o.clientKey)
            && equals(deviceId, o.deviceId)
            && equals(receivedTimestamp, o.receivedTimestamp)
            && equals(sentTime, o.sentTime)
            && equals(iosCapability, o.iosCapability)
            && equals(messageIdentifier, o.messageIdentifier)
            && equals(userInputLocationMessage, o.userInputLocationMessage)
            && equals(surveryMode, o.surveryMode)
            && equals(wifiRttMessage, o.wifiRttMessage)
            && equals(eddystonemessage, o.eddystonemessage);
  }

  @Override
  public int hashCode() {
    // The result is cached in the base class's hashCode field, where zero means not computed.
    // Unlike Capability, a null list adds 1 while a null singular field adds 0. With every field
    // null, the running value goes 1, 38, 1407, 52060, then 1926220 after the null marker, and
    // later steps wrap on int overflow.
    int result = hashCode;
    if (result == 0) {
      result = locationMessage != null ? locationMessage.hashCode() : 1;
      result = result * 37 + (bluetoothMessage != null ? bluetoothMessage.hashCode() : 1);
      result = result * 37 + (ibeaconMessage != null ? ibeaconMessage.hashCode() : 1);
      result = result * 37 + (wifiMessage != null ? wifiMessage.hashCode() : 1);
      result = result * 37 + (marker != null ? marker.hashCode() : 0);
      result = result * 37 + (alias != null ? alias.hashCode() : 1);
      result = result * 37 + (capability != null ? capability.hashCode() : 0);
      result = result * 37 + (battery != null ? battery.hashCode() : 0);
      result = result * 37 + (clientKey != null ? clientKey.hashCode() : 0);
      result = result * 37 + (deviceId != null ? deviceId.hashCode() : 0);
      result = result * 37 + (receivedTimestamp != null ? receivedTimestamp.hashCode() : 0);
      result = result * 37 + (sentTime != null ? sentTime.hashCode() : 0);
      result = result * 37 + (iosCapability != null ? iosCapability.hashCode() : 0);
      result = result * 37 + (messageIdentifier != null ? messageIdentifier.hashCode() : 0);
      result = result * 37 + (userInputLocationMessage != null ? userInputLocationMessage.hashCode() : 1);
      result = result * 37 + (surveryMode != null ? surveryMode.hashCode() : 0);
      result = result * 37 + (wifiRttMessage != null ? wifiRttMessage.hashCode() : 1);
      result = result * 37 + (eddystonemessage != null ? eddystonemessage.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  /**
   * Mutable holder for the message's values. Its public fields can also be assigned directly,
   * which skips the checkForNulls call that the list setters make.
   */
  public static final class Builder extends Message.Builder<ClientMessage> {

    public List<LocationMessage> locationMessage;
    public List<Bluetooth> bluetoothMessage;
    public List<IBeacon> ibeaconMessage;
    public List<WifiMessage> wifiMessage;
    public MarkerMessage marker;
    public List<AliasMessage> alias;
    public Capability capability;
    public Battery battery;
    public String clientKey;
    public ByteString deviceId;
    public Long receivedTimestamp;
    public Long sentTime;
    public IosCapability iosCapability;
    public ByteString messageIdentifier;
    public List<UserInputLocationMessage> userInputLocationMessage;
    public Boolean surveryMode;
    public List<WifiRTTMessage> wifiRttMessage;
    public List<EddystoneBeacon> eddystonemessage;

    public Builder() {
    }

    /**
     * Seeds the builder from an existing message. List fields go through copyOf, while the other
     * fields take the message's references directly. A null message leaves every field null after
     * super(message) runs.
     */
    public Builder(ClientMessage message) {
      super(message);
      if (message == null) return;
      this.locationMessage = copyOf(message.locationMessage);
      this.bluetoothMessage = copyOf(message.bluetoothMessage);
      this.ibeaconMessage = copyOf(message.ibeaconMessage);
      this.wifiMessage = copyOf(message.wifiMessage);
      this.marker = message.marker;
      this.alias = copyOf(message.alias);
      this.capability = message.capability;
      this.battery = message.battery;
      this.clientKey = message.clientKey;
      this.deviceId = message.deviceId;
      this.receivedTimestamp = message.receivedTimestamp;
      this.sentTime = message.sentTime;
      this.iosCapability = message.iosCapability;
      this.messageIdentifier = message.messageIdentifier;
      this.userInputLocationMessage = copyOf(message.userInputLocationMessage);
      this.surveryMode = message.surveryMode;
      this.wifiRttMessage = copyOf(message.wifiRttMessage);
      this.eddystonemessage = copyOf(message.eddystonemessage);
    }

    /**
     * Each list setter runs its argument through checkForNulls before storing it, so null elements
     * are checked when the list is set rather than at build().
     */
    public Builder locationMessage(List<LocationMessage> locationMessage) {
      this.locationMessage = checkForNulls(locationMessage);
      return this;
    }

    public Builder bluetoothMessage(List<Bluetooth> bluetoothMessage) {
      this.bluetoothMessage = checkForNulls(bluetoothMessage);
      return this;
    }

    public Builder ibeaconMessage(List<IBeacon> ibeaconMessage) {
      this.ibeaconMessage = checkForNulls(ibeaconMessage);
      return this;
    }

    public Builder wifiMessage(List<WifiMessage> wifiMessage) {
      this.wifiMessage = checkForNulls(wifiMessage);
      return this;
    }

    /**
     * Singular setters store their argument as is, null included, and return this so that calls
     * can be chained.
     */
    public Builder marker(MarkerMessage marker) {
      this.marker = marker;
      return this;
    }

    public Builder alias(List<AliasMessage> alias) {
      this.alias = checkForNulls(alias);
      return this;
    }

    public Builder capability(Capability capability) {
      this.capability = capability;
      return this;
    }

    public Builder battery(Battery battery) {
      this.battery = battery;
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

    public Builder receivedTimestamp(Long receivedTimestamp) {
      this.receivedTimestamp = receivedTimestamp;
      return this;
    }

    public Builder sentTime(Long sentTime) {
      this.sentTime = sentTime;
      return this;
    }

    public Builder iosCapability(IosCapability iosCapability) {
      this.iosCapability = iosCapability;
      return this;
    }

    public Builder messageIdentifier(ByteString messageIdentifier) {
      this.messageIdentifier = messageIdentifier;
      return this;
    }

    public Builder userInputLocationMessage(List<UserInputLocationMessage> userInputLocationMessage) {
      this.userInputLocationMessage = checkForNulls(userInputLocationMessage);
      return this;
    }

    public Builder surveryMode(Boolean surveryMode) {
      this.surveryMode = surveryMode;
      return this;
    }

    public Builder wifiRttMessage(List<WifiRTTMessage> wifiRttMessage) {
      this.wifiRttMessage = checkForNulls(wifiRttMessage);
      return this;
    }

    public Builder eddystonemessage(List<EddystoneBeacon> eddystonemessage) {
      this.eddystonemessage = checkForNulls(eddystonemessage);
      return this;
    }

    @Override
    public ClientMessage build() {
      // Builds a new message from the builder's current fields on each call. The message's lists
      // come from immutableCopyOf in the constructor, not from the builder's own list fields.
      return new ClientMessage(this);
    }
  }
}
