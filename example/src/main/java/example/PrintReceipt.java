package example;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Opens the port named on the command line, prints its status and firmware information, prints
 * one receipt line inside a checked block, and releases the port.
 * Usage: PrintReceipt portName [portSettings]
 */
public class PrintReceipt {
  public static void main(String[] args) throws StarIOPortException {
    StarIOPort port = StarIOPort.getPort(args[0], args.length > 1 ? args[1] : "", 10000);
    try {
      StarPrinterStatus status = port.retreiveStatus();
      System.out.println("offline: " + status.offline + ", cover open: " + status.coverOpen
          + ", paper empty: " + status.receiptPaperEmpty);
      System.out.println("firmware: " + port.getFirmwareInformation());
      port.beginCheckedBlock();
      byte[] receipt = "Thank you for your visit\n".getBytes();
      port.writePort(receipt, 0, receipt.length);
      status = port.endCheckedBlock();
      System.out.println("receipt printed, offline after printing: " + status.offline);
    } finally {
      StarIOPort.releasePort(port);
    }
  }
}
