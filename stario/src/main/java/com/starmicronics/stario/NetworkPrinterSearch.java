/*
 * Finds printers on the local network by broadcasting a fixed UDP request and turning each reply
 * into a PortInfo. search, the PortSearch hook, hands off to searchAllAddresses, which starts one
 * thread per local address and waits for all of them. Each thread runs searchAddress and reports
 * printers through addPortInfo with the shared listener. A thread keeps receiving while
 * isRunning() is true and ends on the first I/O error, which includes a receive that waits longer
 * than one second.
 */
package com.starmicronics.stario;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class NetworkPrinterSearch extends PortSearch
{
  private static final int discoveryPort = 22222;
  private static final byte[] discoveryPacket = { 83, 84, 82, 95, 66, 67, 65, 83, 84, 0, 0, 0, 0, 0, 0, 0, 82, 81, 49, 46, 48, 46, 48, 0, 0, 28, 100, 49 };
  /**
   * The model name is read from byte 204 of a reply, up to 64 bytes or the first zero byte, so the
   * field ends by byte 267, inside the 1024-byte receive buffer.
   */
  private static final int maxNameLength = 64;
  private static final int nameOffset = 204;
  
  private void searchAllAddresses(final PortListener listener)
  {
    List<Thread> threads = new ArrayList<Thread>();
    for (final InetAddress address : PrinterUtils.getLocalAddresses())
    {
      Thread thread = new Thread()
      {
        @Override
        public void run()
        {
          super.run();
          searchAddress(address, listener);
        }
      };
      thread.start();
      threads.add(thread);
    }
    // All threads are started before any is joined, so the addresses are searched at the same
    // time; an interrupted join is ignored and the next thread is joined.
    for (Thread thread : threads) {
      try
      {
        thread.join();
      }
      catch (InterruptedException e) {}
    }
  }
  
  // Broadcasts a discovery request from the given local address and reports replies until the search stops
  private void searchAddress(InetAddress address, PortListener listener)
  {
    DatagramSocket socket = null;
    try
    {
      // Port 0 takes any free port; binding to the local address makes the broadcast leave from
      // it, and replies come back to this socket.
      socket = new DatagramSocket(0, address);
      socket.send(new DatagramPacket(discoveryPacket, discoveryPacket.length, InetAddress.getByName("255.255.255.255"), discoveryPort));
      while (isRunning())
      {
        int bufferSize = 1024;
        byte[] rxdBuff = new byte[bufferSize];
        DatagramPacket receivePacket = new DatagramPacket(rxdBuff, rxdBuff.length);
        // A second with no reply throws SocketTimeoutException, an IOException, which ends the
        // loop and closes the socket.
        socket.setSoTimeout(1000);
        socket.receive(receivePacket);
        int ip4_1 = rxdBuff[88] & 0xFF;
        int ip4_2 = rxdBuff[89] & 0xFF;
        int ip4_3 = rxdBuff[90] & 0xFF;
        int ip4_4 = rxdBuff[91] & 0xFF;
        
        String ipString = Integer.toString(ip4_1) + "." + Integer.toString(ip4_2) + "." + Integer.toString(ip4_3) + "." + Integer.toString(ip4_4);
        String portStr = "TCP:" + ipString;
        if (!ipString.equals("0.0.0.0"))
        {
          String macStr = String.format("%1$02x", rxdBuff[78] & 0xFF) + ":" + String.format("%1$02x", rxdBuff[79] & 0xFF) + ":" + String.format("%1$02x", rxdBuff[80] & 0xFF) + ":" + String.format("%1$02x", rxdBuff[81] & 0xFF) + ":" + String.format("%1$02x", rxdBuff[82] & 0xFF) + ":" + String.format("%1$02x", rxdBuff[83] & 0xFF);
          
          int nameLength = 0;
          // Counts bytes up to the first zero; e.g. 'T', 'M', 0 gives nameLength 2, and 64
          // non-zero bytes give 64.
          for (nameLength = 0; nameLength < maxNameLength; nameLength++) {
            if (rxdBuff[nameOffset + nameLength] == 0) {
              break;
            }
          }
          String modelStr = new String(rxdBuff, nameOffset, nameLength);
          
          addPortInfo(new PortInfo(portStr, macStr, modelStr, ""), listener);
        }
      }
    }
    catch (IOException e) {}
    if (socket != null) {
      socket.close();
    }
  }
  
  @Override
  protected void search(PortListener listener)
  {
    searchAllAddresses(listener);
  }
}
