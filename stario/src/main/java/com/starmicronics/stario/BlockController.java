package com.starmicronics.stario;

/**
 * Runs the start and the end of a checked block.
 */
interface BlockController
{
  void setRemoveTimeoutMillis(int timeoutMillis);
  
  StarPrinterStatus beginCheckedBlock(int timeoutMillis)
    throws StarIOPortException;
  
  StarPrinterStatus endCheckedBlock(int timeoutMillis)
    throws StarIOPortException;
}
