/*
 * Declares what a Bluetooth setting manager offers: a port lifecycle, fixed capability answers,
 * and staged values that are paired with the module's own. Each capability getter says whether
 * that setting can be written, so callers can check it before staging a value.
 */
package com.starmicronics.stario;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

/**
 * Contract for Bluetooth setting managers. Setters stage values, apply() writes them and
 * loadSetting() reads them back. The port must be opened first.
 */
interface IStarBluetoothManager 
{
	// Manager

    void open() throws StarIOPortException;
    
	/**
	 * ConnectBlueBluetoothManager releases the port and clears the opened state even when leaving
	 * AT mode fails.
	 */
	void close() throws StarIOPortException;

	/**
	 * Rejects auto-connect together with PINCODE security, but only after any staged names are
	 * already written.
	 */
	void apply() throws StarIOPortException;
	
	/**
	 * Overwrites the staged values with the module's values, except the PIN code and discovery
	 * permission.
	 */
	void loadSetting() throws StarIOPortException;
	
	// Capability

	StarBluetoothSettingCapability getBluetoothDeviceNameCapability();
	
	StarBluetoothSettingCapability getiOSPortNameCapability();
	
	StarBluetoothSettingCapability getPinCodeCapability();
	
	StarBluetoothSettingCapability getAutoConnectCapability();
	
	StarBluetoothSettingCapability getSecurityTypeCapability();
	
	StarBluetoothSettingCapability getPairingPermissionCapability();

	StarBluetoothSettingCapability getDiscoveryPermissionCapability();

    /**
     * ConnectBlueBluetoothManager reports NOSUPPORT here, and its apply() never writes this
     * setting.
     */
    StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability();
	
	// Setting
	
	String getBluetoothDeviceName();
	
	/**
	 * Null clears the staged change; otherwise the name must be 1 to 16 allowed characters.
	 */
	void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException;

	String getiOSPortName();
	
	void setiOSPortName(String iOSPortName) throws StarIOPortException;
	
	String getPinCode();

	/**
	 * Accepts 4 to 16 ASCII letters or digits, e.g. "1234".
	 */
	void setPinCode(String pinCode) throws StarIOPortException;
	
	boolean getAutoConnect();

	void setAutoConnect(boolean enable);

	StarBluetoothSecurity getSecurityType();

	/**
	 * Call this before setPairingPermission, because PINCODE or SSP forces pairing permission on.
	 */
	void setSecurityType(StarBluetoothSecurity securityType);

	String getPortName();

	String getPortSettings();

	int getTimeoutMillis();

	StarDeviceType getDeviceType();

	boolean isOpened();
	
	/**
	 * In ConnectBlueBluetoothManager, PINCODE or SSP security forces this to true, whatever the
	 * argument.
	 */
	void setPairingPermission(boolean enable);
	
	boolean getPairingPermission();
	
	void setDiscoveryPermission(boolean enable);
	
	boolean getDiscoveryPermission();

    void setBluetoothDiagnosticMode(boolean enable);

    boolean getBluetoothDiagnosticMode();

}
