package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Replaces a bonded Bluetooth device, which this machine lacks: each socket it makes, secure or
 * insecure, is served by the printer stand-in attached to the device's address.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
  private static final Map<String, PrinterStandIn> printers = new ConcurrentHashMap<>();
  /** The last socket made, and whether it was a secure one. */
  public static volatile BluetoothSocket lastSocket;
  public static volatile boolean lastSocketSecure;

  @RealObject private BluetoothDevice device;

  public static void attach(BluetoothDevice device, PrinterStandIn printer) {
    printers.put(device.getAddress(), printer);
  }

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    lastSocketSecure = true;
    return served(super.createRfcommSocketToServiceRecord(uuid));
  }

  @Implementation
  protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    lastSocketSecure = false;
    return served(super.createRfcommSocketToServiceRecord(uuid));
  }

  private BluetoothSocket served(BluetoothSocket socket) {
    PrinterStandIn printer = printers.get(device.getAddress());
    if (printer != null) {
      ShadowBluetoothSocket shadow = Shadow.extract(socket);
      printer.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }
    lastSocket = socket;
    return socket;
  }
}
