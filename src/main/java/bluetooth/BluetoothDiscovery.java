/*
 * Runs a Bluetooth device inquiry and relays its results to a BluetoothListener. searchDevices
 * reports SEARCHING and starts a general inquiry with this object as listener. The stack then
 * calls deviceDiscovered for each device, which passes on its name and address, and calls
 * inquiryCompleted at the end, which reports SEARCHING_FINISHED.
 */
package bluetooth;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BluetoothDiscovery implements DiscoveryListener {
  private LocalDevice local;
  private RemoteDevice remote;
  private DiscoveryAgent agent;
  private BluetoothListener bl;
  public static final int SEARCHING = 0;
  public static final int SEARCHING_FINISHED = 1;
  public static final int DEVICE_FOUND = 2;
  public static final int NO_DEVICE_FOUND = 1;

  /**
   * If Bluetooth is unavailable, the trace is printed and agent stays null until searchDevices
   * tries again.
   */
  public BluetoothDiscovery(BluetoothListener b) {
    try {
      this.bl = b;
      this.local = LocalDevice.getLocalDevice();
      this.agent = local.getDiscoveryAgent();
    } catch (BluetoothStateException ex) {
      ex.printStackTrace();
    }
  }

  public void searchDevices() {
    this.bl.statusChanged(BluetoothDiscovery.SEARCHING);
    try {
      // With Bluetooth off when this object was made, the agent is fetched again here.
      if(this.agent == null) {this.local = LocalDevice.getLocalDevice(); this.agent = local.getDiscoveryAgent();}
      // If starting fails, only the trace is printed and no SEARCHING_FINISHED report follows.
      this.agent.startInquiry(DiscoveryAgent.GIAC,this);
    } catch (BluetoothStateException ex) {
      ex.printStackTrace();
    }
  }

  public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    this.bl.statusChanged(BluetoothDiscovery.DEVICE_FOUND);
    try {
      // getFriendlyName(false) does not force a query to the remote device; if the name cannot be
      // read, the device is not reported.
      this.bl.deviceFound(btDevice.getFriendlyName(false), btDevice.getBluetoothAddress());
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * No service search is started here, so this callback and serviceSearchCompleted do nothing.
   */
  public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
  }

  public void serviceSearchCompleted(int transID, int respCode) {
  }

  public void inquiryCompleted(int discType) {
    this.bl.statusChanged(BluetoothDiscovery.SEARCHING_FINISHED);
  }

  public static String getUrl(String address)
  {
  return "btspp://" + address + ":1";
  }
}
