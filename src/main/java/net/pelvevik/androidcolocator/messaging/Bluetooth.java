/*
 * Defines an immutable Wire protobuf message for one Bluetooth observation: byte-string identifier
 * and MAC fields, signed rssi and tx values, a timestamp, averaging window and averaged-count
 * numbers, and a repeated list of scan-data byte strings. The public constructor or a Builder's
 * build() fills the fields; only scanData is passed through immutableCopyOf. equals and hashCode
 * compare all eight fields, and the hash is cached once nonzero.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class Bluetooth extends Message {

  public static final ByteString DEFAULT_IDENTIFIER = ByteString.EMPTY;
  public static final ByteString DEFAULT_MAC = ByteString.EMPTY;
  public static final Integer DEFAULT_RSSI = Integer.valueOf(0);
  public static final Integer DEFAULT_TX = Integer.valueOf(0);
  public static final Long DEFAULT_TIMESTAMP = Long.valueOf(0L);
  public static final Integer DEFAULT_AVERAGINGWINDOW = Integer.valueOf(0);
  public static final Integer DEFAULT_AMOUNTAVERAGED = Integer.valueOf(0);
  public static final List<ByteString> DEFAULT_SCANDATA = Collections.emptyList();

  /**
   * Declaration order does not follow tag order: mac is tag 5 and averagingWindow tag 8, declared
   * before amountAveraged at tag 6. The encoding follows the tags, so reordering fields here
   * changes nothing, but renumbering a tag breaks existing data.
   */
  @ProtoField(
          tag = 1,
          type = Datatype.BYTES
  )
  public final ByteString identifier;

  @ProtoField(
          tag = 5,
          type = Datatype.BYTES
  )
  public final ByteString mac;

  /**
   * SINT32 uses zigzag encoding, which keeps negative values such as signal strengths short on the
   * wire. The same applies to tx.
   */
  @ProtoField(
          tag = 2,
          type = Datatype.SINT32
  )
  public final Integer rssi;

  @ProtoField(
          tag = 3,
          type = Datatype.SINT32
  )
  public final Integer tx;

  /**
   * UINT64 in a signed Long: encoded values above Long.MAX_VALUE read back negative.
   */
  @ProtoField(
          tag = 4,
          type = Datatype.UINT64
  )
  public final Long timestamp;

  @ProtoField(
          tag = 8,
          type = Datatype.UINT32
  )
  public final Integer averagingWindow;

  @ProtoField(
          tag = 6,
          type = Datatype.UINT32
  )
  public final Integer amountAveraged;

  /**
   * Each entry is a separate byte string. Because the field is repeated, an absent list and an
   * empty list cannot be told apart once encoded.
   */
  @ProtoField(
          tag = 7,
          type = Datatype.BYTES,
          label = Label.REPEATED
  )
  public final List<ByteString> scanData;

  /**
   * Only scanData is wrapped by immutableCopyOf; okio ByteString values are immutable, so sharing
   * the byte-string fields is harmless.
   */
  public Bluetooth(ByteString identifier, ByteString mac, Integer rssi, Integer tx, Long timestamp, Integer averagingWindow, Integer amountAveraged, List<ByteString> scanData) {
    this.identifier = identifier;
    this.mac = mac;
    this.rssi = rssi;
    this.tx = tx;
    this.timestamp = timestamp;
    this.averagingWindow = averagingWindow;
    this.amountAveraged = amountAveraged;
    this.scanData = immutableCopyOf(scanData);
  }

  private Bluetooth(Bluetooth.Builder builder) {
    this(builder.identifier, builder.mac, builder.rssi, builder.tx, builder.timestamp, builder.averagingWindow, builder.amountAveraged, builder.scanData);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof Bluetooth)) {
      return false;
    } else {
      Bluetooth o = (Bluetooth)other;
      return this.equals(this.identifier, o.identifier) && this.equals(this.mac, o.mac) && this.equals(this.rssi, o.rssi) && this.equals(this.tx, o.tx) && this.equals(this.timestamp, o.timestamp) && this.equals(this.averagingWindow, o.averagingWindow) && this.equals(this.amountAveraged, o.amountAveraged) && this.equals(this.scanData, o.scanData);
    }
  }

  /**
   * Every null field adds 0 except scanData, which adds 1, matching an empty list's hash. Products
   * wrap on int overflow, which is harmless for a hash. The cache stays unset when the result is
   * exactly 0.
   */
  public int hashCode() {
    int result = this.hashCode;
    if(result == 0) {
      result = this.identifier != null?this.identifier.hashCode():0;
      result = result * 37 + (this.mac != null?this.mac.hashCode():0);
      result = result * 37 + (this.rssi != null?this.rssi.hashCode():0);
      result = result * 37 + (this.tx != null?this.tx.hashCode():0);
      result = result * 37 + (this.timestamp != null?this.timestamp.hashCode():0);
      result = result * 37 + (this.averagingWindow != null?this.averagingWindow.hashCode():0);
      result = result * 37 + (this.amountAveraged != null?this.amountAveraged.hashCode():0);
      result = result * 37 + (this.scanData != null?this.scanData.hashCode():1);
      this.hashCode = result;
    }

    return result;
  }

  public static final class Builder extends Message.Builder<Bluetooth> {
    public ByteString identifier;
    public ByteString mac;
    public Integer rssi;
    public Integer tx;
    public Long timestamp;
    public Integer averagingWindow;
    public Integer amountAveraged;
    public List<ByteString> scanData;

    public Builder() {
    }

    /**
     * scanData goes through copyOf; every other field is assigned by reference. A null message
     * leaves the builder empty.
     */
    public Builder(Bluetooth message) {
      super(message);
      if(message != null) {
        this.identifier = message.identifier;
        this.mac = message.mac;
        this.rssi = message.rssi;
        this.tx = message.tx;
        this.timestamp = message.timestamp;
        this.averagingWindow = message.averagingWindow;
        this.amountAveraged = message.amountAveraged;
        this.scanData = Bluetooth.copyOf(message.scanData);
      }
    }

    public Bluetooth.Builder identifier(ByteString identifier) {
      this.identifier = identifier;
      return this;
    }

    public Bluetooth.Builder mac(ByteString mac) {
      this.mac = mac;
      return this;
    }

    public Bluetooth.Builder rssi(Integer rssi) {
      this.rssi = rssi;
      return this;
    }

    public Bluetooth.Builder tx(Integer tx) {
      this.tx = tx;
      return this;
    }

    public Bluetooth.Builder timestamp(Long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Bluetooth.Builder averagingWindow(Integer averagingWindow) {
      this.averagingWindow = averagingWindow;
      return this;
    }

    public Bluetooth.Builder amountAveraged(Integer amountAveraged) {
      this.amountAveraged = amountAveraged;
      return this;
    }

    /**
     * Only this setter runs checkForNulls on the list; assigning the public field directly skips
     * it.
     */
    public Bluetooth.Builder scanData(List<ByteString> scanData) {
      this.scanData = Message.Builder.checkForNulls(scanData);
      return this;
    }

    /**
     * Builds through the private constructor, which also passes this builder to the base class via
     * setBuilder.
     */
    public Bluetooth build() {
      return new Bluetooth(this);
    }
  }
}
