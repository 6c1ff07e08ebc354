package com.starmicronics.stario;

/**
 * A printer status: the raw reply and the flags that Util's parsers read from it. raw holds more
 * than the longest status (15 bytes), since BluetoothPort keeps the last 15 bytes of a longer read.
 */
public class StarPrinterStatus implements Cloneable
{
	public byte[] raw = new byte[32];
	public int rawLength;

	public boolean coverOpen;
	public boolean offline;
	public boolean compulsionSwitch;
	public boolean overTemp;
	public boolean unrecoverableError;
	public boolean cutterError;
	public boolean mechError;
	public boolean headThermistorError;
	public boolean receiveBufferOverflow;
	public boolean pageModeCmdError;
	public boolean blackMarkError;
	public boolean presenterPaperJamError;
	public boolean headUpError;
	public boolean voltageError;
	public boolean receiptBlackMarkDetection;
	public boolean receiptPaperEmpty;
	public boolean receiptPaperNearEmptyInner;
	public boolean receiptPaperNearEmptyOuter;
	public boolean presenterPaperPresent;
	public boolean peelerPaperPresent;
	public boolean stackerFull;
	public boolean slipTOF;
	public boolean slipCOF;
	public boolean slipBOF;
	public boolean slipPaperPresent;
	public boolean validationPaperPresent;
	public boolean etbAvailable;
	public int etbCounter;
	public int presenterState;
	public boolean paperPresent;

	@Override
	public Object clone()
	{
		try
		{
			StarPrinterStatus copy = (StarPrinterStatus) super.clone();
			copy.raw = raw.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
