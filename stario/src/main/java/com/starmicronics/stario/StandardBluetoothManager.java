package com.starmicronics.stario;

import android.os.SystemClock;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

import java.util.ArrayList;
import java.util.List;

public class StandardBluetoothManager implements IStarBluetoothManager
{
	StarIOPort port = null;
	private String portName = null;
	private String portSettings = null;
	private int timeoutMillis = 10000;
	private String bluetoothDeviceName = null;
	private String iOSPortName = null;
	private String bleName = null;
	private String pinCode = null;
	private boolean opened = false;
	private boolean autoConnect = false;
	private boolean pairingPermission = true;
	private boolean discoveryPermission = true;
	private boolean bluetoothDiagnosticMode = true;
	private StarBluetoothSecurity securityType = StarBluetoothSecurity.DISABLE;
	private StarDeviceType devicetype = StarDeviceType.StarDeviceTypeDesktopPrinter;
    private boolean checkCapability = false;
    private StarBluetoothSettingCapability pinCodeCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability deviceNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability iAPNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability bleNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability scrLevelCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability autoConnectCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability pairingPermissionCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability discoveryPermissionCapability = StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothSettingCapability bluetoothDiagnosticModeCapability = StarBluetoothSettingCapability.NOSUPPORT;
    
	/**
	 * A constructor. The portName must have prefix "BT:".
	 * @param portName Bluetooth Printer name.
	 * @param portSettings Port settings.
	 * @param timeoutMillis Settings get the timeout.
	 * @param devicetype Printer type.
	 */
	public StandardBluetoothManager(String portName, String portSettings, int timeoutMillis, StarDeviceType devicetype) throws StarIOPortException
	{
		// A null portName throws NullPointerException here, before the prefix check.
		if(!portName.startsWith("BT:")){
			throw new StarIOPortException("This fuction is available form the bluetooth interface.");
		}
		this.portName = portName;
		this.portSettings = portSettings;
		this.timeoutMillis = timeoutMillis;
		this.devicetype = devicetype;
	}
	
	/**
	 * Open the port by config, timeout settings.
	 * If it has already opened, It return normally.
	 */
	public void open() throws StarIOPortException
	{
		if(isOpened()){
			return;
		}
		// On failure the port is released and the state reset before rethrowing, so a later open()
		// starts again from a clean connection.
		try{
			connectToPrinter(portName, portSettings);
			opened = true;
		}catch(StarIOPortException e){
			StarIOPort.releasePort(port);
			port = null;
			opened = false;
			throw e;
		}
	}
	
	/**
	 * Close the port.
	 */
	public void close() throws StarIOPortException
	{
		// Clearing port and opened makes the next open() connect again instead of returning early.
		StarIOPort.releasePort(port);
		port = null;
		opened = false;
	}
	
	/**
	 * Apply setting data for printer.
	 * If the capabilities have not been checked yet, they are checked first.
	 */
	public void apply() throws StarIOPortException
	{
		if(!isOpened()){
			throw new StarIOPortException("Do not open a port.");
		}
		// Passing true only records which settings the printer supports. Values the caller already
		// set are kept and are the ones written below.
		if(checkCapability == false){
			loadSetting(true);
		}
		// Each setting is sent only when the printer reported support. A null name or pin code
		// means "leave unchanged" and is skipped.
		if(deviceNameCapability == StarBluetoothSettingCapability.SUPPORT && bluetoothDeviceName != null){
			setDeviceName(bluetoothDeviceName);
		}
		if(iAPNameCapability == StarBluetoothSettingCapability.SUPPORT && iOSPortName != null){
			set_iAPname(iOSPortName);
		}
		if(bleNameCapability == StarBluetoothSettingCapability.SUPPORT && bleName != null){
			setBleName(bleName);
		}
		
		// Any setter throws on an error or unsupported reply. The remaining settings are then not
		// sent and nothing is written to flash.
		if(autoConnectCapability == StarBluetoothSettingCapability.SUPPORT){
			setAutoConnectSetting(autoConnect);
		}
		if(scrLevelCapability == StarBluetoothSettingCapability.SUPPORT){
			setSecuritySetting(securityType);
		}
		if(pinCodeCapability == StarBluetoothSettingCapability.SUPPORT && pinCode != null){
			setNewPinCode(pinCode);
		}
		if(discoveryPermissionCapability == StarBluetoothSettingCapability.SUPPORT){
			setDiscoveryPermissionSetting(discoveryPermission);
		}
		if(bluetoothDiagnosticModeCapability == StarBluetoothSettingCapability.SUPPORT){
			setBluetoothDiagnosticModeSetting(bluetoothDiagnosticMode);
		}
		// This must come last. The settings above only take effect in the printer once this write
		// succeeds.
		writeSettingsToFlash();	
	}
	
