/*
 * Starts with the music prompt declined, plays the tutorial town to its end by key presses, and
 * then drives the map. The tests run in name order on shared static game state: arrow moves along
 * the node table, town details for locked and open towns, the three buttons, and the way back to
 * the title.
 */
package app.sms.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial town, then the map: its arrows, town details, buttons and the way back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownMapTest {

    @BeforeClass
    public static void start() {
        Play.start(-7);
        Play.toMap();
    }

    @Test
    public void a_tutorialRunsToTheEndAndUnlocksTheFirstTown() {
        // the music prompt's "no" still plays the title track, silent
        assertEquals(0, MusicPlayer.volume);
        // The map opens on node 6, the tutorial town, whose world index the next wait checks.
        assertEquals(6, TownGameScreen.mapSelectedIndex);
        Play.key(-5);
        assertEquals(16, MainCanvas.lastState);
        Play.key(-5);
        Play.await("tutorial", () -> MainCanvas.lastState == 7 && GameScreen.worldIndex == 6);
        // The player dismisses each message and presses a key for each scripted move.
        while (MainCanvas.lastState == 7) {
            // A message popup is answered with one press only at messageStep 2; at other steps the
            // loop simply waits.
            if (MainCanvas.popupMode == 1 && MainCanvas.messageStep == 2) {
                Play.key(-5);
            } else if (MainCanvas.popupMode == 0) {
                // With no popup, holding -5 plays the next scripted move.
                Play.hold(-5);
            }
            Play.sleep(20);
        }
        Play.await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode == 1);
        // The tutorial ends at step 30 and leaves a popup naming the first town as its second
        // line.
        assertEquals(30, GameScreen.tutorialStep);
        // the crystal made a wooden house of the two huts
        assertEquals(0, GameScreen.board[2][4].type);
        assertEquals(4, GameScreen.board[2][4].level);
        assertEquals("#B" + TownGameScreen.townNames[0], MainCanvas.messageLines[1]);
        Play.dismiss();
        assertEquals(2, GameScreen.achievements[0]);
        assertEquals(0, TownGameScreen.mapSelectedIndex);
    }

    @Test
    public void b_arrowsFollowTheNodeTable() {
        // Each key is paired with the node expected after it: from node 0, -3 goes to 1, -4 comes
        // back to 0 and -1 goes to 3. A press with no neighbour, such as the fifth one, keeps node
        // 5.
        int[] keys = {-3, -4, -1, -2, -4, -2, -2, -4, -4, -1};
        int[] nodes = {1, 0, 3, 5, 5, 4, 9, 7, 8, 6};
        for (int i = 0; i < keys.length; i++) {
            Play.key(keys[i]);
            assertEquals("after key " + i, nodes[i], TownGameScreen.mapSelectedIndex);
        }
    }

    @Test
    public void c_townDetailShowsItsDescriptionAndOnlyOpenTownsStart() {
        // The selection is set directly, without walking there by arrows.
        TownGameScreen.mapSelectedIndex = 1;
        Play.key(-5);
        assertEquals(16, MainCanvas.lastState);
        // a locked town shows its unlock condition too and does not start
        assertArrayEquals(DrawQueue.wrapText(TownGameScreen.townDescriptions[1], 162, 'A'), TownGameScreen.popupLines);
        Play.key(-5);
        assertEquals(16, MainCanvas.lastState);
        Play.key(-7);
        assertEquals(11, MainCanvas.lastState);
        TownGameScreen.mapSelectedIndex = 0;
        Play.key(-5);
        String description = TownGameScreen.townDescriptions[0];
        // An open town shows only the text before the first '\n' of its description.
        assertArrayEquals(DrawQueue.wrapText(description.substring(0, description.indexOf('\n')), 162, 'A'), TownGameScreen.popupLines);
        Play.key(-5);
        // Starting a town leads to state 13 with newGame set and a popup that must be dismissed
        // before -7 reaches the game (7).
        Play.await("town 0", () -> MainCanvas.lastState == 13 && GameScreen.worldIndex == 0 && GameScreen.newGame);
        Play.dismiss();
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
        // back to the map through the in-game menu
        Play.key(-6);
        Play.key(-1);
        Play.key(-5);
        Play.await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode == 0);
    }

    @Test
    public void d_buttonsOpenTheShopGuideAndRecipes() {
        // Node 7 is the shop, which opens only a popup while the full game is unbought. Nodes 8
        // and 9 open states 19 and 12, and -7 returns to the map (11) from each.
        TownGameScreen.mapSelectedIndex = 7;
        Play.key(-5);
        assertEquals("the SMS shop waits for the full game", 1, MainCanvas.popupMode);
        Play.dismiss();
        assertEquals(11, MainCanvas.lastState);
        TownGameScreen.mapSelectedIndex = 8;
        Play.key(-5);
        assertEquals(19, MainCanvas.lastState);
        Play.key(-7);
        assertEquals(11, MainCanvas.lastState);
        TownGameScreen.mapSelectedIndex = 9;
        Play.key(-5);
        assertEquals(12, MainCanvas.lastState);
        Play.key(-7);
        assertEquals(11, MainCanvas.lastState);
    }

    @Test
    public void e_rightSoftKeyGoesBackToTheTitle() {
        // Going back to the title plays track 0 again.
        Play.key(-7);
        Play.await("title", () -> MainCanvas.lastState == 2 && MainCanvas.popupMode == 0);
        assertEquals(0, MusicPlayer.track);
    }
}
