/*
 * Implements a StarIOPort over an Android USB accessory. open finds the accessory by port name,
 * gets permission, opens it through UsbManager and wraps its file descriptor in an input and an
 * output stream. Writes go straight to the output stream, while a ReadThread copies incoming bytes
 * into receiveBuffer, from which readPort takes them under readLock. Status and checked-block
 * calls go through a StatusRequester built on this port and a PrinterBlockController built on
 * that, both created by open and dropped by closeNative.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsbAccessoryPort extends StarIOPort
{
  private Context context;
  private String portName;
  private String serialNumber;
  private ParcelFileDescriptor descriptor;
  /**
   * Package-private so ReadThread can read it; it is null after closeNative.
   */
  FileInputStream inputStream;
  private FileOutputStream outputStream;
  /**
   * Set only after every open step succeeds, so a failed open leaves the port closed and the next
   * open retries from the start.
   */
  boolean opened;
  private PrinterChannel channel;
  private BlockController blockController;
  /**
   * All three start as the constructor's timeout; the checked-block and hold-print ones can be
   * changed by their setters.
   */
  private int readTimeoutMillis;
  private int endCheckedBlockTimeoutMillis;
  private int holdPrintTimeoutMillis;
  /**
   * Guards receiveBuffer, which ReadThread fills and readPort empties.
   */
  final Object readLock = new Object();
  final List<Byte> receiveBuffer;
  private Thread readThread;
  
  UsbAccessoryPort(String portName, String serialNumber, int timeoutMillis, Context context)
    throws StarIOPortException
  {
    this.receiveBuffer = new ArrayList<Byte>();
    
    this.portName = portName;
    this.serialNumber = serialNumber;
    this.readTimeoutMillis = timeoutMillis;
    this.endCheckedBlockTimeoutMillis = timeoutMillis;
    this.holdPrintTimeoutMillis = timeoutMillis;
    this.context = context;
    // The port is opened at construction, so a missing accessory, refused permission or failed
    // open throws from the constructor.
    open();
  }
  
  private void writeBytes(byte[] buffer, int offset, int size)
    throws IOException
  {
    this.outputStream.write(buffer, offset, size);
  }
  
  public void open()
    throws StarIOPortException
  {
    if (this.opened) {
      return;
    }
    UsbAccessorySearch search = new UsbAccessorySearch(this.context);
    UsbAccessory accessory = search.findAccessoryByPortName(this.portName);
    if (accessory != null)
    {
      UsbPermissionRequester permissionRequester = new UsbPermissionRequester(this.context);
      // May block until permission is granted or the requester's timeout, 10 s or 20 s depending
      // on the Android version, runs out.
      if (permissionRequester.requestAccessoryPermission(accessory))
      {
        UsbManager usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null)
        {
          ParcelFileDescriptor descriptor = usbManager.openAccessory(accessory);
          if (descriptor != null)
          {
            FileDescriptor fd = descriptor.getFileDescriptor();
            // Both streams share one descriptor, which closeNative closes after them.
            FileInputStream iStream = new FileInputStream(fd);
            FileOutputStream oStream = new FileOutputStream(fd);
            PrinterChannel statusRequester = new StatusRequester(this);
            this.descriptor = descriptor;
            this.inputStream = iStream;
            this.outputStream = oStream;
            this.channel = statusRequester;
            this.blockController = new PrinterBlockController(statusRequester);
            // A new thread each open: a thread that ended at close cannot start again.
            this.readThread = new ReadThread();
            this.readThread.start();
            this.opened = true;
          }
          else
          {
            throw new StarIOPortException("Open failed.");
          }
        }
        else
        {
          throw new StarIOPortException("Get system service failed.");
        }
      }
      else
      {
        throw new StarIOPortException("Permission denied");
      }
    }
    else
    {
      throw new StarIOPortException("Device not found.");
    }
  }
  
  @Override
  public void writePort(byte[] writeBuffer, int position, int size)
    throws StarIOPortException
  {
    // open returns at once when already open and otherwise opens the port again, so a write after
    // closeNative reconnects.
    open();
    try
    {
      writeBytes(writeBuffer, position, size);
    }
    catch (IOException e)
    {
      throw new StarIOPortException("Write failed.");
    }
  }
  
  @Override
  public int readPort(byte[] readBuffer, int position, int size)
    throws StarIOPortException
  {
    int readLength = 0;
    synchronized (this.readLock)
    {
      // Never waits: copies the oldest buffered bytes up to size and returns 0 when nothing has
      // arrived; e.g. 5 buffered bytes and size 3 return 3 and leave 2.
      for (int i = position; (i < position + size) && (!this.receiveBuffer.isEmpty()); i++)
      {
        readBuffer[i] = this.receiveBuffer.get(0);
        this.receiveBuffer.remove(0);
        readLength++;
      }
    }
    return readLength;
  }
  
  @Override
  protected void closeNative()
    throws StarIOPortException
  {
    if (!this.opened) {
      return;
    }
    // Cleared first, so a second call returns at once.
    this.opened = false;
    // On Android 9 (API 28) and earlier, cancelRequestCommand is written before the streams close;
    // a failed write is ignored.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
    {
      byte[] cancelRequestCommand = { 27, 6, 1 };
      try
      {
        writeBytes(cancelRequestCommand, 0, cancelRequestCommand.length);
      }
      catch (Exception e) {}
    }
    try
    {
      // Closing the input stream ends ReadThread's blocked read, which the join below waits for.
      this.inputStream.close();
    }
    catch (IOException e) {}
    this.inputStream = null;
    try
    {
      this.outputStream.close();
    }
    catch (IOException e) {}
    this.outputStream = null;
    try
    {
      this.descriptor.close();
    }
    catch (IOException e) {}
    this.descriptor = null;
    this.channel = null;
    this.blockController = null;
    try
    {
      this.readThread.join();
    }
    catch (InterruptedException e) {}
    // Cleared after the join, so the ended thread cannot add bytes afterwards.
    this.receiveBuffer.clear();
  }
  
  @Override
  public StarPrinterStatus retreiveStatus()
    throws StarIOPortException
  {
    return this.channel.queryStatus();
  }
  
  @Override
  public StarPrinterStatus beginCheckedBlock()
    throws StarIOPortException
  {
    // The wait is at least 10000 ms, e.g. a 3000 ms read timeout becomes 10000 ms; the hold-print
    // timeout becomes the paper-removal limit.
    int timeout = Math.max(this.readTimeoutMillis, 10000);
    this.blockController.setRemoveTimeoutMillis(this.holdPrintTimeoutMillis);
    return this.blockController.beginCheckedBlock(timeout);
  }
  
  @Override
  public StarPrinterStatus endCheckedBlock()
    throws StarIOPortException
  {
    // Uses endCheckedBlockTimeoutMillis, likewise raised to at least 10000 ms.
    int timeout = Math.max(this.endCheckedBlockTimeoutMillis, 10000);
    return this.blockController.endCheckedBlock(timeout);
  }
  
  @Override
  public Map<String, String> getFirmwareInformation()
    throws StarIOPortException
  {
    int timeout = Math.max(this.readTimeoutMillis, 10000);
    
    FirmwareInformation firmwareInformation = new FirmwareInformation();
    
    // Reads with at least 10000 ms and returns only the ModelName and FirmwareVersion entries.
    StarIOPort.readFirmwareInformation(this, firmwareInformation, timeout);
    
    Map<String, String> firmwareInfoMap = new HashMap<String, String>();
    firmwareInfoMap.put("ModelName", firmwareInformation.getModelName());
    firmwareInfoMap.put("FirmwareVersion", firmwareInformation.getFirmwareVersion());
    
    return firmwareInfoMap;
  }
  
  @Override
  public Map<String, Boolean> getDipSwitchInformation()
    throws StarIOPortException
  {
    throw new StarIOPortException("This model is not supported this method.");
  }
  
  @Override
  public void setEndCheckedBlockTimeoutMillis(int timeoutMillis)
  {
    this.endCheckedBlockTimeoutMillis = timeoutMillis;
  }
  
  @Override
  public void setHoldPrintTimeoutMillis(int timeoutMillis)
  {
    this.holdPrintTimeoutMillis = timeoutMillis;
  }
  
  /**
   * Queues the bytes that arrive on inputStream until the stream is closed. It reads through the
   * stream's channel, whose read ends with an exception when closeNative closes the stream.
   */
  private class ReadThread extends Thread
  {
    @Override
    public void run()
    {
      byte[] buffer = new byte[1024];
      FileInputStream stream = UsbAccessoryPort.this.inputStream;
      // Null when the port closed before this thread first ran.
      if (stream == null) {
        return;
      }
      try
      {
        FileChannel channel = stream.getChannel();
        int length;
        // A fresh wrap each pass starts the ByteBuffer at position 0, so the first length bytes of
        // buffer are the new data; -1 at end of stream ends the loop.
        while ((length = channel.read(ByteBuffer.wrap(buffer))) >= 0) {
          synchronized (UsbAccessoryPort.this.readLock)
          {
            // A whole chunk is added under the lock, so readPort never runs while a chunk is half
            // added.
            for (int i = 0; i < length; i++) {
              UsbAccessoryPort.this.receiveBuffer.add(buffer[i]);
            }
          }
        }
      }
      catch (IOException e) {}
    }
  }
}
