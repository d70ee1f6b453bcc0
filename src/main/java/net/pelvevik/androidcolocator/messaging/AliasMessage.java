/*
 * Holds one key/value pair as a Wire protobuf message with a mutable Builder. The builder's build
 * goes through the private constructor. equals and hashCode both cover the two fields, and a null
 * field is treated as a value in its own right.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Immutable message. key and value stay null when unset and are never replaced by DEFAULT_KEY or
 * DEFAULT_VALUE.
 */
public final class AliasMessage extends Message {

  public static final String DEFAULT_KEY = "";

  public static final String DEFAULT_VALUE = "";

  /**
   * The alias key.
   */
  @ProtoField(tag = 1, type = Message.Datatype.STRING)
  public final String key;

  /**
   * The alias value.
   */
  @ProtoField(tag = 2, type = Message.Datatype.STRING)
  public final String value;

  public AliasMessage(String key, String value) {
    this.key = key;
    this.value = value;
  }

  private AliasMessage(Builder builder) {
    this(builder.key, builder.value);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof AliasMessage)) {
      return false;
    }
    AliasMessage o = (AliasMessage) other;
    // Both fields must match, and a null field matches only another null field.
    return equals(key, o.key)
        && equals(value, o.value);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field, where zero means not yet computed. For
    // example, key "a" (hash 97) with a null value gives 97 * 37 = 3589.
    int result = hashCode;
    if (result == 0) {
      result = key != null ? key.hashCode() : 0;
      result = result * 37 + (value != null ? value.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AliasMessage> {

    public String key;

    public String value;

    public Builder() {
    }

    public Builder(AliasMessage message) {
      super(message);
      // A null message leaves both fields null, the same as the no-argument builder.
      if (message == null) {
        return;
      }
      this.key = message.key;
      this.value = message.value;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    @Override
    public AliasMessage build() {
      return new AliasMessage(this);
    }
  }
}
