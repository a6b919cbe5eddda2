package app.sms.purchase;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** Plays the game as a user does: starts GMIDlet headless in MicroEmulator and presses its keys. */
final class Play {

    private Play() {
    }

    /** Starts the game, answers the music prompt with key and waits for the title menu. */
    static GMIDlet start(int musicKey) {
        return start(musicKey, null);
    }

    /** rms: the record stores, kept for a start again; null for new ones. */
    static GMIDlet start(int musicKey, RecordStoreManager rms) {
        GMIDlet.frameIntervalMs = 20;
        GMIDlet midlet = MicroEmu.start(GMIDlet.class, rms, "--resizableDevice", "240", "320");
        await("music prompt", () -> MainCanvas.lastState == -2);
        key(musicKey);
        await("title menu", () -> MainCanvas.lastState == 2 && MainCanvas.introFrame >= 36);
        return midlet;
    }

    /** From the title: starts through the fade and waits for the map. */
    static void toMap() {
        key(-5);
        await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode == 0);
    }

    /** From the map, town on the map chosen: opens its detail and starts it. */
    static void startTown(int town) {
        TownGameScreen.mapSelectedIndex = town;
        key(-5);
        key(-5);
        await("game", () -> MainCanvas.lastState != 1 && MainCanvas.popupMode != 8);
    }

    /** Starts the game and plays the first town, open as after the tutorial, on a cleared board. */
    static GMIDlet playFirstTown() {
        return playFirstTown(null);
    }

    static GMIDlet playFirstTown(RecordStoreManager rms) {
        GMIDlet midlet = start(-6, rms);
        GameScreen.achievements[0] = 2;
        toMap();
        startTown(0);
        dismiss();
        key(-7);
        await("play", () -> MainCanvas.lastState == 7);
        clearBoard();
        return midlet;
    }

    static void clearBoard() {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                GameScreen.board[row][col] = null;
            }
        }
    }

    /** Puts the tile in the selected slot and moves the cursor onto the cell with the arrow keys. */
    static void aim(int row, int col, StatTracker tile) {
        GameScreen.slots[GameScreen.selectedSlot] = tile;
        GameScreen.cursorRow = (byte) ((row + 1) % 6);
        GameScreen.cursorCol = (byte) col;
        key(-1);
    }

    /** Places the tile on the cell with the fire key. */
    static void place(int row, int col, StatTracker tile) {
        aim(row, col, tile);
        key(-5);
    }

    /** Fills the board with tiles that do not merge and places the last one: the game ends. */
    static void fillBoard() {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                GameScreen.board[row][col] = new StatTracker((row + col) % 2 == 0 ? 0 : 2, 0);
            }
        }
        GameScreen.board[0][0] = null;
        place(0, 0, new StatTracker(0, 0));
    }

    /** Presses and releases a key. */
    static void key(int keyCode) {
        MicroEmu.key(keyCode);
    }

    /** Holds a key down for a few frames, as a player's press lasts. */
    static void hold(int keyCode) {
        MicroEmu.displayAccess().keyPressed(keyCode);
        MicroEmu.flush();
        frames(4);
        MicroEmu.displayAccess().keyReleased(keyCode);
        MicroEmu.flush();
    }

    /** Dismisses the message box once it is fully open. */
    static void dismiss() {
        await("message", () -> MainCanvas.popupMode == 1 && MainCanvas.messageStep == 2);
        key(-5);
        await("message closed", () -> MainCanvas.popupMode == 0);
    }

    static void frames(int count) {
        int end = GMIDlet.frameCount + count;
        await(count + " frames", () -> GMIDlet.frameCount >= end);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + MainCanvas.lastState + ", popup " + MainCanvas.popupMode + ")");
            }
            sleep(10);
        }
    }

    static boolean ended(GMIDlet midlet) {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
