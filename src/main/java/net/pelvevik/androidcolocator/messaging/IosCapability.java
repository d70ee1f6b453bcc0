/*
 * Wire protocol-buffer message reporting an iOS device's state: whether location services are
 * enabled, the app's location authorisation, the Bluetooth hardware state, the battery state and
 * low power mode. Three nested enums implement ProtoEnum, and each constant's getValue() supplies
 * the number written in encoded form. A Builder collects the five values and build() copies them
 * into the immutable message, while equals and hashCode cover the same five fields.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class IosCapability extends Message {

	/**
	 * In each of the three enums the wire values start at 1, so getValue() is one more than the
	 * constant's ordinal. Use getValue(), not ordinal(), wherever the encoded number matters.
	 */
	public enum LocationAuthStatus implements ProtoEnum {
		NOT_DETERMINED( 1 ),
		RESTRICTED( 2 ),
		DENIED( 3 ),
		ALWAYS( 4 ),
		IN_USE( 5 );

		private final int value;

		private LocationAuthStatus( int value ) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	/**
	 * Six states, numbered 1 to 6 in encoded form. Renumbering a constant changes how already
	 * encoded values are read.
	 */
	public enum BluetoothHardware implements ProtoEnum {
		OFF( 1 ),
		ON( 2 ),
		RESETTING( 3 ),
		UNAUTHORIZED( 4 ),
		UNKNOWN( 5 ),
		UNSUPPORTED( 6 );

		private final int value;

		private BluetoothHardware( int value ) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	public enum BatteryState implements ProtoEnum {
		NOT_DEFINED( 1 ),
		UNPLUGGED( 2 ),
		CHARGING( 3 ),
		FULL( 4 );

		private final int value;

		private BatteryState( int value ) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	/**
	 * The constructors don't apply these defaults, so an unset field stays null rather than
	 * becoming false or the first enum constant.
	 */
	public static final Boolean DEFAULT_LOCATIONSERVICES = false;
	public static final LocationAuthStatus DEFAULT_LOCATIONAUTHSTATUS = LocationAuthStatus.NOT_DETERMINED;
	public static final BluetoothHardware DEFAULT_BLUETOOTHHARDWARE = BluetoothHardware.OFF;
	public static final BatteryState DEFAULT_BATTERYSTATE = BatteryState.NOT_DEFINED;
	public static final Boolean DEFAULT_LOWPOWERMODE = false;

	/**
	 * Are the system location services enabled
	 */
	@ProtoField( tag = 1, type = Datatype.BOOL )
	public final Boolean locationServices;

	/**
	 * Whether or not the application has been granted authorisation to use location services
	 */
	@ProtoField( tag = 2, type = Datatype.ENUM )
	public final LocationAuthStatus locationAuthStatus;

	/**
	 * Is the bluetooth status on / off?
	 */
	@ProtoField( tag = 3, type = Datatype.ENUM )
	public final BluetoothHardware bluetoothHardware;

	/**
	 * What is the state of the battery?
	 */
	@ProtoField( tag = 4, type = Datatype.ENUM )
	public final BatteryState batteryState;

	/**
	 * is low power mode enabled?
	 */
	@ProtoField( tag = 5, type = Datatype.BOOL )
	public final Boolean lowPowerMode;

	public IosCapability( Boolean locationServices, LocationAuthStatus locationAuthStatus,
								 BluetoothHardware bluetoothHardware, BatteryState batteryState, Boolean lowPowerMode ) {
		this.locationServices = locationServices;
		this.locationAuthStatus = locationAuthStatus;
		this.bluetoothHardware = bluetoothHardware;
		this.batteryState = batteryState;
		this.lowPowerMode = lowPowerMode;
	}

	/**
	 * The fields are copied before setBuilder is called, because the this(...) call has to come
	 * first.
	 */
	private IosCapability( Builder builder ) {
		this( builder.locationServices, builder.locationAuthStatus, builder.bluetoothHardware,
				builder.batteryState, builder.lowPowerMode );
		super.setBuilder( builder );
	}

	@Override
	public boolean equals( Object other ) {
		if ( other == this ) return true;
		if ( !(other instanceof IosCapability) ) return false;
		IosCapability o = ( IosCapability ) other;
		return equals( locationServices, o.locationServices )
				&& equals( locationAuthStatus, o.locationAuthStatus )
				&& equals( bluetoothHardware, o.bluetoothHardware )
				&& equals( batteryState, o.batteryState )
				&& equals( lowPowerMode, o.lowPowerMode );
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if ( result == 0 ) {
			// Enum fields add Enum.hashCode(), which is identity based, so equal messages can hash
			// differently across JVM runs and the value only means something within one run.
			// Example: if only lowPowerMode is set, to false, each earlier step stays 0 and the
			// last gives 0 * 37 + 1237 = 1237, the hash of Boolean.FALSE.
			result = ( locationServices != null ? locationServices.hashCode() : 0 );
			result = result * 37 + ( locationAuthStatus != null ? locationAuthStatus.hashCode() : 0 );
			result = result * 37 + ( bluetoothHardware != null ? bluetoothHardware.hashCode() : 0 );
			result = result * 37 + ( batteryState != null ? batteryState.hashCode() : 0 );
			result = result * 37 + ( lowPowerMode != null ? lowPowerMode.hashCode() : 0 );
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder< IosCapability > {

		public Boolean locationServices;
		public LocationAuthStatus locationAuthStatus;
		public BluetoothHardware bluetoothHardware;
		public BatteryState batteryState;
		public Boolean lowPowerMode;

		public Builder() {
		}

		/**
		 * A null message gives an empty builder; otherwise all five values carry over.
		 */
		public Builder( IosCapability message ) {
			super( message );
			if ( message == null ) return;
			this.locationServices = message.locationServices;
			this.locationAuthStatus = message.locationAuthStatus;
			this.bluetoothHardware = message.bluetoothHardware;
			this.batteryState = message.batteryState;
			this.lowPowerMode = message.lowPowerMode;
		}

		public Builder locationServices( Boolean locationServices ) {
			this.locationServices = locationServices;
			return this;
		}

		public Builder locationAuthStatus( LocationAuthStatus locationAuthStatus ) {
			this.locationAuthStatus = locationAuthStatus;
			return this;
		}

		public Builder bluetoothHardware( BluetoothHardware bluetoothHardware ) {
			this.bluetoothHardware = bluetoothHardware;
			return this;
		}

		public Builder batteryState( BatteryState batteryState ) {
			this.batteryState = batteryState;
			return this;
		}

		public Builder lowPowerMode( Boolean lowPowerMode ) {
			this.lowPowerMode = lowPowerMode;
			return this;
		}

		@Override
		public IosCapability build() {
			return new IosCapability( this );
		}
	}
}
