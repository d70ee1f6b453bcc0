package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

/**
 * Carries a single bytes field, the identifier of the message being acknowledged, under wire tag
 * 1.
 */
public final class Acknowledgement extends Message {

  public static final ByteString DEFAULT_MESSAGEIDENTIFIER = ByteString.EMPTY;
  /**
   * Command messages from server to app
   * Ack command from server which exists in response to another command
   */
  @ProtoField(tag = 1, type = Message.Datatype.BYTES)
  public final ByteString messageIdentifier;

  public Acknowledgement(ByteString messageIdentifier) {
    this.messageIdentifier = messageIdentifier;
  }

  private Acknowledgement(Builder builder) {
    this(builder.messageIdentifier);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Acknowledgement)) return false;
    return equals(messageIdentifier, ((Acknowledgement) other).messageIdentifier);
  }

  @Override
  public int hashCode() {
    // hashCode caches the result, with 0 meaning not yet computed. A null or zero-hash identifier
    // is therefore recomputed on every call.
    int result = hashCode;
    return result != 0 ? result : (hashCode = messageIdentifier != null ? messageIdentifier.hashCode() : 0);
  }

  public static final class Builder extends Message.Builder<Acknowledgement> {

    public ByteString messageIdentifier;

    public Builder() {
    }

    public Builder(Acknowledgement message) {
      super(message);
      // A null message leaves every field of the builder unset.
      if (message == null) return;
      this.messageIdentifier = message.messageIdentifier;
    }

    /**
     * Command messages from server to app
     * Ack command from server which exists in response to another command
     */
    public Builder messageIdentifier(ByteString messageIdentifier) {
      this.messageIdentifier = messageIdentifier;
      return this;
    }

    @Override
    public Acknowledgement build() {
      return new Acknowledgement(this);
    }
  }
}
