/*
 * Runs the game as a MIDlet: it shows a FoxCanvas and drives it from one background thread that
 * repaints every 60 to 90 ms while the canvas's paintEnabled flag is set. The constructor
 * publishes the static instance that exitApp uses, and startApp shows the canvas before starting
 * the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FoxMIDlet extends MIDlet implements Runnable {
  private FoxCanvas canvas;
  private Display display;
  public static FoxMIDlet instance;

    Thread gameThread;

  public FoxMIDlet() {
    canvas = new FoxCanvas(this);
    gameThread = new Thread(this);
    display = Display.getDisplay(this);
    instance = this;
  }

  public void destroyApp(boolean unconditional) {

  }

  public void pauseApp() {
  }

  // Exit app method
  public static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void run() {

    while (true) {
      if (canvas.paintEnabled) {
        try {
          int sleeptime = 70;
          switch (FoxCanvas.difficulty) {
            case 0: // Easy
              sleeptime = 70; break;
            case 1: // Normal
              // Normal and Extreme wait 90 ms until FoxSprite.counter reaches 50, then 60 ms.
              sleeptime = (FoxSprite.counter >= 50)? 60: 90; break;
            case 2: // Extreme
              sleeptime = (FoxSprite.counter >= 50)? 60: 90; break;
          }
          gameThread.sleep(sleeptime);
        }
        catch (Exception e) {
        }
        System.gc();
        canvas.repaint();
      }
    }
  }

  public void startApp() {
    display.setCurrent(canvas);
    // A Thread can be started only once, so a later startApp call after pauseApp must not start it
    // again.
    if (!gameThread.isAlive()) {
      gameThread.start();
    }
  }

}
