package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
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
  /** When set, the next socket's connect() waits until the socket is closed. */
  public static volatile boolean holdNextConnect;

  @RealObject private BluetoothDevice device;

  public static void attach(BluetoothDevice device, PrinterStandIn printer) {
    printers.put(device.getAddress(), printer);
  }

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
    lastSocketSecure = true;
    return served();
  }

  @Implementation
  protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
    lastSocketSecure = false;
    return served();
  }

  // A new socket each time (Robolectric's own shadow hands out one shared socket).
  private BluetoothSocket served() {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    PrinterStandIn printer = printers.get(device.getAddress());
    if (printer != null) {
      final ShadowBluetoothSocket shadow = Shadow.extract(socket);
      final PrinterStandIn.Session session = printer.newSession();
      // What the port writes is answered at once: a pipe's reader would wake only once a second.
      shadow.setOutputStream(new PipedOutputStream() {
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
          for (byte[] reply : session.feed(buffer, offset, length)) {
            shadow.getInputStreamFeeder().write(reply);
          }
          shadow.getInputStreamFeeder().flush();
        }

        @Override
        public void write(int value) throws IOException {
          write(new byte[] {(byte) value}, 0, 1);
        }
      });
      if (holdNextConnect) {
        holdNextConnect = false;
        shadow.blockConnect();
      }
    }
    lastSocket = socket;
    return socket;
  }
}
