/*
 * Checks the merge rules and the statistics on a running game. One start per class plays into the
 * first town, and each test begins on an empty board. A test writes tiles straight into
 * GameScreen.board, then places one tile with the cursor and the fire key as a player would. The
 * asserts read the board, GameScreen's score and cell counts, and StatTracker's static counters.
 * Those counters carry over between tests, so each test compares against the value it read before
 * acting.
 */
package app.sms.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The merge rules and the statistics, through placements on the board of the first town. */
public class MergeRulesTest {

    @BeforeClass
    public static void start() {
        Play.playFirstTown();
    }

    @Before
    public void clear() {
        // Only the board is cleared; score, coins, tasks and StatTracker's counters keep whatever
        // earlier tests left.
        Play.clearBoard();
    }

    static void put(int row, int col, int kind, int level) {
        // Bypasses placement, so nothing is counted or scored for these tiles; kind and level
        // follow StatTracker's numbering.
        GameScreen.board[row][col] = new StatTracker(kind, level);
    }

    static void assertTile(int kind, int level, int row, int col) {
        assertEquals(kind, GameScreen.board[row][col].type);
        assertEquals(level, GameScreen.board[row][col].level);
    }

    @Test
    public void threeGrassMakeABushAndScore() {
        put(0, 1, 0, 0);
        put(1, 0, 0, 0);
        int score = GameScreen.score;
        int placed = StatTracker.buildCounts[0];
        Play.place(0, 0, new StatTracker(0, 0));
        assertTile(0, 1, 0, 0);
        assertNull(GameScreen.board[0][1]);
        assertNull(GameScreen.board[1][0]);
        // At a scorePercent of 100, scoreValue gives 10 for the placed level 0 grass and 10 × 4 =
        // 40 for its level 1 result.
        assertEquals(score + 10 + 40, GameScreen.score);
        // recordPlacement counts kind 0 levels 0-4 in the slot of their level, so grass goes to
        // buildCounts[0].
        assertEquals(placed + 1, StatTracker.buildCounts[0]);
    }

    @Test
    public void aChainClimbsAndCountsEachMergedResultOnce() {
        put(2, 1, 0, 1);
        put(2, 3, 0, 1);
        put(1, 2, 0, 2);
        put(3, 2, 0, 2);
        int huts = StatTracker.totalCounts[0];
        int score = GameScreen.score;
        // Two level 1 and two level 2 tiles cross at (2,2): the placed level 1 makes three level
        // 1s, and their level 2 result makes three level 2s, ending at level 3.
        Play.aim(2, 2, new StatTracker(0, 1));
        // moving the cursor off and back previews the merge again
        Play.key(-2);
        Play.key(-1);
        Play.key(-5);
        assertTile(0, 3, 2, 2);
        // Of the five tiles only the level 3 result is left, so 35 cells are empty.
        assertEquals(35, GameScreen.emptyCells);
        // One score per tile of the chain: 10 × 4, 10 × 16 and 10 × 64 for levels 1, 2 and 3.
        assertEquals(score + 40 + 160 + 640, GameScreen.score);
        // totalCounts[0] is kind 0 level 3; the second preview of the same trial tile must not add
        // to the first.
        assertEquals(huts + 1, StatTracker.totalCounts[0]);
    }

    @Test
    public void westernHousesNeedFourToMerge() {
        put(0, 1, 0, 7);
        put(1, 0, 0, 7);
        // Level 7 has mergeSize 4, so three connected level 7 tiles stay as they are and 33 cells
        // remain empty.
        Play.place(0, 0, new StatTracker(0, 7));
        assertEquals(33, GameScreen.emptyCells);
        put(2, 0, 0, 7);
        GameScreen.board[0][0] = null;
        // With (2,0) beside (1,0) there are four connected tiles, exactly the number needed, so
        // subtype stays 0.
        Play.place(0, 0, new StatTracker(0, 7));
        assertTile(0, 8, 0, 0);
        assertEquals(0, GameScreen.board[0][0].subtype);
    }

