package app.sms.purchase;

import org.junit.Test;
import java.nio.file.*;

public class SmokeTest {
    static void waitState(int s) throws Exception {
        for (int i = 0; i < 300; i++) { if (MainCanvas.lastState == s && MainCanvas.popupMode == 0) return; Thread.sleep(20); }
        System.out.println("TIMEOUT waiting " + s + " at " + MainCanvas.lastState + " popup " + MainCanvas.popupMode);
    }
    @Test
    public void run() throws Exception {
        GMIDlet.frameIntervalMs = 20;
        GMIDlet m = MicroEmu.start(GMIDlet.class, "--resizableDevice", "240", "320");
        for (String line : Files.readAllLines(Paths.get("/tmp/script.txt"))) {
            String[] a = line.trim().split(" ");
            switch (a[0]) {
                case "k": for (int i = 1; i < a.length; i++) { MicroEmu.key(Integer.parseInt(a[i])); Thread.sleep(60); } break;
                case "h": for (int i = 1; i < a.length; i++) { MicroEmu.displayAccess().keyPressed(Integer.parseInt(a[i])); Thread.sleep(100); MicroEmu.displayAccess().keyReleased(Integer.parseInt(a[i])); MicroEmu.flush(); Thread.sleep(60); } break;
                case "W": for (int i = 0; i < 300 && MainCanvas.lastState != Integer.parseInt(a[1]); i++) Thread.sleep(20); break;
                case "P": for (int i = 0; i < 300 && MainCanvas.popupMode == 0; i++) Thread.sleep(20); break;
                case "w": waitState(Integer.parseInt(a[1])); break;
                case "p": Thread.sleep(Integer.parseInt(a[1])); break;
                case "s": javax.imageio.ImageIO.write(MicroEmu.screen(), "png", new java.io.File("/tmp/" + a[1] + ".png")); break;
                case "i": Thread.sleep(200); while (MainCanvas.introFrame < 36) Thread.sleep(20); break;
            }
            System.out.println(">> " + line + " => state " + MainCanvas.lastState + " popup " + MainCanvas.popupMode + " timer " + MainCanvas.stateTimer + " map " + TownGameScreen.mapSelectedIndex + " world " + GameScreen.worldIndex + " tut " + GameScreen.tutorialStep + " listStep " + MainCanvas.listStep + " cur " + MicroEmu.display().getCurrent());
        }
    }
}
