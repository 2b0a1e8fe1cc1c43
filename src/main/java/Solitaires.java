/*
 * Boots the MIDlet: the constructor makes the GameScreen2 canvas current and runs it on its own
 * thread, and the lifecycle callbacks pass pause, resume and exit on to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Solitaires extends MIDlet {
    private static Display display;
    private static MainCanvas screen;
    private static Thread gameThread;
    private static boolean paused;

    public Solitaires() {
        display = Display.getDisplay(this);
        screen = new GameScreen2(this);
        display.setCurrent(screen);
        gameThread = new Thread(screen);
        gameThread.start();
    }

    public void startApp() {
        // Setting the canvas that is already current would hide it again on this host.
        if (display.getCurrent() != screen) {
            display.setCurrent(screen);
        }
        // showNotify is passed on only when resuming after pauseApp, not on the first start.
        if (paused) {
            screen.showNotify();
        }
        paused = false;
    }

    public void pauseApp() {
        paused = true;
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        screen.saveOnExit();
    }
}
