/*
 * MIDlet that shows BlueCanvas, searches for Bluetooth devices on the find command and connects
 * the canvas to the chosen one. Discovery reports each device through deviceFound, which fills two
 * parallel lists: devices holds the names shown to the user and devaddrs holds the addresses at
 * the same index. Picking an entry builds a serial URL from its address, opens SerialControl on a
 * separate thread and returns to the canvas.
 */
import bluetooth.BluetoothDiscovery;
import bluetooth.BluetoothListener;
import bluetooth.SerialControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class BlueRemoteControl extends MIDlet implements CommandListener, BluetoothListener {
  private Form form = new Form("BlueRemoteControl");
  /**
   * IMPLICIT, so choosing an entry sends List.SELECT_COMMAND to commandAction.
   */
  private List devices = new List("Поиск...", List.IMPLICIT);
  private static Display display;
  private Command exit = new Command("Выход", Command.ITEM, 1);
  private Command back = new Command("Назад", Command.BACK, 1);
  private Command find = new Command("Поиск", Command.ITEM, 1);
  public String url;
  private Image imgNO;
  private StringItem stringItem1 = new StringItem ("Команда:", "Пусто");
  /**
   * Never shown; it keeps each address at the same index as its name in devices, so a selected
   * index finds the address.
   */
  private List devaddrs = new List(null, List.IMPLICIT);
  private int objectindex;
  private BlueCanvas bluecanvas;

  /**
   * Created on the first search and reused for the later ones.
   */
  private BluetoothDiscovery discovery = null;

  public void startApp() {
   devices.addCommand(back);
   display = Display.getDisplay(this);
   bluecanvas = new BlueCanvas(display);
   bluecanvas.addCommand(exit);
   bluecanvas.addCommand(find);
   bluecanvas.setCommandListener(this);
   bluecanvas.start();
  }

  public void pauseApp() {
  }

  /**
   * Stops the repaint loop and closes any open connection; the exit command calls it itself before
   * notifyDestroyed.
   */
  public void destroyApp(boolean unconditional) {
    bluecanvas.stop();
    if(bluecanvas.control!=null) {bluecanvas.control.close();}
  }

  public void commandAction(Command c, Displayable d) {
  //Выход
   if(d == bluecanvas) {
    if(c == exit) {
     destroyApp(true);
     notifyDestroyed();
    }
  //Поиск
   if(c == find) {
   if(this.discovery == null) {
    this.discovery = new BluetoothDiscovery(this);
   }
   this.discovery.searchDevices();
   this.devices.setTitle("Поиск...");
   display.setCurrent(this.devices);
   this.devices.setCommandListener(this);
    }
   }
   if(d == this.devices) {
    if(c == this.back) {
	 // Both lists are cleared together so that their indexes stay aligned for the next search.
	 devaddrs.deleteAll();
     this.devices.deleteAll();
     display.setCurrent(this.bluecanvas);
     this.bluecanvas.setCommandListener(this);
    }
    if(c == List.SELECT_COMMAND) {
     // If the list is empty, the index is -1 and there is nothing to choose.
     objectindex = this.devices.getSelectedIndex();
     if(objectindex == -1) return;
	 bluecanvas.objectname = this.devices.getString(objectindex);
	 this.url = BluetoothDiscovery.getUrl(this.devaddrs.getString(objectindex));
	 // The old connection is closed and dropped before the new one opens, so key presses in
	 // between send nothing.
	 if(bluecanvas.control!=null) {bluecanvas.control.close(); bluecanvas.control = null;}
	 // Connecting may block, so it runs on its own thread; if it fails, the canvas says so.
	 new Thread() {
	  public void run() {
	   try {bluecanvas.control = new SerialControl(url);} catch (Exception e) {bluecanvas.objectname = "Не подключен";}
	  }
	 }.start();
     this.devaddrs.deleteAll();
     this.devices.deleteAll();
     display.setCurrent(this.bluecanvas);
     this.bluecanvas.setCommandListener(this);
    }
   }
  }

  public void deviceFound(String deviceName, String deviceAddress) {
    this.devices.append(deviceName, null);
    this.devaddrs.append(deviceAddress, null);
  }

  public void statusChanged(int status) {
      // Only the end of a search changes the title; SEARCHING and DEVICE_FOUND reports leave it as
      // it is.
      if(status == BluetoothDiscovery.SEARCHING_FINISHED) this.devices.setTitle("Поиск закончен.");
  }
}
