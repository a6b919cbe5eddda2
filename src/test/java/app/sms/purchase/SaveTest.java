/*
 * Plays one run on an in-memory record store, places tiles, buys the full game through the pay
 * listener and exits. It then starts a second emulator on the same store and checks that the
 * board, first slot, coins, steps and score come back unchanged. The second run's classes come
 * from another class loader, so its statics are reached only by reflection through get, which
 * needs second to be set first.
 */
package app.sms.purchase;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Moves are saved in RMS; the game started again continues from them. */
public class SaveTest {

    /**
     * Set once the second run starts; every get call goes through its class loader.
     */
    static MIDlet second;

    /** A static field of the game started again, whose classes are loaded anew. */
    static Object get(String className, String field) {
        // Loading the class through the second MIDlet's loader reads that run's static, not the
        // test's copy from the first run, which is why the object argument is null.
        try {
            return read(second.getClass().getClassLoader().loadClass("app.sms.purchase." + className), null, field);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object read(Class<?> owner, Object object, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    static int state() {
        return ((Number) get("MainCanvas", "lastState")).intValue();
    }

    /**
     * Boards from the two runs hold tile objects of different classes, so they are compared as
     * text. For example, a tile of type 0 and level 2 gives "02 " and an empty cell gives "-- ".
     */
    static String board(Object[][] board) {
        StringBuilder b = new StringBuilder();
        for (Object[] row : board) {
            for (Object tile : row) {
                b.append(tile == null ? "--" : tileText(tile)).append(' ');
            }
        }
        return b.toString();
    }

    static String tileText(Object tile) {
        try {
            return "" + read(tile.getClass(), tile, "type") + read(tile.getClass(), tile, "level");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theGameStartedAgainContinuesTheBoardCoinsStepsUnlocksAndSendCounts() {
        // Both runs share this store, so whatever the first run writes is what the second one
        // reads.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        GMIDlet first = Play.playFirstTown(rms);
        Play.place(1, 1, new StatTracker(0, 2));
        Play.place(3, 3, new StatTracker(0, 0));
        GameScreen.coins = 900;
        Play.key(-7);
        Play.key(-2);
        Play.key(-5);
        Play.key(-5);
        // the full game, paid by the test's own call of the listener
        Display.getDisplay(first).callSerially(() -> {
            MainCanvas.instance.payForm.openPayForm(SmsPayForm.ITEM_FIRST);
            SmsPayForm.smsForm.getCallback().onResult(true);
            first.exitGame();
        });
        // The expected values are read only after the first run has ended, so they are the final
        // ones.
        Play.await("the first run to end", () -> Play.ended(first));
        String board = board(GameScreen.board);
        String slot = tileText(GameScreen.slots[0]);

        // With this off, the second start loads the game's classes anew, which get depends on.
        MicroEmu.systemClassLoader = false;
        second = MicroEmu.start(GMIDlet.class.getName(), rms, "--resizableDevice", "240", "320");
        // The second run is driven through the music prompt (-2), the title (2) and the map (11)
        // before the town (7) opens.
        Play.await("music prompt", () -> state() == -2);
        Play.key(-6);
        Play.await("title", () -> state() == 2 && ((Number) get("MainCanvas", "introFrame")).intValue() >= 36);
        Play.key(-5);
        Play.await("map", () -> state() == 11 && ((Number) get("MainCanvas", "popupMode")).intValue() == 0);
        assertEquals("the first town stays open", 0, get("TownGameScreen", "mapSelectedIndex"));
        // After the paid purchase the first item has no sends left, and that count survives the
        // restart.
        assertEquals(0, ((byte[]) get("SmsPayForm", "smsLeft"))[SmsPayForm.ITEM_FIRST]);
        Play.key(-5);
        Play.key(-5);
        Play.await("town", () -> state() == 7 && ((Number) get("MainCanvas", "popupMode")).intValue() == 0);
        assertEquals(board, board((Object[][]) get("GameScreen", "board")));
        assertEquals(slot, tileText(((Object[]) get("GameScreen", "slots"))[0]));
        assertEquals(GameScreen.coins, get("GameScreen", "coins"));
        assertEquals(GameScreen.steps, get("GameScreen", "steps"));
        assertEquals(GameScreen.score, get("GameScreen", "score"));
    }
}
