/*
 * Full-screen canvas that shows the device name, a picture chosen by screen width and the label of
 * the last key handled. It turns key presses into two-byte codes sent over the serial connection
 * in control. start loads the picture, shows the canvas and launches a thread whose run loop
 * repaints until stop sets sleeping. keyPressed and keyRepeated both go through key, which fills
 * control.txstr and then calls putstr.
 */
import bluetooth.SerialControl;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlueCanvas extends Canvas implements Runnable  {
  private Display display;
  /**
   * Written by stop and start and read by the loop in run, which ends on its first check after
   * stop sets it.
   */
  private boolean sleeping;
  private Image imgSE;
  /**
   * Milliseconds that run sleeps between repaints; 24 gives about 41 repaints a second.
   */
  private long frameDelay;
  /**
   * Label of the last handled key, drawn by paint; it is empty until a key is handled.
   */
  private String cmd="";
  /**
   * Drawn at the top by paint; BlueRemoteControl sets it to the chosen device name, and back to
   * this text when connecting fails.
   */
  public String objectname = "Не подключен";
  /**
   * Null until a connection is made; key checks it on every press, so presses before then only
   * change the label.
   */
  public SerialControl control;

  public BlueCanvas(Display d)
  {
     display = d;
     frameDelay = 24;
  }

  public void start()
  {
    // Below 176 pixels wide no image is loaded and imgSE stays null, so paint draws the text alone.
    if(getWidth()>= 176)
      if(getWidth()>= 352) {
        try {imgSE = Image.createImage("/352.png");} catch (IOException e) {e.printStackTrace();}
      } else {
        try {imgSE = Image.createImage("/176.png");} catch (IOException e) {e.printStackTrace();}
      }
    
    this.setFullScreenMode(true);
    
    display.setCurrent(this);

    // Cleared before the thread starts, so after an earlier stop the new loop in run does not exit
    // at once.
    sleeping = false;

    Thread t = new Thread(this);
    t.start();
  }

  public void stop()
  {
    sleeping = true;
  }

  public void run()
  {
    while (!sleeping) {
      repaint();
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException ie) {}
    }
  }

  /**
   * Each handled key writes two ASCII digits into the shared txstr buffer before putstr, which
   * sends the whole buffer. Number keys send 00 to 09, star sends 10, pound sends 11, and the game
   * actions send 12 to 20.
   */
  protected void key(int keycode)
  {
	switch (keycode) {
	  case Canvas.KEY_NUM0:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '0'; control.putstr();}
		cmd = "Приложение";
		break;
	    case Canvas.KEY_NUM1:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '1'; control.putstr();}
		cmd = "Esc";
	      break;
	    case Canvas.KEY_NUM2:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '2'; control.putstr();}
		cmd = "Вверх";
	      break;
	    case Canvas.KEY_NUM3:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '3'; control.putstr();}
		cmd = "Пуск";
	      break;
	    case Canvas.KEY_NUM4:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '4'; control.putstr();}
		cmd = "Влево";
	      break;
	    case Canvas.KEY_NUM5:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '5'; control.putstr();}
		cmd = "Enter/Click";
	    	  break;
	    case Canvas.KEY_NUM6:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '6'; control.putstr();}
		cmd = "Вправо";
	      break;
	    case Canvas.KEY_NUM7:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '7'; control.putstr();}
		cmd = "Увелич. громк.";
	      break;
	    case Canvas.KEY_NUM8:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '8'; control.putstr();}
		cmd = "Вниз";
	      break;
	    case Canvas.KEY_NUM9:
		if(control!=null) {control.txstr[0] = '0';control.txstr[1] = '9'; control.putstr();}
		cmd = "Page Up";
	      break;
	    case Canvas.KEY_POUND:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '1'; control.putstr();}
		cmd = "Page Down";
	      break;
	    case Canvas.KEY_STAR:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '0'; control.putstr();}
		cmd = "Уменьш. громк.";
	      break;
	    // Game actions: a key with no case of its own, such as the joystick, comes back here from
	    // default with its getGameAction.
	    case Canvas.UP:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '2'; control.putstr();}
		cmd = "Вверх";
	      break;
	    case Canvas.DOWN:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '3'; control.putstr();}
		cmd = "Вниз";
	      break;
	    case Canvas.LEFT:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '4'; control.putstr();}
		cmd = "Влево";
	      break;
	    case Canvas.RIGHT:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '5'; control.putstr();}
		cmd = "Вправо";
	      break;
	    case Canvas.FIRE:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '6'; control.putstr();}
		cmd = "Огонь";
	      break;
	    case Canvas.GAME_A:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '7'; control.putstr();}
		cmd = "Game A";
	      break;
	    case Canvas.GAME_B:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '8'; control.putstr();}
		cmd = "Game B";
	      break;
	    case Canvas.GAME_C:
		if(control!=null) {control.txstr[0] = '1';control.txstr[1] = '9'; control.putstr();}
		cmd = "Game C";
	      break;
	    case Canvas.GAME_D:
		if(control!=null) {control.txstr[0] = '2';control.txstr[1] = '0'; control.putstr();}
		cmd = "Game D";
	      break;
	    default:
	      // A key code with no game action gets 0 and is ignored. A key that maps to Canvas.UP
	      // calls key once more with that value and sends 12.
	      if(getGameAction(keycode)!=0) key(getGameAction(keycode));
	      break;
  	}
  }

  protected void keyPressed(int keycode)
  {
  	key(keycode);
  }
  
/**
 * A held key resends the same code on every repeat event the device delivers.
 */
protected void keyRepeated(int keyCode)
{
 	key(keyCode);
}

  /**
   * Runs on the repaint requests from run: it clears to white, then draws in black, centred
   * horizontally, the name at y = 2, the picture from y = 20 and the label below it.
   */
  public void paint(Graphics g)
  {
     g.setColor(0xffffff);
     g.fillRect(0, 0, getWidth(), getHeight());
     g.setColor(0x000000);
     g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
     g.drawString(objectname, getWidth()/2, 2, Graphics.TOP | Graphics.HCENTER);
     if(imgSE!=null) g.drawImage(imgSE, getWidth()/2, 20, Graphics.TOP | Graphics.HCENTER);
     // The label goes just below the image, which is drawn from y = 20. With a 100-pixel image it
     // sits at y = 120, with none at y = 20.
     g.drawString(cmd, getWidth()/2, (imgSE!=null ? imgSE.getHeight() : 0)+20, Graphics.TOP | Graphics.HCENTER);
  }

}
