package app.sms.purchase;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the game canvas once and shows it; one loop thread then drives the
 * frames, and MainCanvas.paint does all the per-frame work.
 */
public class GMIDlet extends MIDlet implements Runnable {

    static GMIDlet instance;
    /** The game screen, which the SMS pay canvas returns to. */
    static MainCanvas gameCanvas;
    static int frameCount;
    /** Time of the current frame, compared with the saved step time by GameScreen.regenSteps. */
    static long lastFrameTimeMs;
    static int frameIntervalMs = 80;
    private static Thread loop;

    public GMIDlet() {
        instance = this;
    }

    /**
     * startApp can run again after pauseApp, so the null checks keep a single canvas and a single
     * loop thread.
     */
    protected void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        MusicPlayer.stopPlayback();
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        MusicPlayer.stopPlayback();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Comparing the field with this thread ends the loop once destroyApp sets loop to null.
        while (loop == self) {
            lastFrameTimeMs = System.currentTimeMillis();
            frameCount++;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            // For example, a frame that took 30 ms sleeps 50 ms. One that took longer than 80 ms
            // still sleeps 1 ms, so the thread always yields.
            long rest = frameIntervalMs - (System.currentTimeMillis() - lastFrameTimeMs);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Asks the platform to open the URL in the application property "Download-URL-" + index; the
     * jar manifest carries Download-URL-0.
     */
    void openPropertyUrl(int index) {
        try {
            platformRequest(getAppProperty("Download-URL-" + index));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
