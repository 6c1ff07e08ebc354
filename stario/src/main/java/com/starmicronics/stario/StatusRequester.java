/*
 * Reads the printer status over its PortChannel: queryStatus clears pending input, sends a status
 * request, polls for the reply every 10 ms for up to 3000 ms and parses it with
 * PrinterUtils.parseStatus.
 */
package com.starmicronics.stario;

class StatusRequester extends PortChannel
{
  private final int timeoutMillis = 3000;
  
  StatusRequester(StarIOPort port)
  {
    super(port);
  }
  
  @Override
  public StarPrinterStatus queryStatus()
    throws StarIOPortException
  {
    int readLength = 1024;
    byte[] buf = new byte[readLength];
    // Drain any pending input before requesting the status
    while (readBytes(buf, 0, readLength) != 0) {}
    StarPrinterStatus status = new StarPrinterStatus();
    byte[] command = { 27, 6, 1 };
    writeBytes(command, 0, command.length);
    long start = System.currentTimeMillis();
    for (;;)
    {
      // Each read fills status.raw from index 0, so the reply counts only once a single read
      // returns at least 7 bytes.
      status.rawLength = readBytes(status.raw, 0, status.raw.length);
      if (status.rawLength >= 7)
      {
        PrinterUtils.parseStatus(status);
        return status;
      }
      if (timeoutMillis < System.currentTimeMillis() - start) {
        throw new StarIOPortException("unable to read status");
      }
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e) {}
    }
  }
}
