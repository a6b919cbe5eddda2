/*
 * Checks the resources read at start: the help text and its wrapping into pages, the pay point
 * table, and how a missing text file and a missing image are handled. The game is started once,
 * with -6 answering the music prompt.
 */
package app.sms.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The texts, pay points and images the game reads at its start. */
public class ResourceTest {

    @BeforeClass
    public static void start() {
        Play.start(-6);
    }

    @Test
    public void helpTextLoadsAndWrapsIntoPages() {
        String help = ResourceLoader.readTextResource("/help.txt");
        // The help file begins with U+FEFF, and the stored help lines are the wrap of the text
        // after that character, at width 146.
        assertEquals('\uFEFF', help.charAt(0));
        assertArrayEquals(DrawQueue.wrapText(help.substring(1), 146, 'A'), TownGameScreen.helpLines);
        // more than the eight lines of one page
        assertTrue(TownGameScreen.helpLines.length > 8);
    }

    @Test
    public void payPointsLoadWithTheirTypesAndSendCounts() {
        assertArrayEquals(new byte[]{10, 80, 2, 6, 11, 40, 0, 1}, SmsPayForm.itemTypes);
        for (int i = 0; i < SmsPayForm.itemTypes.length; i++) {
            // Each item's remaining send count is its price divided by its unit cost, so a price
            // of 10 at a unit cost of 2 would leave 5.
            assertEquals(SmsPayForm.prices[i] / SmsPayForm.unitCosts[i], SmsPayForm.smsLeft[i]);
            boolean again = i == SmsPayForm.ITEM_THIRD || i == SmsPayForm.ITEM_FOURTH || i == SmsPayForm.ITEM_SIXTH;
            assertEquals(again, SmsPayForm.freeFlags[i] != 0);
        }
    }

    @Test
    public void aMissingResourceIsLeftOutAndAMissingImageIsNotDrawn() {
        assertNull(ResourceLoader.readTextResource("/missing.txt"));
        Image loaded = DrawQueue.images[8];
        ResourceLoader.loadImages(new short[]{8, 53});
        // Index 8 is already loaded, so asking for it again keeps the same Image object, while 53
        // has no file and stays null.
        assertSame(loaded, DrawQueue.images[8]);
        assertNull(DrawQueue.images[53]);
        Image target = Image.createImage(240, 320);
        DrawQueue.addImageRegion(53, 0, 0, 0, 0, 10, 10, (byte) 20, (byte) 0, 0);
        // Queuing a region of the null image 53 and flushing it must not throw; that is all this
        // part checks.
        DrawQueue.flush(target.getGraphics());
    }
}
