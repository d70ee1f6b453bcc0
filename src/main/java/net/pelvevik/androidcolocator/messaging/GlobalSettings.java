/*
 * Wire protocol-buffer message carrying per-device settings: an identifier as bytes and a
 * radio-silence value. A Builder collects the two fields and build() copies them into an immutable
 * instance, while equals and hashCode cover exactly those two fields.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class GlobalSettings extends Message {

	/**
	 * The constructors never substitute these defaults, so an unset id or radioSilence is null in
	 * the message.
	 */
	public static final ByteString DEFAULT_ID = ByteString.EMPTY;
	public static final Long DEFAULT_RADIOSILENCE = 0L;

	/**
	 * Unique ID for each device.
	 */
	@ProtoField( tag = 1, type = Datatype.BYTES )
	public final ByteString id;

	/**
	 * Radio silence setting.
	 * 0 means default (out of radio silence)
	 */
	@ProtoField( tag = 3, type = Datatype.UINT64 )
	public final Long radioSilence;

	public GlobalSettings( ByteString id, Long radioSilence ) {
		this.id = id;
		this.radioSilence = radioSilence;
	}

	private GlobalSettings( Builder builder ) {
		// The fields are copied first, as Java requires, and only then is the builder handed to
		// setBuilder.
		this( builder.id, builder.radioSilence );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof GlobalSettings) ) return false;
		GlobalSettings o = ( GlobalSettings ) other;
		return equals( id, o.id )
				&& equals( radioSilence, o.radioSilence );
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if ( result == 0 ) {
			result = ( id != null ? id.hashCode() : 0 );
			// Example: with id null and radioSilence 5, the result is 0 * 37 + 5 = 5, which is
			// then cached.
			result = result * 37 + ( radioSilence != null ? radioSilence.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< GlobalSettings > {

		public ByteString id;
		public Long radioSilence;

		public Builder() {
		}

		public Builder( GlobalSettings message ) {
			super( message );
			// A null message yields an empty builder whose two fields are null.
			if ( message == null ) return;
			this.id = message.id;
			this.radioSilence = message.radioSilence;
		}

		public Builder id( ByteString id ) {
			this.id = id;
			return this;
		}

		public Builder radioSilence( Long radioSilence ) {
			this.radioSilence = radioSilence;
			return this;
		}

		@Override
		public GlobalSettings build() {
			return new GlobalSettings( this );
		}
	}
}
