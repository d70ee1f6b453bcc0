/*
 * Defines an immutable Wire protobuf message with a window size, a maximum observation count and a
 * repeated list of BeaconRegion messages to exclude. The constructor passes the list through
 * immutableCopyOf; the other two fields are stored as given. A Builder collects the values and
 * build() sends them through the private constructor, and BeaconRanging embeds this message as its
 * filter field.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class BeaconFilter extends Message {

  public static final Long DEFAULT_WINDOWSIZE = Long.valueOf(0L);
  public static final Integer DEFAULT_MAXOBSERVATIONS = Integer.valueOf(0);
  public static final List<BeaconRegion> DEFAULT_EXCLUDEREGIONS = Collections.emptyList();

  @ProtoField(
          tag = 1,
          type = Datatype.UINT64
  )
  public final Long windowSize;

  /**
   * UINT32 is held in a signed Integer, so encoded values above Integer.MAX_VALUE read back as
   * negative.
   */
  @ProtoField(
          tag = 2,
          type = Datatype.UINT32
  )
  public final Integer maxObservations;

  @ProtoField(
          tag = 3,
          label = Label.REPEATED,
          messageType = BeaconRegion.class
  )
  public final List<BeaconRegion> excludeRegions;

  public BeaconFilter(Long windowSize, Integer maxObservations, List<BeaconRegion> excludeRegions) {
    this.windowSize = windowSize;
    this.maxObservations = maxObservations;
    // Only the list field is wrapped by immutableCopyOf; windowSize and maxObservations may stay
    // null.
    this.excludeRegions = immutableCopyOf(excludeRegions);
  }

  private BeaconFilter(BeaconFilter.Builder builder) {
    this(builder.windowSize, builder.maxObservations, builder.excludeRegions);
    this.setBuilder(builder);
  }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    } else if(!(other instanceof BeaconFilter)) {
      return false;
    } else {
      BeaconFilter o = (BeaconFilter)other;
      return this.equals(this.windowSize, o.windowSize) && this.equals(this.maxObservations, o.maxObservations) && this.equals(this.excludeRegions, o.excludeRegions);
    }
  }

  public int hashCode() {
    int result = this.hashCode;
    if(result == 0) {
      result = this.windowSize != null?this.windowSize.hashCode():0;
      result = result * 37 + (this.maxObservations != null?this.maxObservations.hashCode():0);
      // A null list contributes 1, not 0. An empty List also hashes to 1 under the List contract,
      // so null and empty lists hash alike here. Example: windowSize 0L and maxObservations 0 give
      // 0, then 0*37+0 = 0, then 0*37+1 = 1.
      result = result * 37 + (this.excludeRegions != null?this.excludeRegions.hashCode():1);
      this.hashCode = result;
    }

    return result;
  }

  public static final class Builder extends Message.Builder<BeaconFilter> {
    public Long windowSize;
    public Integer maxObservations;
    public List<BeaconRegion> excludeRegions;

    public Builder() {
    }

    /**
     * The list goes through copyOf rather than being assigned directly; the two scalar fields are
     * copied by reference.
     */
    public Builder(BeaconFilter message) {
      super(message);
      if(message != null) {
        this.windowSize = message.windowSize;
        this.maxObservations = message.maxObservations;
        this.excludeRegions = BeaconFilter.copyOf(message.excludeRegions);
      }
    }

    public BeaconFilter.Builder windowSize(Long windowSize) {
      this.windowSize = windowSize;
      return this;
    }

    public BeaconFilter.Builder maxObservations(Integer maxObservations) {
      this.maxObservations = maxObservations;
      return this;
    }

    /**
     * Only this setter runs the list through checkForNulls. Assigning the public field directly
     * skips that call.
     */
    public BeaconFilter.Builder excludeRegions(List<BeaconRegion> excludeRegions) {
      this.excludeRegions = Message.Builder.checkForNulls(excludeRegions);
      return this;
    }

    public BeaconFilter build() {
      return new BeaconFilter(this);
    }
  }
}
