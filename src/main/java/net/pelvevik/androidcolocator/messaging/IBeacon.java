/*
 * Immutable Wire protocol-buffer message for one iBeacon reading: the UUID, major and minor
 * identifiers, RSSI, a proximity code, an accuracy estimate as a double, a timestamp, and the
 * averaging window and reading count behind that RSSI. A Builder gathers the nine values and
 * build() passes itself to the private constructor, which copies them into final fields. equals
 * and hashCode walk the same nine fields in declaration order, so messages that compare equal also
 * hash alike.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class IBeacon extends Message {

	/**
	 * None of these defaults is used by the constructors, so fields not set on the Builder are
	 * null in the built message.
	 */
	public static final ByteString DEFAULT_UUID = ByteString.EMPTY;
	public static final Integer DEFAULT_MAJOR = 0;
	public static final Integer DEFAULT_MINOR = 0;
	public static final Integer DEFAULT_RSSI = 0;
	public static final Integer DEFAULT_PROXIMITY = 0;
	public static final Double DEFAULT_ACCURACY = 0.0;
	public static final Long DEFAULT_TIMESTAMP = 0L;
	public static final Long DEFAULT_AVERAGINGWINDOW = 0L;
	public static final Integer DEFAULT_AMOUNTAVERAGED = 0;

	/**
	 * ID
	 */
	@ProtoField( tag = 1, type = Datatype.BYTES )
	public final ByteString uuid;

	/**
	 * ID
	 */
	@ProtoField( tag = 2, type = Datatype.UINT32 )
	public final Integer major;

	/**
	 * ID
	 */
	@ProtoField( tag = 3, type = Datatype.UINT32 )
	public final Integer minor;

	/**
	 * RSSI of iBeacon
	 */
	@ProtoField( tag = 4, type = Datatype.SINT32 )
	public final Integer rssi;

	/**
	 * ranging rssi in to distance
	 */
	@ProtoField( tag = 5, type = Datatype.UINT32 )
	public final Integer proximity;

	/**
	 * ranging rssi into an accuracy estimate
	 */
	@ProtoField( tag = 6, type = Datatype.DOUBLE )
	public final Double accuracy;

	/**
	 * Epoch unix timestamp
	 */
	@ProtoField( tag = 7, type = Datatype.UINT64 )
	public final Long timestamp;

	/**
	 * The length of the window over which rssi averaging done on device
	 */
	@ProtoField( tag = 8, type = Datatype.UINT64 )
	public final Long averagingWindow;

	/**
	 * The number of readings which was used on device to compile the rssi average
	 */
	@ProtoField( tag = 9, type = Datatype.UINT32 )
	public final Integer amountAveraged;

	/**
	 * Public constructor taking every field directly, in tag order. Any argument may be null and
	 * is stored as given.
	 */
	public IBeacon( ByteString uuid, Integer major, Integer minor, Integer rssi,
						 Integer proximity, Double accuracy, Long timestamp, Long averagingWindow,
						 Integer amountAveraged ) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.proximity = proximity;
		this.accuracy = accuracy;
		this.timestamp = timestamp;
		this.averagingWindow = averagingWindow;
		this.amountAveraged = amountAveraged;
	}

	/**
	 * Only Builder.build() calls this constructor. It delegates to the public constructor and then
	 * passes the builder to the Message base through setBuilder.
	 */
	private IBeacon( Builder builder ) {
		this( builder.uuid, builder.major, builder.minor, builder.rssi, builder.proximity,
				builder.accuracy, builder.timestamp, builder.averagingWindow, builder.amountAveraged );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof IBeacon) ) return false;
		IBeacon o = ( IBeacon ) other;
		// Fields are compared in declaration order, and the && chain stops at the first mismatch.
		return equals( uuid, o.uuid )
				&& equals( major, o.major )
				&& equals( minor, o.minor )
				&& equals( rssi, o.rssi )
				&& equals( proximity, o.proximity )
				&& equals( accuracy, o.accuracy )
				&& equals( timestamp, o.timestamp )
				&& equals( averagingWindow, o.averagingWindow )
				&& equals( amountAveraged, o.amountAveraged );
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if ( result == 0 ) {
			// Worked example: with uuid null, major 1 and minor 2, the running value goes 0, then
			// 0 * 37 + 1 = 1, then 1 * 37 + 2 = 39 before rssi is folded in. Int overflow in later
			// multiplications simply wraps around. The result is cached in the inherited hashCode
			// field unless it comes out as 0.
			result = ( uuid != null ? uuid.hashCode() : 0 );
			result = result * 37 + ( major != null ? major.hashCode() : 0 );
			result = result * 37 + ( minor != null ? minor.hashCode() : 0 );
			result = result * 37 + ( rssi != null ? rssi.hashCode() : 0 );
			result = result * 37 + ( proximity != null ? proximity.hashCode() : 0 );
			result = result * 37 + ( accuracy != null ? accuracy.hashCode() : 0 );
			result = result * 37 + ( timestamp != null ? timestamp.hashCode() : 0 );
			result = result * 37 + ( averagingWindow != null ? averagingWindow.hashCode() : 0 );
			result = result * 37 + ( amountAveraged != null ? amountAveraged.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< IBeacon > {

		public ByteString uuid;
		public Integer major;
		public Integer minor;
		public Integer rssi;
		public Integer proximity;
		public Double accuracy;
		public Long timestamp;
		public Long averagingWindow;
		public Integer amountAveraged;

		public Builder() {
		}

		/**
		 * super(message) must still be called first, and a null message then leaves all nine
		 * fields null.
		 */
		public Builder( IBeacon message ) {
			super( message );
			if ( message == null ) return;
			this.uuid = message.uuid;
			this.major = message.major;
			this.minor = message.minor;
			this.rssi = message.rssi;
			this.proximity = message.proximity;
			this.accuracy = message.accuracy;
			this.timestamp = message.timestamp;
			this.averagingWindow = message.averagingWindow;
			this.amountAveraged = message.amountAveraged;
		}

		public Builder uuid( ByteString uuid ) {
			this.uuid = uuid;
			return this;
		}

		public Builder major( Integer major ) {
			this.major = major;
			return this;
		}

		public Builder minor( Integer minor ) {
			this.minor = minor;
			return this;
		}

		public Builder rssi( Integer rssi ) {
			this.rssi = rssi;
			return this;
		}

		public Builder proximity( Integer proximity ) {
			this.proximity = proximity;
			return this;
		}

		public Builder accuracy( Double accuracy ) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder timestamp( Long timestamp ) {
			this.timestamp = timestamp;
			return this;
		}

		public Builder averagingWindow( Long averagingWindow ) {
			this.averagingWindow = averagingWindow;
			return this;
		}

		public Builder amountAveraged( Integer amountAveraged ) {
			this.amountAveraged = amountAveraged;
			return this;
		}

		/**
		 * Each call creates a new IBeacon from the builder's current fields, so one builder can
		 * produce several messages.
		 */
		@Override
		public IBeacon build() {
			return new IBeacon( this );
		}
	}
}
