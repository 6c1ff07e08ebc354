package com.starmicronics.stario;

/**
 * What a checked block needs of a port: a status, and a way to send commands.
 */
interface PrinterChannel
{
  StarPrinterStatus queryStatus()
    throws StarIOPortException;
  
  void writeBytes(byte[] buffer, int offset, int size)
    throws StarIOPortException;
}
