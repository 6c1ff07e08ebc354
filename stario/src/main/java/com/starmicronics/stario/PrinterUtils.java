package com.starmicronics.stario;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers that the network search and the status channel share.
 */
class PrinterUtils
{
  // The IPv4 addresses of this machine's interfaces that are up
  static InetAddress[] getLocalAddresses()
  {
    List<InetAddress> addresses = new ArrayList<InetAddress>();
    try
    {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (networkInterface.isUp()) {
          for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            if ((address instanceof Inet4Address)) {
              addresses.add(address);
            }
          }
        }
      }
    }
    catch (SocketException e) {}
    return addresses.toArray(new InetAddress[0]);
  }
  
  // Parses a Star Line status; paperPresent is the presenter paper bit
  static void parseStatus(StarPrinterStatus status)
  {
    Util.BuildParsedStatus(status);
    status.paperPresent = status.presenterPaperPresent;
  }
}
