package com.starmicronics.stario;

import android.os.SystemClock;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

/**
 * Configures a printer's Bluetooth module over a "BT:" port using AT commands. Setters only stage
 * values in fields, apply() writes them to the module, and loadSetting() reads them back. Both
 * need open() first.
 */
public class ConnectBlueBluetoothManager implements IStarBluetoothManager
{

	private StarBluetoothSecurity securityType;
	private StarDeviceType devicetype;
	private String bluetoothDeviceName;
	private String iOSPortName;
	private String pinCode;
	private boolean autoConnect;
	private boolean pairingPermission;
	private boolean discoveryPermission;
    private boolean bluetoothDiagnosticMode;
	
	private StarBluetoothSettingCapability pinCodeCapability;
	private StarBluetoothSettingCapability deviceNameCapability;
	private StarBluetoothSettingCapability iAPNameCapability;
	private StarBluetoothSettingCapability bleNameCapability;
	private StarBluetoothSettingCapability scrLevelCapability;
	private StarBluetoothSettingCapability autoConnectCapability;
	private StarBluetoothSettingCapability pairingPermissionCapability;
	private StarBluetoothSettingCapability discoveryPermissionCapability;
    private StarBluetoothSettingCapability bluetoothDiagnosticModeCapability;
	
	private String portName;
	private String portSettings;
	private int timeoutMillis;
	private boolean opened;
	
	private StarIOPort port;
	
	/**
	 * Every command reply ends in one of these CR LF framed strings. getPrinterResponse keeps
	 * reading until it sees one.
	 */
	final String responseOK = "\r\nOK\r\n";
	final String responseERROR = "\r\nERROR\r\n";
	
	public ConnectBlueBluetoothManager(String portName, String settings, int timeoutMillis, StarDeviceType devicetype) throws StarIOPortException {
        port = null;
		bluetoothDeviceName = null;
		iOSPortName = null;
		pinCode = null;
		opened = false;
		autoConnect = false;
		pairingPermission = true;
		discoveryPermission = true;
        bluetoothDiagnosticMode = true;
		securityType = StarBluetoothSecurity.SSP;
		this.devicetype = StarDeviceType.StarDeviceTypeDesktopPrinter;
		
		pinCodeCapability = StarBluetoothSettingCapability.SUPPORT;
		deviceNameCapability = StarBluetoothSettingCapability.SUPPORT;
		iAPNameCapability = StarBluetoothSettingCapability.SUPPORT;
		bleNameCapability = StarBluetoothSettingCapability.NOSUPPORT;
		scrLevelCapability = StarBluetoothSettingCapability.SUPPORT;
		autoConnectCapability = StarBluetoothSettingCapability.SUPPORT;
		pairingPermissionCapability = StarBluetoothSettingCapability.SUPPORT;
		discoveryPermissionCapability = StarBluetoothSettingCapability.SUPPORT;
        // apply() has no module command for diagnostic mode and never writes it.
        bluetoothDiagnosticModeCapability = StarBluetoothSettingCapability.NOSUPPORT;
		
		this.timeoutMillis = 10000;
		
		if(devicetype == StarDeviceType.StarDeviceTypePortablePrinter)
		{
			throw new StarIOPortException("The portable printer is not supported.");
		}
		
		// Checked before any argument is stored. A null portName throws NullPointerException here.
		if(portName.startsWith("BT:")==false)
		{
			throw new StarIOPortException("This fuction is available form the bluetooth interface.");
		}
		
		this.portName = portName;
		this.portSettings = settings;
		this.timeoutMillis = timeoutMillis;
		this.devicetype = devicetype;
	}

	/**
	 * Open port and enter AT command mode.
	 * @throws StarIOPortException
	 */
	public void open() throws StarIOPortException {
		
		// A second open() on an opened manager does nothing, so the AT escape is never sent twice.
		if(isOpened())
		{
			return;
		}
		
		try
		{
			// Connect printer.
			connectToPrinter(portName, portSettings);
			
			// Enter AT command mode. 
			enterATmode();
			
			opened = true;
		}
		catch (StarIOPortException e)
		{
			// If getPort threw, port is still null here. The state is reset either way, so a later
			// open() starts from scratch.
			StarIOPort.releasePort(port);
			port = null;
			opened = false;
			throw e;
		}
	}

