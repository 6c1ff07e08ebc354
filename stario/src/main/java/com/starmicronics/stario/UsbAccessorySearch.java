/*
 * Lists attached USB accessories whose manufacturer is "STAR" and names each one as a port.
 * getPortAccessories asks UsbPermissionRequester for permission on each candidate and maps a
 * PortInfo to every accessory that is granted. findAccessoryByPortName looks a name up in that
 * map, and search reports the map's entries to the listener every 10 ms while isRunning() is true.
 * Permission requests can block, so each lookup may take as long as the requester waits.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class UsbAccessorySearch extends PortSearch
{
  private static final String STAR_MANUFACTURER = "STAR";
  private static final String PORT_SERIAL_PREFIX = "PrSrN=";
  private static final String USB_SERIAL_PREFIX = "UsSrN=";
  private Context context;
  
  public UsbAccessorySearch(Context context)
  {
    this.context = context;
  }
  
  private UsbAccessory[] getAccessories()
  {
    UsbManager manager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
    // Without the USB service no accessory is listed.
    if (manager == null) {
      return new UsbAccessory[0];
    }
    List<UsbAccessory> accessories = new ArrayList<UsbAccessory>();
    UsbAccessory[] accessoryList = manager.getAccessoryList();
    if (accessoryList != null) {
      for (UsbAccessory candidate : accessoryList) {
        if (candidate.getManufacturer().equals(STAR_MANUFACTURER)) {
          accessories.add(candidate);
        }
      }
    }
    return accessories.toArray(new UsbAccessory[0]);
  }
  
  private String extractSerialNumber(UsbAccessory device)
  {
    String serialHex = device.getSerial();
    // The serial is used only when it starts with "UsSrN="; e.g. "UsSrN=ABC123" gives "ABC123",
    // anything else gives null.
    if ((serialHex != null) && (serialHex.startsWith(USB_SERIAL_PREFIX))) {
      return serialHex.substring(USB_SERIAL_PREFIX.length());
    }
    return null;
  }
  
  @Override
  protected void search(PortListener listener)
  {
    while (isRunning())
    {
      // The map is rebuilt each pass, so the same accessory is passed to addPortInfo again on
      // every pass.
      Map<PortInfo, UsbAccessory> accessories = getPortAccessories();
      for (Map.Entry<PortInfo, UsbAccessory> entry : accessories.entrySet()) {
        addPortInfo(entry.getKey(), listener);
      }
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e) {}
    }
  }
  
  // "USB:" matches the first permitted accessory
  public UsbAccessory findAccessoryByPortName(String portName)
  {
    Map<PortInfo, UsbAccessory> accessories = getPortAccessories();
    for (Map.Entry<PortInfo, UsbAccessory> entry : accessories.entrySet())
    {
      PortInfo portInfo = entry.getKey();
      UsbAccessory accessory = entry.getValue();
      // Any other name must equal a port name built by getPortAccessories, e.g. "USB:SN:ABC123" or
      // "USB:2".
      if ((Objects.equals(portName, "USB:")) || (Objects.equals(portName, portInfo.getPortName()))) {
        return accessory;
      }
    }
    return null;
  }
  
  public Map<PortInfo, UsbAccessory> getPortAccessories()
  {
    Map<PortInfo, UsbAccessory> accessoryMap = new HashMap<PortInfo, UsbAccessory>();
    // The index grows for every permitted accessory, with a serial or not; e.g. one with a serial
    // followed by one without gives "USB:SN:..." and then "USB:2".
    int namelessUsbAccessoryIndex = 1;
    for (UsbAccessory candidate : getAccessories())
    {
      UsbPermissionRequester permissionRequester = new UsbPermissionRequester(this.context);
      if (permissionRequester.requestAccessoryPermission(candidate))
      {
        String modelName = candidate.getModel();
        String serial = extractSerialNumber(candidate);
        String portName;
        if (serial == null)
        {
          portName = "USB:" + namelessUsbAccessoryIndex;
        }
        else
        {
          portName = "USB:" + "SN:" + serial;
        }
        PortInfo portInfo = new PortInfo(portName, "", modelName, " SN:" + serial);
        
        accessoryMap.put(portInfo, candidate);
        
        namelessUsbAccessoryIndex++;
      }
    }
    return accessoryMap;
  }
}
