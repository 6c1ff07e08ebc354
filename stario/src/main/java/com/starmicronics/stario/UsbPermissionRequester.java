/*
 * Asks Android for permission to use a USB device or accessory and waits for the answer. Both
 * request methods go through requestPermission, which sends the system request through UsbManager
 * with a broadcast PendingIntent, then polls hasPermission every 100 ms until permission is
 * granted, the timeout passes or cancel is called. lastRequestTime is static, so the three-second
 * limit on new requests holds across all instances.
 */
package com.starmicronics.stario;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

final class UsbPermissionRequester
{
  private static final String USB_PERMISSION_ACTION = "com.StarMicronics.StarIO.USB_PERMISSION";
  private static final int DEFAULT_TIMEOUT_MILLIS = 3000;
  static final int SHORT_TIMEOUT_MILLIS = 10000;
  static final int LONG_TIMEOUT_MILLIS = 20000;
  /**
   * Zero lets the first request through; it is reset to zero after a grant so the next request is
   * not held back.
   */
  private static long lastRequestTime = 0L;
  private Context context;
  private long timeoutMillis;
  /**
   * Volatile so a cancel from another thread is seen by the polling loop; requestPermission clears
   * it on entry, so a cancel made before the call has no effect.
   */
  private volatile boolean cancelled = false;
  
  UsbPermissionRequester(Context context)
  {
    int sdkVersion = Build.VERSION.SDK_INT;
    long timeout;
    // Before Android 8 (API 26) the wait is 20 s, otherwise 10 s.
    if (sdkVersion < Build.VERSION_CODES.O) {
      timeout = LONG_TIMEOUT_MILLIS;
    } else {
      timeout = SHORT_TIMEOUT_MILLIS;
    }
    this.context = context;
    this.timeoutMillis = timeout;
  }
  
  UsbPermissionRequester(Context context, int timeoutMillis)
  {
    this.context = context;
    this.timeoutMillis = timeoutMillis;
    // A negative timeout becomes 0, which ends the wait after the first poll without permission.
    if (this.timeoutMillis < 0L) {
      this.timeoutMillis = 0L;
    }
  }
  
  private boolean requestPermission(Object device)
  {
    boolean requesting = false;
    this.cancelled = false;
    // A null device, or one already permitted, skips the request and only the final check runs.
    if ((device != null) && (!hasPermission(device)))
    {
      PendingIntent permissionPendingIntent;
      // From Android 12 (API 31) the PendingIntent is created immutable.
      if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
        permissionPendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(USB_PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE);
      } else {
        permissionPendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(USB_PERMISSION_ACTION), 0);
      }
      // A request made less than 3 seconds ago is neither repeated nor waited for
      if (3000L < System.currentTimeMillis() - lastRequestTime)
      {
        lastRequestTime = System.currentTimeMillis();
        requesting = true;
        sendPermissionRequest(device, permissionPendingIntent);
      }
      else
      {
        requesting = false;
      }
      long start = System.currentTimeMillis();
      while ((!hasPermission(device)) && (requesting))
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
          // Keep the interrupt and end the wait as a cancel does.
          Thread.currentThread().interrupt();
          this.cancelled = true;
        }
        // The wait goes on while not cancelled, not granted and no more than timeoutMillis has
        // passed; e.g. with 10000 ms the last poll comes about 10.1 s after start.
        if ((!this.cancelled) && (!hasPermission(device)) && (this.timeoutMillis >= System.currentTimeMillis() - start)) {
          continue;
        }
        if (hasPermission(device)) {
          lastRequestTime = 0L;
        }
        break;
      }
    }
    // Permission is read again here, so a grant that arrives after the loop ends still counts.
    return hasPermission(device);
  }
  
  private boolean hasPermission(Object device)
  {
    UsbManager manager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
    if (manager == null) {
      return false;
    }
    if ((device instanceof UsbDevice)) {
      return manager.hasPermission((UsbDevice)device);
    }
    if ((device instanceof UsbAccessory)) {
      return manager.hasPermission((UsbAccessory)device);
    }
    // Any other object type reads as no permission.
    return false;
  }
  
  private void sendPermissionRequest(Object device, PendingIntent permissionPendingIntent)
  {
    UsbManager manager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
    if (manager == null) {
      return;
    }
    if ((device instanceof UsbDevice)) {
      manager.requestPermission((UsbDevice)device, permissionPendingIntent);
    } else if ((device instanceof UsbAccessory)) {
      manager.requestPermission((UsbAccessory)device, permissionPendingIntent);
    }
  }
  
  boolean requestDevicePermission(UsbDevice device)
  {
    return requestPermission(device);
  }
  
  boolean requestAccessoryPermission(UsbAccessory accessory)
  {
    return requestPermission(accessory);
  }
  
  void cancel()
  {
    this.cancelled = true;
  }
}
