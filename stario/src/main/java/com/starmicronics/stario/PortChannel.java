package com.starmicronics.stario;

/**
 * A printer channel over a StarIOPort: writes go to writePort and reads to readPort.
 */
abstract class PortChannel implements PrinterChannel
{
  private final StarIOPort port;
  
  PortChannel(StarIOPort port)
  {
    this.port = port;
  }
  
  @Override
  public void writeBytes(byte[] buffer, int offset, int size)
    throws StarIOPortException
  {
    this.port.writePort(buffer, offset, size);
  }
  
  int readBytes(byte[] buffer, int offset, int size)
    throws StarIOPortException
  {
    return this.port.readPort(buffer, offset, size);
  }
}
