package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for a receipt printer, which this machine lacks. It answers, from the state below, the
 * commands the library sends: Star Line status, the ETB counter of checked blocks, ESC/POS status,
 * firmware and DIP switch queries, and its Bluetooth module's ESC FS &amp; and AT commands. It
 * serves any byte stream, TCP port 9100, the Wi-Fi UDP packets on port 9100 and the search
 * broadcast on UDP port 22222. Tests use it in-process; main runs it as a program.
 */
public class PrinterStandIn implements Closeable {
  public volatile boolean online = true;
  public volatile boolean coverOpen;
  public volatile boolean paperEmpty;
  public volatile boolean paperPresent;
  public volatile int etbCounter;
  public volatile String modelName = "StandIn";
  public volatile String firmwareVersion = "1.0";
  public volatile int dipSwitch1;
  public volatile int dipSwitch2;
  public volatile byte[] macAddress = {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
  /** The Bluetooth module's ESC FS &amp; settings by selector; a missing selector is unsupported. */
  public final Map<Integer, byte[]> moduleSettings = new ConcurrentHashMap<>();
  /** The Bluetooth module's AT settings by ID, each as a query answers it. */
  public final Map<String, String> atSettings = new ConcurrentHashMap<>();
  /** When set, the module answers every setting with an error. */
  public volatile boolean moduleError;
  public volatile int flashWrites;

  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final List<Closeable> listeners = new ArrayList<>();
  private final List<Thread> listenerThreads = new ArrayList<>();

  public PrinterStandIn() {
    moduleSettings.put(0x31, ascii("1234"));
    moduleSettings.put(0x32, ascii("StandIn"));
    moduleSettings.put(0x33, ascii("1"));
    moduleSettings.put(0x34, ascii("StandIn-iOS"));
    moduleSettings.put(0x35, ascii("1"));
    moduleSettings.put(0x39, ascii("0"));
    moduleSettings.put(0x3a, ascii("1"));
    atSettings.put("AILBA", "020000000001");
    atSettings.put("AGLN", "\"StandIn\"");
    atSettings.put("ADIPS", "\"StandIn-iOS\",0");
    atSettings.put("ADDCP", "255");
    atSettings.put("ADNRP", "0");
    atSettings.put("AGSM", "4");
    atSettings.put("AGPM", "2");
  }

  private static byte[] ascii(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      out[i] = (byte) values[i];
    }
    return out;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  /** Every byte written to the printer so far, commands included. */
  public synchronized byte[] received() {
    return received.toByteArray();
  }

  /** The 9-byte Star Line status, laid out where Util.BuildParsedStatus reads it. */
  public byte[] status() {
    int c = etbCounter;
    int counterBits = ((c & 0x10) << 2) | ((c & 0x08) << 2) | ((c & 0x04) << 1) | ((c & 0x02) << 1) | ((c & 0x01) << 1);
    return bytes(0x23, 0x86, (online ? 0 : 0x08) | (coverOpen ? 0x20 : 0), 0, 0,
        paperEmpty ? 0x08 : 0, paperPresent ? 0x02 : 0, counterBits, 0);
  }

  private byte escposStatus(int query) {
    int bits = 0x12;
    if (query == 1 && !online) bits |= 0x08;
    if (query == 2 && coverOpen) bits |= 0x04;
    if (query == 4 && paperEmpty) bits |= 0x60;
    return (byte) bits;
  }

  public Session newSession() {
    return new Session();
  }

  /** The parse state of one connection: what arrived in part, and whether the module is in AT mode. */
  public class Session {
    private byte[] pending = new byte[0];
    private boolean atMode;

    /** Takes bytes written to the printer and returns its replies, one array per reply. */
    public List<byte[]> feed(byte[] data, int offset, int length) {
      List<byte[]> replies = new ArrayList<>();
      synchronized (PrinterStandIn.this) {
        received.write(data, offset, length);
        pending = concat(pending, Arrays.copyOfRange(data, offset, offset + length));
        int used;
        while (pending.length > 0 && (used = atMode ? atCommand(replies) : command(replies)) > 0) {
          pending = Arrays.copyOfRange(pending, used, pending.length);
        }
      }
      return replies;
    }

    // 1 when pending starts with the command, 0 while it is a part of it, -1 otherwise
    private int match(int... command) {
      for (int i = 0; i < command.length; i++) {
        if (i == pending.length) return 0;
        if ((pending[i] & 0xFF) != command[i]) return -1;
      }
      return 1;
    }

    // Handles the command at the start of pending; returns the bytes it took, 0 to wait for more
    private int command(List<byte[]> replies) {
      int[][] fixed = {
        {0x1B, 0x06, 0x01}, {0x1B, 0x1E, 0x61, 0x02}, {0x1B, 0x2A, 0x72, 0x42}, {0x1B, 0x1D, 0x03, 0x02, 0x00, 0x00},
        {0x1B, 0x1D, 0x03, 0x01, 0x00, 0x00}, {0x17}, {0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00},
        {0x1B, 0x1D, 0x03, 0x03, 0x00, 0x00}, {0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00}, {0x1B, 0x1E, 0x45, 0x00},
        {0x1B, 0x23, 0x2A, 0x0A, 0x00}, {0x1B, 0x23, 0x2C, 0x31, 0x0A, 0x00}, {0x1B, 0x23, 0x2C, 0x32, 0x0A, 0x00},
        {0x10, 0x04}, {0x1B, 0x1C, 0x26, 0x52}, {0x1B, 0x1C, 0x26, 0x53}, {0x1B, 0x1C, 0x26, 0x57}, {0x2F, 0x2F, 0x2F}};
      boolean partial = false;
      for (int index = 0; index < fixed.length; index++) {
        int matched = match(fixed[index]);
        partial |= matched == 0;
        if (matched == 1) {
          return run(index, fixed[index].length, replies);
        }
      }
      // Anything else is print data.
      return partial ? 0 : 1;
    }

    private int run(int index, int length, List<byte[]> replies) {
      switch (index) {
        case 0: replies.add(status()); return length;
        case 1: replies.add(status()); replies.add(status()); return length;
        case 2: case 3: etbCounter = 0; return length;
        case 4: case 5: etbCounter++; return length;
        case 6: replies.add(bytes(0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, etbCounter, 0x00)); return length;
        case 10:
          replies.add(concat(bytes(0x1B, 0x23, 0x2A, 0x2C), ascii(modelName + "Ver" + firmwareVersion), bytes(0x0A, 0x00)));
          return length;
        case 11: replies.add(bytes(0x1B, 0x23, 0x2C, 0x31, dipSwitch1, 0x0A, 0x00)); return length;
        case 12: replies.add(bytes(0x1B, 0x23, 0x2C, 0x32, dipSwitch2, 0x0A, 0x00)); return length;
        case 13:
          if (pending.length < 3) return 0;
          replies.add(new byte[] {escposStatus(pending[2])});
          return 3;
        case 14: return readSetting(replies);
        case 15: return writeSetting(replies);
        case 16:
          flashWrites++;
          replies.add(bytes(0x1B, 0x1C, 0x26, moduleError ? 0x31 : 0x30));
          return length;
        case 17: atMode = true; return length;
        default: return length;
      }
    }

    // 1B 1C 26 52 <selector>: the echo, then the value and 00; an unsupported one's value is 00
    private int readSetting(List<byte[]> replies) {
      if (pending.length < 5) return 0;
      byte[] value = moduleSettings.get((int) pending[4]);
      replies.add(concat(Arrays.copyOf(pending, 5), value == null ? bytes(0) : value, bytes(0)));
      return 5;
    }

    // 1B 1C 26 53 <selector> <length, low byte first> <data>
    private int writeSetting(List<byte[]> replies) {
      if (pending.length < 7) return 0;
      int length = 7 + (pending[5] & 0xFF) + ((pending[6] & 0xFF) << 8);
      if (pending.length < length) return 0;
      int selector = pending[4];
      int result = moduleError ? 0x31 : moduleSettings.containsKey(selector) ? 0x30 : 0x32;
      if (result == 0x30) {
        moduleSettings.put(selector, Arrays.copyOfRange(pending, 7, length));
      }
      replies.add(bytes(0x1B, 0x1C, 0x26, result));
      return length;
    }

    // One AT command line, ended by CR
    private int atCommand(List<byte[]> replies) {
      int end = new String(pending, StandardCharsets.US_ASCII).indexOf('\r');
      if (end < 0) return 0;
      String line = new String(pending, 0, end, StandardCharsets.US_ASCII);
      String reply = "\r\nERROR\r\n";
      int equals = line.indexOf('=');
      if (line.equals("AT*ADDM")) {
        atMode = false;
        reply = "\r\nOK\r\n";
      } else if (line.startsWith("AT*") && line.endsWith("?") && atSettings.containsKey(line.substring(3, line.length() - 1))) {
        String id = line.substring(3, line.length() - 1);
        reply = "\r\n*" + id + ":" + atSettings.get(id) + "\r\n\r\nOK\r\n";
      } else if (line.startsWith("AT*") && equals > 3 && !moduleError) {
        // The last argument asks the module to keep the value; the rest is the value.
        String arguments = line.substring(equals + 1);
        atSettings.put(line.substring(3, equals), arguments.substring(0, Math.max(0, arguments.lastIndexOf(','))));
        reply = "\r\nOK\r\n";
      }
      replies.add(ascii(reply));
      return end + 1;
    }
  }

  /** Answers what arrives on in through out, until in ends. */
  public Thread serve(final InputStream in, final OutputStream out) {
    Thread thread = new Thread(() -> {
      Session session = newSession();
      byte[] buffer = new byte[1024];
      try {
        for (int length; (length = in.read(buffer)) > 0; ) {
          for (byte[] reply : session.feed(buffer, 0, length)) {
            out.write(reply);
          }
          out.flush();
        }
      } catch (IOException e) {
        // The connection ended.
      }
    });
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void daemon(Runnable loop) {
    Thread thread = new Thread(loop);
    thread.setDaemon(true);
    thread.start();
    listenerThreads.add(thread);
  }

  /** Serves TCP connections on port 9100 of the given address. */
  public void listenTcp(InetAddress address) throws IOException {
    final ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(address, 9100));
    listeners.add(server);
    daemon(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          serve(socket.getInputStream(), socket.getOutputStream());
        }
      } catch (IOException e) {
        // Closed.
      }
    });
  }

  /** Answers the Wi-Fi port's discovery and status packets on UDP port 9100 of the given address. */
  public void listenWifi(InetAddress address) throws IOException {
    answerUdp(new DatagramSocket(new InetSocketAddress(address, 9100)), packet -> {
      byte[] reply = new byte[23];
      if (packet.getData()[8] == 0x31) {
        // Discovery: bytes 8 to 11 give back the asker's address.
        System.arraycopy(bytes(0x00, 0x00, 0x31, 0x01), 0, reply, 0, 4);
        System.arraycopy(packet.getAddress().getAddress(), 0, reply, 8, 4);
      } else {
        System.arraycopy(bytes(0x00, 0x00, 0x31, 0x00, 0x23, 0x8C, 0x00), 0, reply, 0, 7);
        System.arraycopy(status(), 0, reply, 14, 9);
      }
      return reply;
    });
  }

  /** Answers the search broadcast on UDP port 22222 as the printer at the given address. */
  public void answerSearch(final InetAddress address) throws IOException {
    DatagramSocket socket = new DatagramSocket(null);
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(22222));
    answerUdp(socket, packet -> {
      byte[] reply = new byte[268];
      System.arraycopy(macAddress, 0, reply, 78, 6);
      System.arraycopy(address.getAddress(), 0, reply, 88, 4);
      byte[] name = ascii(modelName);
      System.arraycopy(name, 0, reply, 204, Math.min(name.length, 63));
      return reply;
    });
  }

  // Sends each packet that arrives on the socket the reply made for it, until the socket closes
  private void answerUdp(final DatagramSocket socket, final Function<DatagramPacket, byte[]> answer) {
    listeners.add(socket);
    daemon(() -> {
      byte[] buffer = new byte[1024];
      try {
        while (true) {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          byte[] reply = answer.apply(packet);
          socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
      } catch (IOException e) {
        // Closed.
      }
    });
  }

  /** Stops listening; returns once the ports are free again (a socket closes when its accept ends). */
  @Override
  public void close() throws IOException {
    for (Closeable listener : listeners) {
      listener.close();
    }
    listeners.clear();
    try {
      for (Thread thread : listenerThreads) {
        thread.join();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    listenerThreads.clear();
  }

  /**
   * Runs one printer on each address given, on TCP 9100, UDP 9100 and the search broadcast. An
   * address followed by ",offline" runs an offline printer.
   */
  public static void main(String[] args) throws IOException {
    for (String arg : args) {
      String[] parts = arg.split(",");
      PrinterStandIn printer = new PrinterStandIn();
      printer.online = !(parts.length > 1 && parts[1].equals("offline"));
      InetAddress address = InetAddress.getByName(parts[0]);
      printer.listenTcp(address);
      printer.listenWifi(address);
      printer.answerSearch(address);
      System.out.println("printer stand-in " + (printer.online ? "online" : "offline") + " at " + address.getHostAddress());
    }
    try {
      Thread.currentThread().join();
    } catch (InterruptedException e) {
      // Stopped.
    }
  }
}