	/**
	 * Leaves AT mode, then always releases the port and clears the opened flag, even when the mode
	 * change fails. The failure is still rethrown. On a manager that was never opened, this throws
	 * "The port is null" after that cleanup.
	 */
	public void close() throws StarIOPortException {
		
		try
		{
			// Change to data mode.
			changeToDataMode();
		}
		catch (StarIOPortException e)
		{
			throw e;
		}
		finally
		{
			// Disconnect printer.
			StarIOPort.releasePort(port);
			
			port = null;
			opened = false;
		}
	}
	
	/**
	 * Apply new settings.
	 * @throws StarIOPortException
	 */
	public void apply() throws StarIOPortException {
		
		if(!isOpened())
		{
			throw new StarIOPortException("Do not open a port.");
		}
		
		// A null staged value means "leave unchanged". Names are written before the PINCODE check
		// below, so a rejected apply() may already have changed them on the module.
		if(bluetoothDeviceName!=null)
		{
			setDeviceName(bluetoothDeviceName);
		}
		
		if(iOSPortName!=null)
		{
			set_iAPname(iOSPortName);
		}
		
		// This combination is rejected before any security or auto-connect command is sent.
		if(autoConnect == true && securityType == StarBluetoothSecurity.PINCODE)
		{
			throw new StarIOPortException("When securityType is PINCODE, autoConnect can not set \"true\".");
		}
		
		setAutoConnectSetting(autoConnect);
		setSecuritySetting(securityType);
		
		// With PINCODE, auto connect is written off once more, after the new security level.
		if(securityType==StarBluetoothSecurity.PINCODE)
		{
			setAutoConnectSetting(false);
		}
		
		if(pinCode != null)
		{
			setNewPinCode(pinCode);
		}
		
		// Pairing and discovery permission are written on every apply(), even if never set.
		setPairingPermissionSetting();
		
		setDiscoveryPermissionSetting();
	}
	
	/**
	 * Retrieve present Bluetooth setting.
	 * @throws StarIOPortException
	 */
	public void loadSetting() throws StarIOPortException {
		
		// Replaces the staged values with the module's values. pinCode and discoveryPermission are
		// left as they are. securityType becomes null if the reply matches no known level.
		if(!isOpened())
		{
			throw new StarIOPortException("Do not open a port.");
		}
		
		// Get device name.
		bluetoothDeviceName = getDeviceName();
	
		// Get iOS port name
		iOSPortName = get_iAPname();	
		
		// Get auto connect setting
		autoConnect = getAutoConnectSetting();
		
		// Get security setting.
		securityType = getSecurity();
		
		// Get pairing permission.
		pairingPermission = getPairingPermissionSetting();
		
	}
	
