/*
 * Plays one session of the first town through its screens. The tests run in name order on a single
 * running game. Each test starts in the play state (7) where the one before left it, so a test
 * that ends elsewhere breaks the ones after it. Board tiles, slots, coins and score are set
 * directly in GameScreen before keys are pressed. The checks read the state of GameScreen,
 * MainCanvas, TownGameScreen and MusicPlayer.
 */
package app.sms.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a town: the board, the in-game menu, the item shop, recipes, records, pause and the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * The running MIDlet, used to ask its Display which screen is current.
     */
    static GMIDlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Play.playFirstTown();
    }

    @Test
    public void a_cursorWrapsAndPlacingCostsAStepAndRefillsTheSlot() {
        GameScreen.cursorRow = GameScreen.cursorCol = 0;
        // From the top left corner, up and left wrap round to row 5 and column 5.
        Play.key(-1);
        Play.key(-3);
        assertEquals(5, GameScreen.cursorRow);
        assertEquals(5, GameScreen.cursorCol);
        int steps = GameScreen.steps;
        int moves = GameScreen.moveCount;
        StatTracker grass = new StatTracker(0, 0);
        Play.place(5, 5, grass);
        assertSame(grass, GameScreen.board[5][5]);
        // Each placement costs one step and counts one move.
        assertEquals(steps - 1, GameScreen.steps);
        assertEquals(moves + 1, GameScreen.moveCount);
        // The selected slot, 0 here, was refilled with a new tile in place of the one placed.
        assertNotNull(GameScreen.slots[0]);
        assertTrue(GameScreen.slots[0] != grass);
    }

    @Test
    public void b_aChestPaysCoins() {
        GameScreen.board[2][2] = new StatTracker(3, 3);
        int coins = GameScreen.coins;
        // The slot holds grass, but fire on a chest opens it instead of placing: the cell is freed
        // and 150 coins are paid.
        Play.aim(2, 2, new StatTracker(0, 0));
        Play.key(-5);
        assertNull(GameScreen.board[2][2]);
        assertEquals(coins + 150, GameScreen.coins);
        Play.dismiss();
        // the freed cell takes the slot's tile
        Play.key(-5);
        assertEquals(0, GameScreen.board[2][2].type);
    }

    @Test
    public void c_zeroSwitchesTheStorageSlot() {
        GameScreen.slots[1] = null;
        // 48 is the key code of '0'; switching to the emptied slot fills it.
        Play.key(48);
        assertEquals(1, GameScreen.selectedSlot);
        assertNotNull(GameScreen.slots[1]);
        Play.key(48);
        assertEquals(0, GameScreen.selectedSlot);
    }

    @Test
    public void d_stepsComeBackWithTime() {
        int steps = GameScreen.steps;
        // Moving the saved step time 65 s back from the current frame lets GameScreen.regenSteps
        // give back two steps; await allows up to 10 s.
        GameScreen.lastStepTime = GMIDlet.lastFrameTimeMs - 65000;
        Play.await("two steps back", () -> GameScreen.steps == steps + 2);
    }

    @Test
    public void e_itemShopSellsForCoinsIntoTheSlot() {
        StatTracker old = GameScreen.slots[0];
        int coins = GameScreen.coins = 500;
        Play.key(-7);
        assertEquals(10, MainCanvas.lastState);
        assertEquals(0, TownGameScreen.selectedIndex);
        // Two moves down from the first item reach the crystal at 150 coins; the first fire asks
        // for confirmation and the second buys.
        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        assertTrue(TownGameScreen.purchaseConfirmPending);
        Play.key(-5);
        assertEquals(7, MainCanvas.lastState);
        assertEquals(coins - 150, GameScreen.coins);
        assertEquals(5, GameScreen.slots[0].type);
        // The bought crystal takes slot 0, and the tile it replaced is kept in heldTile.
        assertSame(old, GameScreen.heldTile);
        // too few coins: the coins pay point is queued, and refused while the full game is unpaid
        Play.key(-7);
        // Up from the first item wraps to the last, index 13, which costs more than the 350 coins
        // left.
        Play.key(-1);
        assertEquals(13, TownGameScreen.selectedIndex);
        Play.key(-5);
        assertEquals(SmsPayForm.ITEM_FOURTH, MainCanvas.pendingPayItem);
        Play.dismiss();
        Play.await("pay point handled", () -> MainCanvas.pendingPayItem == -1);
        // The game canvas stays current because the coins pay point is not opened while the full
        // game is unpaid.
        assertSame(GMIDlet.gameCanvas, Display.getDisplay(midlet).getCurrent());
        // refresh builds a new board
        GameScreen.coins = 1500;
        // Index 13 is still selected; two fire presses buy the refresh, and the 1500 coins leave
        // exactly 0.
        Play.key(-5);
        Play.key(-5);
        Play.await("refreshed", () -> MainCanvas.lastState == 7 && MainCanvas.popupMode == 0);
        assertEquals(0, GameScreen.coins);
        assertEquals(16, 36 - GameScreen.emptyCells);
        // restart begins the town again with new tasks
        GameScreen.coins = 50;
        GameScreen.score = 999;
        Play.key(-7);
        Play.key(-1);
        // Two up presses select the restart, which leads to the town screen (13) and sets the
        // score back to 0.
        Play.key(-1);
        Play.key(-5);
        Play.key(-5);
        Play.await("restarted", () -> MainCanvas.lastState == 13 && MainCanvas.popupMode == 0);
        assertEquals(0, GameScreen.score);
        // sellCounts[11] counts restarts, and this is the session's first one.
        assertEquals(1, StatTracker.sellCounts[11]);
        // -7 leaves the town screen for play; the board is then cleared for the tests that follow.
        Play.key(-7);
        Play.clearBoard();
    }

    @Test
    public void f_inGameMenuOpensItsScreensAndGoesBack() {
        // -6 opens the in-game menu (state 3) on its first entry, the SMS shop, which only shows a
        // message while the full game is unpaid.
        Play.key(-6);
        assertEquals(3, MainCanvas.lastState);
        Play.key(-5);
        assertEquals("the SMS shop waits for the full game", 1, MainCanvas.popupMode);
        Play.dismiss();
        // The states opened by the next four menu entries; -7 returns from each of them to the
        // menu.
        int[] screens = {13, 19, 4, 5};
        for (int i = 0; i < screens.length; i++) {
            Play.key(-2);
            Play.key(-5);
            assertEquals(screens[i], MainCanvas.lastState);
            Play.key(-7);
            assertEquals(3, MainCanvas.lastState);
        }
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
    }

    @Test
    public void g_recipesAndRecordListScroll() {
        // 35 is '#', which opens the recipes (state 12); holding the key for four frames scrolls
        // them to 170.
        Play.key(35);
        assertEquals(12, MainCanvas.lastState);
        Play.hold(-4);
        assertEquals(170, TownGameScreen.techScrollY);
        Play.key(-7);
        Play.key(-6);
        // Two up presses in the menu reach the record list (19), which holding down then scrolls.
        Play.key(-1);
        Play.key(-1);
        Play.key(-5);
        assertEquals(19, MainCanvas.lastState);
        Play.hold(-2);
        assertTrue(TownGameScreen.listScrollY > 0);
        Play.key(-7);
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
    }

    @Test
    public void h_pauseStopsTheMusicAndTheRightSoftKeyResumes() {
        Player player = MusicPlayer.player;
        assertEquals(2, MusicPlayer.track);
        // Showing another screen stops the game music, and a stopped MMAPI player goes back to
        // PREFETCHED.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        MicroEmu.flush();
        assertEquals(Player.PREFETCHED, player.getState());
        Display.getDisplay(midlet).setCurrent(GMIDlet.gameCanvas);
        MicroEmu.flush();
        // Back on the game canvas the game waits in the pause state (9). Fire leaves it paused;
        // only the right soft key resumes play and restarts the same player.
        assertEquals(9, MainCanvas.lastState);
        Play.key(-5);
        assertEquals(9, MainCanvas.lastState);
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void i_aFullBoardEndsTheGameWithResults() {
        GameScreen.score = 12345;
        GameScreen.bestScores[0] = 1000;
        int coins = GameScreen.coins;
        int turns = GameScreen.bonusTurns;
        // A full board ends the game on the results screen (18): the higher score replaces the
        // best, bonusTotal coins are paid and one bonus turn is used.
        Play.fillBoard();
        assertEquals(18, MainCanvas.lastState);
        assertEquals(GameScreen.score, GameScreen.bestScores[0]);
        assertEquals(coins + GameScreen.bonusTotal, GameScreen.coins);
        assertEquals(turns - 1, GameScreen.bonusTurns);
        // Down selects the second results item, which returns to the map and starts the map music,
        // track 1.
        Play.key(-2);
        assertEquals(1, TownGameScreen.selectedIndex);
        Play.key(-5);
        Play.await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode == 0);
        assertEquals(1, MusicPlayer.track);
    }

    @Test
    public void j_aNewBoardHasThreeDifferentTasksAndTheLastTownKeepsAllSixteenTiles() {
        // shuffleTasks chooses the tasks again each round; 200 rounds check that the three types
        // always differ.
        for (int round = 0; round < 200; round++) {
            GameScreen.instance.shuffleTasks();
            byte[] t = GameScreen.taskTypes;
            assertTrue(t[0] != t[1] && t[0] != t[2] && t[1] != t[2]);
        }
        // World index 4 is the last town. After each setupBoard, countEmpty sets emptyCells from
        // the board, over 30 boards.
        GameScreen.worldIndex = 4;
        for (int round = 0; round < 30; round++) {
            GameScreen.instance.setupBoard();
            GameScreen.instance.countEmpty();
            // 16 tiles beside the four centre blockers
            assertEquals(16, 36 - 4 - GameScreen.emptyCells);
        }
        // Resets to the first town so later starts use it.
        GameScreen.worldIndex = 0;
    }

    @Test
    public void k_screenChangesShareOneTimerThread() {
        // java.util.Timer names its threads Timer-N; starting a town and leaving it must not leave
        // one more of them.
        int timers = timerThreads();
        Play.startTown(0);
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
        assertEquals(timers, timerThreads());
    }

    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }
}
