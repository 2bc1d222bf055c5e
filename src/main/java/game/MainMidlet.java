/*
 * Entry point of the application: builds and shows the game canvas once, starts its thread, and
 * passes the platform's start and pause calls on to it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;

    private static GameCanvas canvas = null;
    public static boolean muted = false;

    public MainMidlet() {
        instance = this;

        // The canvas is static, so a second construction reuses it.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public void startApp() {
        canvas.resumeApp();
    }

    public void pauseApp() {
        canvas.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // After quit, instance is null.
        instance = null;
    }

}