	/**
	 * Get capability of whether it can be set Bluetooth device name or not.
	 * @return Permission of setting Bluetooth device name.
	 */
	public StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
		return deviceNameCapability;
	}
	
	/**
	 * Get capability of whether it can be set iOS port name or not.
	 * @return Permission of setting iOS port name.
	 */
	public StarBluetoothSettingCapability getiOSPortNameCapability() {
		return iAPNameCapability;
	}
	
	/**
	 * Get capability of whether it can be set pin code or not.
	 * @return Permission of setting pin code.
	 */
	public StarBluetoothSettingCapability getPinCodeCapability() {
		return pinCodeCapability;
	}
	
	/**
	 * Get capability of whether it can be set whether auto-connect pairing is enabled or not.
	 * @return Permission of setting auto-connect pairing.
	 */
	public StarBluetoothSettingCapability getAutoConnectCapability() {
		return autoConnectCapability;
	}
	
	/**
	 * Get capability of whether it can be set security type or not.
	 * @return Permission of setting security type.
	 */
	public StarBluetoothSettingCapability getSecurityTypeCapability() {
		return scrLevelCapability;
	}
	
	/**
	 * Get capability of whether it can be set pairing permission or not.
	 * @return Permission of setting pairing permission.
	 */
	public StarBluetoothSettingCapability getPairingPermissionCapability() {
		return pairingPermissionCapability;
	}
	
	/**
	 * Get capability of whether it can be set discovery permission or not.
	 * @return Permission of setting discovery permission.
	 */
	public StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
		return discoveryPermissionCapability;
	}

    /**
     * Get capability of whether it can be set bluetooth diagnostic mode.
     * @return Permission of setting diagnostic mode.
     */
    public StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
        return bluetoothDiagnosticModeCapability;
    }

	/**
	 * Get new Bluetooth device name. Call apply() to set it.A value of null means that setting is not changed.
	 * @return New Bluetooth device name.
	 */
	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	/**
	 * Set new Bluetooth device name.
	 * <p>Please call apply() to set it.
	 * @param bluetoothDeviceName New Bluetooth device name. A value of null means that setting is not changed.
	 * @throws StarIOPortException
	 */
	public void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException {
		
		// Null clears a staged change. Otherwise the name needs 1 to 16 characters from the
		// pattern, e.g. "Printer-01". A rejected name keeps the previous staged value.
		if(bluetoothDeviceName == null)
		{
			this.bluetoothDeviceName = bluetoothDeviceName;
		}
		else if(bluetoothDeviceName.length() < 1 || bluetoothDeviceName.length() > 16)
		{
			throw new StarIOPortException("Invalid bluetooth device name length. length = "+bluetoothDeviceName.length());
		}
		else
		{
		    // The set excludes the double quote, which would end the quoted argument of AT*AGLN.
		    String patternStr = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";
			
		    if(!bluetoothDeviceName.matches(patternStr))
			{
		    	throw new StarIOPortException("Invalid bluetooth device name characters.");
			}
		    else
		    {
		    	this.bluetoothDeviceName = bluetoothDeviceName;
		    }
		}
	}
	
	/**
	 * Get new iOS port name. Call apply() to set it.A value of null means that setting is not changed.
	 * @return New iOS port name.
	 */
	public String getiOSPortName() {
		return iOSPortName;
	}
	
	/**
	 * Set new iOS port name.
	 * <p>Please call apply() to set it.
	 * @param iOSPortName New iOS port name. A value of null means that the setting is not changed.
	 * @throws StarIOPortException
	 */
	public void setiOSPortName(String iOSPortName) throws StarIOPortException {
		
		if(iOSPortName == null)
		{
			this.iOSPortName = iOSPortName;
		}
		else if(iOSPortName.length() < 1 || iOSPortName.length() > 16)
		{
			throw new StarIOPortException("Invalid iOS port name length. length = "+iOSPortName.length());
		}
		else
		{
		    String patternStr = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";
			
		    if(!iOSPortName.matches(patternStr))
			{
		    	throw new StarIOPortException("Invalid iOS port name characters.");
			}
		    else
		    {
		    	this.iOSPortName = iOSPortName;
		    }
		}		
	}
	
	/**
	 * Get new PIN code. Call apply() to set it.A value of null means that the setting is not changed.
	 * @return New PIN code.
	 */
	public String getPinCode() {
		return pinCode;
	}
	
	/**
	 * Set new PIN code.
	 * <p>The value length can be 4-16 length.
	 * <p>The available characters are a-z, A-Z and 0-9.
	 * <p>Please call apply() to set it.
	 * @param pinCode New PIN Code. A value of null means that the setting is not changed.
	 * @throws StarIOPortException
	 */
	public void setPinCode(String pinCode) throws StarIOPortException {
		
		// 4 to 16 ASCII letters or digits, e.g. "1234". A rejected code keeps the previous staged
		// value.
		if(pinCode == null)
		{
			this.pinCode = pinCode;
		}
		else if(pinCode.length() < 4 || pinCode.length() > 16)
		{
			throw new StarIOPortException("Invalid pincode characters length. length = "+pinCode.length());
		}
		else
		{
		    String patternStr = "^[0-9a-zA-Z]+$";
			
		    if(!pinCode.matches(patternStr))
			{
		    	throw new StarIOPortException("Invalid pincode characters.");
			}
		    else
		    {
		    	this.pinCode = pinCode;
		    }
		}	
	}
	
	/**
	 * Get a value of whether auto-connect pairing is enabled or not.
	 * @return A value of whether auto-connect pairing is enabled or not.
	 */
	public boolean getAutoConnect() {
		return autoConnect;
	}
	
	/**
	 * Set whether auto-connect pairing is enabled or not. Call apply() to set it.
	 * @param autoConnect A value of whether auto-connect pairing is enabled or not.
	 */
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}
	
	/**
	 * Get security level.
	 * @return Security level.
	 */
	public StarBluetoothSecurity getSecurityType() {
		return securityType;
	}
	
	/**
	 * Set security level.
	 * @param securityType Security level. Call apply() to set it.
	 */
	public void setSecurityType(StarBluetoothSecurity securityType) {
	
		// Choosing PINCODE or SSP forces pairing permission on. DISABLE keeps it. A null argument
		// throws NullPointerException in the switch.
		switch(securityType)
		{
		case PINCODE:
		case SSP:
			this.pairingPermission = true;
			break;
		default:
			break;
		}
		
		this.securityType = securityType;
	}
	
	/**
	 * Get port name.
	 * @return Port name.
	 */
	public String getPortName() {
		return portName;
	}
	
	/**
	 * Get port settings.
	 * @return Port settings.
	 */
	public String getPortSettings() {
		return portSettings;
	}
	
	/**
	 * Get timeout value.
	 * @return Timeout value.
	 */
	public int getTimeoutMillis() {
		return timeoutMillis;
	}
	
	/**
	 * Get device type.
	 * @return Device type.
	 */
	public StarDeviceType getDeviceType() {
		return devicetype;
	}
	
	/**
	 * Get port status.
	 * @return Port status.
	 */
	public boolean isOpened() {
		return opened;
	}
	
	/**
	 * Set new pairing permission setting.
	 * <p>You can not change a pairing permission setting when the security setting is PIN code security or SSP security.
	 * @param pairingPermission Pairing permission setting.
	 */
	public void setPairingPermission(boolean pairingPermission) {
		
		// Only takes effect while security is neither PINCODE nor SSP, so set the security type
		// first.
		switch(securityType)
		{
		case PINCODE:
		case SSP:
			this.pairingPermission = true;
			break;
		default:
			this.pairingPermission = pairingPermission;
			break;
		}
	}
	
	/**
	 * Get new pairing permission setting.
	 * @return New pairing permission setting.
	 */
	public boolean getPairingPermission() {
		return pairingPermission;
	}

	/**
	 * Set discovery permission. Call apply() to set it.
	 * @param discoveryPermission Discovery permission.
	 */
	public void setDiscoveryPermission(boolean discoveryPermission) {
		this.discoveryPermission = discoveryPermission;
	}
	
	/**
	 * Get new discovery permission setting.
	 * @return Discovery permission.
	 */
	public boolean getDiscoveryPermission() {
		return discoveryPermission;
	}

    /**
     * Set bluetooth diagnostic mode setting.
     * @param bluetoothDiagnosticMode Whether bluetooth diagnostic mode is enabled or not.
     */
    public void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) {
        this.bluetoothDiagnosticMode = bluetoothDiagnosticMode;
    }

    /**
     * Get bluetooth diagnostic mode setting.
     * @return Bluetooth diagnostic mode setting.
     */
    public boolean getBluetoothDiagnosticMode() {
        return bluetoothDiagnosticMode;
    }

	/**
	 * Connect to printer.
	 * @param portName A port name.
	 * @param portSettings Port settings. 
	 * @throws StarIOPortException
	 */
	private void connectToPrinter(String portName, String portSettings) throws StarIOPortException
	{
		port = StarIOPort.getPort(portName, portSettings, timeoutMillis);
		
		// open() waits 1500 + 1000 + 1500 = 4000 ms in fixed pauses before its first read.
		SystemClock.sleep(1500);
	}
	
	/**
	 * Change printer to AT command mode.
	 * @throws StarIOPortException 
	 */
	private void enterATmode() throws StarIOPortException
	{
		if(port==null)
		{
			throw new StarIOPortException("The port is null");
		}
		
		// Wait before entering AT command mode.
		SystemClock.sleep(1000);
		
		// To enter AT command mode.
		byte[] escapeSequence = {0x2F,0x2F,0x2F};
		
		port.writePort(escapeSequence,0,escapeSequence.length);
		
		SystemClock.sleep(1500);
		
		// Request the Bluetooth local address.
		byte[] command = "AT*AILBA?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		// Waits for "*AILBA:" plus 12 characters (19 in all), which confirms AT mode is active.
		// The value itself is discarded.
		getPrinterResponse("*AILBA:",12,timeoutMillis);
	}
	

	
	/**
	 * Get Bluetooth device name.
	 * @return Bluetooth device name.
	 * @throws StarIOPortException
	 */
	private String getDeviceName() throws StarIOPortException
	{
		byte[] command = "AT*AGLN?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		String response = getPrinterResponse("*AGLN:",0,timeoutMillis);
		
		// Returns the text between the first pair of double quotes after the ID, e.g.
		// *AGLN:"ABC",1 gives ABC.
		String deviceName = response.substring(response.indexOf("\"")+1);
		
		deviceName = deviceName.substring(0,deviceName.indexOf("\""));
		
		return deviceName;
	}
	
	/**
	 * Get iOS port name.
	 * @return iOS port name.
	 * @throws StarIOPortException
	 */
	private String get_iAPname() throws StarIOPortException
	{
		byte[] command = "AT*ADIPS?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		String response = getPrinterResponse("*ADIPS:",0,timeoutMillis);
		
		String iAPname = response.substring(response.indexOf("\"")+1);
		
		iAPname = iAPname.substring(0,iAPname.indexOf("\""));
		
		return iAPname;
	}
	
	/**
	 * Get auto connect setting.
	 * @return Auto connect setting.
	 * @throws StarIOPortException
	 */
	private boolean getAutoConnectSetting() throws StarIOPortException
	{
		int autoConnectRegistered = 0;
		int autoConnectSet = 0;
		String response;
		
		/** Check registration of auto connect **/
		byte[] command = "AT*ADDCP?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		response = getPrinterResponse("*ADDCP:",0,timeoutMillis);

		// Reports true only when ADDCP answers 0 and ADNRP answers 1, the same values
		// setAutoConnectSetting(true) writes. Any other reply counts as off.
		if(response.startsWith("*ADDCP:0"))
		{
			autoConnectRegistered = 1;
		}
		else if(response.startsWith("*ADDCP:255"))
		{
			autoConnectRegistered = 0;
		}
		
		/** Check setting of auto connect **/
		command = "AT*ADNRP?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		response = getPrinterResponse("*ADNRP:",0,timeoutMillis);
		
		if(response.startsWith("*ADNRP:1"))
		{
			autoConnectSet = 1;
		}
		else if(response.startsWith("*ADNRP:0"))
		{
			autoConnectSet = 0;
		}
		
		if(autoConnectRegistered != 0 && autoConnectSet != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	

	
	/**
	 * Get security setting.
	 * @return Security setting.
	 * @throws StarIOPortException
	 */
	private StarBluetoothSecurity getSecurity() throws StarIOPortException
	{
		byte[] command = "AT*AGSM?\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		String response = getPrinterResponse("*AGSM:",0,timeoutMillis);
		
		if(response.startsWith("*AGSM:2"))
		{
			return StarBluetoothSecurity.PINCODE;
		}
		else if(response.startsWith("*AGSM:4"))
		{
			return StarBluetoothSecurity.SSP;
		}
		else if(response.startsWith("*AGSM:1"))
		{
			return StarBluetoothSecurity.DISABLE;
		}
		
		return null;
	}
	
	/**
	 * Set new Bluetooth device name.
	 * @param bluetoothDeviceName New Bluetooth device name.
	 * @throws StarIOPortException
	 */
	private void setDeviceName(String bluetoothDeviceName) throws StarIOPortException
	{
		byte[] command = String.format("AT*AGLN=\"%s\",1\r", bluetoothDeviceName).getBytes();
		
		port.writePort(command,0,command.length);
		
		getPrinterResponse(null,0,timeoutMillis);
	}
	
	/**
	 * Set new iOS port name.
	 * @param iOSPortName New iOS port name.
	 * @throws StarIOPortException
	 */
	private void set_iAPname(String iOSPortName) throws StarIOPortException
	{
		String CR = "\r";
		String adips = "AT*ADIPS?"+CR;
		String response;
		String buff;
		
		/** Get current iAP settings **/
		byte[] command = adips.getBytes();
		
		port.writePort(command,0,command.length);
		
		response = getPrinterResponse("*ADIPS:",0,timeoutMillis);
	
		// Keeps everything after the name's closing quote on the first reply line and sends it
		// back with the new name, so only the name changes. E.g. *ADIPS:"old",X gives
		// AT*ADIPS="new",X,1.
		buff = response.substring(0,response.indexOf("\r"));
		
		buff = buff.substring(buff.indexOf("\"")+1);
		
		String remote = buff.substring(buff.indexOf("\"")+1);
		
		/** Set iAP name **/
		byte[] cmd = String.format("AT*ADIPS=\"%s\"%s,1\r", iOSPortName, remote).getBytes();
		
		port.writePort(cmd,0,cmd.length);
		
		getPrinterResponse(null,0,timeoutMillis);
		
	}
	
	/**
	 * Set auto connect setting.
	 * @param enable Auto connect setting.
	 * @throws StarIOPortException
	 */
	private void setAutoConnectSetting(boolean enable) throws StarIOPortException
	{
		// Three commands in fixed order, each waiting for OK before the next. A failure leaves the
		// earlier ones applied.
		byte[] command = String.format("AT*ADDCP=%s,1\r",enable?"0":"255").getBytes();
		port.writePort(command,0,command.length);
		getPrinterResponse(null,0,timeoutMillis);
		
		command = String.format("AT*ADNRP=%s,1\r",enable?"1":"0").getBytes();
		port.writePort(command,0,command.length);
		getPrinterResponse(null,0,timeoutMillis);
		
		command = String.format("AT*ADWDRP=%s,1\r",enable?"0,0012F3112233,2,1,\"\"":"0,000000000000,0,0,\"\"").getBytes();
		port.writePort(command,0,command.length);
		getPrinterResponse(null,0,timeoutMillis);
	}
	
	/**
	 * Set security level.
	 * @param security Security level.
	 * @throws StarIOPortException
	 */
	private void setSecuritySetting(StarBluetoothSecurity security) throws StarIOPortException
	{
		String level = null;
		
		// SSP is sent as 4, DISABLE as 1 and anything else as 2, the same codes getSecurity maps
		// back.
		if(securityType == StarBluetoothSecurity.SSP)
		{
			level = "4";
		}
		else if(securityType == StarBluetoothSecurity.DISABLE)
		{
			level = "1";
		}
		else
		{
			level = "2";
		}
		
		byte[] command = String.format("AT*AGSM=%s,1\r", level).getBytes();
		
		port.writePort(command,0,command.length);
		
		getPrinterResponse(null,0,timeoutMillis);
	}
	
	/**
	 * Set new PIN code. 
	 * @param pinCode New PIN code.
	 * @throws StarIOPortException
	 */
	private void setNewPinCode(String pinCode) throws StarIOPortException
	{
		if(pinCode.length() < 1 || pinCode.length() > 16)
		{
			throw new StarIOPortException("The length of entered pin code was invalid. Valid length is from 1 to 16.");
		}
		
		byte[] cmd = String.format("AT*AGFP=\"%s\",1\r", pinCode).getBytes();
		
		port.writePort(cmd,0,cmd.length);
		
		getPrinterResponse(null,0,timeoutMillis);
	}
	
	/**
	 * Setting pairing permission.
	 * @throws StarIOPortException
	 */
	private void setPairingPermissionSetting() throws StarIOPortException
	{
		String val = null;
		
		// true is sent as 2 and false as 1. getPairingPermissionSetting treats only 1 as off.
		if(pairingPermission==true)
		{
			val = "2";
		}
		else
		{
			val = "1";
		}
		
		byte[] command = String.format("AT*AGPM=%s,1\r", val).getBytes();
		
		port.writePort(command,0,command.length);
		
		getPrinterResponse(null,0,timeoutMillis);
		
	}
	
	/**
	 * Setting discovery permission.
	 * @throws StarIOPortException
	 */
	private void setDiscoveryPermissionSetting() throws StarIOPortException
	{
		// true is sent as 3 (general discoverable) and false as 1 (not discoverable).
		byte[] command = String.format("AT*AGDM=%s,1\r", discoveryPermission ? "3" : "1").getBytes();
		
		port.writePort(command,0,command.length);
		
		getPrinterResponse(null,0,timeoutMillis);
	}
	
	/**
	 * Get pairing permission setting.
	 * @return A value of whether pairing is enabled or not.
	 * @throws StarIOPortException
	 */
	private boolean getPairingPermissionSetting() throws StarIOPortException
	{
		byte[] command = "AT*AGPM?\r".getBytes();
		
		port.writePort(command,0,command.length);
	
		String response = getPrinterResponse("*AGPM:",0,timeoutMillis);
		
		if(response.startsWith("*AGPM:1"))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Get response data.
	 * @param responseID
	 * @param returnCMD If this value is not 0, length of returned data is that length value added responseID.
	 * If this value is 0, the data from responseID to the end is returned.
	 * @param timeoutMillis
	 * @return Response data.
	 * @throws StarIOPortException
	 */
	private String getPrinterResponse(String responseID, int returnCMD, int timeoutMillis) throws StarIOPortException
	{
		// Polls every 200 ms, appending to a 512-byte buffer and decoding the whole buffer each
		// pass. The timeout is checked before each sleep, so the total wait can exceed
		// timeoutMillis by one sleep plus one read.
		String retBuffer = "";
		
		int total = 0;
		
		int readLength = 0;
		
		byte[] readBuffer = new byte[512];
		int length = readBuffer.length;
		
		long start = System.currentTimeMillis();
		
		while(true)
		{			
			if(System.currentTimeMillis() - start > timeoutMillis)
			{
				throw new StarIOPortException("Occured the timeout during reading the response data.");
			}
			
			SystemClock.sleep(200);
			
		    readLength = port.readPort(readBuffer, total, length-total);
			
		    if(readLength < 0)
			{
		    	throw new StarIOPortException("Could not read the response data.");
			}
			
		    total += readLength;
			
			byte[] lastBuffer = new byte[total];
			
			System.arraycopy(readBuffer, 0, lastBuffer, 0, total);
			
			retBuffer = new String(lastBuffer);
			
			// ERROR anywhere in the buffer wins over OK, even if both arrived.
			if(retBuffer.indexOf(responseERROR) != -1)
			{
				break;
			}
			
			if(retBuffer.indexOf(responseOK) != -1)
			{
				// Without an ID, the OK constant is returned, not the data read.
				if(responseID == null || responseID == "")
				{
					return responseOK;
				}
				
				int posID = retBuffer.indexOf(responseID);
				
				// If OK arrived but the ID has not, reading continues until the ID shows up or the
				// timeout expires.
				if(posID != -1)
				{
					retBuffer = retBuffer.substring(posID);
					
					if(returnCMD == 0)
					{
						return retBuffer;
					}
					else
					{
						// Returns the ID plus returnCMD characters, e.g. "*AILBA:" (7) + 12 = 19.
						return retBuffer.substring(0,responseID.length()+returnCMD);
					}
				}
				
			}
			
		}
		
		throw new StarIOPortException("Returned the error response from printer.");
	}
	
	/**
	 * Change printer to data mode.
	 * @throws StarIOPortException
	 */
	private void changeToDataMode() throws StarIOPortException
	{
		if(port==null)
		{
			throw new StarIOPortException("The port is null");
		}
		
		byte[] command = "AT*ADDM\r".getBytes();
		
		port.writePort(command,0,command.length);
		
		getPrinterResponse(null,0,timeoutMillis);
	}
}
