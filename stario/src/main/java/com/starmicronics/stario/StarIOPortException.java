package com.starmicronics.stario;

/**
 * Thrown by every port and manager call that fails. The error code is 0 unless the caller names
 * one (PrinterBlockController gives -3 when paper is not removed).
 */
public class StarIOPortException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public StarIOPortException(String message)
	{
		this(message, 0);
	}

	public StarIOPortException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
