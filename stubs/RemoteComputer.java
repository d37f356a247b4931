/*
 * Stand-in for the remote device, the computer that takes the codes; it is not part of the
 * project. On BlueCove's emulated radio it makes itself discoverable, offers an SPP service on
 * RFCOMM channel 1 and prints each two-character code that it receives, one a line. It sends
 * nothing back, and waits for the next link when one closes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class RemoteComputer {
  public static void main(String[] args) throws IOException {
    serve(System.out);
  }

  public static void serve(PrintStream out) throws IOException {
    LocalDevice local = LocalDevice.getLocalDevice();
    local.setDiscoverable(DiscoveryAgent.GIAC);
    StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
        "btspp://localhost:" + new UUID(0x1101) + ";name=RemoteComputer");
    out.println("ready: " + local.getFriendlyName() + " " + local.getBluetoothAddress());
    byte[] code = new byte[2];
    while (true) {
      StreamConnection link = service.acceptAndOpen();
      out.println("link opened");
      DataInputStream in = link.openDataInputStream();
      try {
        while (true) {
          in.readFully(code);
          out.println(new String(code, "US-ASCII"));
        }
      } catch (EOFException closed) {
        out.println("link closed");
      } finally {
        in.close();
        link.close();
      }
    }
  }
}