	/**
	 * Load settings from printer. 
	 */
	public void loadSetting() throws StarIOPortException
	{
		loadSetting(false);
	}
	
	// Load settings from printer. When the flag is true, only the capabilities are checked.
	private void loadSetting(boolean isLoadBluetoothDeviceInfo) throws StarIOPortException
	{
		if(!isOpened()){
			throw new StarIOPortException("Do not open a port.");
		}
		
		// True discards the values read and keeps the fields the caller set. Capability fields are
		// updated either way.
		if(isLoadBluetoothDeviceInfo){
			checkPinCodeCapability();
			getDeviceName();
			get_iAPname();
			getBleDeviceName();
			getAutoConnectSetting();
			getSecurity();
			getPairingPermissionSetting();
			getDiscoveryPermissionSetting();
			getBluetoothDiagnosticModeSetting();
		}else{
			// Every query writes to the port and waits for a reply. An exception from any of them
			// leaves checkCapability false, so apply() checks again.
			checkPinCodeCapability();
			bluetoothDeviceName = getDeviceName();
			iOSPortName         = get_iAPname();
			bleName             = getBleDeviceName();
			autoConnect         = getAutoConnectSetting();
			securityType        = getSecurity();
			pairingPermission   = getPairingPermissionSetting();
			discoveryPermission = getDiscoveryPermissionSetting();
			bluetoothDiagnosticMode = getBluetoothDiagnosticModeSetting();
		}
		// Set only after every query has succeeded.
		checkCapability = true;
	}
	
	/**
	 * Get a BluetoothDeviceName setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getBluetoothDeviceNameCapability()
	{
		return deviceNameCapability;
	}
	
	/**
	 * Get a iOSPortName setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getiOSPortNameCapability()
	{
		return iAPNameCapability;
	}
	
	/**
	 * Get a PinCode setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getPinCodeCapability()
	{
		return pinCodeCapability;
	}
	
	/**
	 * Get a AutoConnect setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getAutoConnectCapability()
	{
		return autoConnectCapability;
	}
	
	/**
	 * Get a PairingPermission setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getPairingPermissionCapability()
	{
		return pairingPermissionCapability;
	}
	
	/**
	 * Get a DiscoveryPermission setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getDiscoveryPermissionCapability()
	{
		return discoveryPermissionCapability;
	}
	
	/**
	 * Get a BluetoothDiagnosticMode setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability()
	{
		return bluetoothDiagnosticModeCapability;
	}
	
	/**
	 * Get a SecurityType setting capabiilty.
	 * If the connected printer support this setting,
	 * return StarBluetoothSettingCapability.SUPPORT, Otherwise StarBluetoothSettingCapability.NOSUPPORT.
	 */
	public StarBluetoothSettingCapability getSecurityTypeCapability()
	{
		return scrLevelCapability;
	}
	
	/**
	 * Get a BluetoothDeviceName setting data.
	 */
	public String getBluetoothDeviceName(){
		return bluetoothDeviceName;
	}
	
