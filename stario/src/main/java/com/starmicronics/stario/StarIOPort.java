/*
 * Chooses and opens a printer port from the port name's prefix and settings, closes it, and runs
 * timed printer searches that collect found ports into a list. getPort tests Bluetooth names
 * first, then USB, then a "TCP:" prefix, so a name that matches more than one kind goes to the
 * earliest. searchPrinter hands network and USB accessory searches to PortSearch threads through
 * search(). readFirmwareInformation is a shared helper that subclasses call to send the firmware
 * query and parse the reply over their own writePort and readPort.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * A port to one printer. getPort picks the port class from the port name, releasePort closes it,
 * and searchPrinter lists the printers that a port name prefix reaches.
 */
public abstract class StarIOPort
{
	/**
	 * How long each PortSearch-based search runs before it is told to stop; the Bluetooth search
	 * and the plain USB fallback do not use it.
	 */
	private static final int SEARCH_MILLIS = 3000;

	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException
	{
		return getPort(portName, portSettings, timeoutMillis, null);
	}

	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException
	{
		if (BluetoothPort.MatchPort(portName))
		{
			return new BluetoothPort(portName, portSettings, timeoutMillis);
		}
		if (USBPort.MatchPort(portName))
		{
			// Only a "USB:" name with a context tries a USB accessory, and the prefix test ignores
			// case, so "usb:" qualifies too. If no accessory matches, or context is null, an
			// ordinary USBPort is opened.
			if (context != null && portName.toUpperCase(Locale.US).startsWith("USB:"))
			{
				UsbAccessory accessory = new UsbAccessorySearch(context).findAccessoryByPortName(portName);
				if (accessory != null)
				{
					return new UsbAccessoryPort(portName, accessory.getSerial(), timeoutMillis, context);
				}
			}
			return new USBPort(portName, portSettings, timeoutMillis, context);
		}
		if (portName.toUpperCase(Locale.US).startsWith("TCP:"))
		{
			// Settings are upper-cased before the test, so "wifi" anywhere in them, in any case,
			// selects WiFiPort; any other settings give a TCPPort.
			if (portSettings.toUpperCase(Locale.US).contains("WIFI"))
			{
				return new WiFiPort(portName, portSettings, timeoutMillis);
			}
			return new TCPPort(portName, portSettings, timeoutMillis);
		}
		throw new StarIOPortException("Failed to open port: unknown port name " + portName);
	}

	public static void releasePort(StarIOPort port) throws StarIOPortException
	{
		// A null port is ignored rather than closed.
		if (port != null)
		{
			port.closeNative();
		}
	}

	public static ArrayList<PortInfo> searchPrinter(String target) throws StarIOPortException
	{
		return searchPrinter(target, null);
	}

	public static ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException
	{
		String upTarget = target.toUpperCase(Locale.US);
		if (upTarget.startsWith("TCP:"))
		{
			return search(new NetworkPrinterSearch());
		}
		if (upTarget.startsWith("BT:"))
		{
			return BluetoothPort.searchPrinter();
		}
		if (upTarget.startsWith("USB:"))
		{
			ArrayList<PortInfo> accessories = search(new UsbAccessorySearch(context));
			// An empty accessory search falls back to USBPort's own search; once any accessory is
			// found, plain USB devices are not listed.
			return accessories.isEmpty() ? USBPort.searchPrinter(context) : accessories;
		}
		throw new StarIOPortException("Failed to search: unknown target " + target);
	}

	// Runs a search for SEARCH_MILLIS and returns the ports it reported, in the order found.
	private static ArrayList<PortInfo> search(PortSearch search)
	{
		// The listener is called from the search thread, so adds are synchronized on the list;
		// searchFor waits for its search thread to end before this method returns the list.
		final ArrayList<PortInfo> found = new ArrayList<PortInfo>();
		search.searchFor(SEARCH_MILLIS, new PortListener()
		{
			@Override
			public void onPortFound(PortInfo portInfo)
			{
				synchronized (found)
				{
					found.add(portInfo);
				}
			}
		});
		return found;
	}

	/**
	 * Writes the firmware query and reads until the reply lies between its start and end
	 * patterns, then fills info with the model name and version it carries.
	 */
	static void readFirmwareInformation(StarIOPort port, FirmwareInformation info, int timeoutMillis) throws StarIOPortException
	{
		byte[] command = { 0x1b, 0x23, 0x2a, 0x0a, 0x00 };
		port.writePort(command, 0, command.length);

		byte[] start = { 0x1b, 0x23, 0x2a, 0x2c };
		byte[] end = { 0x0a, 0x00 };
		// Each chunk read is appended to received, and the pattern match runs over everything
		// received so far, so a reply split across several reads is still found.
		byte[] received = new byte[0];
		byte[] chunk = new byte[128];
		long startTime = System.currentTimeMillis();
		byte[] reply;
		while ((reply = Util.doPatternMatch(received, start, end)) == null)
		{
			// The timeout is checked before each read, so with timeoutMillis 10000 the loop throws
			// on the first pass after 10 s without a complete reply.
			if (System.currentTimeMillis() - startTime > timeoutMillis)
			{
				throw new StarIOPortException("There was no response of the printer within the timeout period.");
			}
			// length sizes the joined array, so a read must return zero or more bytes; a read of 0
			// adds nothing and the loop just sleeps and tries again.
			int length = port.readPort(chunk, 0, chunk.length);
			byte[] joined = new byte[received.length + length];
			System.arraycopy(received, 0, joined, 0, received.length);
			System.arraycopy(chunk, 0, joined, received.length, length);
			received = joined;
			try
			{
				// The 10 ms pause keeps a port whose read returns at once when nothing has
				// arrived, such as TCPPort, from spinning while it waits.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		// A key missing from the parsed map leaves the matching field null instead of its
		// empty-string default.
		Map<String, String> modelVersion = Util.ParsedModelVersion(reply);
		info.modelName = modelVersion.get(Util.PrinterInfo.MODEL_NAME.toString());
		info.firmwareVersion = modelVersion.get(Util.PrinterInfo.FW_VERSION.toString());
	}

	public abstract void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException;

	public abstract int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException;

	public abstract StarPrinterStatus retreiveStatus() throws StarIOPortException;

	public abstract StarPrinterStatus beginCheckedBlock() throws StarIOPortException;

	public abstract StarPrinterStatus endCheckedBlock() throws StarIOPortException;

	public abstract void setEndCheckedBlockTimeoutMillis(int timeoutMillis);

	/**
	 * Does nothing on ports whose checked block does not wait for paper removal.
	 */
	public void setHoldPrintTimeoutMillis(int timeoutMillis)
	{
	}

	public abstract Map<String, String> getFirmwareInformation() throws StarIOPortException;

	public abstract Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException;

	protected abstract void closeNative() throws StarIOPortException;
}