    @Test
    public void aCrystalCompletesAMergeOrLandsAsAStone() {
        put(0, 1, 0, 0);
        put(1, 0, 0, 0);
        int crystals = StatTracker.buildCounts[7];
        // Beside two grass the crystal completes their merge; alone at (4,4) it lands as a small
        // stone, kind 2 level 0.
        Play.place(0, 0, new StatTracker(5, 0));
        assertTile(0, 1, 0, 0);
        Play.place(4, 4, new StatTracker(5, 0));
        assertTile(2, 0, 4, 4);
        // Both crystals count in buildCounts[7], the one merged and the one left as a stone.
        assertEquals(crystals + 2, StatTracker.buildCounts[7]);
    }

    @Test
    public void aTrappedZombieBecomesAGraveThatMerges() {
        put(0, 1, 3, 0);
        put(1, 0, 3, 0);
        int zombies = StatTracker.zombiesCaught;
        int statues = StatTracker.totalCounts[8];
        // With both neighbours of the corner taken, the zombie becomes a grave. It merges with the
        // two graves into a stone statue, which totalCounts[8] counts as kind 3 level 1.
        Play.place(0, 0, new StatTracker(1, 0));
        assertTile(3, 1, 0, 0);
        assertEquals(zombies + 1, StatTracker.zombiesCaught);
        assertEquals(statues + 1, StatTracker.totalCounts[8]);
        // a zombie in the open walks on; a bomb turns it into a grave
        Play.place(3, 3, new StatTracker(1, 0));
        assertNull(GameScreen.board[3][3]);
        int row = 0;
        int col = 0;
        // The moved zombie is searched for in the 3×3 block round (3,3); the only other tile, at
        // (0,0), lies outside it.
        for (int r = 2; r <= 4; r++) {
            for (int c = 2; c <= 4; c++) {
                if (GameScreen.board[r][c] != null) {
                    row = r;
                    col = c;
                }
            }
        }
        assertTile(1, 0, row, col);
        Play.place(row, col, new StatTracker(4, 0));
        assertTile(3, 0, row, col);
        assertEquals(zombies + 2, StatTracker.zombiesCaught);
        // the bombed zombie's grave merges; a zombie beside it in the open stays
        Play.clearBoard();
        put(2, 0, 3, 0);
        put(2, 1, 3, 0);
        put(2, 2, 1, 0);
        put(1, 2, 1, 0);
        // The bomb makes the zombie at (2,2) a grave, which merges with the graves at (2,0) and
        // (2,1); the zombie at (1,2) is not caught.
        Play.place(2, 2, new StatTracker(4, 0));
        assertTile(3, 1, 2, 2);
        int left = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                left += GameScreen.board[r][c] != null && GameScreen.board[r][c].type == 1 ? 1 : 0;
            }
        }
        assertEquals(1, left);
    }

    @Test
    public void aShopPurchaseIsCounted() {
        GameScreen.coins = 500;
        int bombs = StatTracker.sellCounts[7];
        // -7 opens the item shop at its first item and one -2 moves to the bomb; the two fire
        // presses choose and confirm it.
        Play.key(-7);
        Play.key(-2);
        Play.key(-5);
        Play.key(-5);
        // In recordSell's numbering, sellCounts[7] is kind 4 level 0, the bomb.
        assertEquals(4, GameScreen.slots[GameScreen.selectedSlot].type);
        assertEquals(bombs + 1, StatTracker.sellCounts[7]);
    }

    @Test
    public void aCountingTaskCompletesAndAllTasksPayCoins() {
        GameScreen.tasksComplete = false;
        // Type 8 is the crystal task counted by recordPlacement; with 4 done, one more crystal
        // reaches its target.
        GameScreen.taskTypes[0] = 8;
        GameScreen.taskDone[0] = 4;
        GameScreen.taskTypes[1] = 3;
        GameScreen.score = 200000;
        GameScreen.taskTypes[2] = 5;
        // The other two task types are set up through score and moveCount; the placement raises
        // moveCount to 500.
        GameScreen.moveCount = 499;
        int coins = GameScreen.coins;
        Play.place(5, 5, new StatTracker(5, 0));
        assertEquals(5, GameScreen.taskDone[0]);
        assertTrue(TownGameScreen.isTaskDone(0));
        assertTrue(GameScreen.tasksComplete);
        // All three tasks done pays 200 coins and opens a message, which dismiss closes before the
        // next test.
        assertEquals(coins + 200, GameScreen.coins);
        Play.dismiss();
    }
}