	/**
	 * Set a BluetoothDeviceName setting data.
	 * If the length is not 1 ~ 16 or the name has invalid characters, throw the exception.
	 * @param bluetoothDeviceName Bluetooth Device Name. 
	 */
	public void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException
	{
		// Null clears the BLE name as well, so apply() sends neither name.
		if(bluetoothDeviceName == null){
			this.bluetoothDeviceName = bluetoothDeviceName;
			bleName = bluetoothDeviceName;
			return;
		}
		// The length is counted in chars. The pattern below allows only ASCII, so the byte count
		// sent later equals this length.
		if(!(bluetoothDeviceName.length() >= 1 && bluetoothDeviceName.length() <= 16)){
			throw new StarIOPortException("Invalid bluetooth device name length. length = "+bluetoothDeviceName.length());
		}
		String pattern = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";
		if(!bluetoothDeviceName.matches(pattern)){
			throw new StarIOPortException("Invalid bluetooth device name characters.");
		}
		this.bluetoothDeviceName = bluetoothDeviceName;
		// The BLE name always follows the Bluetooth device name. apply() sends both when both are
		// supported.
		bleName = bluetoothDeviceName;
	}
	
	/**
	 * Get a iOSPortName setting data.
	 */
	public String getiOSPortName(){
		return iOSPortName;
	}
	
	/**
	 * Set a iOSPortName setting data.
	 * If the length is not 1 ~ 16 or the name has invalid characters, throw the exception.
	 * @param iOSPortName iOS Port Name.
	 */
	public void setiOSPortName(String iOSPortName) throws StarIOPortException
	{
		if(iOSPortName == null){
			this.iOSPortName = iOSPortName;
			return;
		}
		if(!(iOSPortName.length() >= 1 && iOSPortName.length() <= 16)){
			throw new StarIOPortException("Invalid iOS port name length. length = "+iOSPortName.length());
		}
		String pattern = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";
		if(!iOSPortName.matches(pattern)){
			throw new StarIOPortException("Invalid iOS port name characters.");
		}
		this.iOSPortName = iOSPortName;
	}
	
	/**
	 * Get a PinCode setting data.
	 */
	public String getPinCode(){
		return pinCode;
	}
	
	/**
	 * Set a PinCode setting data.
	 * If the length is not 4 ~ 16 or the code is not alphanumeric, throw the exception.
	 * @param pinCode Pin code.
	 */
	public void setPinCode(String pinCode) throws StarIOPortException
	{
		if(pinCode == null){
			this.pinCode = pinCode;
			return;
		}
		// Accepts 4 to 16 ASCII letters or digits. For example, "1234" passes and "123" throws.
		if(!(pinCode.length() >= 4 && pinCode.length() <= 16)){
			throw new StarIOPortException("Invalid pincode characters length. length = "+pinCode.length());
		}
		String pattern = "^[0-9a-zA-Z]+$";
		if(!pinCode.matches(pattern)){
			throw new StarIOPortException("Invalid pincode characters.");
		}
		this.pinCode = pinCode;
	}
	
	/**
	 * Get a AutoConnect setting data.
	 */
	public boolean getAutoConnect(){
		return autoConnect;
	}
	
	/**
	 * Set a AutoConnect setting data.
	 * @param isAutoConnect Auto connect permission.
	 */
	public void setAutoConnect(boolean isAutoConnect){
		autoConnect = isAutoConnect;
	}
	
	/**
	 * Get a SecurityType setting data.
	 */
	public StarBluetoothSecurity getSecurityType(){
		return securityType;
	}
	
	/**
	 * Set a SecurityType setting data.
	 * @param securityType Security type.
	 */
	public void setSecurityType(StarBluetoothSecurity securityType){
		this.securityType = securityType;
	}
	
	/**
	 * Get a Port name.
	 */
	public String getPortName(){
		return portName;
	}
	
	/**
	 * Get a Port setting.
	 */
	public String getPortSettings(){
		return portSettings;
	}
	
	/**
	 * Get a timeout setting.
	 */
	public int getTimeoutMillis(){
		return timeoutMillis;
	}
	
	/**
	 * Get a Printer type.
	 */
	public StarDeviceType getDeviceType(){
		return devicetype;
	}
	
