/*
 * Carries a byte-string secret and two unsigned 32-bit integers, k and clockOffset, as an
 * immutable Wire protobuf message. The nested Builder gathers the three values and build() passes
 * them to the private constructor. equals and hashCode cover all three fields in tag order.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class EID extends Message {

  public static final ByteString DEFAULT_SECRET = ByteString.EMPTY;
  public static final Integer DEFAULT_K = 0;
  public static final Integer DEFAULT_CLOCKOFFSET = 0;

  @ProtoField(tag = 1, type = Message.Datatype.BYTES)
  public final ByteString secret;

  /**
   * This uint32 field is held in a signed Integer, so values of 2^31 or more read as negative. The
   * same applies to clockOffset.
   */
  @ProtoField(tag = 2, type = Message.Datatype.UINT32)
  public final Integer k;

  @ProtoField(tag = 3, type = Message.Datatype.UINT32)
  public final Integer clockOffset;

  /**
   * Stores the three arguments as given. No DEFAULT_ value is applied, so unset fields stay null.
   */
  public EID(ByteString secret, Integer k, Integer clockOffset) {
    this.secret = secret;
    this.k = k;
    this.clockOffset = clockOffset;
  }

  private EID(Builder builder) {
    this(builder.secret, builder.k, builder.clockOffset);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof EID)) return false;
    EID o = (EID)other;
    return equals(secret, o.secret)
            && equals(k, o.k)
            && equals(clockOffset, o.clockOffset);
  }

  @Override
  public int hashCode() {
    // The result is cached in the base class's hashCode field, where zero means not yet computed.
    // For example, with secret null, k 5 and clockOffset 2, the value goes 0, then 0*37+5 = 5,
    // then 5*37+2 = 187.
    int result = hashCode;
    if (result == 0) {
      result = secret != null ? secret.hashCode() : 0;
      result = result * 37 + (k != null ? k.hashCode() : 0);
      result = result * 37 + (clockOffset != null ? clockOffset.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<EID> {

    public ByteString secret;
    public Integer k;
    public Integer clockOffset;

    public Builder() {
    }

    /**
     * Takes all three fields from the message by reference, sharing the same ByteString. A null
     * message leaves them null.
     */
    public Builder(EID message) {
      super(message);
      if (message == null) return;
      this.secret = message.secret;
      this.k = message.k;
      this.clockOffset = message.clockOffset;
    }

    public Builder secret(ByteString secret) {
      this.secret = secret;
      return this;
    }

    public Builder k(Integer k) {
      this.k = k;
      return this;
    }

    public Builder clockOffset(Integer clockOffset) {
      this.clockOffset = clockOffset;
      return this;
    }

    @Override
    public EID build() {
      return new EID(this);
    }
  }
}
