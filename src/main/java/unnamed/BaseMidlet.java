/*
 * Ties a MIDlet to one GameEngine canvas, shown on its Display, and forwards each lifecycle call
 * to it: startApp to startLoop, pauseApp to requestPause, destroyApp to stopRunning(true).
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
  private static BaseMidlet instance;
  private static GameEngine canvas;

  public static GameEngine getCanvas() {
    return canvas;
  }
  public static BaseMidlet getInstance() {
    return instance;
  }

  @Override
  public void pauseApp() {
    canvas.requestPause();
  }

  @Override
  public void startApp() {
    canvas.startLoop();
  }

  @Override
  public void destroyApp(boolean unconditional) {
    canvas.stopRunning(true);
  }

  public BaseMidlet(GameEngine canvas) {
    // Each construction overwrites both statics that the getters return.
    BaseMidlet.instance = this;
    BaseMidlet.canvas = canvas;

    Display.getDisplay(this).setCurrent(canvas);
  }
}
