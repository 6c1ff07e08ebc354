/*
 * Opens a TCP socket to port 9100 of the host named after the "TCP:" prefix and moves raw bytes
 * over its streams. Status queries and checked blocks go through a StatusRequester built on this
 * port and a PrinterBlockController built on that requester, so both travel over this port's
 * writePort and readPort. Timeouts for checked blocks and the firmware query never fall below
 * 10000 ms.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Port over a TCP connection to port 9100 of the address after "TCP:". Status and checked blocks
 * go through a StatusRequester on this port, as on a USB accessory.
 */
class TCPPort extends StarIOPort
{
	String portName;
	String portSettings;
	Socket portConnection;
	DataInputStream inStream;
	DataOutputStream outStream;
	/**
	 * Used both as the socket read timeout and as the connect timeout.
	 */
	int timeOut;
	/**
	 * Starts equal to the I/O timeout given to the constructor and is changed by
	 * setEndCheckedBlockTimeoutMillis.
	 */
	int endCheckedBlockTimeout;
	StarPrinterStatus asbStatus;
	boolean doKeepAlive;
	boolean tcpNoDelay;
	String NicName;
	/**
	 * Field initializers run before the constructor body, so channel and blockController already
	 * exist when OpenPort connects.
	 */
	private final PrinterChannel channel = new StatusRequester(this);
	private final BlockController blockController = new PrinterBlockController(channel);

	public TCPPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
	{
		this.portName = portName;
		this.portSettings = portSettings;
		this.timeOut = ioTimeoutMillis;
		this.endCheckedBlockTimeout = ioTimeoutMillis;
		OpenPort();
	}

	/**
	 * Replaces the socket and both streams; a failure, including a name shorter than four
	 * characters or a host that cannot be resolved or reached, becomes a StarIOPortException
	 * carrying the cause's message.
	 */
	protected synchronized void OpenPort() throws StarIOPortException
	{
		try
		{
			// The first four characters of portName ("TCP:") are dropped.
			InetSocketAddress address = new InetSocketAddress(portName.substring(4), 9100);
			this.portConnection = new Socket();
			// Options are set before connect so they apply to this connection.
			this.portConnection.setSoTimeout(this.timeOut);
			this.portConnection.setKeepAlive(doKeepAlive);
			this.portConnection.setTcpNoDelay(tcpNoDelay);
			this.portConnection.connect(address, this.timeOut);
			this.outStream = new DataOutputStream(portConnection.getOutputStream());
			this.inStream = new DataInputStream(portConnection.getInputStream());
		}
		catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e)
		{
			throw new StarIOPortException("Cannot connect to printer. " + e.getMessage());
		}
	}

	@Override
	public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException
	{
		if (!portConnection.isConnected())
		{
			OpenPort();
		}
		try
		{
			outStream.write(writeBuffer, offset, size);
			outStream.flush();
		}
		catch (IOException e)
		{
			throw new StarIOPortException("failed to write");
		}
	}

	@Override
	public int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException
	{
		if (!portConnection.isConnected())
		{
			OpenPort();
		}
		try
		{
			// Never waits: only the bytes already received are read.
			int available = inStream.available();
			// Asking for at most the available count keeps read from blocking: with 3 bytes
			// waiting and size 16 it returns up to 3.
			return available == 0 ? 0 : inStream.read(readBuffer, offset, Math.min(size, available));
		}
		catch (IOException e)
		{
			throw new StarIOPortException("Failed to read");
		}
	}

	@Override
	protected void closeNative() throws StarIOPortException
	{
		try
		{
			portConnection.close();
		}
		catch (IOException e)
		{
			throw new StarIOPortException(e.getMessage());
		}
	}

	@Override
	public StarPrinterStatus retreiveStatus() throws StarIOPortException
	{
		return channel.queryStatus();
	}

	@Override
	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException
	{
		// Checked-block timeouts never drop below 10000 ms.
		return blockController.beginCheckedBlock(Math.max(timeOut, 10000));
	}

	@Override
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException
	{
		// Example: after setEndCheckedBlockTimeoutMillis(3000) this still waits 10000 ms, while
		// 20000 is kept as given.
		return blockController.endCheckedBlock(Math.max(endCheckedBlockTimeout, 10000));
	}

	@Override
	public void setEndCheckedBlockTimeoutMillis(int timeoutMillis)
	{
		endCheckedBlockTimeout = timeoutMillis;
	}

	@Override
	public Map<String, String> getFirmwareInformation() throws StarIOPortException
	{
		FirmwareInformation firmwareInformation = new FirmwareInformation();
		// Uses the same 10000 ms floor as the checked blocks; the parsed reply is written into the
		// FirmwareInformation fields.
		StarIOPort.readFirmwareInformation(this, firmwareInformation, Math.max(timeOut, 10000));
		Map<String, String> firmwareInfoMap = new HashMap<String, String>();
		// Keys are fixed strings; a value is null when the parsed reply lacked it.
		firmwareInfoMap.put("ModelName", firmwareInformation.getModelName());
		firmwareInfoMap.put("FirmwareVersion", firmwareInformation.getFirmwareVersion());
		return firmwareInfoMap;
	}

	@Override
	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException
	{
		// DIP switch reading always fails on this port type.
		throw new StarIOPortException("This model is not supported this method.");
	}
}
