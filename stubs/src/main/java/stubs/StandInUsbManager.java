package stubs;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Replaces the USB host and accessory hardware, which this machine lacks: a device connection is
 * served by the printer stand-in attached to the device, and an accessory opens as a descriptor on
 * a loopback socket whose other end the attached stand-in serves.
 */
@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
  private static final Map<String, PrinterStandIn> devices = new ConcurrentHashMap<>();
  private static final Map<String, PrinterStandIn> accessories = new ConcurrentHashMap<>();
  /** Keeps the port ends open while a descriptor uses them. */
  private static final List<SocketChannel> portEnds = new CopyOnWriteArrayList<>();

  public static void attach(UsbDevice device, PrinterStandIn printer) {
    devices.put(device.getDeviceName(), printer);
  }

  public static void attach(UsbAccessory accessory, PrinterStandIn printer) {
    accessories.put(accessory.getSerial(), printer);
  }

  @Implementation
  @Override
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    UsbDeviceConnection connection = super.openDevice(device);
    PrinterStandIn printer = devices.get(device.getDeviceName());
    if (connection != null && printer != null) {
      ((StandInUsbDeviceConnection) Shadow.extract(connection)).attach(printer);
    }
    return connection;
  }

  @Implementation
  @Override
  protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
    PrinterStandIn printer = accessories.get(accessory.getSerial());
    if (printer == null) {
      return null;
    }
    // The descriptor returned is one end of a loopback TCP socket rather than an accessory device
    // file, so reads and writes follow socket behaviour.
    try (ServerSocketChannel server = ServerSocketChannel.open()) {
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      SocketChannel portEnd = SocketChannel.open(server.getLocalAddress());
      SocketChannel printerEnd = server.accept();
      printer.serve(printerEnd.socket().getInputStream(), printerEnd.socket().getOutputStream());
      portEnds.add(portEnd);
      Field fd = portEnd.getClass().getDeclaredField("fd");
      fd.setAccessible(true);
      return new ParcelFileDescriptor((FileDescriptor) fd.get(portEnd));
    } catch (IOException | ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot open the accessory stand-in", e);
    }
  }
}
