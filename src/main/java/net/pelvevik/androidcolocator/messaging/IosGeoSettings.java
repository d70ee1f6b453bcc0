/*
 * Wire protocol-buffer message for iOS location settings: a Boolean flag named significantUpates
 * plus two IosStandardGeoSettings messages, one for foreground and one for background. The Builder
 * gathers the three fields, and build() hands itself to the private constructor, which copies them
 * into final fields. equals and hashCode cover all three fields, delegating to
 * IosStandardGeoSettings for the nested ones.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class IosGeoSettings extends Message {

	/**
	 * The constructors don't use this default, so an unset significantUpates stays null.
	 */
	public static final Boolean DEFAULT_SIGNIFICANTUPATES = false;

	/**
	 * Tag 1 is a BOOL. Tags 2 and 3 carry no type and so hold nested messages of the same type,
	 * told apart only by their tag number.
	 */
	@ProtoField( tag = 1, type = Datatype.BOOL )
	public final Boolean significantUpates;

	@ProtoField( tag = 2 )
	public final IosStandardGeoSettings foregroundGeo;

	@ProtoField( tag = 3 )
	public final IosStandardGeoSettings backgroundGeo;

	public IosGeoSettings( Boolean significantUpates, IosStandardGeoSettings foregroundGeo,
								IosStandardGeoSettings backgroundGeo ) {
		this.significantUpates = significantUpates;
		this.foregroundGeo = foregroundGeo;
		this.backgroundGeo = backgroundGeo;
	}

	private IosGeoSettings( Builder builder ) {
		// Java forces the this(...) call first, so the three fields are set before the builder
		// reaches setBuilder.
		this( builder.significantUpates, builder.foregroundGeo, builder.backgroundGeo );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof IosGeoSettings) ) return false;
		IosGeoSettings o = ( IosGeoSettings ) other;
		return equals( significantUpates, o.significantUpates )
				&& equals( foregroundGeo, o.foregroundGeo )
				&& equals( backgroundGeo, o.backgroundGeo );
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if ( result == 0 ) {
			// Example: with significantUpates true and both geo settings null, the running value
			// is 1231, then 1231 * 37 = 45547, then 45547 * 37 = 1685239, which is cached.
			result = ( significantUpates != null ? significantUpates.hashCode() : 0 );
			result = result * 37 + ( foregroundGeo != null ? foregroundGeo.hashCode() : 0 );
			result = result * 37 + ( backgroundGeo != null ? backgroundGeo.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< IosGeoSettings > {

		public Boolean significantUpates;
		public IosStandardGeoSettings foregroundGeo;
		public IosStandardGeoSettings backgroundGeo;

		public Builder() {
		}

		/**
		 * super(message) runs before the null check, and a null message leaves all three fields
		 * null.
		 */
		public Builder( IosGeoSettings message ) {
			super( message );
			if ( message == null ) return;
			this.significantUpates = message.significantUpates;
			this.foregroundGeo = message.foregroundGeo;
			this.backgroundGeo = message.backgroundGeo;
		}

		public Builder significantUpates( Boolean significantUpates ) {
			this.significantUpates = significantUpates;
			return this;
		}

		public Builder foregroundGeo( IosStandardGeoSettings foregroundGeo ) {
			this.foregroundGeo = foregroundGeo;
			return this;
		}

		public Builder backgroundGeo( IosStandardGeoSettings backgroundGeo ) {
			this.backgroundGeo = backgroundGeo;
			return this;
		}

		/**
		 * Each call builds a fresh message from the builder's current values.
		 */
		@Override
		public IosGeoSettings build() {
			return new IosGeoSettings( this );
		}
	}
}
