/*
 * Wire protocol-buffer message grouping iOS beacon settings: one BeaconMonitoring message and two
 * BeaconRanging messages, one for foreground ranging and one for background ranging. Builder
 * collects the three references, and build() copies them into final fields. equals and hashCode
 * delegate to the nested messages' own equals and hashCode, with null fields taken into account.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class IosBeaconSettings extends Message {

	/**
	 * No type is given in these annotations, so each field is carried as a nested message rather
	 * than a scalar.
	 */
	@ProtoField( tag = 1 )
	public final BeaconMonitoring monitoring;

	/**
	 * foregroundRanging and backgroundRanging share a type and differ only by tag, 2 versus 3.
	 * Swapping the tags would swap the two settings for any data already encoded.
	 */
	@ProtoField( tag = 2 )
	public final BeaconRanging foregroundRanging;

	@ProtoField( tag = 3 )
	public final BeaconRanging backgroundRanging;

	public IosBeaconSettings( BeaconMonitoring monitoring, BeaconRanging foregroundRanging,
								  BeaconRanging backgroundRanging ) {
		this.monitoring = monitoring;
		this.foregroundRanging = foregroundRanging;
		this.backgroundRanging = backgroundRanging;
	}

	private IosBeaconSettings( Builder builder ) {
		// Only references are copied, so the built message and the builder point at the same
		// nested message objects.
		this( builder.monitoring, builder.foregroundRanging, builder.backgroundRanging );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof IosBeaconSettings) ) return false;
		IosBeaconSettings o = ( IosBeaconSettings ) other;
		return equals( monitoring, o.monitoring )
				&& equals( foregroundRanging, o.foregroundRanging )
				&& equals( backgroundRanging, o.backgroundRanging );
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		// A null nested message contributes 0. Otherwise its own hashCode feeds the fold, which
		// multiplies the running value by 37 at each step.
		if ( result == 0 ) {
			result = ( monitoring != null ? monitoring.hashCode() : 0 );
			result = result * 37 + ( foregroundRanging != null ? foregroundRanging.hashCode() : 0 );
			result = result * 37 + ( backgroundRanging != null ? backgroundRanging.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< IosBeaconSettings > {

		public BeaconMonitoring monitoring;
		public BeaconRanging foregroundRanging;
		public BeaconRanging backgroundRanging;

		public Builder() {
		}

		/**
		 * Starting from an existing message lets one setting be replaced while the other two carry
		 * over unchanged.
		 */
		public Builder( IosBeaconSettings message ) {
			super( message );
			if ( message == null ) return;
			this.monitoring = message.monitoring;
			this.foregroundRanging = message.foregroundRanging;
			this.backgroundRanging = message.backgroundRanging;
		}

		public Builder monitoring( BeaconMonitoring monitoring ) {
			this.monitoring = monitoring;
			return this;
		}

		public Builder foregroundRanging( BeaconRanging foregroundRanging ) {
			this.foregroundRanging = foregroundRanging;
			return this;
		}

		public Builder backgroundRanging( BeaconRanging backgroundRanging ) {
			this.backgroundRanging = backgroundRanging;
			return this;
		}

		@Override
		public IosBeaconSettings build() {
			return new IosBeaconSettings( this );
		}
	}
}
