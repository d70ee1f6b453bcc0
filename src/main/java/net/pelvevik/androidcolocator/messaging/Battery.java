/*
 * Carries a single battery reading as an immutable Wire protobuf message. A Builder collects the
 * value, optionally copied from an existing message, and build() passes it to the private
 * constructor. equals and hashCode depend only on that one field.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class Battery extends Message {

  /**
   * The constructor never applies this default; an unset battery stays null.
   */
  public static final Integer DEFAULT_BATTERY = 0;
  @ProtoField(tag = 1, type = Message.Datatype.UINT32)
  public final Integer battery;

  public Battery(Integer battery) {
    this.battery = battery;
  }

  private Battery(Builder builder) {
    this(builder.battery);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Battery)) return false;
    return equals(battery, ((Battery) other).battery);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // The hash is cached in the inherited field. A null battery, or a battery of 0, yields 0 and
    // is recomputed on each call.
    return result != 0 ? result : (hashCode = battery != null ? battery.hashCode() : 0);
  }

  public static final class Builder extends Message.Builder<Battery> {

    public Integer battery;

    public Builder() {
    }

    public Builder(Battery message) {
      super(message);
      if (message == null) return;
      this.battery = message.battery;
    }

    public Builder battery(Integer battery) {
      this.battery = battery;
      return this;
    }

    @Override
    public Battery build() {
      return new Battery(this);
    }
  }
}