	/**
	 * Check the port opening.
	 */
	public boolean isOpened(){
		return opened;
	}
	
	/**
	 * Set the pairing permission setting. (Always enable in the StandardBluetoothManager.)
	 * @param isPairingPermission Pairing permission.
	 */
	public void setPairingPermission(boolean isPairingPermission){
	}
	
	/**
	 * Get the pairing permission setting. (Always "true" in the StandardBluetoothManager.) 
	 */
	public boolean getPairingPermission(){
		return true;
	}
	
	/**
	 * Get the discovery permission setting.
	 */
	public boolean getDiscoveryPermission(){
		return discoveryPermission;
	}
	
	/**
	 * Set the discovery permission setting.
	 */
	public void setDiscoveryPermission(boolean isDiscoveryPermission){
		discoveryPermission = isDiscoveryPermission;
	}
	/**
	 * Get the Bluetooth diagnostic mode setting.
	 */
	public boolean getBluetoothDiagnosticMode(){
		return bluetoothDiagnosticMode;
	}
	
	/**
	 * Set the Bluetooth diagnostic mode setting.
	 */
	public void setBluetoothDiagnosticMode(boolean isBluetoothDiagnosticMode){
		bluetoothDiagnosticMode = isBluetoothDiagnosticMode;
	}
	
	/**
	 * Connect to Printer.
	 */
	private void connectToPrinter(String portName, String portSettings) throws StarIOPortException
	{
		port = StarIOPort.getPort(portName, portSettings, timeoutMillis);
	}
	
