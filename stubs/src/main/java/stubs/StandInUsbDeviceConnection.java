package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Replaces a USB host connection to a printer, which this machine lacks: OUT transfers go to the
 * printer stand-in, each IN transfer returns one of its replies, and the control transfers answer
 * the device ID request and the vendor-class "data waiting" request.
 */
@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
  private PrinterStandIn printer;
  private PrinterStandIn.Session session;
  private final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();
  /** How many connections have been closed. */
  public static volatile int closedConnections;

  void attach(PrinterStandIn printer) {
    this.printer = printer;
    this.session = printer.newSession();
  }

  @Implementation
  protected void close() {
    closedConnections++;
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      replies.addAll(session.feed(buffer, offset, length));
      return length;
    }
    byte[] reply = replies.poll();
    if (reply == null) {
      return 0;
    }
    int size = Math.min(length, reply.length);
    System.arraycopy(reply, 0, buffer, offset, size);
    if (size < reply.length) {
      replies.addFirst(Arrays.copyOfRange(reply, size, reply.length));
    }
    return size;
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    if (request == 0x03) {
      // Vendor class: how many bytes wait to be read.
      int waiting = 0;
      for (byte[] reply : replies) {
        waiting += reply.length;
      }
      buffer[0] = (byte) Math.min(waiting, 0x7F);
      buffer[1] = 0;
      return 2;
    }
    // The device ID, after its two-byte length.
    byte[] id = ("MFG:STAR;CMD:STAR;MDL:" + printer.modelName + ";").getBytes(StandardCharsets.US_ASCII);
    int size = Math.min(length, id.length + 2);
    buffer[0] = (byte) ((id.length + 2) >> 8);
    buffer[1] = (byte) (id.length + 2);
    System.arraycopy(id, 0, buffer, 2, size - 2);
    return size;
  }
}
