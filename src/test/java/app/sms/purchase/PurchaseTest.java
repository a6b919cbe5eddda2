/*
 * Drives the SMS pay canvas the ways the game opens it: free plays used up, too few coins, a lost
 * game, and the SMS shop on the map. The tests run in name order on one game, and those after c_
 * rely on the full game it pays for. Canvas labels and status are read by reflection from
 * SmsPurchaseCanvas's private fields. Record storage is checked where a payment should be saved.
 */
package app.sms.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * SMS purchases: the pay canvas opened from the game's requests. Sends fail under MicroEmulator;
 * only the test's own call of the listener with true pays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    static GMIDlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Play.playFirstTown();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static String canvasText(String field) {
        try {
            // Labels and status are private String fields of the pay canvas, so reflection reads
            // them from SmsPayForm.smsForm.
            Field f = SmsPurchaseCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(SmsPayForm.smsForm);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void awaitCanvas(int item) {
        Play.await("pay canvas", () -> current() == SmsPayForm.smsForm && SmsPayForm.selectedIndex == item);
        // The status starts with the item's note and names its price in the total.
        assertTrue(canvasText("statusText").startsWith(SmsPayForm.itemNotes[item]));
        assertTrue(canvasText("statusText").contains("合计" + SmsPayForm.prices[item] + "元"));
    }

    /** A paid result, as the canvas reports it on leaving; then the canvas shows the game again. */
    static void pay() {
        // callSerially runs the callback and the switch back to the game on the display's event
        // thread, where the canvas itself would run them.
        Display.getDisplay(midlet).callSerially(() -> {
            SmsPayForm.smsForm.getCallback().onResult(true);
            Display.getDisplay(midlet).setCurrent(GMIDlet.gameCanvas);
        });
        MicroEmu.flush();
    }

    @Test
    public void a_afterTwoFreePlaysATownAsksForTheFullGameAndASendFails() {
        // Two full boards use up the free plays; each ends the game and fire leaves the results
        // for the map.
        for (int play = 0; play < 2; play++) {
            if (play > 0) {
                Play.startTown(0);
                Play.key(-7);
            }
            Play.fillBoard();
            Play.key(-5);
            Play.await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode != 8);
            if (play == 0) {
                // a low score opens the second town
                Play.dismiss();
            }
        }
        assertEquals(0, GameScreen.bonusTurns);
        // The town now needs the full game, so the pay canvas opens for ITEM_FIRST.
        Play.key(-5);
        Play.key(-5);
        awaitCanvas(SmsPayForm.ITEM_FIRST);
        // The left soft key sends; after the failed send the left label changes and the status
        // reports that the first message failed.
        Play.key(-6);
        Play.await("the send to fail", () -> "确定".equals(canvasText("leftLabel")));
        assertTrue(canvasText("statusText").startsWith("发送第1条短信失败"));
        // The first right soft key press brings the exit label, and the second returns to the game
        // canvas in state 16 with one SMS still owed.
        Play.key(-7);
        assertEquals("退出", canvasText("rightLabel"));
        Play.key(-7);
        assertSame(GMIDlet.gameCanvas, current());
        assertEquals(16, MainCanvas.lastState);
        assertEquals(1, SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST]);
    }

    @Test
    public void b_otherItemsAreRefusedWhileTheFullGameIsUnpaid() {
        for (int item = 1; item < SmsPayForm.smsLeft.length; item++) {
            // Every item after the full game returns false, and no canvas opens.
            assertFalse(MainCanvas.instance.payForm.openPayForm(item));
        }
        assertSame(GMIDlet.gameCanvas, current());
    }

    @Test
    public void c_aPaidFullGameStartsTheTownAndSavesTheSendCounts() throws Exception {
        // Fire in state 16 opens the full game's pay canvas again.
        Play.key(-5);
        awaitCanvas(SmsPayForm.ITEM_FIRST);
        pay();
        Play.await("town", () -> MainCanvas.lastState == 13);
        assertEquals(0, SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST]);
        // The record after the game's records holds one byte per item with the SMS still to send;
        // once paid, the full game's byte is 0.
        assertEquals(0, RecordStorage.store.getRecord(RecordStorage.recordCount + 1)[SmsPayForm.ITEM_FIRST]);
        Play.key(-7);
    }

    @Test
    public void d_tooFewCoinsOpenTheCoinsPayPointAndAPaidOneAdds2000() throws Exception {
        // the SMS shop opens from the in-game menu now
        Play.key(-6);
        // With the full game paid, the menu's first entry opens the SMS shop (state 59) instead of
        // a message.
        Play.key(-5);
        assertEquals(59, MainCanvas.lastState);
        Play.key(-7);
        Play.key(-7);
        assertEquals(7, MainCanvas.lastState);
        GameScreen.coins = 100;
        Play.key(-7);
        // Up from the first shop item selects index 13, too costly at 100 coins; after its message
        // the coins pay point opens.
        Play.key(-1);
        Play.key(-5);
        Play.dismiss();
        awaitCanvas(SmsPayForm.ITEM_FOURTH);
        pay();
        // The paid coins item adds 2000 to the 100.
        assertEquals(2100, GameScreen.coins);
        // a coins pay point can be bought again
        assertEquals(1, SmsPayForm.smsLeft[SmsPayForm.ITEM_FOURTH]);
        GameScreen.coins = 0;
        // Reloading record 1 brings back 2100, so the payment was saved.
        RecordStorage.loadRecord(1);
        assertEquals(2100, GameScreen.coins);
        Play.dismiss();
    }

    @Test
    public void e_aDeclinedReviveShowsTheResults() {
        // -7 leaves the town screen for play.
        Play.key(-7);
        Play.await("play", () -> MainCanvas.lastState == 7);
        Play.fillBoard();
        // The lost game offers a revive as ITEM_THIRD; two right soft key presses decline it, and
        // the results screen (18) follows.
        awaitCanvas(SmsPayForm.ITEM_THIRD);
        Play.key(-7);
        Play.key(-7);
        assertSame(GMIDlet.gameCanvas, current());
        assertEquals(18, MainCanvas.lastState);
    }

    @Test
    public void f_theSmsShopOnTheMapAsksForItsItems() {
        Play.key(-5);
        Play.await("map", () -> MainCanvas.lastState == 11 && MainCanvas.popupMode == 0);
        // Map index 7 is the SMS shop, where down then fire asks for ITEM_SIXTH.
        TownGameScreen.mapSelectedIndex = 7;
        Play.key(-5);
        assertEquals(59, MainCanvas.lastState);
        Play.key(-2);
        Play.key(-5);
        awaitCanvas(SmsPayForm.ITEM_SIXTH);
        Play.key(-7);
        Play.key(-7);
        assertSame(GMIDlet.gameCanvas, current());
        // -7 from the SMS shop returns to the map (11).
        Play.key(-7);
        assertEquals(11, MainCanvas.lastState);
    }

    @Test
    public void g_withoutAnOrderTheBackKeyLeavesUnpaid() {
        // At price 0 there is no order to send, so one right soft key press leaves unpaid;
        // afterwards the price is set to 2.
        SmsPayForm.prices[SmsPayForm.ITEM_SIXTH] = 0;
        assertTrue(MainCanvas.instance.payForm.openPayForm(SmsPayForm.ITEM_SIXTH));
        Play.await("pay canvas", () -> current() == SmsPayForm.smsForm);
        Play.key(-7);
        assertSame(GMIDlet.gameCanvas, current());
        assertEquals(1, SmsPayForm.smsLeft[SmsPayForm.ITEM_SIXTH]);
        SmsPayForm.prices[SmsPayForm.ITEM_SIXTH] = 2;
    }

    @Test
    public void h_theSoftKeysFollowATurnedScreen() {
        assertTrue(MainCanvas.instance.payForm.openPayForm(SmsPayForm.ITEM_SIXTH));
        Play.await("pay canvas", () -> current() == SmsPayForm.smsForm);
        // In landscape, a press at (315,235), the bottom right corner, acts as the right soft key
        // and shows the exit label.
        turn(320, 240);
        MicroEmu.displayAccess().pointerPressed(315, 235);
        MicroEmu.flush();
        assertEquals("退出", canvasText("rightLabel"));
        turn(240, 320);
        Play.key(-7);
        assertSame(GMIDlet.gameCanvas, current());
    }

    static void turn(int width, int height) {
        // Resizes the emulator's display and tells the current screen, as turning the phone would.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        MicroEmu.displayAccess().sizeChanged();
        MicroEmu.flush();
    }
}
