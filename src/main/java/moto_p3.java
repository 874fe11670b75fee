/*
 * MIDlet entry point: it builds a GameCanvas on the device display and starts its music whenever
 * the application manager starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class moto_p3 extends MIDlet
{
  static Display display;
  private GameCanvas controller = null;

  public moto_p3()
  {
    display = Display.getDisplay(this);
    try
    {
      // If this throws, controller stays null, so startApp's call fails and is caught there.
      controller = new GameCanvas(display, this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void pauseApp()
  {
  }

  protected void startApp()
    throws MIDletStateChangeException
  {
    try
    {
      controller.startMusic();
    } catch (Exception e) {
      e.printStackTrace();
      // Ends the MIDlet through notifyDestroyed.
      destroyApp(true);
    }
  }

  protected void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    notifyDestroyed();
  }
}
