/*
 * Wraps a single repeated field, a list of BeaconRegion messages, in an immutable Wire protobuf
 * message. The constructor stores the list via immutableCopyOf. The Builder passes a given list
 * through checkForNulls, and build() routes through the private constructor.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class BeaconMonitoring extends Message {

  public static final List<BeaconRegion> DEFAULT_REGIONS = Collections.emptyList();

  @ProtoField(
          tag = 1,
          label = Label.REPEATED,
          messageType = BeaconRegion.class
  )
  public final List<BeaconRegion> regions;

  public BeaconMonitoring(List<BeaconRegion> regions) {
    this.regions = immutableCopyOf(regions);
  }

  private BeaconMonitoring(BeaconMonitoring.Builder builder) {
    this(builder.regions);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof BeaconMonitoring)) {
      return false;
    } else {
      BeaconMonitoring o = (BeaconMonitoring)other;
      return this.equals(this.regions, o.regions);
    }
  }

  public int hashCode() {
    int result = this.hashCode;
    // The assignment inside the conditional both caches and returns the hash. Under the List
    // contract, a list holding one region whose hash is 39 gives 31*1+39 = 70. A null list yields
    // 1, the same value as an empty list.
    return result != 0?result:(this.hashCode = this.regions != null?this.regions.hashCode():1);
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<BeaconMonitoring> {
    public List<BeaconRegion> regions;

    public Builder() {
    }

    public Builder(BeaconMonitoring message) {
      super(message);
      if(message != null) {
        // copyOf is used for the list instead of sharing the message's reference. A null message
        // leaves regions null.
        this.regions = BeaconMonitoring.copyOf(message.regions);
      }
    }

    /**
     * Assigning the public regions field directly bypasses this checkForNulls call.
     */
    public BeaconMonitoring.Builder regions(List<BeaconRegion> regions) {
      this.regions = Message.Builder.checkForNulls(regions);
      return this;
    }

    public BeaconMonitoring build() {
      return new BeaconMonitoring(this);
    }
  }
}
