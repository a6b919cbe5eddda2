/*
 * Walks the title screen in fixed name order on one MIDlet started once, so each test begins where
 * the one before it stopped. It covers the music prompt, menu wrapping, the options volume, help
 * and about scrolling, and finally exit.
 */
package app.sms.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the music prompt and the title menu's five entries, ending with exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    static GMIDlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Play.start(-6);
    }

    @Test
    public void a_musicPromptYesStartsTheTitleTrack() {
        assertEquals(2, MainCanvas.lastState);
        assertEquals(0, MusicPlayer.track);
        assertEquals(100, MusicPlayer.volume);
    }

    @Test
    public void b_leftAndRightWrapOverTheFiveEntries() {
        // stateTimer holds the selected entry here: -3 from entry 0 wraps to 4, five presses of -4
        // go round back to 4, and one more gives 0.
        Play.key(-3);
        assertEquals(4, MainCanvas.stateTimer);
        for (int i = 0; i < 5; i++) {
            Play.key(-4);
        }
        assertEquals(4, MainCanvas.stateTimer);
        Play.key(-4);
        assertEquals(0, MainCanvas.stateTimer);
    }

    @Test
    public void c_optionsSliderSetsTheVolumeOfTheTrackPlaying() {
        Play.key(-4);
        Play.key(-5);
        assertEquals(4, MainCanvas.lastState);
        Play.key(-3);
        Play.key(-3);
        // From volume 100, two -3 presses reach 71 and one -4 press brings it back up to 85.
        assertEquals(71, MusicPlayer.volume);
        Play.key(-4);
        assertEquals(85, MusicPlayer.volume);
        Play.key(-7);
        assertEquals(2, MainCanvas.lastState);
    }

    @Test
    public void d_helpAndAboutScrollAndGoBack() {
        // Help is entry 2 (state 5) and about is entry 3 (state 6). Pressing -4 entry times
        // assumes that returning to the title leaves entry 0 selected.
        for (int entry = 2; entry <= 3; entry++) {
            for (int i = 0; i < entry; i++) {
                Play.key(-4);
            }
            Play.key(-5);
            assertEquals(entry + 3, MainCanvas.lastState);
            String[] lines = entry == 2 ? TownGameScreen.helpLines : TownGameScreen.aboutLines;
            assertTrue(lines.length > 8);
            Play.key(-4);
            // One -4 press moves one page of 8 lines, capped at the start of the last page; with
            // 12 lines that gives min(8, 4) = 4.
            assertEquals(Math.min(8, lines.length - 8), TownGameScreen.scrollLineIndex);
            Play.key(-3);
            assertEquals(0, TownGameScreen.scrollLineIndex);
            Play.hold(-2);
            // Holding -2 scrolls by pixels, so the wait ends only once a later line sits exactly
            // on a line boundary.
            Play.await("lines down", () -> TownGameScreen.scrollLineIndex > 0 && TownGameScreen.scrollPixelOffset == 0);
            Play.key(-7);
            assertEquals(2, MainCanvas.lastState);
        }
    }

    @Test
    public void e_exitAsksThenEndsTheMidlet() {
        // From entry 0, -3 wraps to exit and -5 opens its confirmation (75), which -7 cancels; the
        // second time, -6 confirms, leading to state 17 and the MIDlet's end.
        Play.key(-3);
        Play.key(-5);
        assertEquals(75, MainCanvas.lastState);
        Play.key(-7);
        assertEquals(2, MainCanvas.lastState);
        Play.key(-3);
        Play.key(-5);
        Play.key(-6);
        assertEquals(17, MainCanvas.lastState);
        Play.await("the MIDlet to end", () -> Play.ended(midlet));
    }
}
