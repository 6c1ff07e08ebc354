/*
 * Implements a StarIOPort over the Android USB host APIs. The constructor resolves a port name to
 * one attached device, gets the user's permission, opens the device and claims interface 0. The
 * name is "USB:", "USBVEN:" or "USBPRN:" followed by an index, a serial or a sysfs name. Devices
 * are found by joining UsbManager's device list with entries read from /sys/bus/usb/devices,
 * matched on bus and device numbers parsed from the device path. Status, checked-block and
 * firmware calls are built on writePort and readPort and branch on StarLine or ESCPOS emulation.
 * Each public I/O call first runs openPort, which reopens the port after closeNative.
 */
package com.starmicronics.stario;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

class USBPort extends StarIOPort {
	/**
	 * Fetched in openPort before either finder runs; findByDeviceID and requestPermission rely on
	 * it being set.
	 */
	UsbManager manager;
	/**
	 * Non-null while the port is open, so openPort returns early. closeNative and a refused
	 * permission clear it, and the next I/O call then searches again.
	 */
	private UsbDevice selectedDevice;
	private UsbDeviceConnection connection;
	private UsbInterface interf;
	/**
	 * The last IN endpoint and the last OUT endpoint of interface 0, picked in openPort;
	 * closeNative leaves both in place.
	 */
	private UsbEndpoint end_in;
	private UsbEndpoint end_out;
	private String portName;
	private String portSettings;
	private USBType usbType;
	/**
	 * Used as the timeout for every bulk and control transfer and as the limit of each permission
	 * wait; the firmware and checked-block waits raise it to at least 10000 ms.
	 */
	private int ioTimeout;

	/**
	 * Starts equal to ioTimeout. setEndCheckedBlockTimeoutMillis changes only the endCheckedBlock
	 * wait, which is still raised to at least 10000 ms.
	 */
	private int endCheckedBlockTimeout;
	/**
	 * Static, so every port shares the context of the most recently constructed one; the receiver
	 * also unregisters through it.
	 */
	private static Context permissionContext;
	/**
	 * Written by mUsbReceiver when a broadcast arrives and polled by requestPermission; only
	 * permissionGranted is volatile.
	 */
	private boolean permissionGrantedFinish;
	private volatile boolean permissionGranted;
	/**
	 * Set by the finder that matched: false for a printer-class product ID, true for a
	 * vendor-class one. It selects the non-forced claim in openPort, the data-available query in
	 * readPort and the second read in readESCPOSStatus.
	 */
	private boolean isVendorClass;

	private static final int Vendor_ID = 0x0519;

	/**
	 * A device matches only if its product ID is in the list that usbType allows; the two lists
	 * share no entries, so a device falls in at most one class.
	 */
	private static final int[] VendorClass_ProductID = { 0x0002, 0x0004, 0x0006, 0x000A, 0x000C, 0x000E };
	private static final int[] PrinterClass_ProductID = { 0x0001, 0x0003, 0x0005, 0x0009, 0x000B, 0x000F,
			0x0011, 0x0015, 0x0017, 0x0041, 0x0043 };
	/**
	 * Only sets isTSP100Model, which makes getFirmwareInformation report fixed values instead of
	 * sending the firmware query.
	 */
	private static final int[] TSP100_ProductID = { 0x0003, 0x0005 };

	/**
	 * Action of the PendingIntent handed to UsbManager.requestPermission; the receiver acts only
	 * on broadcasts carrying it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.StarMicronics.StarIO.USB_PERMISSION";

	private static final String StarLine = "StarLine";
	private static final String ESCPOS = "ESCPOS";
	/**
	 * Holds one of the two constants above, and the code compares it by reference; this works
	 * because openPort only ever assigns StarLine or ESCPOS.
	 */
	private String emulation = StarLine;

	/**
	 * Null when empty. The length field is reset together with the array after each counter check
	 * in the checked-block loops.
	 */
	private byte[] escposEtbStatusCache = null;
	private int escposEtbStatusCacheLength = 0;

	/**
	 * Empty until getFirmwareInformation fills them, either from retrieveFwInfo or with the fixed
	 * TSP100 values.
	 */
	private String modelName = "";
	private String firmwareVersion = "";
	private boolean isTSP100Model = false;

	// This broadcast receiver is necessary to get user permissions to access the
	// attached USB device
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Permission counts as granted only when the extra says so and the intent carries a
		// device. The receiver unregisters itself after a permission broadcast, and any broadcast
		// it receives sets permissionGrantedFinish, which ends requestPermission's second wait.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {

				UsbDevice usbd = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (usbd != null) {
						permissionGranted = true;
					}
				} else {
					permissionGranted = false;
				}

				// requestPermission skips its own unregister once permissionGrantedFinish is true,
				// so each registration is removed once.
				permissionContext.unregisterReceiver(mUsbReceiver);
			}

			permissionGrantedFinish = true;
		}

	};

	/**
	 * Saved by searchPrinter and used there only to obtain UsbManager.
	 */
	private static Context searchContext;
	/**
	 * Each entry under this directory is one sysfs USB node whose attribute files
	 * usbDevicesInfoList reads.
	 */
	private static final String PATH_SYS_BUS_USB = "/sys/bus/usb/devices/";



	/**
	 * Case-insensitive prefix test on the port name: "usbprn:1" and "USB:SN:X" match, "BT:X" does
	 * not.
	 */
	public static boolean MatchPort(String portName)
	{
		String upPortName = portName.toUpperCase();

		if(upPortName.startsWith("USB:") == true)
		{
			return true;
		}
		if(upPortName.startsWith("USBVEN:") == true)
		{
			return true;
		}

		if(upPortName.startsWith("USBPRN:") == true)
		{
			return true;
		}

		return false;
	}


	/**
	 * Opens the device at once, so construction blocks during the permission wait and throws
	 * StarIOPortException when no matching device can be opened.
	 */
	public USBPort(String portName, String portSettings, int ioTimeoutMillis, Context permissionContext)
			throws StarIOPortException
	{
		super();
		this.portName = portName;
		this.portSettings = portSettings;
		this.ioTimeout = ioTimeoutMillis;
		this.endCheckedBlockTimeout = ioTimeoutMillis;
		USBPort.permissionContext = permissionContext;
		selectedDevice = null;

		openPort();
	}

	/**
	 * Sends the firmware query, then calls readPort every 100 ms. From each reply it drops the
	 * leading status bytes, whose count Util.CalculatedStatusLength takes from the first byte, and
	 * appends the rest to reply. It stops once Util.doPatternMatch finds the text between start
	 * and end. The result is parsed into modelName and firmwareVersion. More than 128 collected
	 * bytes, an interrupt or the timeout raise StarIOPortException.
	 */
	private void retrieveFwInfo() throws StarIOPortException {
		byte[] command = new byte[] { 0x1b, 0x23, 0x2a, 0x0a, 0x00 };
		try {
			writePort(command, 0, command.length);
		}catch(StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		// The wait never goes below 10 s: ioTimeout 3000 gives 10000, while 15000 stays 15000.
		int _ioTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
		int numberOfReadBytes = 0;
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		byte[] reply = new byte[128];
		byte[] additionalReply = new byte[128];
		byte[] start = { 0x1b, 0x23, 0x2a, 0x2c };
		byte[] end = { 0x0a, 0x00 };
		byte[] verByte = null;

		try {
			while (numberOfReadBytes < reply.length) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new StarIOPortException("Interrupt occurred in retieveFwInfo");
				}

				int numberOfAdditionalReadBytes = readPort(additionalReply, 0, additionalReply.length);
				int statusLength = Util.CalculatedStatusLength(additionalReply[0]);
				// Only a read longer than its status prefix carries reply data; for example, 12
				// bytes with a 7-byte status append 5 bytes at offset numberOfReadBytes.
				if (statusLength < numberOfAdditionalReadBytes) {
					if (reply.length < numberOfReadBytes + numberOfAdditionalReadBytes - statusLength) {
						throw new StarIOPortException("FirmwareInfo data length was too long");
					}

					System.arraycopy(additionalReply, statusLength, reply, numberOfReadBytes,
							numberOfAdditionalReadBytes - statusLength);
					numberOfReadBytes += numberOfAdditionalReadBytes - statusLength;
				}

				// Matching starts once 6 bytes (both patterns together) have arrived, and runs on
				// a copy trimmed to numberOfReadBytes so the unused tail of reply is not searched.
				if (start.length + end.length <= numberOfReadBytes) {
					byte[] tmp = new byte[numberOfReadBytes];
					System.arraycopy(reply, 0, tmp, 0, tmp.length);
					verByte = Util.doPatternMatch(tmp, start, end);
				}

				if (verByte != null) {
					break;
				}

				endTime = System.currentTimeMillis();
				if (endTime - startTime > _ioTimeoutMillis) {
					throw new TimeoutException("There was no response of the printer within the timeout period.");
				}
			}
		}catch(TimeoutException e){
			throw new StarIOPortException(e.getMessage());
		}catch(StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		if (verByte != null) {
			Map<String, String> res = Util.ParsedModelVersion(verByte);
			modelName = res.get(Util.PrinterInfo.MODEL_NAME.toString());
			firmwareVersion = res.get(Util.PrinterInfo.FW_VERSION.toString());
		} else {
			throw new StarIOPortException("Failed to parse model and version");
		}
	}


	/**
	 * Returns at once while a device is selected. Otherwise it sets usbType from the prefix and
	 * rejects duplicate sysfs serials. It then splits the text after the first colon into an index
	 * or a device ID and picks the emulation from portSettings. Last, it finds the device, takes
	 * the interface 0 endpoints, secures permission, opens the device and claims the interface.
	 * Each failure throws StarIOPortException.
	 */
	private void openPort() throws StarIOPortException
	{
		if(selectedDevice != null)
		{
			return;
		}
		
		// A name with none of the three prefixes leaves usbType null, and neither finder then
		// matches any device.
		if (portName.toUpperCase().startsWith("USB:")) {
			usbType = USBType.EITHER;
		} else if (portName.toUpperCase().startsWith("USBVEN:")) {
			usbType = USBType.VENDOR;
		} else if (portName.toUpperCase().startsWith("USBPRN:")) {
			usbType = USBType.PRINTER;
		}

		if (isDuplicateUSBSerialNumber()) {
			throw new StarIOPortException("USB serial number is duplicated.");
		}
		
		String deviceID = "";
		int number = 1;
		
		// The text after the first colon decides the lookup. "USB:" keeps number 1 (the first
		// device) and "USB:2" gives 2. "USB:0" gives 0 with deviceID "0", and "USB:SN:ABC" or
		// "USB:usb004" has non-digits, so number is 0 and deviceID is used. Digits too large for
		// int make parseInt throw, which restores number 1.
		int start = portName.indexOf(":") + 1;
		if(portName.length() > start)
		{
			deviceID = portName.substring(start);
			try
			{
				number = 0;
				if(isNumber(deviceID))
				{
					number = Integer.parseInt(deviceID);
				}
				if(number != 0)
				{
					deviceID = "";
				}
			}
			catch(NumberFormatException e)
			{
				number = 1;
			}
		}

		// Any settings string containing "escpos" in any letter case selects ESCPOS; Locale.US
		// keeps the test independent of the device locale.
		if (portSettings.toUpperCase(Locale.US).contains(ESCPOS)) {
			emulation = ESCPOS;
		} else {
			emulation = StarLine;
		}
		
		manager = (UsbManager)permissionContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		if(deviceList.isEmpty() == true)
		{
			throw new StarIOPortException("Cannot find printer");
		}
		Set<String> keyset = deviceList.keySet();
		String[] deviceNames = new String[keyset.size()];
		keyset.toArray(deviceNames);

		// findByNumber counts matching devices in UsbManager's map order; findByDeviceID probes
		// each candidate and may prompt for permission on each.
		if(number > 0)
		{
			selectedDevice = findByNumber(number, deviceNames, deviceList);
		}
		else
		{
			selectedDevice = findByDeviceID(deviceID, deviceNames, deviceList);
		}

		if(selectedDevice == null)
		{
			throw new StarIOPortException("Cannot find star micronics printer");
		}

		if(selectedDevice.getInterfaceCount() == 0)
		{
			throw new StarIOPortException("Cannot find printer");
		}

		{
			// Cleared first so that a reopen does not keep the result from an earlier device.
			isTSP100Model = false;

			for (int i = 0; i < TSP100_ProductID.length; i++) {
				if (TSP100_ProductID[i] == selectedDevice.getProductId()) {
					isTSP100Model = true;
				}
			}
		}
		
		//always 0;
		interf = selectedDevice.getInterface(0);

		UsbEndpoint end;
		int count = interf.getEndpointCount();
		// If interface 0 has several endpoints in one direction, the last one is kept; the
		// endpoint type is not checked.
		for(int i = 0; i < count; i++)
		{
			end = interf.getEndpoint(i);
			if(end.getDirection() == UsbConstants.USB_DIR_IN)	//IN
			{
				end_in = end;
			}
			else if(end.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				end_out = end;
			}
		}

		if(end_in == null || end_out == null)
		{
			throw new StarIOPortException("Missing usb endpiont");
		}
		// The return value is not used; hasPermission is checked directly, and a refusal clears
		// selectedDevice so the next call searches again.
		requestPermission(selectedDevice);
		if(manager.hasPermission(selectedDevice) == false)
		{
			selectedDevice = null;
			throw new StarIOPortException("Permission denied");
		}

		//open connection
		connection = manager.openDevice(selectedDevice);
		// closeNative has no connection to close here, so it only clears the device and interface
		// fields.
		if(connection == null)
		{
			closeNative();
			throw new StarIOPortException("unable to connect to printer");
		}
		// Note. The second parameter in claimInterface() indicates whether the
		// interface should be forcefully taken from an existing driver, if any.
		if(isVendorClass) {
			if(connection.claimInterface(interf, false) == false)
			{
				closeNative();
				throw new StarIOPortException("unable to claim interface");
			}
		}
		else {
			if(connection.claimInterface(interf, true) == false)
			{
				closeNative();
				throw new StarIOPortException("unable to claim interface");
			}
		}
	}
	
	/**
	 * Walks every attached device with Vendor_ID. For each product ID that usbType allows (printer
	 * class first, then vendor class), it asks for permission, opens the device briefly and reads
	 * an identification string by control transfer. A match is a sysfs serial equal to deviceID,
	 * with or without "SN:", or deviceID (without "SN:") found inside that string. It also matches
	 * when deviceID names a sysfs entry with this device's bus and device numbers. A match sets
	 * isVendorClass; otherwise null.
	 */
	private UsbDevice findByDeviceID(String deviceID, String[] deviceList, HashMap<String, UsbDevice> deviceConnectionList)
			throws StarIOPortException
	{
		UsbDevice device = null;
		
		//Search USB device
		for(int i = 0; i < deviceList.length; i++)
		{
			device = deviceConnectionList.get(deviceList[i]);
			if(device.getVendorId() == Vendor_ID)
			{
				if (usbType == USBType.EITHER || usbType == USBType.PRINTER) {
		    		for(int y = 0; y < PrinterClass_ProductID.length; y++)
					{
						if(PrinterClass_ProductID[y] == device.getProductId())
						{
							if(requestPermission(device))
							{
								if(device.getInterfaceCount() > 0)
								{
									UsbInterface ui = device.getInterface(0);
									//open connection
									UsbDeviceConnection uc = manager.openDevice(device);
									if(uc == null)
									{
										// Continuing to the next product ID skips this device,
										// since none of its other list entries can equal its
										// product ID.
										continue;
									}
									uc.claimInterface(ui, true);//force
	
									byte[] readBuffer = new byte[257];
									// Asks for up to 0x101 bytes within 200 ms; the interface is
									// released and the connection closed before the reply is
									// examined.
									int resultRead = uc.controlTransfer(0xA1,0,0,0, readBuffer, 0x101, 200);
									uc.releaseInterface(ui);
									uc.close();
	
									String str = "";
									// The first two reply bytes are skipped, and a negative or
									// short result leaves str empty. Each byte becomes a char
									// directly, so bytes above 0x7F become chars U+FF80 to U+FFFF
									// through sign extension.
									for(int idx = 2; idx < resultRead; idx++){
										char c = (char)readBuffer[idx];
										str += c;
									}
	
									//Check the serial number
									HashMap<String, HashMap<String,String>> resList = usbDevicesInfoList();
									int devnum = getUsbDevNumber(device);
									int busnum = getUsbBusNumber(device);
									for ( String key: resList.keySet() ) {
										HashMap<String, String> oneDevice = resList.get(key);
										// An entry whose busnum or devnum file could not be read
										// holds "", so parseInt throws NumberFormatException out
										// of this method.
										int sysfsDevnum = Integer.parseInt(oneDevice.get("devnum"));
										if(devnum == sysfsDevnum && busnum == Integer.parseInt(oneDevice.get("busnum")))
										{
											String serial = oneDevice.get("serial");
											if(serial.length() != 0)
											{
												// "SN:ABC123" or "ABC123" matches a device whose
												// sysfs serial is "ABC123".
												if(deviceID.equals("SN:" + serial) || deviceID.equals(serial))
												{
												    isVendorClass = false;
												    return device;
												}
											}
										}
									}
	
									// IDs with the "SN:" prefix are compared only with sysfs
									// serials. Others can also match as a substring of the
									// identification string: "123" matches inside "X123Y".
									if(!deviceID.startsWith("SN:"))
									{
										if(str.contains(deviceID))
										{
										    isVendorClass = false;
										    return device;
										}
									}
									//Check the device name( ex : usb004)
									try
									{
										// deviceID is looked up as a sysfs directory name. An
										// unknown name gives a null map, and the exception that
										// follows is swallowed so the search goes on.
										HashMap<String, HashMap<String,String>> usbDev = usbDevicesInfoList();
										HashMap<String,String> buf = usbDev.get(deviceID);
										int sysfsDevnum = Integer.parseInt(buf.get("devnum"));
										if(devnum == sysfsDevnum && busnum == Integer.parseInt(buf.get("busnum")))
										{
										    isVendorClass = false;
										    return device;
										}
									}
									catch(Exception e)
									{
										;
									}
								}
							}
						}
					}
				}
				
				// Runs the same three checks as the printer-class block, but with a vendor control
				// request, and sets isVendorClass true on a match.
				if (usbType == USBType.EITHER || usbType == USBType.VENDOR) {
					for(int y = 0; y < VendorClass_ProductID.length; y++)
					{
						if(VendorClass_ProductID[y] == device.getProductId())
						{
							if(requestPermission(device))
							{
								if(device.getInterfaceCount() > 0)
								{
									UsbInterface ui = device.getInterface(0);
									//open connection
									UsbDeviceConnection uc = manager.openDevice(device);
									if(uc == null)
									{
										continue;
									}
									uc.claimInterface(ui, true);//force
	
									byte[] readBuffer = new byte[257];
									int resultRead = uc.controlTransfer(0xC0,0,0,0, readBuffer, 0x101, 200);
									uc.releaseInterface(ui);
									uc.close();
	
									String str = "";
									for(int idx = 2; idx < resultRead; idx++){
										char c = (char)readBuffer[idx];
										str += c;
									}
	
									//Check the serial number
									HashMap<String, HashMap<String,String>> resList = usbDevicesInfoList();
									int devnum = getUsbDevNumber(device);
									int busnum = getUsbBusNumber(device);
									for ( String key: resList.keySet() ) {
										HashMap<String, String> oneDevice = resList.get(key);
										int sysfsDevnum = Integer.parseInt(oneDevice.get("devnum"));
										if(devnum == sysfsDevnum && busnum == Integer.parseInt(oneDevice.get("busnum")))
										{
											String serial = oneDevice.get("serial");
											if(serial.length() != 0)
											{
												if(deviceID.equals("SN:" + serial) || deviceID.equals(serial))
												{
												    isVendorClass = true;
												    return device;
												}
											}
										}
									}
	
									if(!deviceID.startsWith("SN:"))
									{
										if(str.contains(deviceID))
										{
										    isVendorClass = true;
										    return device;
										}
									}
									//Check the device name( ex : usb004)
									try
									{
										HashMap<String, HashMap<String,String>> usbDev = usbDevicesInfoList();
										HashMap<String,String> buf = usbDev.get(deviceID);
										int sysfsDevnum = Integer.parseInt(buf.get("devnum"));
										if(devnum == sysfsDevnum && busnum == Integer.parseInt(buf.get("busnum")))
										{
											isVendorClass = true;
										    return device;
										}
									}
									catch(Exception e)
									{
										;
									}
	
								}
							}
						}
					}
				}
			}
	    }

		return null;
	}
	
	/**
	 * Character.isDigit also accepts non-ASCII digits, which Integer.parseInt in openPort parses
	 * as well.
	 */
	private boolean isNumber(String number)
	{
		for (int i = 0; i < number.length(); i++)
	    {
	        if (!Character.isDigit(number.charAt(i)))
	        {
	            return false;
	        }
	    }
	    return true;
	}

	// The following is a set of methods used to get user permission to access the USB device
	private boolean requestPermission(UsbDevice device) throws StarIOPortException {
		// If permission has not been granted
		if(manager.hasPermission(device) == false)
		{
			// Reset before the receiver is registered so that an earlier answer cannot end this
			// wait. After the prompt, hasPermission is polled without sleeping for up to
			// ioTimeout. A second wait of up to another ioTimeout then sleeps 100 ms per pass
			// until the receiver answers or permission appears. The final hasPermission is the
			// result.
			permissionGrantedFinish = false;
			permissionGranted = false;

			// The user must grant permission to access the USB device
    		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(permissionContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
    		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	    	permissionContext.registerReceiver(mUsbReceiver, filter);
			manager.requestPermission(device, mPermissionIntent);

			// A flag that tests for user permission
			boolean hasPermission = manager.hasPermission(device);

			// We get the time now
	    	long startTime = System.currentTimeMillis();
			long endTime = 0;

			// Loop while we are waiting for permission
			while(hasPermission == false)
			{
				// Test for permission
				hasPermission = manager.hasPermission(device);

				// Get current time
		    	endTime = System.currentTimeMillis();

				// If we are greater than time-out or we now have permission
		    	if ((endTime - startTime) > ioTimeout || hasPermission)
		    		break;
		    }

			// We get time now
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MILLISECOND, ioTimeout);

			// Unless we timeout, the permission granted finish flag is true, or we have permission
			while(permissionGrantedFinish == false && manager.hasPermission(device) == false)
			{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					throw new StarIOPortException("Firmware check firmware");
				}
				
				if(calendar.before(Calendar.getInstance()))
				{
					break;
				}
			}
			// Without an answer the receiver is still registered: unregister it here.
			if(permissionGrantedFinish == false)
			{
				try {
					permissionContext.unregisterReceiver(mUsbReceiver);
				} catch (IllegalArgumentException e) {}
			}
			// After a grant broadcast, waits in 100 ms steps until UsbManager also reports the
			// permission.
			if(permissionGranted == true)
			{
				while(manager.hasPermission(device) == false)
				{
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {
						throw new StarIOPortException("Firmware check firmware");
					}
				}
			}
			return manager.hasPermission(device);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Counts devices with Vendor_ID whose product ID is in a list that usbType allows, and returns
	 * the one at 1-based position number in UsbManager's map order. No permission is asked here;
	 * openPort does that afterwards. Example: with number 2 and matching devices A then B, A
	 * raises count to 1 and B to 2, so B is returned.
	 */
	private UsbDevice findByNumber(int number,  String[] deviceList, HashMap<String, UsbDevice> deviceConnectionList)
	{
		UsbDevice device = null;
		int count = 0;
		
		//Search USB device
		for(int i = 0; i < deviceList.length; i++)
		{
			device = deviceConnectionList.get(deviceList[i]);
			if(device.getVendorId() == Vendor_ID)
			{
				if (usbType == USBType.EITHER || usbType == USBType.PRINTER) {
		    		for(int y = 0; y < PrinterClass_ProductID.length; y++)
					{
						if(PrinterClass_ProductID[y] == device.getProductId())
						{
							count++;
						}
						
						if(count == number)
						{
						    isVendorClass = false;
						    return device;
						}
					}
				}
				
				if (usbType == USBType.EITHER || usbType == USBType.VENDOR) {
	    			for(int y = 0; y < VendorClass_ProductID.length; y++)
		    		{
			    		if(VendorClass_ProductID[y] == device.getProductId())
				    	{
						    count++;
					    }

						if(count == number)
						{
						    isVendorClass = true;
	    					return device;
		    			}
					}
        		}
	    	}
	    }

		return null;
	}

	/**
	 * Copies the requested slice and sends it by bulk transfer on the OUT endpoint until every
	 * byte is taken. After each partial write it rebuilds the remaining bytes from portBuffer;
	 * writing 100 bytes of which 64 are accepted leaves a 36-byte array starting at portOffset +
	 * 64. A transfer returning 0 ends the loop without error, and a negative one throws.
	 */
	@Override
	public void writePort(byte[] portBuffer, int portOffset, int portLength)
			throws StarIOPortException
	{
		openPort();
		byte[] bytes = new byte[portLength];
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = portBuffer[i + portOffset];
		}

		int writeSize = 0;
		int writeTotal = 0;
		int length = bytes.length;
		
		while(writeTotal < length)
		{
			writeSize = connection.bulkTransfer(end_out, bytes, bytes.length, ioTimeout);
			if(writeSize == 0)
			{
				break;
			}
			else if(writeSize < 0)
			{
				throw new StarIOPortException("unable to claim write");
			}
			writeTotal += writeSize;
			byte[] unsent = new byte[portLength - writeTotal];
			for(int i = 0; i < unsent.length; i++)
			{
				unsent[i] = portBuffer[i + portOffset + writeTotal];
			}
			bytes = unsent;
		}
		
	}

	/**
	 * Returns the number of bytes that arrived. size is used only in the vendor-class query; the
	 * bulk read always asks for all the space from portOffset to the end of readBuffer. At offset
	 * 0 a negative transfer result becomes 0. With a larger offset the data passes through a
	 * temporary array, and a negative result is returned as it is.
	 */
	@Override
	public int readPort(byte[] readBuffer, int portOffset, int size)
			throws StarIOPortException
	{
		int read = 0;
		openPort();
		
		// For vendor class devices, ask the printer first whether data is available
		if(isVendorClass){
			// Vendor-class devices answer a two-byte request carrying size as its value. Two zero
			// bytes mean nothing is waiting, so the method returns 0 at once without a bulk read.
			// A failed control transfer leaves res zeroed and also returns 0.
			byte[] res = new byte[2];
			connection.controlTransfer(0xC0, /* request type */
					0x03, /* request */
					size, /* value */
					0, /* index */
					res,
					res.length, ioTimeout);
			if (res[0] == 0x00 && res[1] == 0x00) {
				return read;
			}
		}

		//No portOffset
		if(portOffset == 0)
		{
			read = connection.bulkTransfer(end_in, readBuffer, readBuffer.length, ioTimeout);
			if(read < 0)
			{
				read = 0;
			}
			return read;
		}

		//portOffset is over 0.
		//but call the bulktransfer max readbuffersize
		byte[] temp = new byte[readBuffer.length - portOffset];
		read = connection.bulkTransfer(end_in, temp, temp.length, ioTimeout);

		for(int i = 0; i < read; i++)
		{
			readBuffer[portOffset + i] = temp[i];
		}
		
		return read;
	}


	/**
	 * Releases interface 0 and closes the connection if one is open, then clears the device,
	 * interface and connection so the next I/O call repeats openPort's full search. Endpoints and
	 * isVendorClass stay until that reopen sets them again.
	 */
	@Override
	protected void closeNative() throws StarIOPortException
	{
		//close
		if(connection != null)
		{
			connection.releaseInterface(interf);
			connection.close();
		}

		selectedDevice = null;
		interf = null;
		connection = null;
	}
	
	/**
	 * Under StarLine it first reads and discards pending input, then accepts a reply of 7 or more
	 * bytes as the status. Failing that, it sends a status request and polls for about 3 s,
	 * skipping the first full reply and parsing the second. Under ESCPOS it sends three real-time
	 * queries 100 ms apart for cover, paper and online/cash-drawer state. It merges the first two
	 * results into the last status when that query got a reply.
	 */
	@Override
	public StarPrinterStatus retreiveStatus() throws StarIOPortException
	{
		openPort();
		StarPrinterStatus status = new StarPrinterStatus();
		// StarLine
		if (StarLine == emulation) {
			// Custom Read
			byte[] customRead = new byte[100];
			readPort(customRead, 0, customRead.length);

			// Read Status
			status.rawLength = readPort(status.raw, 0, status.raw.length);
			// ACK,ENQ Success
			if (status.rawLength >= 7) {
				Util.BuildParsedStatus(status);
				return status;
			}

			// Keep reading the status for up to three seconds
			byte[] cmd = new byte[] { 0x1b, 0x1e, 0x61, 0x02 };

			writePort(cmd, 0, cmd.length);

			long startTime = System.currentTimeMillis();
			// A pass that reads fewer than 7 bytes only checks the 3000 ms limit and reads again
			// without delay.
			boolean skipReply = true;
			while (true) {
				// Read Status
				status.rawLength = readPort(status.raw, 0, status.raw.length);

				// ACK,ENQ result
				if (status.rawLength >= 7) {
					if (skipReply) {
						skipReply = false;
						continue;
					} else {
						Util.BuildParsedStatus(status);
						return status;
					}
				}

				long statusTimeoutMillis = 3000;
				if (statusTimeoutMillis < System.currentTimeMillis() - startTime) {
					throw new StarIOPortException("unable to read status");
				}
			}
		}
		if (ESCPOS == emulation)
		{
			byte[] output = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x02 };
			writePort(output, 0, output.length);
			StarPrinterStatus coverOpenStatus = readESCPOSStatus();
			boolean isCoverOpen = false;
			// A reply of at least one byte is parsed; readESCPOSStatus may already have reduced a
			// longer reply to the single status byte it found.
			if (coverOpenStatus.rawLength >= 1) {
				Util.BuildParsedESCPOSStatus(coverOpenStatus, "CoverOpen");
				isCoverOpen = coverOpenStatus.coverOpen;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			output = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x04 };
			writePort(output, 0, output.length);
			StarPrinterStatus paperEmptyStatus = readESCPOSStatus();
			boolean receiptPaperEmpty = false;

			if (paperEmptyStatus.rawLength >= 1) {
				Util.BuildParsedESCPOSStatus(paperEmptyStatus, "PaperEmpty");
				receiptPaperEmpty = paperEmptyStatus.receiptPaperEmpty;
				if (isCoverOpen) {
					paperEmptyStatus.coverOpen = true;
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			output = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x01 };
			writePort(output, 0, output.length);
			status = readESCPOSStatus();

			if (status.rawLength >= 1) {
				Util.BuildParsedESCPOSStatus(status, "Online/CashDrawer");
				// The four branches copy isCoverOpen and receiptPaperEmpty into the final status,
				// replacing whatever the online/cash-drawer parse set for those fields; cover
				// closed and paper empty give coverOpen false and receiptPaperEmpty true.
				if (isCoverOpen && receiptPaperEmpty) {
					status.coverOpen = true;
					status.receiptPaperEmpty = true;
				} else if (!isCoverOpen && receiptPaperEmpty) {
					status.coverOpen = false;
					status.receiptPaperEmpty = true;
				} else if (isCoverOpen && !receiptPaperEmpty) {
					status.coverOpen = true;
					status.receiptPaperEmpty = false;
				} else {
					status.coverOpen = false;
					status.receiptPaperEmpty = false;
				}
			}

		}
		return status;
	}
	
	/**
	 * Throws if the printer is offline, or under StarLine if it lacks ETB support, then sends a
	 * setup command and the begin command. StarLine sends one ETB and polls status every 500 ms
	 * until etbCounter reads 1. ESCPOS repeats a counter query every 100 ms until
	 * Util.CheckETBCounterStatus returns 0. Both send one more command and return the last status;
	 * waits last at least 10 s, or ioTimeout if larger.
	 */
	@Override
	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException
	{
		try {
			StarPrinterStatus status = retreiveStatus();
			if (status.offline) {
				throw new StarIOPortException("Printer is offline");
			}
	
			if (StarLine == emulation && !status.etbAvailable) {
				throw new StarIOPortException("Checked block is not available for this printer");
			}
	
			byte[] cmd = null;
			if (StarLine == emulation) {
				cmd = new byte[] { 0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			} else {
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			}
	
			writePort(cmd, 0, cmd.length);
	
			if (StarLine == emulation) {
				// Beginning
				cmd = new byte[] { 0x1b, 0x1e, 0x45, 0x00 };
			} else if (ESCPOS == emulation) {
				// ESCPOS Beginning
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00 };
			}
	
			writePort(cmd, 0, cmd.length);
	
			int _ioTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
			long startTime = System.currentTimeMillis();
			byte[] etb = null;
			if (StarLine == emulation) {
				// Check whether it was finished normally
				etb = new byte[] { 0x17 };
				writePort(etb, 0, etb.length);
	
				while (true) {
					status = retreiveStatus();
					if (status.offline) {
						throw new StarIOPortException("Printer is offline");
					}
	
					if (status.etbCounter == 1) {
						break;
					}
	
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					long endTime = System.currentTimeMillis();
					if (endTime - startTime > _ioTimeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}

				// Transmission ESC GS3 3
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 };
				writePort(cmd, 0, cmd.length);
			} else {
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00 };
				byte[] counterReply = new byte[64];
				int numberOfReadBytes = 0;
				boolean available = false;
	
				writePort(cmd, 0, cmd.length);
				while (true) {
					status = retreiveStatus();
					if (status.offline) {
						throw new StarIOPortException("Printer is offline");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Prefers a counter reply cached by the status reads, because those reads have
					// already taken it from the port.
					if (null != escposEtbStatusCache) {
						numberOfReadBytes = escposEtbStatusCacheLength;
						counterReply = escposEtbStatusCache;
					} else {
						numberOfReadBytes = readPort(counterReply, 0, counterReply.length);
					}
	
					// Replies shorter than 8 bytes are ignored. A checked reply clears the cache,
					// and a non-zero result resends the query before the next pass.
					if (numberOfReadBytes >= 8) {
						int etbCheckResult = Util.CheckETBCounterStatus(counterReply);
						escposEtbStatusCache = null;
						escposEtbStatusCacheLength = 0;
						if (etbCheckResult == 0) {
							available = true;
							break;
						}
						writePort(cmd, 0, cmd.length);
					}
	
					long endTime = System.currentTimeMillis();
					if (endTime - startTime > _ioTimeoutMillis) {
						break;
					}
				}
	
				if (!available) {
					throw new TimeoutException("There was no response of the printer within the timeout period.");
				}
	
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 };
				writePort(cmd, 0, cmd.length);
			}
	
			return status;
		} catch(TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		}
		
	}
	
	/**
	 * Sends the end command and a further command, reads status once, then waits. StarLine polls
	 * every 500 ms until etbCounter reads 2, or the printer is offline, and returns that status.
	 * ESCPOS repeats the counter query until Util.CheckETBCounterStatus returns 1. Any
	 * StarIOPortException in these steps, including ESCPOS offline, is replaced by one saying the
	 * printer cannot be written to; timeouts keep their message.
	 */
	@Override
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException{
		try {
			byte[] cmd = null;
			if (StarLine == emulation) {
				// Ending
				cmd = new byte[] { 0x17 };
			} else if (ESCPOS == emulation) {
				// ESCPOS Ending
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00 };
			}
	
			writePort(cmd, 0, cmd.length);

			cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			writePort(cmd, 0, cmd.length);

			// setEndCheckedBlockTimeoutMillis(5000) still waits 10000 ms, and 30000 waits 30000.
			int _ioTimeoutMillis = endCheckedBlockTimeout > 10000 ? endCheckedBlockTimeout : 10000;
			long startTime = System.currentTimeMillis();

			// The result is discarded; under ESCPOS this read can still fill the counter-reply
			// cache used below.
			retreiveStatus();

			if (StarLine == emulation) {
				// Check whether it was finished normally
				StarPrinterStatus status;
				while (true) {
					status = retreiveStatus();

					if (status.offline) {
						break;
					}
		
					if (status.etbCounter == 2) {
						break;
					}
		
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		
					long endTime = System.currentTimeMillis();
					if (endTime - startTime > _ioTimeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
				return status;
			} else {
				cmd = new byte[] { 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00 };
				byte[] counterReply = new byte[64];
				int numberOfReadBytes = 0;

				writePort(cmd, 0, cmd.length);
				while (true) {
					StarPrinterStatus status = retreiveStatus();
					if (status.offline) {
						throw new StarIOPortException("Printer is offline");
					}
		
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (null != escposEtbStatusCache) {
						numberOfReadBytes = escposEtbStatusCacheLength;
						counterReply = escposEtbStatusCache;
					} else {
						numberOfReadBytes = readPort(counterReply, 0, counterReply.length);
					}

					if (numberOfReadBytes >= 8) {
						int etbCheckResult = Util.CheckETBCounterStatus(counterReply);
						escposEtbStatusCache = null;
						escposEtbStatusCacheLength = 0;
						if (etbCheckResult == 1) {
							return status;
						}
						writePort(cmd, 0, cmd.length);
					}

					long endTime = System.currentTimeMillis();
					if (endTime - startTime > _ioTimeoutMillis) {
						break;
					}
				}

				throw new TimeoutException("There was no response of the printer within the timeout period.");
			}
		} catch(TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		} catch(StarIOPortException e) {
			throw new StarIOPortException("can not write to printer");
		}
	}

    /**
     * Reads one ESC/POS status reply. A reply of 8 or more bytes is also copied, from its first
     * 0x1B onward, into this port's escposEtbStatusCache. The checked-block loops take their counter
     * reply from that cache before they fall back to a fresh read.
     */
    private StarPrinterStatus readESCPOSStatus() throws StarIOPortException {
		StarPrinterStatus status = new StarPrinterStatus();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {}

		status.rawLength = readPort(status.raw, 0, status.raw.length);
		if (status.rawLength >= 8) {
			for (int i = 0; i < status.rawLength; i++){
				if (0x1B == status.raw[i]) {
					escposEtbStatusCacheLength = status.rawLength - i;
					escposEtbStatusCache = new byte[escposEtbStatusCacheLength];
					System.arraycopy(status.raw, i, escposEtbStatusCache, 0, escposEtbStatusCacheLength);
					break;
				}
			}

			// In a reply longer than 8 bytes, each 0x1B starts an 8-byte block that is skipped (i
			// += 7 plus the loop step). The first other byte with both 0x12 bits set becomes the
			// whole status. Example: an 8-byte block from 0x1B followed by 0x16 reduces to raw[0]
			// = 0x16 and rawLength 1.
			if (status.rawLength > 8) {
				for (int i = 0; i < status.rawLength; i++) {
					if (0x1B == status.raw[i]) {
						i += 7;
					} else if (0x12 == (status.raw[i] & 0x12)) {
						status.raw[0] = status.raw[i];
						status.rawLength = 1;
						break;
					}
				}
			}
		}

		// A second read follows when the first status byte has bit 0x01 set, nothing was read, or
		// the device is printer class. It replaces the first result and gets the same caching and
		// reduction.
		if (0x01 == (status.raw[0] & 0x01) || 0 == status.rawLength || false == isVendorClass) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			status.rawLength = readPort(status.raw, 0, status.raw.length);
			if (status.rawLength >= 8) {
				for (int i = 0; i < status.rawLength; i++){
					if (0x1B == status.raw[i]) {
						escposEtbStatusCacheLength = status.rawLength - i;
						escposEtbStatusCache = new byte[escposEtbStatusCacheLength];
						System.arraycopy(status.raw, i, escposEtbStatusCache, 0, escposEtbStatusCacheLength);
						break;
					}
				}

				if (status.rawLength > 8) {
					for (int i = 0; i < status.rawLength; i++) {
						if (0x1B == status.raw[i]) {
							i += 7;
						} else if (0x12 == (status.raw[i] & 0x12)) {
							status.raw[0] = status.raw[i];
							status.rawLength = 1;
							return status;
						}
					}
				}
			}
		}

		return status;
	}
	
	@Override
	public void setEndCheckedBlockTimeoutMillis(int timeoutMillis)
	{
		endCheckedBlockTimeout = timeoutMillis;
	}
	/**
	 * Requires an online status first. TSP100 product IDs get the model name "TSP100" and an empty
	 * version without any query; other devices run retrieveFwInfo. A returned map holds the keys
	 * ModelName and FirmwareVersion.
	 */
	@Override
	public Map<String, String> getFirmwareInformation() throws StarIOPortException {
    	if (retreiveStatus().offline) {
    		throw new StarIOPortException("printer is offline.");
    	}

		Map<String, String> firmwareList = new HashMap<String, String>();

		if(isTSP100Model == true){
			modelName = "TSP100";
			firmwareVersion = "";
		}else {
			retrieveFwInfo();
		}

		firmwareList.put("ModelName", modelName);
		firmwareList.put("FirmwareVersion", firmwareVersion);
		return firmwareList;
	}
	/**
	 * Always throws for USB ports.
	 */
	@Override
	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}

	// True if two connected printers report the same non-empty serial number
	private static boolean isDuplicateUSBSerialNumber(){

		// Serials are compared pairwise across the vendor-filtered sysfs entries: "A", "", "A"
		// gives true, while "", "" gives false.
		HashMap<String, HashMap<String,String>> deviceList = usbDevicesInfoList();
		ArrayList<String> serialList = new ArrayList<String>();
		boolean retval = false;

		for( HashMap<String,String> serial: deviceList.values() ){
			serialList.add(serial.get("serial"));
		}

		for(int i = 0; i < serialList.size(); i++){
			if (serialList.get(i).isEmpty()) {
				continue;
			}

			for(int j = i + 1; j < serialList.size() ; j++){
				if(serialList.get(i).equals(serialList.get(j))){
					retval = true;
				}
	        }
        }
		return retval;
	}

	/**
	 * Builds one PortInfo for each attached device that has interfaces and whose bus and device
	 * numbers match a vendor-filtered sysfs entry. The port name is "USB:SN:" plus the serial when
	 * there is one, else "USB:" plus the sysfs directory name. findByDeviceID looks these up by
	 * serial or by sysfs name. Duplicate serials or an empty device list throw
	 * StarIOPortException.
	 */
	public static ArrayList<PortInfo> searchPrinter(Context context) throws StarIOPortException
	{
		HashMap<String, HashMap<String,String>> list;
		HashMap<String,String> one;
    	list = usbDevicesInfoList();
    	int devnum;

		if (isDuplicateUSBSerialNumber()) {
			throw new StarIOPortException("USB serial number is duplicated.");
		}

		ArrayList<PortInfo> portList = new ArrayList<PortInfo>();

        searchContext = context;
    	UsbManager manager = (UsbManager)searchContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		if(deviceList.isEmpty() == true)
		{
			throw new StarIOPortException("Cannot find printer");
		}

		for(UsbDevice device: deviceList.values())
		{
			if(device.getInterfaceCount() == 0)
			{
				continue;
			}
			devnum = getUsbDevNumber(device);
			int busnum = getUsbBusNumber(device);
			for( String key: list.keySet() )
			{
				one = list.get(key);
				// sysfs entries are tied to UsbManager devices by busnum and devnum. Only entries
				// that passed the vendor filter can match.
				if (devnum == Integer.parseInt(one.get("devnum")) && busnum == Integer.parseInt(one.get("busnum")))
				{
					if (!(one.get("serial").isEmpty()))
					{
						portList.add(new PortInfo("USB:SN:" + one.get("serial"), "", one.get("product"), " SN:" + one.get("serial")));
					}
					else
					{
						portList.add(new PortInfo("USB:" + one.get("USBPort"), "", one.get("product"), " SN:" + one.get("serial")));
					}
				}
			}
		}

		return portList;
	}

	/**
	 * Parses the three characters after the last slash, so "/dev/bus/usb/001/004" yields 4; a
	 * shorter final segment makes substring throw.
	 */
	private static int getUsbDevNumber(UsbDevice device){
    	int start = device.getDeviceName().lastIndexOf("/") + 1;
    	int devnum = Integer.parseInt(device.getDeviceName().substring(start,start + 3));
    	return devnum;
	}

	private static int getUsbBusNumber(UsbDevice device){
    	// Takes the three characters before the last slash. For "/dev/bus/usb/001/004" this gives
    	// 1, which equals the sysfs busnum "1".
    	int end = device.getDeviceName().lastIndexOf("/");
    	return Integer.parseInt(device.getDeviceName().substring(end - 3, end));
	}

	/**
	 * Reads busnum, devnum, idProduct, product, serial and idVendor from each entry under
	 * PATH_SYS_BUS_USB. It keeps only entries whose idVendor text contains "0519", keyed by
	 * directory name, which is also stored under "USBPort". Entries without an idVendor file read
	 * as "" and fail that filter.
	 */
	private static HashMap<String, HashMap<String,String>> usbDevicesInfoList()
	{
		File f = new File(PATH_SYS_BUS_USB);
		File[] usbPorts = f.listFiles();
		// Null when the directory is missing or cannot be listed: no entries then.
		if (usbPorts == null) usbPorts = new File[0];
		HashMap<String, HashMap<String,String>> returnTarget = new HashMap<String, HashMap<String,String>>();
		returnTarget.clear();

		for (File usbPort : usbPorts)
		{

			HashMap<String,String> returnTargetSub = new HashMap<String, String>();

			if(".".equals(usbPort.getName())) continue;
			if("..".equals(usbPort.getName())) continue;

			String sDirPath = usbPort.getAbsolutePath() + File.separator;

			String busnum = readFileContents(sDirPath + "busnum");
			String devnum = readFileContents(sDirPath + "devnum");
			String idProduct = readFileContents(sDirPath + "idProduct");
			String product = readFileContents(sDirPath + "product");
			String serial = readFileContents(sDirPath + "serial");
			String idVendor = readFileContents(sDirPath + "idVendor");

			if(idVendor.contains("0519") == false)
			{
				continue;
			}

			String usbPortName =  usbPort.getName();
			returnTargetSub.put("busnum", busnum);
			returnTargetSub.put("devnum", devnum);
			returnTargetSub.put("serial", serial);
			returnTargetSub.put("idProduct", idProduct);
			returnTargetSub.put("idVendor",idVendor);
			returnTargetSub.put("product", product);
			returnTargetSub.put("parentPath", sDirPath);
			returnTargetSub.put("USBPort", usbPortName);

			returnTarget.put(usbPortName, returnTargetSub);

		}


		return returnTarget;

	}

	/**
	 * Returns the whole file trimmed, so a sysfs value such as "1\n" becomes "1". A missing path,
	 * a directory or a read error gives "", with the error's stack trace printed.
	 */
	private static String readFileContents(String sFileNames) {

		File sfFile = new File(sFileNames);
		if(!sfFile.exists()) return "";
		if(sfFile.isDirectory()) return "";

		StringBuffer sbReturnContent = new StringBuffer(1000);

		try (BufferedReader br = new BufferedReader(new FileReader(sFileNames))) {

			char[] cReadBuffer = new char[1024];
			int iReadLen = 0;
			while ((iReadLen = br.read(cReadBuffer)) != -1) {
				sbReturnContent.append(String.valueOf(cReadBuffer, 0, iReadLen));
				cReadBuffer = new char[1024];
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		String sContent = sbReturnContent.toString();
		if (sContent == null)
			sContent = "";

		sContent = sContent.trim();
		return sContent;
	}

	/**
	 * Parsed from the port-name prefix: USBPRN selects PRINTER, USBVEN selects VENDOR and USB
	 * selects EITHER. The value decides which product ID lists the finders search.
	 */
	private enum USBType {
		PRINTER, VENDOR, EITHER
	}

}
