package com.starmicronics.stario;

/**
 * Holds the enums of the Bluetooth setting managers. Callers construct StandardBluetoothManager
 * or ConnectBlueBluetoothManager.
 */
public class StarBluetoothManager
{
	public enum StarBluetoothSecurity
	{
		DISABLE, SSP, PINCODE
	}

	public enum StarBluetoothSettingCapability
	{
		SUPPORT, NOSUPPORT
	}

	public enum StarDeviceType
	{
		StarDeviceTypeDesktopPrinter, StarDeviceTypePortablePrinter
	}
}
