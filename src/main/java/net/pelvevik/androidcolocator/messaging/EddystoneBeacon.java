/*
 * Immutable Wire protocol-buffer message holding one Eddystone beacon sighting: identifier bytes,
 * MAC bytes, transmit power, RSSI, a timestamp, and the averaging window and reading count behind
 * that RSSI. Values are gathered in the nested Builder, whose build() hands itself to the private
 * constructor. That constructor copies each builder field into a final field, so later builder
 * changes don't reach a message already built. equals compares the same seven fields that hashCode
 * folds into its cached value, which keeps the two consistent, and the ProtoField tags fix each
 * field's place in the encoded form.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class EddystoneBeacon extends Message {

	/**
	 * No constructor here reads these defaults, so a field left unset on the Builder stays null in
	 * the built message rather than taking these values.
	 */
	public static final ByteString DEFAULT_EID = ByteString.EMPTY;
	public static final ByteString DEFAULT_MAC = ByteString.EMPTY;
	public static final Integer DEFAULT_TX = 0;
	public static final Integer DEFAULT_RSSI = 0;
	public static final Long DEFAULT_TIMESTAMP = 0L;
	public static final Long DEFAULT_AVERAGINGWINDOW = 0L;
	public static final Integer DEFAULT_AMOUNTAVERAGED = 0;

	/**
	 * Tags 1 to 7 identify the fields in encoded form, so renumbering one breaks the decoding of
	 * data written with the old number.
	 */
	@ProtoField( tag = 1, type = Datatype.BYTES )
	public final ByteString eid;

	@ProtoField( tag = 2, type = Datatype.BYTES )
	public final ByteString mac;

	/**
	 * Tx power
	 */
	@ProtoField( tag = 3, type = Datatype.SINT32 )
	public final Integer tx;

	/**
	 * RSSI of eddystone
	 */
	@ProtoField( tag = 4, type = Datatype.SINT32 )
	public final Integer rssi;

	/**
	 * Epoch unix timestamp
	 */
	@ProtoField( tag = 5, type = Datatype.UINT64 )
	public final Long timestamp;

	/**
	 * The length of the window over which rssi averaging done on device
	 */
	@ProtoField( tag = 6, type = Datatype.UINT64 )
	public final Long averagingWindow;

	/**
	 * The number of readings which was used on device to compile the rssi average
	 */
	@ProtoField( tag = 7, type = Datatype.UINT32 )
	public final Integer amountAveraged;

	public EddystoneBeacon( ByteString eid, ByteString mac, Integer tx,
						Integer rssi, Long timestamp, Long averagingWindow, Integer amountAveraged ) {
		this.eid = eid;
		this.mac = mac;
		this.tx = tx;
		this.rssi = rssi;
		this.timestamp = timestamp;
		this.averagingWindow = averagingWindow;
		this.amountAveraged = amountAveraged;
	}

	/**
	 * Java requires the this(...) call to come first, so every field is copied before the builder
	 * is passed to the base class's setBuilder.
	 */
	private EddystoneBeacon( Builder builder ) {
		this( builder.eid, builder.mac, builder.tx, builder.rssi, builder.timestamp,
				builder.averagingWindow, builder.amountAveraged );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof EddystoneBeacon) ) return false;
		EddystoneBeacon o = ( EddystoneBeacon ) other;
		return equals( eid, o.eid )
				&& equals( mac, o.mac )
				&& equals( tx, o.tx )
				&& equals( rssi, o.rssi )
				&& equals( timestamp, o.timestamp )
				&& equals( averagingWindow, o.averagingWindow )
				&& equals( amountAveraged, o.amountAveraged );
	}

	@Override
	public int hashCode() {
		// The inherited hashCode field caches the result, with 0 meaning not yet computed. Fields
		// that really hash to 0, such as all null, are recomputed on each call but give the same
		// answer. Each step multiplies the running value by 37 and adds the next field's hash,
		// with null counting as 0.
		int result = hashCode;
		if ( result == 0 ) {
			result = ( eid != null ? eid.hashCode() : 0 );
			result = result * 37 + ( mac != null ? mac.hashCode() : 0 );
			result = result * 37 + ( tx != null ? tx.hashCode() : 0 );
			result = result * 37 + ( rssi != null ? rssi.hashCode() : 0 );
			result = result * 37 + ( timestamp != null ? timestamp.hashCode() : 0 );
			result = result * 37 + ( averagingWindow != null ? averagingWindow.hashCode() : 0 );
			result = result * 37 + ( amountAveraged != null ? amountAveraged.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< EddystoneBeacon > {

		public ByteString eid;
		public ByteString mac;
		public Integer tx;
		public Integer rssi;
		public Long timestamp;
		public Long averagingWindow;
		public Integer amountAveraged;

		public Builder() {
		}

		/**
		 * super(message) has to run before the null check. A null message leaves every field null,
		 * exactly as the no-argument constructor does.
		 */
		public Builder( EddystoneBeacon message ) {
			super( message );
			if ( message == null ) return;
			this.eid = message.eid;
			this.mac = message.mac;
			this.tx = message.tx;
			this.rssi = message.rssi;
			this.timestamp = message.timestamp;
			this.averagingWindow = message.averagingWindow;
			this.amountAveraged = message.amountAveraged;
		}

		/**
		 * Each setter returns the builder for chaining and accepts null, which clears the field.
		 */
		public Builder eid( ByteString eid ) {
			this.eid = eid;
			return this;
		}

		public Builder mac( ByteString mac ) {
			this.mac = mac;
			return this;
		}

		public Builder tx( Integer tx ) {
			this.tx = tx;
			return this;
		}

		public Builder rssi( Integer rssi ) {
			this.rssi = rssi;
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

		@Override
		public EddystoneBeacon build() {
			return new EddystoneBeacon( this );
		}
	}
}
