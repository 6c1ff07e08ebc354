/*
 * Opens an RFCOMM connection to a paired Bluetooth printer and exposes it as a StarIOPort. The
 * constructor calls openPort, and every write, read and status call calls it again; it returns at
 * once while a socket is held. Status, firmware and DIP-switch queries and checked blocks all send
 * command bytes with writePort, then poll readPort, which never blocks, with short sleeps and a
 * deadline of at least ten seconds. The settings string picks the StarLine or ESC/POS command set
 * and the socket, flush, retry and data-timeout options once at open. beginCheckedBlock must run
 * before endCheckedBlock because it may reset endCheckedBlockTimeout from the DIP switch reply. A
 * static list of sockets still connecting lets InterruptOpen abort a pending open from another
 * thread.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BluetoothPort extends StarIOPort {
	private String portName;
	private String portSettings;

	/**
	 * Milliseconds; the polling loops use the larger of this and 10000 as their deadline, so
	 * values under ten seconds do not shorten those waits.
	 */
	private int ioTimeout;

	/**
	 * Deadline base for endCheckedBlock; starts equal to ioTimeout and may be replaced by
	 * retrieveDIPSw during beginCheckedBlock or by setEndCheckedBlockTimeoutMillis, and is still
	 * raised to at least 10000 ms when used.
	 */
	private int endCheckedBlockTimeout;
	/**
	 * openPort treats a non-null socket as already open, and closeNative and the failure paths set
	 * it back to null so the next call reconnects.
	 */
	private BluetoothSocket socket;
	private InputStream inStream;
	private OutputStream outStream;
	private final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";//This is the Bluetooth Socket UUID
	/**
	 * Set from the port settings at open; when true each writePort ends with a flush of the output
	 * stream.
	 */
	private boolean flushAfterWrite;
	private static final String connectBlueMACAddress = "";
	private static final String WoosimMacAddress = "";
	private static final String syncrownMACAddress = "";
	private static final String tsp100IIIMACAddress = "";
	/**
	 * Shared by every instance: holds sockets whose connect() is in progress so the static
	 * InterruptOpen can close them; Vector's methods are synchronized, and InterruptOpen also
	 * locks it while draining.
	 */
	private static Vector<BluetoothSocket> bluetoothSockets= new Vector<BluetoothSocket>();
	/**
	 * True selects createRfcommSocketToServiceRecord; false selects the insecure variant, looked
	 * up by reflection.
	 */
	private boolean useSecureSocket = false;
	private static final String StarLine = "StarLine";
	private static final String ESCPOS = "ESCPOS";
	/**
	 * Only ever assigned one of the two constant references, which is why the code compares it
	 * with == rather than equals.
	 */
	private String emulation = StarLine;
	/**
	 * A reply of 8 or more bytes captured by readESCPOSStatus that contains a 0x1b byte; the
	 * ESC/POS checked-block loops use it in place of one readPort call and then set it back to
	 * null.
	 */
	private byte[] escposEtbStatusCache = null;
	private String modelName = "";
	private String firmwareVersion = "";
	
	/**
	 * When true, openPort repeats the whole lookup-and-connect sequence until its deadline instead
	 * of failing on the first error.
	 */
	private boolean retryProcess=false;

	/**
	 * Case-insensitive test for a "BT:" prefix; names shorter than three characters return false
	 * before substring could throw. Example: "bt:Printer" gives true, "BT" gives false.
	 */
	public static boolean MatchPort(String portName) {
		if (portName.length() < 3)
			return false;
		else if (portName.substring(0, 3).equalsIgnoreCase("BT:"))
			return true;
		else
			return false;
	}

	/**
	 * Connects inside the constructor, so a failed lookup or connect surfaces here as
	 * StarIOPortException and no unopened object is returned.
	 */
	public BluetoothPort(String portName, String portSettings, int ioTimeoutMillis)
			throws StarIOPortException {
		socket = null;

		this.portName = portName;

		this.portSettings = portSettings;

		this.ioTimeout = ioTimeoutMillis;

		this.endCheckedBlockTimeout = ioTimeoutMillis;

		openPort();
	}

	/**
	 * Queries firmware information and, depending on the model name retrieveFwInfo stored, parses
	 * the first three characters of the firmware version; 2.0 or more triggers a DIP switch 1 read
	 * that may reset endCheckedBlockTimeout. Example: "2.1" triggers the read, "1.5" does not, and
	 * a non-numeric prefix becomes StarIOPortException.
	 */
	private void getBtnSecurityTimeout() throws StarIOPortException {
		try {
			this.retrieveFwInfo();
			if (this.modelName.equals("")) {
				try {
					float version = Float.parseFloat(this.firmwareVersion.substring(0, 3));
					if (version >= 2.0) {
						this.retrieveDIPSw();
					}
				} catch (NumberFormatException e) {
					throw new StarIOPortException(e.getMessage());
				}
			}
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	/**
	 * Accepts an address that starts with any of the four prefix constants; openPort and
	 * GetPairedStarPrinter use it to filter bonded devices.
	 */
	private boolean validPrinterMACAddress(String deviceAddress) {
		if (deviceAddress.startsWith(this.connectBlueMACAddress)
				|| deviceAddress.startsWith(this.WoosimMacAddress)
				|| deviceAddress.startsWith(this.syncrownMACAddress)
				|| deviceAddress.startsWith(this.tsp100IIIMACAddress)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the firmware query and polls until Util.doPatternMatch finds a reply framed by
	 * firstPattern and lastPattern, then stores the model name and firmware version parsed by
	 * Util.ParsedModelVersion.
	 */
	private void retrieveFwInfo() throws StarIOPortException {
		byte[] readInformation = { 0x1b, 0x23, 0x2a, 0x0a, 0x00 };

		try {
			writePort(readInformation, 0, readInformation.length);
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		// Wait until receiving has finished.
		int checkTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
		// The deadline is the larger of ioTimeout and 10000 ms: with ioTimeout 3000 the loop waits
		// up to 10 s, with 15000 up to 15 s.
		long startTime = System.currentTimeMillis();
		long curTime = 0;

		// The reply must fit in 128 bytes; if the buffer fills without a match the loop ends and
		// the parse failure below is thrown.
		int endPositionOfBuffer = 128;
		byte[] buffer = new byte[endPositionOfBuffer];

		int receivedCount = 0;
		int readCountAtOneTime = 0;

		byte[] firstPattern = { 0x1b, 0x23, 0x2a, 0x2c };
		byte[] lastPattern = { 0x0a, 0x0 };

		byte[] receivedInformation = null;

		try {
			while (receivedCount < endPositionOfBuffer) {
				readCountAtOneTime = readPort(buffer, receivedCount, endPositionOfBuffer - receivedCount);

				receivedCount += readCountAtOneTime;

				// Matching starts only once the six framing bytes could all be present, and each
				// attempt copies just the received prefix so unused buffer bytes are not searched.
				if ((firstPattern.length + lastPattern.length) <= receivedCount) {
					byte[] tempBuffer = new byte[receivedCount];
					System.arraycopy(buffer, 0, tempBuffer, 0, receivedCount);
					receivedInformation = Util.doPatternMatch(tempBuffer, firstPattern, lastPattern);
				}

				if (receivedInformation != null) {
					break;
				}

				// Sleeps after each poll because readPort returns 0 at once when nothing is
				// waiting; an interrupt only cuts this sleep short.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				curTime = System.currentTimeMillis();

				if ((curTime - startTime) > checkTimeoutMillis) {
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}
			}
		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		if (receivedInformation != null) {
			Map<String, String> responses = Util.ParsedModelVersion(receivedInformation);

			// getBtnSecurityTimeout, getFirmwareInformation and getDipSwitchInformation read these
			// two fields right after this call.
			this.modelName = responses.get(Util.PrinterInfo.MODEL_NAME.toString());
			this.firmwareVersion = responses.get(Util.PrinterInfo.FW_VERSION.toString());
		} else {
			throw new StarIOPortException("Failed to parse model and version");
		}
	}

	/**
	 * Reads DIP switch 1 straight from inStream, stops once seven bytes have arrived, then slides
	 * a seven-byte window over them to find the framed reply; the byte at offset 4 of that window
	 * goes to Util.CheckBtnSecurityTimeout.
	 */
	private void retrieveDIPSw() throws StarIOPortException {
		byte[] readInformation = { 0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00 };

		try {
			writePort(readInformation, 0, readInformation.length);
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		// Wait until receiving has finished.
		int checkTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
		long startTime = System.currentTimeMillis();
		long curTime = 0;

		byte[] buffer = new byte[100];

		int receivedCount = 0;
		int readCountAtOneTime = 0;
		int available = 0;

		try {
			while (true) {
				// available() is checked first so read is called only when data is waiting and
				// does not block.
				available = inStream.available();

				if (available > 0) {
					readCountAtOneTime = inStream.read(buffer, receivedCount, buffer.length - receivedCount);

					receivedCount += readCountAtOneTime;

					// The reply may arrive over several reads: validate all bytes received so far.
					if (7 <= receivedCount) {
						// Reuses readCountAtOneTime as the number of received bytes for the
						// validation loop below.
						readCountAtOneTime = receivedCount;
						break;
					}
				}

				curTime = System.currentTimeMillis();

				if ((curTime - startTime) > checkTimeoutMillis) {
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		}

		boolean valid = false;
		int i = 0;

		// Each pass tests the window starting at i and decrements the remaining count, so with 9
		// bytes received the windows at 0, 1 and 2 are tested; the byte at offset 4 is not
		// constrained.
		while (7 <= readCountAtOneTime) {
			// Validate receiving data.
			if (((buffer[i + 0] == 0x1b) && (buffer[i + 1] == 0x23) && (buffer[i + 2] == 0x2c) && (buffer[i + 3] == 0x31)
					&& (buffer[i + 5] == 0x0a) && (buffer[i + 6] == 0x00))) {
				valid = true;
				break;
			}
			i++;
			readCountAtOneTime--;
		}

		if (valid == true) {
			byte[] dipSw1 = { buffer[i + 4] };

			/*
			 * The Dip Switch 1 byte is copied into its own array.
			 */
			{
				int timeout = Util.CheckBtnSecurityTimeout(dipSw1, this.ioTimeout);

				// A zero result leaves the current endCheckedBlockTimeout unchanged.
				if (timeout != 0) {
					this.endCheckedBlockTimeout = timeout;
				}
			}
		} else {
			throw new StarIOPortException("Failed to parse dip-switch1 condition.");
		}
	}

	/*
	 * Picks the first paired printer with a known MAC address prefix.
	 */
	private void GetPairedStarPrinter() throws StarIOPortException {
		// Only bonded devices are considered; the first in set iteration order whose address
		// passes validPrinterMACAddress wins, and portName becomes "BT:" plus that address so
		// openPort's address lookup finds it.
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

		BluetoothDevice[] StarPrinter = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);

		for (int i = 0; i < StarPrinter.length; i++) {
			String Address = StarPrinter[i].getAddress();
			if (validPrinterMACAddress(Address) == true) {
				this.portName = "BT:" + Address;
				return;
			}
		}
		// Reached when no bonded device passes the address filter, including when nothing is
		// paired.
		throw new StarIOPortException("Cannot find bluetooth printer");
	}

	/**
	 * Returns the first run of digits in the text matched by the outer pattern when it is at most
	 * 255, otherwise -1, meaning no data timeout. Example: digits "30" give 30, "300" give -1.
	 */
	private static int getDataTimeoutSeconds(String settings) {
		int timeout = -1;

		Pattern wholePattern = Pattern.compile("");
		Matcher result = wholePattern.matcher(settings);

		if (result.find() == true) {
			final String timeoutText = result.group();
			Pattern secondPattern = Pattern.compile("[0-9]+");
			Matcher result2 = secondPattern.matcher(timeoutText);
			if (result2.find() == true) {
				int temp = Integer.parseInt( result2.group());
				// Max 255
				if(255 >= temp) {
					timeout =temp;
				}
			}
		}

		return timeout;
	}

	/**
	 * -1 means no data timeout; otherwise seconds, which beginCheckedBlock checks and
	 * endCheckedBlock adds three seconds to when sizing its deadline.
	 */
	private int DataTimeoutSeconds = -1;

	/**
	 * Does nothing once a socket exists; otherwise parses the settings, finds the bonded target
	 * device, creates the RFCOMM socket, connects and takes both streams. On every failure path
	 * socket is left null, so a later call tries again from the start.
	 */
	private void openPort() throws StarIOPortException {
		try {
			if (socket != null)
				return;

			// ESCPOS is chosen when the settings contain that word in any case, otherwise
			// StarLine; this is decided on each real open, before any socket work.
			if (this.portSettings.toUpperCase(Locale.US).contains(ESCPOS)) {
				this.emulation = ESCPOS;
			} else {
				this.emulation = StarLine;
			}
			
			// Portable settings default to a secure socket and are split on ';'; only tokens
			// exactly one character long are compared with the option constants, so longer tokens
			// are ignored.
			if (this.portSettings.toUpperCase(Locale.US).contains("PORTABLE")) {
				this.useSecureSocket = true;
				String[] settings = this.portSettings.split(";");
				String setting;
				for (int i = 0; i < settings.length; i++) {
					setting = settings[i];
					if(setting.length() != 1) {
						continue;
					}
					if (setting.equals("")) {
						this.flushAfterWrite = true;
					} else if (setting.equals("")) {
						this.useSecureSocket = false;
					}  else if (setting.equals("")) {
						retryProcess=true;
					}
				}
			} else {
				// Without "PORTABLE", only the text after the first ';' is examined, and options
				// are found by substring search rather than whole tokens.
				if (this.portSettings.contains(";")) {
					int index = this.portSettings.indexOf(';') + 1;

					final String settings = this.portSettings.substring(index);
	
					if (settings.contains("")) {
						this.flushAfterWrite = true;
					}
					
					if (settings.contains("")) {
						this.useSecureSocket = true;
					}
					
					if (settings.contains("")) {
						this.retryProcess=true;
					}
										
					if (settings.contains("")) {
						DataTimeoutSeconds = getDataTimeoutSeconds(settings);
					}
				}
			}

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter returns null on a device without Bluetooth hardware.
			if (adapter == null) {
				throw new StarIOPortException("No bluetooth adapter found");
			}
			
			// Without retryProcess one attempt is made and any failure is thrown at once.
			if(retryProcess==false)
			{
				if (adapter.getState() != BluetoothAdapter.STATE_ON) {
					throw new StarIOPortException("bluetooth adapter is off");
				}

				// A bare "BT:" names no device, so the first accepted bonded printer is chosen and
				// portName is rewritten before the lookups below.
				if (this.portName.length() == 3) {
					GetPairedStarPrinter();
				}
	
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				BluetoothDevice[] StarPrinter = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
	
				// The first pass compares device names with the text after "BT:"; the second, run
				// only if that text is a valid address, compares addresses. Both also require
				// validPrinterMACAddress, so a paired device with a rejected address is never
				// chosen.
				BluetoothDevice targetDevice = null;
				for (int i = 0; i < StarPrinter.length; i++) {
					if (StarPrinter[i].getName().equals(portName.substring(3)) == true) {
						String Address = StarPrinter[i].getAddress();
						if (validPrinterMACAddress(Address) == true) {
							targetDevice = StarPrinter[i];
							break;
						}
					}
				}
				if(targetDevice==null)
				{
					// checkBluetoothAddress accepts only the upper-case colon-separated form, so
					// an address written in lower case skips this pass.
					if(adapter.checkBluetoothAddress(portName.substring(3))==true)
					{
						for (int i = 0; i < StarPrinter.length; i++) {
							if (StarPrinter[i].getAddress().equals(portName.substring(3)) == true) {
								String Address = StarPrinter[i].getAddress();
								if (validPrinterMACAddress(Address) == true) {
									targetDevice = StarPrinter[i];
									break;
								}
							}
						}
					}
				}	
				if (targetDevice == null)
				{
					throw new StarIOPortException("Cannot find printer");
				}
	
				if (this.useSecureSocket == true) 
				{
					socket = targetDevice .createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
				} 
				else 
				{
					// The insecure factory is found by reflection, so where it is missing
					// NoSuchMethodException becomes the version message in the handler below.
					Method method = targetDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",new Class[] { UUID.class });
	
					socket = (BluetoothSocket) method.invoke(targetDevice, UUID .fromString(SPP_UUID));
				}
				
				// An active discovery slows down or disrupts Bluetooth connections, so it is
				// cancelled before connecting.
				if (adapter.isDiscovering() == true) {
					adapter.cancelDiscovery();
				}
	
				// Kept in bluetoothSockets while connect() waits, so InterruptOpen can close it.
				bluetoothSockets.add(socket);
				// connect() blocks; the finally removal runs on success, failure or interruption,
				// so sockets do not linger in the shared list after connect() returns.
				try {
					socket.connect();
				} finally {
					bluetoothSockets.remove(socket);
				}
	
				// An interrupt during this pause reaches the outer handler, which closes the
				// socket before reporting.
				Thread.sleep(100);
	
				outStream = socket.getOutputStream();
				inStream = socket.getInputStream();				
			}
			else//retry process
			{
				// The deadline is the larger of ioTimeout and 10000 ms, measured from before the
				// first attempt; failed attempts are spaced 500 ms apart, so a connect that fails
				// at once gets about twenty attempts in ten seconds.
				int timeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
				long startTime = System.currentTimeMillis();
				long curTime = 0;
				while(true)
				{
					String exceptionName;
					String reason;
					try
					{
						// Adapter problems raise AdapterException, which is caught below and
						// retried, so the adapter may be switched on while the loop waits.
						if (adapter.getState() != BluetoothAdapter.STATE_ON) 
						{
							throw new AdapterException("Adapter failed: code 001");
						}
						
						if (adapter.isEnabled()==false)
						{
							throw new AdapterException("Adapter failed: code 002");
						}
		
						if (this.portName.length() == 3) 
						{
							GetPairedStarPrinter();
						}
			
						Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
						BluetoothDevice[] StarPrinter = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
			
						BluetoothDevice targetDevice = null;
			
						for (int i = 0; i < StarPrinter.length; i++) 
						{
							if (StarPrinter[i].getName().equals(portName.substring(3)) == true) 
							{
								String Address = StarPrinter[i].getAddress();
								if (validPrinterMACAddress(Address) == true) 
								{
									targetDevice = StarPrinter[i];
									break;
								}	
							}
						}
						
						if(targetDevice == null)
						{
							if(adapter.checkBluetoothAddress(portName.substring(3))==true)
							{
								for (int i = 0; i < StarPrinter.length; i++) 
								{
									if (StarPrinter[i].getAddress().equals(portName.substring(3)) == true) 
									{
										String Address = StarPrinter[i].getAddress();
										if (validPrinterMACAddress(Address) == true) 
										{
											targetDevice = StarPrinter[i];
											break;
										}
									}
								}
							}
						}
						
						if (targetDevice == null)
						{
							// This StarIOPortException, like one from GetPairedStarPrinter, is not
							// caught inside the loop, so a missing printer ends the retry process
							// at once.
							throw new StarIOPortException("Cannot find printer");
						}
			
						if (useSecureSocket == true) 
						{
							socket = targetDevice .createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
						} 
						else 
						{
							Method method = targetDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",new Class[] { UUID.class });
			
							socket = (BluetoothSocket) method.invoke(targetDevice, UUID.fromString(SPP_UUID));
						}
						
						if (adapter.isDiscovering() == true) 
						{
							adapter.cancelDiscovery();
						}
			
						bluetoothSockets.add(socket);
						try {
							socket.connect();
						} finally {
							bluetoothSockets.remove(socket);
						}
			
						Thread.sleep(100);
			
						outStream = socket.getOutputStream();
						inStream = socket.getInputStream();
						//If the process is successful break the while loop.
						break;
					}
					catch(AdapterException e)
					{
						// Only recorded so the timeout message can report the last failure.
						exceptionName=e.getClass().toString();
						reason=e.getMessage();
					}
					catch(IOException e)
					{
						// Closes and forgets the failed socket so the next attempt builds a fresh
						// one; an IOException from this close escapes to the outer IOException
						// handler.
						if (socket != null) socket.close();
						
						socket = null;
						outStream=null;
						inStream=null;
						
						exceptionName=e.getClass().toString();
						reason=e.getMessage();
						//try again in a bit
					}
					
					curTime = System.currentTimeMillis();
					if((curTime - startTime) > timeoutMillis)
					{	
						// The message carries the class name and text of the last failure seen.
						throw new StarIOPortException("Failed to connect port within the timeout period."+exceptionName+" : "+ reason);
					}
					else
					{
						//wait a bit before trying again
						Thread.sleep(500);
					}
				}
			}
		} catch (StarIOPortException e) {
			// Rethrown unchanged so the messages built above reach the caller.
			throw e;
		} catch (IOException e) {
			closeSocketQuietly();
			e.printStackTrace();
			throw new StarIOPortException(e.getMessage());
		} catch (SecurityException e1) {
			// Reflection and permission failures occur before connect, so the socket is dropped
			// without a close call.
			socket = null;
			throw new StarIOPortException(e1.getMessage());
		} catch (NoSuchMethodException e1) {
			socket = null;
			throw new StarIOPortException("Need android version 3.1 to use unsecure method");
		} catch (IllegalArgumentException e1) {
			socket = null;
			throw new StarIOPortException(e1.getMessage());
		} catch (IllegalAccessException e1) {
			socket = null;
			throw new StarIOPortException(e1.getMessage());
		} catch (InvocationTargetException e1) {
			socket = null;
			throw new StarIOPortException(e1.getMessage());
		} catch (InterruptedException e1) {
			// Interrupted before the streams were taken: the port is not open.
			closeSocketQuietly();
			throw new StarIOPortException(e1.getMessage());
		}
	}

	// Closes a socket that openPort made but could not finish opening, and forgets it.
	private void closeSocketQuietly() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	/**
	 * Thrown and caught only inside openPort's retry loop to mark adapter failures that should be
	 * retried; as an inner class each instance is bound to a BluetoothPort.
	 */
	public class AdapterException extends Exception{
		
		private static final long serialVersionUID = -1353803433393343006L;
		public AdapterException (String message)
		{
			super(message);
		}
	}

	@Override
	protected void closeNative() throws StarIOPortException {
		try {
			outStream.close();
			inStream.close();
			socket.close();
			Thread.sleep(500);
			socket = null;
		}
		catch (InterruptedException e) {
		} catch (IOException e) {
			socket = null;
			throw new StarIOPortException(e.getMessage());
		}
	}

	@Override
	public StarPrinterStatus retreiveStatus() throws StarIOPortException {
		return getParsedStatus();
	}
	
	@Override
	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		try {
			StarPrinterStatus status = retreiveStatus();
			if (status.offline == true) {
				throw new StarIOPortException("Printer is offline");
			}
			if ((StarLine == this.emulation) && (status.etbAvailable == false)) {
				throw new StarIOPortException("Checked block is not available for this printer");
			}

			try {
				getBtnSecurityTimeout();
			} catch (StarIOPortException e) {
				throw new StarIOPortException(e.getMessage());
			}
			ArrayList<byte[]> sendData = new ArrayList<byte[]>();

			// The data timeout entry is queued only when the settings supplied a value.
			if (-1 != this.DataTimeoutSeconds) {
				// Start data timeout.
				sendData.add(new byte[] {});
			}

			// Start ETB command.
			byte[] beginEtbCommand = null;
			if (StarLine == this.emulation) {
				beginEtbCommand = new byte[] { 0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			} else {
				beginEtbCommand = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			}
			sendData.add(beginEtbCommand);

			byte[] startCheckedBlockCommand = null;
			// Since emulation is always one of the two constants, this else-if always sets the
			// command and the list never holds a null.
			if (StarLine == this.emulation) {
				startCheckedBlockCommand = new byte[] { 0x1b, 0x1e, 0x45, 0x00 };
			} else if (ESCPOS == this.emulation) {
				startCheckedBlockCommand = new byte[] { 0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00 };
			}

			// Print starting checked block.
			sendData.add(startCheckedBlockCommand);

			// The deadline is measured from here, before the combined write, and covers the whole
			// wait.
			int timeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
			long startTime = System.currentTimeMillis();
			long endTime = 0;

			/*
			 * Monitor printer until starting checked block.
			 */
			if (StarLine == this.emulation) {
				// The single byte is sent with the other queued commands in one write; the loop
				// then polls status every 200 ms until etbCounter reaches 1.
				byte[] queryIncrementETBCounterCommand = { 0x17 };
				sendData.add(queryIncrementETBCounterCommand);

				byte[] bytes = convertFromListByteArrayTobyteArray(sendData);
				writePort(bytes, 0, bytes.length);

				while (true) {
					status = retreiveStatus();
					if (status.offline == true) {
						throw new StarIOPortException("Printer is offline");
					}
					if (status.etbCounter == 1) {
						byte[] queryClearETBCounterCommand = { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 };
						writePort(queryClearETBCounterCommand, 0, queryClearETBCounterCommand.length);
						break;
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					endTime = System.currentTimeMillis();
					if ((endTime - startTime) > timeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			} else {
				// The ESC/POS counter reply comes from the port or from escposEtbStatusCache,
				// because a retreiveStatus call in the same loop may already have read those
				// bytes.
				int readCount = 0;
				byte[] buffer = new byte[10];

				byte[] queryETBCounterCommand = { 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00 };
				sendData.add(queryETBCounterCommand);

				byte[] bytes = convertFromListByteArrayTobyteArray(sendData);
				writePort(bytes, 0, bytes.length);

				while (true) {
					status = retreiveStatus();
					if (status.offline == true) {
						throw new StarIOPortException("Printer is offline");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (null != this.escposEtbStatusCache) {
						buffer = this.escposEtbStatusCache;
						readCount = buffer.length;
					} else {
						readCount = readPort(buffer, 0, buffer.length);
					}
					// Replies shorter than 8 bytes are skipped and polling continues; a full one
					// is checked by Util.CheckETBCounterStatus and the cache is cleared so it is
					// used once.
					if (8 <= readCount) {
						int etbCheckResult = Util.CheckETBCounterStatus(buffer);
						this.escposEtbStatusCache = null;

						// Result 0 ends the wait after clearing the counter; any other result
						// re-sends the query and keeps polling until the deadline.
						if (etbCheckResult == 0) {
							byte[] queryClearETBCounterCommand = { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 };
							writePort(queryClearETBCounterCommand, 0, queryClearETBCounterCommand.length);
							break;
						} else {
							// ask for the counter again
							writePort(queryETBCounterCommand, 0, queryETBCounterCommand.length);
						}
					}

					endTime = System.currentTimeMillis();
					if ((endTime - startTime) > timeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			}
			return status;
		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	@Override
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		try {
			byte[] endCommand = null;

			if (StarLine == this.emulation) {
				endCommand = new byte[] { 0x17 };
			} else if (ESCPOS == this.emulation) {
				endCommand = new byte[] { 0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00 };
			}

			// Command to end checked block.
			writePort(endCommand, 0, endCommand.length);

			// Send reply command
			byte[] replyStatus = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };
			writePort(replyStatus, 0, replyStatus.length);

			// Set BTN push timeout
			int timeoutMillis = this.endCheckedBlockTimeout > 10000 ? this.endCheckedBlockTimeout : 10000;
			if (((this.DataTimeoutSeconds + 3) * 1000) > timeoutMillis) {
				timeoutMillis = (this.DataTimeoutSeconds + 3) * 1000;
			}

			long startTime = System.currentTimeMillis();
			long endTime = 0;
			StarPrinterStatus status = null;

			status = retreiveStatus();
			// In StarLine an offline status ends the wait and is returned rather than thrown,
			// unlike the ESC/POS branch; etbCounter 2 marks completion.
			if (StarLine == this.emulation) {
				while (true) {
					status = retreiveStatus();
					if (status.offline == true) {
						break;
					}
					if (status.etbCounter == 2) {
						break;
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					endTime = System.currentTimeMillis();
					if ((endTime - startTime) > timeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			} else {
				byte[] queryETBCounterCommand = { 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00 };
				int readCount = 0;
				byte[] buffer = new byte[10];

				writePort(queryETBCounterCommand, 0, queryETBCounterCommand.length);

				while (true) {
					status = retreiveStatus();
					if (status.offline == true) {
						throw new StarIOPortException("Printer is offline");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (null != this.escposEtbStatusCache) {
						buffer = this.escposEtbStatusCache;
						readCount = buffer.length;
					} else {
						readCount = readPort(buffer, 0, buffer.length);
					}
					if (8 <= readCount) {
						int etbCheckResult = Util.CheckETBCounterStatus(buffer);
						this.escposEtbStatusCache = null;

						// ESC/POS completion is result 1 from Util.CheckETBCounterStatus; any
						// other result sends the query again.
						if (etbCheckResult == 1) {
							break;
						} else {
							writePort(queryETBCounterCommand, 0, queryETBCounterCommand.length);
						}
					}
					endTime = System.currentTimeMillis();
					if ((endTime - startTime) > timeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			}
			return status;
		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		} catch (StarIOPortException e) {
			throw new StarIOPortException("can not write to printer");
		}
	}

	@Override
	public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
		try {
			openPort();

			final int splitSize = 1024;
			final int waitTime = 0;
			if (splitSize < size) {
				int sendSize = 0;
				int chunkSize = splitSize;

				while (sendSize < size) {
					outStream.write(writeBuffer, offset, chunkSize);
					sendSize = sendSize + chunkSize;
					offset = offset + chunkSize;
					if (size - sendSize < splitSize) {
						chunkSize = size - sendSize;
					}
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				outStream.write(writeBuffer, offset, size);
			}
			
			if(this.flushAfterWrite) {
				this.outStream.flush();
			}
			
		} catch (IOException e) {
			throw new StarIOPortException("failed to write");
		}
	}

	@Override
	public int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException {
		try {
			openPort();
			int available = inStream.available();
			if (available == 0) {
				return 0;
			}
			int rd = inStream.read(readBuffer, offset, size);
			if (rd == -1)
				rd = 0;
			return rd;
		} catch (IOException e) {
			throw new StarIOPortException("Failed to read");
		}
	}

	/**
	 * Closes every socket currently inside connect() for all instances, which makes that connect
	 * fail; with retryProcess on, the failed attempt is retried until its deadline. Each socket is
	 * removed even if its close fails, and failures raise one exception after draining.
	 */
	public static void InterruptOpen() throws StarIOPortException {
		boolean error = false;
		synchronized (bluetoothSockets) { // any changes to the vector are guarded
			while (bluetoothSockets.size() > 0) {
				BluetoothSocket socket = bluetoothSockets.elementAt(0);
				bluetoothSockets.remove(socket);

				try {
					socket.close();
				} catch (IOException e) {
					error = true;
				}
			}
			if (error==true) {
				throw new StarIOPortException("Interup incomplete");
			}
		}
	}

	/*
	 * Returns the paired devices as PortInfo entries inside the ArrayList
	 */
	public static ArrayList<PortInfo> searchPrinter() throws StarIOPortException {
		// Lists every bonded device as "BT:" plus its name with its address, without the address
		// filter openPort applies; returns an empty list when there is no adapter or it is
		// disabled.
		ArrayList<PortInfo> printerList = new ArrayList<PortInfo>();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if ((adapter == null) || (adapter.isEnabled() == false)) {// return empty list
			return printerList;
		}
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				PortInfo info = new PortInfo("BT:" + device.getName(), device.getAddress(), "", "");
				printerList.add(info);
			}
		}

		return printerList;
	}

	/**
	 * StarLine sends one status request and assembles a reply whose length
	 * Util.CalculatedStatusLength derives from its first byte; ESC/POS makes three separate
	 * queries and merges them. Port failures and interrupts become "unable to read status"; a
	 * StarLine timeout returns the status without parsed fields.
	 */
	private StarPrinterStatus getParsedStatus() throws StarIOPortException {
		StarPrinterStatus status = null;
		boolean bIsCoverOpen = false;
		boolean paperEmpty = false;

		try {

			// Open the port if necessary
			openPort();
			if (StarLine == this.emulation) {
				// Send send status query command to the printer
				byte[] readStatus = { 0x1b, 0x06, 0x01 };
				writePort(readStatus, 0, readStatus.length);

				// Wait until receiving has finished or timeout occurred
				int checkTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;

				long startTime = System.currentTimeMillis();
				long curTime = 0;

				status = new StarPrinterStatus();

				// The buffer matches status.raw in size, so an assembled reply always fits into
				// raw.
				int endPositionOfBuffer = status.raw.length;
				int statusLength = 0;
				byte[] buffer = new byte[endPositionOfBuffer];
				int readCountAtOneTime = 0;
				int receivedCount = 0;
				int previousReceivedCount = 0;
				boolean receivingCounter = false;
				boolean previousReceivingCounter = false;

				while (true) {
					Thread.sleep(100);

					previousReceivedCount = receivedCount;

					readCountAtOneTime = readPort(buffer, receivedCount, buffer.length - receivedCount);
					receivedCount += readCountAtOneTime;

					previousReceivingCounter = receivingCounter;
					// True when this poll added bytes; comparing it with the previous poll detects
					// the moment data stops arriving.
					receivingCounter = previousReceivedCount != receivedCount;

					if (0 != receivedCount) {
						// Receive the first byte and calculate the length
						statusLength = Util.CalculatedStatusLength(buffer[0]);
					}
					// With no recognised length and more than 15 bytes, only the last 15 are kept
					// at the front. Example: 20 bytes keep bytes 5 to 19 and receivedCount becomes
					// 15.
					if ((0 == statusLength) && (15 < receivedCount)) {
						int threshold = 15;

						System.arraycopy(buffer, receivedCount - threshold, buffer, 0, threshold);
						receivedCount = threshold;
					}
					// Once data stops arriving, search the tail for a valid status start
					if ((0 == statusLength) && (receivingCounter == false) && (previousReceivingCounter == true)) {
						// Tries tail lengths from 15 down to 1 and accepts the first start byte
						// whose computed length equals the bytes from it to the end. Example: with
						// 12 bytes and buffer[3] giving 9, bytes 3 to 11 move to the front and the
						// reply is complete.
						for (int i = 15; i > 0; i--) {
							if (receivedCount - i >= 0) {
								if (i == Util.CalculatedStatusLength(buffer[receivedCount - i])) {
									System.arraycopy(buffer, receivedCount - i, buffer, 0, i);
									statusLength = i;
									receivedCount = i;
									break;
								}
							}
						}
					}
					// Verify receiving has finished
					if ((0 != statusLength) && (statusLength <= receivedCount)) {
						System.arraycopy(buffer, 0, status.raw, 0, statusLength);

						status.rawLength = statusLength;

						if (7 <= status.rawLength) {
							Util.BuildParsedStatus(status);
						}
						break;
					}

					curTime = System.currentTimeMillis();

					// On timeout the loop ends without an exception and the caller gets the status
					// as it stands.
					if ((curTime - startTime) > checkTimeoutMillis) {
						break;
					}
				}
			} else if (ESCPOS == this.emulation) {

				// Send cover status command
				byte[] getCoverStatusCommand = { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x02 };

				// Each readESCPOSStatus returns a new object, so the cover result and then the
				// paper result are carried in locals into the final status.
				writePort(getCoverStatusCommand, 0, getCoverStatusCommand.length);

				status = readESCPOSStatus();
				if (1 <= status.rawLength) {
					Util.BuildParsedESCPOSStatus(status, "CoverOpen");
					bIsCoverOpen = status.coverOpen;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				// Send paper status command
				byte[] getPaperStatusCommand = { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x04 };

				writePort(getPaperStatusCommand, 0, getPaperStatusCommand.length);

				status = readESCPOSStatus();
				if (1 <= status.rawLength) {
					Util.BuildParsedESCPOSStatus(status, "PaperEmpty");

					paperEmpty = status.receiptPaperEmpty;
					if (bIsCoverOpen == true)
						status.coverOpen = true;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				// Send all status command
				byte[] getAllStatusCommand = { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x10, 0x04, 0x01 };

				writePort(getAllStatusCommand, 0, getAllStatusCommand.length);

				// The returned object is the one from this third query; the chain below copies the
				// cover and paper results into it, but only when this reply had at least one byte.
				status = readESCPOSStatus();
				if (1 <= status.rawLength) {
					Util.BuildParsedESCPOSStatus(status, "Online/CashDrawer");

					if ((bIsCoverOpen == true) && (paperEmpty == true)) {
						status.coverOpen = true;
						status.receiptPaperEmpty = true;
					} else if ((bIsCoverOpen == false) && (paperEmpty == true)) {
						status.coverOpen = false;
						status.receiptPaperEmpty = true;
					} else if ((bIsCoverOpen == true) && (paperEmpty == false)) {
						status.coverOpen = true;
						status.receiptPaperEmpty = false;
					} else {
						status.coverOpen = false;
						status.receiptPaperEmpty = false;
					}
				}
			}
		} catch (InterruptedException e) {
			throw new StarIOPortException("unable to read status");
		} catch (StarIOPortException e) {
			throw new StarIOPortException("unable to read status");
		}

		return status;
	}

	/**
	 * Waits 100 ms, makes one non-blocking read into a new status, and for 8 or more bytes keeps
	 * the raw array in escposEtbStatusCache when it contains 0x1b. For more than 8 bytes it then
	 * picks one status byte; the cache keeps the original array because raw is reassigned, not
	 * changed.
	 */
	private StarPrinterStatus readESCPOSStatus() throws StarIOPortException {
		StarPrinterStatus status = new StarPrinterStatus();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		status.rawLength = readPort(status.raw, 0, status.raw.length);

		if (8 <= status.rawLength) {
			// Check escpos status
			for (int i = 0; i < status.rawLength; i++) {
				if (0x1b == status.raw[i]) {
					this.escposEtbStatusCache = status.raw;
					break;
				}
			}

			if (8 < status.rawLength) {
				for (int i = 0; i < status.rawLength; i++) {
					if (0x1b == status.raw[i]) {
						// Together with the loop's i++, this skips the 0x1b byte and the seven
						// after it. Example: with 0x1b at index 0 the next byte examined is index
						// 8.
						i += 7;
						continue;
					} else if ((0x12 & status.raw[i]) == 0x12) {
						byte[] newRaw = { status.raw[i] };
						status.raw = newRaw;
						status.rawLength = status.raw.length;
						break;
					}
				}
			}
		}
		return status;
	}

	@Override
	public void setEndCheckedBlockTimeoutMillis(int millis) {
		// Replaces the value derived from the DIP switch; endCheckedBlock still raises it to 10000
		// ms and the data timeout term, and a later beginCheckedBlock may replace it again.
		this.endCheckedBlockTimeout = millis;
	}

	@Override
	public Map<String, String> getFirmwareInformation() throws StarIOPortException {
		// Refuses an offline printer before running a fresh firmware query; the result map uses
		// the keys "ModelName" and "FirmwareVersion".
		StarPrinterStatus status = getParsedStatus();

		if (status.offline == true) {
			throw new StarIOPortException("printer is offline.");
		}

		Map<String, String> responses = new HashMap<String, String>();

		this.retrieveFwInfo();

		responses.put("ModelName", this.modelName);
		responses.put("FirmwareVersion", this.firmwareVersion);

		return responses;
	}

	@Override
	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
		// Refuses an offline printer, runs a fresh firmware query so the model check uses current
		// data, then reads switch 1 and switch 2 in that order and lets Util.ParsedDIPSWStatus
		// combine both replies.
		StarPrinterStatus status = getParsedStatus();

		if (status.offline == true) {
			throw new StarIOPortException("printer is offline.");
		}

		this.retrieveFwInfo();

		if (!this.modelName.equals("")) {
			throw new StarIOPortException("This model is not supported this method.");
		}

		byte[] dipsw1readInformation = null;
		byte[] dipsw2readInformation = null;
		byte[] lastPattern = { 0x0a, 0x0 };

		// FW ver is 1.0.
		if (this.firmwareVersion.equals("1.0")) {
			dipsw1readInformation = new byte[] { 0x1b, 0x23, 0x2c, 0x31 };
			dipsw2readInformation = new byte[] { 0x1b, 0x23, 0x2c, 0x32 };
		} else {
			dipsw1readInformation = new byte[] { 0x1b, 0x23, 0x2c, 0x31 };
			dipsw2readInformation = new byte[] { 0x1b, 0x23, 0x2c, 0x32 };
		}

		// Get DIPSW1 infomation.
		byte[] dipsw1ReceivedInfo = retrieveDIPSW(dipsw1readInformation, lastPattern);

		// Get DIPSW2 infomation.
		byte[] dipsw2ReceivedInfo = retrieveDIPSW(dipsw2readInformation, lastPattern);

		Map<String, Boolean> response = Util.ParsedDIPSWStatus(dipsw1ReceivedInfo, dipsw2ReceivedInfo);

		return response;
	}

	/**
	 * Sends firstPattern followed by lastPattern as the query and waits for a reply framed by the
	 * same two patterns; example: a 4-byte pattern and the 2-byte end give a 6-byte query.
	 * Polling, the 128-byte limit and the deadline work as in retrieveFwInfo.
	 */
	private byte[] retrieveDIPSW(byte[] firstPattern, byte[] lastPattern) throws StarIOPortException {
		int targetInfoSize = firstPattern.length + lastPattern.length;
		byte[] readInformation = new byte[targetInfoSize];

		System.arraycopy(firstPattern, 0, readInformation, 0, firstPattern.length);

		System.arraycopy(lastPattern, 0, readInformation, firstPattern.length, lastPattern.length);

		try {
			writePort(readInformation, 0, readInformation.length);
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		// Wait until receiving has finished.
		int checkTimeoutMillis = ioTimeout > 10000 ? ioTimeout : 10000;
		long startTime = System.currentTimeMillis();
		long curTime = 0;

		int endPositionOfBuffer = 128;
		byte[] buffer = new byte[endPositionOfBuffer];

		int receivedCount = 0;
		int readCountAtOneTime = 0;

		byte[] receivedInformation = null;

		try {
			while (receivedCount < endPositionOfBuffer) {
				readCountAtOneTime = readPort(buffer, receivedCount, endPositionOfBuffer - receivedCount);

				receivedCount += readCountAtOneTime;

				if ((firstPattern.length + lastPattern.length) <= receivedCount) {
					byte[] tempBuffer = new byte[receivedCount];
					System.arraycopy(buffer, 0, tempBuffer, 0, receivedCount);
					receivedInformation = Util.doPatternMatch(tempBuffer, firstPattern, lastPattern);
				}

				if (receivedInformation != null) {
					break;
				}

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				curTime = System.currentTimeMillis();

				if ((curTime - startTime) > checkTimeoutMillis) {
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}
			}
		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		} catch (StarIOPortException e) {
			throw new StarIOPortException(e.getMessage());
		}

		if (receivedInformation != null) {
			return receivedInformation;
		} else {
			throw new StarIOPortException("Failed to parse dip-switch1 condition.");
		}
	}

	/**
	 * Concatenates the arrays in list order into one array of their total length. Example: arrays
	 * of 10 and 4 bytes give 14 bytes, the second starting at offset 10. Each entry must be
	 * non-null.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<byte[]> sendData) {
		int sum = 0;
		for (int i = 0; i < sendData.size(); i++) {
			sum += sendData.get(i).length;
		}
		int offset = 0;

		byte[] bytes = new byte[sum];

		for (int i = 0; i < sendData.size(); i++) {
			System.arraycopy(sendData.get(i), 0, bytes, offset, sendData.get(i).length);
			offset += sendData.get(i).length;
		}
		return bytes;
	}
}
