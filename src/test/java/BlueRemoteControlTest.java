/*
 * Tests the BlueRemoteControl MIDlet end to end, with MicroEmulator running headless on BlueCove's
 * emulated radio. The setup starts the emulator server, then runs the remote computer on its own
 * stack, with every line it prints collected in a queue. It starts a second device that holds the
 * computer's single link, and finally starts the MIDlet on the test thread's stack. The ordered
 * steps share the static phone, canvas, names and queue. They drive commands and keys through
 * DisplayAccess, poll the screen with waitUntil and read the computer's lines with next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bluetooth.BluetoothDiscovery;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The MIDlet as MicroEmulator starts it, on BlueCove's emulated radio with the stubs/ device.
 * MicroEmulator keeps one MIDlet a JVM, so the steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueRemoteControlTest {
  /**
   * Lines printed by the remote computer, in order; next() takes them one at a time.
   */
  private static final BlockingQueue<String> device = new LinkedBlockingQueue<String>();
  private static String deviceName;
  /** A second device, with no service, that holds the first one's only link until released. */
  private static String busyName;
  /**
   * Counted down in test4 to let the busy device close its link.
   */
  private static final CountDownLatch release = new CountDownLatch(1);
  /**
   * The test thread's stack ID, kept so the phone can get its radio back after test3 switches
   * Bluetooth off.
   */
  private static Object radio;
  private static DisplayAccess phone;
  private static BlueCanvas canvas;

  @BeforeClass
  public static void startPhone() throws Exception {
    EmulatorTestsHelper.startInProcessServer();
    EmulatorTestsHelper.useThreadLocalEmulator();
    radio = BlueCoveImpl.getThreadBluetoothStackID();
    // The remote computer runs on its own emulated stack, so it appears as a separate device to
    // discover.
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try {
        // println(String) is overridden to push each line into the queue instead of printing it.
        RemoteComputer.serve(new PrintStream(System.out) {
          public void println(String line) {
            device.add(line);
          }
        });
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    // The computer prints "ready: <name> <address>", so index 1 is its friendly name and index 2
    // its address.
    String[] ready = next().split(" ");
    deviceName = ready[1];
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        busyName = LocalDevice.getLocalDevice().getFriendlyName();
        // Takes the computer's link first; the computer reads one link until EOF before accepting
        // another.
        StreamConnection link = (StreamConnection) Connector.open(BluetoothDiscovery.getUrl(ready[2]));
        // Holds the link for up to 60 seconds unless release is counted down first.
        release.await(60, TimeUnit.SECONDS);
        link.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // Confirms the computer accepted the busy link before the MIDlet starts, so the phone's later
    // connection has to wait.
    assertEquals("link opened", next());
    // The phone has one radio, for the MIDlet's threads too.
    BlueCoveImpl.setDefaultThreadBluetoothStackID(radio);
    Headless.main(new String[] {"--usesystemclassloader", "BlueRemoteControl"});
    phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
    waitUntil(() -> phone.getCurrent() instanceof BlueCanvas);
    canvas = (BlueCanvas) phone.getCurrent();
  }

  @Test
  public void test1Start() {
    assertTrue(phone.isFullScreenMode());
    assertEquals(Arrays.asList("Выход", "Поиск"),
        commands().map(Command::getLabel).sorted().collect(Collectors.toList()));
    // The status text is drawn at y 2, a 176x100 picture at 20, and an empty key label at 120.
    assertEquals(Arrays.asList("Не подключен@2", "image 176x100@20", "@120"), paint(canvas));
    // A screen under 176 pixels wide gets no picture, as a canvas not yet started.
    assertEquals(Arrays.asList("Не подключен@2", "@20"), paint(new BlueCanvas(null)));
  }

  @Test
  public void test2KeyBeforeConnection() {
    phone.keyPressed(Canvas.KEY_NUM5);
    // The key's label is shown even without a connection, but control stays null and the computer
    // receives nothing.
    waitUntil(() -> paint(canvas).get(2).equals("Enter/Click@120"));
    assertNull(canvas.control);
    assertTrue(device.isEmpty());
  }

  @Test
  public void test3Search() {
    // Bluetooth off: no radio starts for the first search; the next one finds the devices.
    BlueCoveImpl.releaseThreadBluetoothStack();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
    // With stack "none" the first search has no radio; its empty list is dismissed with Назад
    // before the radio is restored.
    BlueCoveImpl.setConfigProperty("bluecove.stack", "none");
    phone.commandAction(command("Поиск"), canvas);
    waitUntil(() -> phone.getCurrent() instanceof List);
    phone.commandAction(command("Назад"), phone.getCurrent());
    BlueCoveImpl.setThreadBluetoothStackID(radio);
    BlueCoveImpl.setDefaultThreadBluetoothStackID(radio);
    waitUntil(() -> phone.getCurrent() == canvas);
    List devices = search();
    assertEquals(2, devices.size());
    assertEquals(new HashSet<String>(Arrays.asList(deviceName, busyName)),
        new HashSet<String>(Arrays.asList(devices.getString(0), devices.getString(1))));
  }

  @Test
  public void test4ChooseDevice() throws Exception {
    // Runs from the list that test3 left on screen.
    choose((List) phone.getCurrent(), deviceName);
    // The device is busy and the phone waits for it, but not on the screen's own thread.
    waitUntil(() -> phone.getCurrent() == canvas);
    assertEquals(deviceName, canvas.objectname);
    assertTrue(device.isEmpty());
    release.countDown();
    // Releasing the busy device closes its link, and only then does the computer accept the
    // phone's waiting link.
    assertEquals("link closed", next());
    assertEquals("link opened", next());
    waitUntil(() -> canvas.control != null);
    int[] keys = {-6, Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -1, -2, -3, -4, -5};
    for (int key : keys) {
      phone.keyPressed(key);
    }
    // The last key pressed, -5, labels the canvas Огонь; waiting for that label ensures every
    // press has been handled.
    waitUntil(() -> paint(canvas).get(2).equals("Огонь@120"));
    phone.keyRepeated(Canvas.KEY_NUM2);
    // Ten codes are expected in this order for the ten presses and the repeated 2 key; the repeat
    // gives the last one, 02.
    for (String code : new String[] {"00", "09", "10", "11", "12", "13", "14", "15", "16", "02"}) {
      assertEquals(code, next());
    }
  }

  @Test
  public void test5ChooseAgain() throws Exception {
    choose(search(), busyName);
    // Choosing another device closes the phone's link to the computer.
    assertEquals("link closed", next());
    // busyName has no service: the phone shows that it is not connected.
    waitUntil(() -> canvas.objectname.equals("Не подключен"));
    assertNull(canvas.control);
  }

  @Test
  public void test6Back() {
    List devices = search();
    phone.commandAction(command("Назад"), devices);
    waitUntil(() -> phone.getCurrent() == canvas);
    // Going back from the list empties it.
    assertEquals(0, devices.size());
  }

  @Test
  public void test7Exit() {
    phone.commandAction(command("Выход"), canvas);
    // The MIDlet has stopped once no thread has a BlueCanvas frame on its stack.
    waitUntil(() -> !Thread.getAllStackTraces().values().stream().anyMatch(stack ->
        Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("BlueCanvas"))));
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BlueRemoteControl);
  }

  /** Поиск on the canvas, then waits for the search to end; returns the list of devices. */
  private static List search() {
    phone.commandAction(command("Поиск"), canvas);
    waitUntil(() -> phone.getCurrent() instanceof List);
    List devices = (List) phone.getCurrent();
    assertEquals("Поиск...", devices.getTitle());
    waitUntil(() -> "Поиск закончен.".equals(devices.getTitle()));
    return devices;
  }

  private static void choose(List devices, String name) {
    // Every matching row is selected; if no row matches, the selection is left as it was.
    for (int i = 0; i < devices.size(); i++) {
      if (devices.getString(i).equals(name)) {
        devices.setSelectedIndex(i, true);
      }
    }
    // SELECT_COMMAND acts on whatever row is currently selected.
    phone.commandAction(List.SELECT_COMMAND, devices);
  }

  /** The commands of the current screen. */
  private static Stream<Command> commands() {
    // The current screen's UI keeps its commands as a Vector of CommandUI wrappers.
    return ((Vector<?>) phone.getCurrentUI().getCommandsUI()).stream()
        .map(ui -> ((CommandUI) ui).getCommand());
  }

  private static Command command(String label) {
    return commands().filter(c -> c.getLabel().equals(label)).findFirst()
        .orElseThrow(() -> new AssertionError("no command " + label));
  }

  /** What the canvas's paint draws: each string and picture with its y. */
  private static java.util.List<String> paint(BlueCanvas canvas) {
    java.util.List<String> drawn = new ArrayList<String>();
    // The stub Graphics records only text and images with their y positions and ignores colour,
    // font and fills.
    canvas.paint(new Graphics() {
      public void setColor(int rgb) {}
      public void setFont(Font font) {}
      public void fillRect(int x, int y, int width, int height) {}
      public void drawString(String text, int x, int y, int anchor) {
        drawn.add(text + "@" + y);
      }
      public void drawImage(Image image, int x, int y, int anchor) {
        drawn.add("image " + image.getWidth() + "x" + image.getHeight() + "@" + y);
      }
    });
    return drawn;
  }

  /** The device's next line. */
  private static String next() throws InterruptedException {
    // Returns null after 10 seconds, so an assertion fails instead of the test hanging.
    return device.poll(10, TimeUnit.SECONDS);
  }

  /**
   * Re-checks the condition every 10 ms (10,000,000 ns) and fails with "timed out" once 30,000 ms
   * have passed.
   */
  private static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      LockSupport.parkNanos(10000000);
    }
  }
}
