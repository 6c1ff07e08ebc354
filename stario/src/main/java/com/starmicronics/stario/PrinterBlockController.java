/*
 * Wraps a print job in a checked block: beginCheckedBlock sends a start command and waits until
 * the printer reports the ETB counter cleared and no paper, and endCheckedBlock sends a closing
 * command and waits for the counter to reach 1. Both poll queryStatus on the given PrinterChannel
 * every 10 ms. A non-negative value given to setRemoveTimeoutMillis before beginCheckedBlock sets
 * how long that method waits for paper to be taken.
 */
package com.starmicronics.stario;

class PrinterBlockController implements BlockController
{
  private final PrinterChannel port;
  /**
   * -1 means unset; beginCheckedBlock then uses its own timeout for paper removal as well.
   */
  private int removeTimeoutMillis = -1;
  
  PrinterBlockController(PrinterChannel port)
  {
    this.port = port;
  }
  
  @Override
  public void setRemoveTimeoutMillis(int timeoutMillis)
  {
    this.removeTimeoutMillis = timeoutMillis;
  }
  
  @Override
  public StarPrinterStatus beginCheckedBlock(int timeoutMillis)
    throws StarIOPortException
  {
    int removeTimeout = this.removeTimeoutMillis < 0 ? timeoutMillis : this.removeTimeoutMillis;
    StarPrinterStatus status = this.port.queryStatus();
    if (!status.offline)
    {
      if (status.etbAvailable)
      {
        byte[] command = { 27, 42, 114, 66, 27, 29, 3, 4, 0, 0, 27, 30, 69, 0 };
        
        this.port.writeBytes(command, 0, command.length);
        // Poll until the ETB counter is cleared and the paper has been taken
        for (long start = System.currentTimeMillis(); !(status = this.port.queryStatus()).offline; ) {
          if ((status.etbCounter == 0) && (!status.paperPresent))
          {
            // Sent only once the wait succeeds, just before the status is returned.
            byte[] commandDisableCB = { 27, 29, 3, 3, 0, 0 };
            
            this.port.writeBytes(commandDisableCB, 0, commandDisableCB.length);
            return status;
          }
          // Both limits count from the same start: while paper is present only removeTimeout
          // applies (error code -3), otherwise timeoutMillis; e.g. with 10000 and 30000, paper
          // left for 12 s is still waited for.
          if (status.paperPresent)
          {
            if (System.currentTimeMillis() - start > removeTimeout) {
              throw new StarIOPortException("Paper was not removed.", -3);
            }
          }
          else if (System.currentTimeMillis() - start > timeoutMillis) {
            throw new StarIOPortException("There was no response of the printer within the timeout period.");
          }
          // An interrupt is printed and polling goes on; only the timeouts or going offline end
          // the loop.
          try
          {
            Thread.sleep(10L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        // Reached when the printer goes offline during the wait.
        throw new StarIOPortException("Printer is offline");
      }
      throw new StarIOPortException("Checked block is not available for this printer");
    }
    throw new StarIOPortException("Printer is offline");
  }
  
  @Override
  public StarPrinterStatus endCheckedBlock(int timeoutMillis)
    throws StarIOPortException
  {
    byte[] command = { 23, 27, 29, 3, 4, 0, 0 };
    
    this.port.writeBytes(command, 0, command.length);
    StarPrinterStatus status;
    long start;
    // Wait until the printer reports an ETB counter of 1 or goes offline
    for (start = System.currentTimeMillis(); (!(status = this.port.queryStatus()).offline) && (status.etbCounter != 1); )
    {
      if (System.currentTimeMillis() - start > timeoutMillis) {
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
      }
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    // Going offline ends the wait without an exception, so callers must check status.offline.
    return status;
  }
}