	/**
	 * Check the capability of the printer pincode setting.
	 */
	private void checkPinCodeCapability() throws StarIOPortException
	{
		// Read queries share a header followed by 0x52 and a selector byte. The matching write
		// uses 0x53 with the same selector.
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x31};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		// getPrinterResponse returns the echoed command, then any data, then the 0 tail. A 0
		// directly after the echo means there is no data, which is read as "not supported".
		if(response[command.length] == 0)
			pinCodeCapability = StarBluetoothSettingCapability.NOSUPPORT;
		else
			pinCodeCapability = StarBluetoothSettingCapability.SUPPORT;
	}
	
	/**
	 * Get BluetoothDeviceNames
	 */
	private String getDeviceName() throws StarIOPortException
	{
		String deviceName = null;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x32};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			deviceNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
		    deviceNameCapability = StarBluetoothSettingCapability.SUPPORT;
		    // The data between the echo and the tail. For example, 5 echo bytes + "ABC" + 0 gives
		    // 9 bytes and a string of 9 - 5 - 1 = 3 chars.
		    deviceName = new String(response, command.length, response.length - command.length - 1);
		}
	    return deviceName;
	}
	
	/**
	 * Get iOSPortNames
	 */
	private String get_iAPname() throws StarIOPortException
	{
		String iAPname = null;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x34};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			iAPNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			iAPNameCapability = StarBluetoothSettingCapability.SUPPORT;
		    iAPname = new String(response, command.length, response.length - command.length - 1);
		}
	    return iAPname;
	}
	
	/**
	 * Get BLE device name
	 */
	private String getBleDeviceName() throws StarIOPortException
	{
		String bleName = null;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x36};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			bleNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			bleNameCapability = StarBluetoothSettingCapability.SUPPORT;
		    bleName = new String(response, command.length, response.length - command.length - 1);
		}
	    return bleName;
	}
	
	/**
	 * Get a AutoConnect setting. 
	 */
	private boolean getAutoConnectSetting() throws StarIOPortException
	{
		boolean isAutoConnect = false;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x35};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			autoConnectCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			autoConnectCapability = StarBluetoothSettingCapability.SUPPORT;
			// 0x30 means enabled. Any other non-zero byte reads as disabled. setAutoConnectSetting
			// writes the same two values.
			if(response[command.length] == 0x30){
				isAutoConnect = true;
			}else {
				isAutoConnect = false;
			}
		}
		return isAutoConnect;
	}
	
	/**
	 * Get a SecurityType setting. 
	 */
	private StarBluetoothSecurity getSecurity() throws StarIOPortException
	{
		StarBluetoothSecurity bluetoothSecurity = StarBluetoothSecurity.DISABLE;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x33};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			scrLevelCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			scrLevelCapability = StarBluetoothSettingCapability.SUPPORT;
			// Only 0x33 maps to PINCODE. Every other supported value reads as DISABLE.
			if(response[command.length] == 0x33){
				bluetoothSecurity = StarBluetoothSecurity.PINCODE;
			}else {
				bluetoothSecurity = StarBluetoothSecurity.DISABLE;
			}
		}
		return bluetoothSecurity;
	}
	
	/**
	 * Get a DiscoveryPermission setting. 
	 */
	private boolean getDiscoveryPermissionSetting() throws StarIOPortException
	{
		boolean isDiscoveryPermission = false;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x39};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			discoveryPermissionCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			discoveryPermissionCapability = StarBluetoothSettingCapability.SUPPORT;
			// Same encoding as auto connect: 0x30 is true, anything else is false.
			if(response[command.length] == 0x30){
				isDiscoveryPermission = true;
			}else {
				isDiscoveryPermission = false;
			}
		}
		return isDiscoveryPermission;
	}
	
	/**
	 * Get a BluetoothDiagnosticMode setting. 
	 */
	private boolean getBluetoothDiagnosticModeSetting() throws StarIOPortException
	{
		boolean isBluetoothDiagnosticMode = false;
		byte[] command = {0x1b, 0x1c, 0x26, 0x52, 0x3a};
		port.writePort(command, 0, command.length);
		byte[] response = getPrinterResponse(command, (byte)0, timeoutMillis);
		if(response[command.length] == 0){
			bluetoothDiagnosticModeCapability = StarBluetoothSettingCapability.NOSUPPORT;
		}else{
			bluetoothDiagnosticModeCapability = StarBluetoothSettingCapability.SUPPORT;
			// Same encoding as auto connect: 0x30 is true, anything else is false.
			if(response[command.length] == 0x30){
				isBluetoothDiagnosticMode = true;
			}else {
				isBluetoothDiagnosticMode = false;
			}
		}
		return isBluetoothDiagnosticMode;
	}
	
	/**
	 * Get a PairingPermission setting. 
	 */
	private boolean getPairingPermissionSetting() throws StarIOPortException
	{
		// No command is sent. The capability is always NOSUPPORT, so apply() never writes pairing
		// permission.
		boolean isPairingPermission = true;
		pairingPermissionCapability = StarBluetoothSettingCapability.NOSUPPORT;
		return isPairingPermission;
	}
	
	/**
	 * Set a BluetoothDeviceName setting. 
	 */
	private void setDeviceName(String bluetoothDeviceName) throws StarIOPortException
	{
		List<byte[]> buff = new ArrayList<byte[]>();
		// The 16-bit length goes low byte first, then high byte. For example, 16 gives 0x10 0x00
		// and 300 gives 0x2C 0x01.
		buff.add(new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x32, (byte)(bluetoothDeviceName.length() % 256), (byte)(bluetoothDeviceName.length() / 256)});
		buff.add(bluetoothDeviceName.getBytes());
		byte[] command = convertFromListByteArrayTobyteArray(buff);
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		// Only the last reply byte is checked: 0x32 is unsupported, 0x31 is an error, and anything
		// else counts as success.
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a iOSPortName setting. 
	 */
	private void set_iAPname(String iOSPortName) throws StarIOPortException
	{
		List<byte[]> buff = new ArrayList<byte[]>();
		// Same layout as setDeviceName: header, selector, little-endian length, then the name
		// bytes.
		buff.add(new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x34, (byte)(iOSPortName.length() % 256), (byte)(iOSPortName.length() / 256)});
		buff.add(iOSPortName.getBytes());
		byte[] command = convertFromListByteArrayTobyteArray(buff);
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a BLE device name setting. 
	 */
	private void setBleName(String bleName) throws StarIOPortException
	{
		List<byte[]> buff = new ArrayList<byte[]>();
		// Same layout as setDeviceName: header, selector, little-endian length, then the name
		// bytes.
		buff.add(new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x36, (byte)(bleName.length() % 256), (byte)(bleName.length() / 256)});
		buff.add(bleName.getBytes());
		byte[] command = convertFromListByteArrayTobyteArray(buff); 
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a AutoConnect setting. 
	 */
	private void setAutoConnectSetting(boolean isAutoConnect) throws StarIOPortException
	{
		// The last byte is the value. It defaults to 0x31 (off) and becomes 0x30 when enabled,
		// matching the encoding read by getAutoConnectSetting.
		byte[] command = {0x1b, 0x1c, 0x26, 0x53, 0x35, 0x01, 0x00, 0x31};
		if(isAutoConnect){
			command[command.length - 1] = 0x30;
		}
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a SecurityType setting. 
	 */
	private void setSecuritySetting(StarBluetoothSecurity bluetoothSecurity) throws StarIOPortException
	{
		// The value defaults to 0x31 and becomes 0x33 only for PINCODE. Any other security type is
		// written as 0x31.
		byte[] command = {0x1b, 0x1c, 0x26, 0x53, 0x33, 0x01, 0x00, 0x31};
		if(bluetoothSecurity == StarBluetoothSecurity.PINCODE){
			command[command.length - 1] = 0x33;
		}
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a PinCode setting .
	 */
	private void setNewPinCode(String pinCode) throws StarIOPortException
	{
		List<byte[]> buff = new ArrayList<byte[]>();
		// The pin code was checked to be 4 to 16 ASCII letters or digits, so the high length byte
		// is always 0.
		buff.add(new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x31, (byte)(pinCode.length() % 256), (byte)(pinCode.length() / 256)});
		buff.add(pinCode.getBytes());
		byte[] command = convertFromListByteArrayTobyteArray(buff);
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a DiscoveryPermission setting. 
	 */
	private void setDiscoveryPermissionSetting(boolean isDiscoveryPermission) throws StarIOPortException
	{
		// 0x30 enables discovery and 0x31 disables it, matching the read encoding.
		byte[] command = {0x1b, 0x1c, 0x26, 0x53, 0x39, 0x01, 0x00, 0x31};
		if(isDiscoveryPermission){
			command[command.length - 1] = 0x30;
		}
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Set a BluetoothDiagnosticMode setting. 
	 */
	private void setBluetoothDiagnosticModeSetting(boolean isBluetoothDiagnosticMode) throws StarIOPortException
	{
		// 0x30 enables diagnostic mode and 0x31 disables it, matching the read encoding.
		byte[] command = {0x1b, 0x1c, 0x26, 0x53, 0x3a, 0x01, 0x00, 0x31};
		if(isBluetoothDiagnosticMode){
			command[command.length - 1] = 0x30;
		}
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	private void setPairingPermissionSetting() throws StarIOPortException
	{
	}
	
	/**
	 * Write settings on Flash ROM in printer. 
	 */
	private void writeSettingsToFlash() throws StarIOPortException
	{
		// Has no selector or length. It commits all settings sent before it.
		byte[] command = {0x1b, 0x1c, 0x26, 0x57};
		port.writePort(command, 0, command.length);
		byte[] response = getWriteResponse(timeoutMillis);
		if(response[response.length - 1] == 0x32){
			// unsupported
			throw new StarIOPortException("Returned write non-supported response from printer.");
		}else if(response[response.length - 1] == 0x31){
			// error
			throw new StarIOPortException("Returned write error response from printer.");
		}
	}

	/**
	 * Convert List of byte array to byte array. 
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<byte[]> ByteArray){
        // Concatenates the arrays in list order. An empty list yields an empty array.
        int ByteArraySize = 0;
        for(int i=0;i<ByteArray.size();i++){
        	ByteArraySize = ByteArraySize + ByteArray.get(i).length;
        }
        byte[] byteArray = new byte[ByteArraySize];
        int index = 0;
        for(int i=0;i<ByteArray.size();i++){
        	System.arraycopy(ByteArray.get(i), 0, byteArray, index, ByteArray.get(i).length);
        	index = index + ByteArray.get(i).length;
        }
        return byteArray;
    }
	
	/**
	 * Get a response of a setting write command.
	 * Throws when the response header is not recognized.
	 */
	private byte[] getWriteResponse(int timeout) throws StarIOPortException {
		byte[] readBuff = new byte[128];
		int readLength = 0;
		long start = System.currentTimeMillis();
		for (;;) {
			// The elapsed time since the call began is measured against the timeoutMillis field.
			// The default is 10000 ms.
			if (System.currentTimeMillis() - start > timeoutMillis) {
				throw new StarIOPortException("Occured the timeout during reading the response data.");
			}

			// Appends to what was already read. The buffer holds 128 bytes in total across reads.
			int tmpReadLength = port.readPort(readBuff, readLength, readBuff.length - readLength);
			if (tmpReadLength < 0) {
				throw new StarIOPortException("Could not read the response data.");
			}

			readLength += tmpReadLength;

			// A decision is made as soon as 4 bytes are present: return on a recognized header
			// plus status byte, otherwise stop reading and throw.
			if (readLength >= 0x04) {
				if (readBuff[0] == 0x1b && readBuff[1] == 0x1c && readBuff[2] == 0x26) {
					// The fourth byte is the status that callers check: 0x30, 0x31 or 0x32.
					if ((readBuff[3] == 0x30) || (readBuff[3] == 0x31) || (readBuff[3] == 0x32)) {
						byte[] tmp = new byte[readLength];
						System.arraycopy(readBuff, 0, tmp, 0, readLength);
						return tmp;
					}
				}
				break;
			}

			// Waits only while fewer than 4 bytes have arrived.
			SystemClock.sleep(100);
		}
		throw new StarIOPortException("Read unexpected response data.");
	}
	
	/**
	 * Get a response of a setting read command.
	 * The response must echo back the command and end with the tail byte.
	 */
	private byte[] getPrinterResponse(byte[] commands, byte tail, int timeout) throws StarIOPortException {
		byte[] readBuff = new byte[256];
		int readLength = 0;
		long start = System.currentTimeMillis();
		byte[] tmp = null;
		// This loop ends only by returning or by throwing, including on timeout.
		for (;;) {
			if (System.currentTimeMillis() - start > timeoutMillis) {
				throw new StarIOPortException("Occured the timeout during reading the response data.");
			}

			// Sleeps before every read, so each query takes at least 100 ms.
			SystemClock.sleep(100);
			int tmpReadLength = port.readPort(readBuff, readLength, readBuff.length - readLength);
			if (tmpReadLength < 0) {
				throw new StarIOPortException("Could not read the response data.");
			}

			readLength += tmpReadLength;
			tmp = new byte[readLength];
			System.arraycopy(readBuff, 0, tmp, 0, readLength);
			// The reply needs the full echo, at least one byte after it, and the tail. For a
			// 5-byte command that is at least 7 bytes.
			if (readLength >= commands.length + 1 + 1) {// +1 echo back, +1
														// tail
				for (int i = 0; i < commands.length; ++i) {
					// A mismatched echo fails at once rather than waiting for more data.
					if (commands[i] != tmp[i])
						throw new StarIOPortException("Read unexpected response data.");
				}
				// Scans backward from the newest byte but never into the echo. For example, a tail
				// found right after the echo yields "no data".
				for (int i = readLength - 1; i >= commands.length; --i) {
					if (tmp[i] == tail) {
						return tmp;
					}

					// A 0xff before any tail stops this scan. The outer loop then reads more bytes
					// and scans again.
					if (tmp[i] == (byte) 0xff) {
						// Stop scanning and keep reading the response.
						break;
					}
				}
			}
		}
	}
}
