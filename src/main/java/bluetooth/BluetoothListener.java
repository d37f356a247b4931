/*
 * Callbacks through which discovery reports found devices and search status.
 */
package bluetooth;

public interface BluetoothListener {
    void deviceFound(String deviceName, String deviceAddress);
    void statusChanged(int status);
}
