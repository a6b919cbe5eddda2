/*
 * Handles item unlocks that are paid for by text message. The constructor loads a pay-point table
 * into parallel static arrays indexed by item; each item has a price, a per-message cost and, in
 * smsLeft, a count of messages still to send, which RecordStorage persists. openPayForm shows an
 * SmsPurchaseCanvas for one item and registers this object as its listener, so onResult gets the
 * outcome, decrements the count and calls MainCanvas.applyReward once it reaches zero. An in-game
 * variant draws confirmation text in paint and moves through sendState in handleKey, with SendTask
 * or markSent setting success or failure. selectedIndex ties all these steps to the item opened
 * last.
 */
package app.sms.purchase;

import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import sms.pay.sdk.ui.form.SmsPayListener;

public class SmsPayForm implements SmsPayListener {

    public static SmsPurchaseCanvas smsForm;
    public static boolean formActive;
    /**
     * Item indices into the pay-point arrays; openPayForm compares against ITEM_FIRST.
     */
    public static byte ITEM_FIRST = (byte) 0;
    public static byte ITEM_SECOND = (byte) 1;
    public static byte ITEM_THIRD = (byte) 2;
    public static byte ITEM_FOURTH = (byte) 3;
    public static byte ITEM_FIFTH = (byte) 4;
    public static byte ITEM_SIXTH = (byte) 5;
    public static byte ITEM_SEVENTH = (byte) 6;
    public static byte ITEM_EIGHTH = (byte) 7;
    /**
     * Set in the constructor and passed unchanged to SmsPurchaseCanvas by openPayForm.
     */
    private String serviceCode;
    private String channelCode;
    private String subCode;
    private String extCode;
    private String hotline;
    /**
     * Parts that updateItemText joins with spaces to build an item's message; in this class only
     * unknownMark, serialCode and modelCode are given values.
     */
    static String headerText;
    static String unknownMark;
    static String serialCode;
    static String modelCode;
    static String tariffCode;
    static String carrierCode;
    static String gameCode;
    static String regionCode;
    static String channelTag;
    static String resultCode;
    static String indexText;
    static String extraText;
    static String footerText;
    int counter;
    /**
     * Per-item arrays, all sized by loadPayPoints to the table's item count and indexed by item.
     */
    static byte[] itemTypes;
    /**
     * Messages still to send for each item. It starts at price / unit cost, counts down on each
     * success and is saved by RecordStorage as one byte per item.
     */
    static byte[] smsLeft;
    static String[] itemLabels;
    static String[] itemNotes;
    static byte[] prices;
    static byte[] unitCosts;
    static String[] smsMessages;
    static String[] smsAddresses;
    /**
     * A non-zero value lets resetSmsCount restore the item's full count.
     */
    static byte[] freeFlags;
    public static final byte TYPE_0 = (byte) 0;
    public static final byte TYPE_1 = (byte) 1;
    public static final byte TYPE_2 = (byte) 2;
    public static final byte TYPE_3 = (byte) 3;
    public static final byte TYPE_4 = (byte) 4;
    public static final byte TYPE_5 = (byte) 5;
    public static final byte TYPE_6 = (byte) 6;
    public static final byte TYPE_7 = (byte) 7;
    /**
     * Item opened last by openPayForm; every send, paint and key step acts on it.
     */
    public static int selectedIndex;
    /**
     * Confirmation text split into lines by buildConfirmText; handleKey sets it to null when the
     * player accepts or cancels.
     */
    private static String[] wrappedLines;
    public static final byte MODE_0 = (byte) 0;
    public static final byte MODE_1 = (byte) 1;
    public static final byte MODE_2 = (byte) 2;
    public static final byte MODE_3 = (byte) 3;
    public static final byte MODE_4 = (byte) 4;
    public static final byte MODE_5 = (byte) 5;
    public static final byte MODE_6 = (byte) 6;
    public static final byte MODE_7 = (byte) 7;
    public static final byte MODE_8 = (byte) 8;
    public static final byte MODE_10 = (byte) 10;
    public static final byte MODE_11 = (byte) 11;
    public static final byte MODE_12 = (byte) 12;
    public static final byte MODE_13 = (byte) 13;
    public static final byte MODE_14 = (byte) 14;
    public static final byte CODE_20 = (byte) 20;
    public static final byte CODE_21 = (byte) 21;
    public static final byte CODE_22 = (byte) 22;
    public static final byte CODE_23 = (byte) 23;
    public static final byte CODE_24 = (byte) 24;
    public static final byte CODE_30 = (byte) 30;
    public static final byte CODE_31 = (byte) 31;
    public static final byte CODE_32 = (byte) 32;
    public static final byte CODE_33 = (byte) 33;
    public static final byte CODE_34 = (byte) 34;
    public static final byte CODE_35 = (byte) 35;
    public static final byte CODE_36 = (byte) 36;
    public static final byte CODE_37 = (byte) 37;
    public static final byte CODE_38 = (byte) 38;
    public static final byte CODE_39 = (byte) 39;
    public static final byte CODE_40 = (byte) 40;
    public static final byte CODE_41 = (byte) 41;
    public static final byte CODE_42 = (byte) 42;
    public static final byte CODE_43 = (byte) 43;
    public static final byte CODE_44 = (byte) 44;
    public static final byte CODE_45 = (byte) 45;
    public static final byte CODE_46 = (byte) 46;
    public static final byte CODE_47 = (byte) 47;
    public static final byte CODE_48 = (byte) 48;
    public static final byte CODE_49 = (byte) 49;
    public static final byte CODE_50 = (byte) 50;
    public static final byte CODE_51 = (byte) 51;
    public static final byte CODE_52 = (byte) 52;
    public static final byte CODE_53 = (byte) 53;
    public static final byte CODE_54 = (byte) 54;
    public static final byte CODE_55 = (byte) 55;
    public static final byte CODE_56 = (byte) 56;
    public static final byte CODE_57 = (byte) 57;
    public static final byte CODE_58 = (byte) 58;
    public static final byte CODE_59 = (byte) 59;
    public static final byte CODE_60 = (byte) 60;
    public static final byte CODE_61 = (byte) 61;
    public static final byte CODE_62 = (byte) 62;
    public static final byte CODE_63 = (byte) 63;
    public static final byte CODE_64 = (byte) 64;
    public static final byte CODE_70 = (byte) 70;
    public static final byte CODE_71 = (byte) 71;
    public static final byte CODE_72 = (byte) 72;
    public static final byte CODE_73 = (byte) 73;
    public static final byte CODE_74 = (byte) 74;
    public static final byte CODE_80 = (byte) 80;
    public static final byte CODE_81 = (byte) 81;
    public static final byte CODE_82 = (byte) 82;
    public static final byte CODE_83 = (byte) 83;
    public static final byte CODE_84 = (byte) 84;
    public static final byte CODE_85 = (byte) 85;
    public static final byte CODE_86 = (byte) 86;
    public static final byte CODE_87 = (byte) 87;
    public static final byte CODE_88 = (byte) 88;
    public static final byte CODE_89 = (byte) 89;
    private int pageSize = 10;
    private int lineHeight = 11;
    static final byte LEVEL_0 = (byte) 0;
    static final byte LEVEL_1 = (byte) 1;
    static final byte LEVEL_2 = (byte) 2;
    static final byte LEVEL_3 = (byte) 3;
    /**
     * 0 shows the confirmation text, 1 shows sending, 2 success and 3 failure; paint and handleKey
     * branch on this value.
     */
    static int sendState = 0;

    /**
     * Loads the pay-point table at once, so the static arrays exist only after the first instance
     * is built; RecordStorage.initStore needs smsLeft ready.
     */
    public SmsPayForm() {
        this.serviceCode = "417";
        this.channelCode = "002";
        this.subCode = "00";
        this.extCode = "000";
        this.hotline = "000-00000000 ";
        this.pageSize = 10;
        this.lineHeight = 11;
        loadPayPoints();
    }

    /**
     * Rebuilds one item's message and destination from the shared static parts, replacing what
     * loadPayPoints read from the table. The item type picks a two-digit code, and any unlisted
     * type gives 17.
     */
    void updateItemText(int index) {
        switch (itemTypes[index]) {
            case (byte) 0:
                resultCode = "13";
                break;
            case (byte) 1:
                resultCode = "14";
                break;
            case (byte) 2:
                resultCode = "02";
                break;
            case (byte) 3:
                resultCode = "09";
                break;
            case (byte) 4:
                resultCode = "10";
                break;
            case (byte) 5:
                resultCode = "15";
                break;
            case (byte) 6:
                resultCode = "06";
                break;
            case (byte) 10:
            case (byte) 11:
                resultCode = "01";
                break;
            case (byte) 20:
                resultCode = "11";
                break;
            case (byte) 30:
                resultCode = "04";
                break;
            case (byte) 80:
                resultCode = "10";
                break;
            case (byte) 82:
                resultCode = "10";
                break;
            default:
                resultCode = "17";
                break;
        }
        // Single-digit indices are zero-padded, so item 7 gives 07; 10 and up are used as they
        // are.
        if (index < 10) {
            indexText = "0".concat(Integer.toString(index));
        } else {
            indexText = Integer.toString(index);
        }
        smsAddresses[index] = footerText;
        // modelCode appears twice, once in the middle and again at the end.
        smsMessages[index] = new StringBuffer().append(headerText).append(" ").append(unknownMark).append(" ").append(serialCode).append(" ").append(modelCode).append(" ").append(tariffCode).append(" ").append(carrierCode).append(" ").append(gameCode).append(" ").append(regionCode).append(" ").append(channelTag).append(" ").append(resultCode).append(" ").append(indexText).append(" ").append(modelCode).toString();
    }

    /**
     * Makes the item cost a single message: with unit cost set to price, price / unit cost is 1,
     * matching smsLeft of 1, so allSmsSent holds and the confirmation shows the item's own note.
     */
    void resetItem(int itemIndex) {
        unitCosts[itemIndex] = prices[itemIndex];
        smsLeft[itemIndex] = (byte) 1;
        switch (itemTypes[itemIndex]) {
            case (byte) 6:
            case (byte) 40: {
                int smsCount = 2;
                break;
            }
            case (byte) 10: {
                int smsCount = 1;
                break;
            }
            default: {
                int smsCount = 3;
                break;
            }
        }
    }

    /**
     * The first two lines of /payPoint.txt are skipped. Each later non-blank line is one item
     * whose fields are split on #: per-message cost, message, address, type, price, free flag,
     * label and note. A non-numeric number field, or fewer than eight fields, throws out of the
     * constructor.
     */
    private void loadPayPoints() {
        String[] rows = MathUtil.splitTrimmed(ResourceLoader.readTextResource("/payPoint.txt"), "\n");
        int itemCount = rows.length - 2;
        smsLeft = new byte[itemCount];
        unitCosts = new byte[itemCount];
        smsMessages = new String[itemCount];
        smsAddresses = new String[itemCount];
        itemTypes = new byte[itemCount];
        prices = new byte[itemCount];
        freeFlags = new byte[itemCount];
        itemLabels = new String[itemCount];
        itemNotes = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            String[] fields = MathUtil.splitTrimmed(rows[i + 2], "#");
            unitCosts[i] = Byte.parseByte(fields[0]);
            smsMessages[i] = fields[1];
            smsAddresses[i] = fields[2];
            itemTypes[i] = Byte.parseByte(fields[3]);
            prices[i] = Byte.parseByte(fields[4]);
            freeFlags[i] = Byte.parseByte(fields[5]);
            itemLabels[i] = fields[6];
            // The starting count is price / cost, so price 6 at cost 2 gives 3 messages.
            smsLeft[i] = (byte) (prices[i] / unitCosts[i]);
            itemNotes[i] = fields[7];
        }
    }

    /**
     * Refuses a negative index. While ITEM_FIRST still has messages left, every other item is
     * refused, so that item must be finished first. On success the purchase canvas replaces the
     * current screen, and selectedIndex is then set for onResult to read when the canvas reports
     * back.
     */
    public boolean openPayForm(int itemIndex) {
        if (itemIndex < 0) {
            return false;
        }
        if (smsLeft[ITEM_FIRST] > 0 && itemIndex != ITEM_FIRST) {
            return false;
        }
        formActive = true;
        smsForm = new SmsPurchaseCanvas(GMIDlet.instance, GMIDlet.gameCanvas, this.serviceCode, this.channelCode, this.subCode, this.extCode, prices[itemIndex], itemLabels[itemIndex], itemNotes[itemIndex], this.hotline);
        smsForm.setCallback(this);
        Display.getDisplay(GMIDlet.instance).setCurrent(smsForm);
        selectedIndex = itemIndex;
        return true;
    }

    /**
     * True while the item's count still equals its full count, that is, before any message for it
     * has succeeded; with price 6 at cost 2 it is true only while smsLeft is 3.
     */
    private boolean allSmsSent() {
        return smsLeft[selectedIndex] == prices[selectedIndex] / unitCosts[selectedIndex];
    }

    /**
     * With nothing sent yet, the item's own note is shown. Otherwise the text gives the price,
     * total messages, cost per message, how many are sent and which one is next; price 6, cost 2
     * and smsLeft 2 report 3 messages, 1 sent and next number 2.
     */
    private void buildConfirmText() {
        String text = itemNotes[selectedIndex];
        if (!allSmsSent()) {
            text = new StringBuffer().append("您选择了[").append(itemLabels[selectedIndex]).append("]功能，需要花费").append(prices[selectedIndex]).append("元，发送").append(prices[selectedIndex] / unitCosts[selectedIndex]).append("条短信, ").append(unitCosts[selectedIndex]).append("元/条（不含通讯费）。您已经发送了").append((prices[selectedIndex] / unitCosts[selectedIndex]) - smsLeft[selectedIndex]).append("条短信，是否继续发送第").append(((prices[selectedIndex] / unitCosts[selectedIndex]) - smsLeft[selectedIndex])+1).append("条？").toString();
        }
        // Wrapped at width 146, inside the 148-wide area that paint uses, and scrolling restarts
        // at the top.
        wrappedLines = DrawQueue.wrapText(text, 146, (char) 65);
        TownGameScreen.scrollLineIndex = 0;
    }

    /**
     * Only items with a non-zero free flag get their full count back; the others keep what is
     * left. It acts on selectedIndex and does not save.
     */
    static void resetSmsCount() {
        if (freeFlags[selectedIndex] != 0) {
            smsLeft[selectedIndex] = (byte) (prices[selectedIndex] / unitCosts[selectedIndex]);
        }
    }

    /**
     * Debug mode always reports none left, whatever the stored counts are.
     */
    static boolean hasSmsLeft(int itemIndex) {
        if (MainCanvas.debugMode) {
            return false;
        }
        return smsLeft[itemIndex] > 0;
    }

    /**
     * Jumps straight to the success state; handleKey then does the decrement on the next key.
     */
    private void markSent() {
        sendState = 2;
        return;
    }

    public void paint(int offsetX, int offsetY, int anchor) {
        TownGameScreen.drawWindowFrame(offsetX, offsetY, 10000);
        TownGameScreen.drawTabIndicator(3);
        int contentWidth = 148;
        int contentHeight = 160;
        // The content box is 148 wide and centred on offsetX + 88; all status text is drawn at
        // offsetY + 104.
        int windowX = (offsetX + 88) - (contentWidth / 2);
        int windowY = offsetY + 38;
        int textColor = DrawQueue.colorFor((char) 65, true);
        switch (sendState) {
            case 0:
                TownGameScreen.drawScrollableList(wrappedLines, windowX, windowY, contentWidth, contentHeight, 20, 10000);
                TownGameScreen.drawPageArrows(TownGameScreen.atScrollEnd, true);
                return;
            case 3:
                DrawQueue.addText("发送失败", offsetX + 88, offsetY + 104, textColor, (byte) 3, anchor);
                TownGameScreen.drawPageArrows(true, false);
                return;
            case 2:
                DrawQueue.addText("发送成功！", offsetX + 88, offsetY + 104, textColor, (byte) 3, anchor);
                TownGameScreen.drawPageArrows(true, false);
                return;
            case 1:
                String progressLabel = "正在发送";
                // frameCount % 8 / 2 runs from 0 to 3, holding each value for two frames, so up to
                // three dots grow and reset.
                int dotCount = (GMIDlet.frameCount % 8) / 2;
                for (int d = 1; d <= dotCount; d++) {
                    progressLabel = progressLabel.concat(".");
                }
                DrawQueue.addText(progressLabel, offsetX + 88, offsetY + 104, textColor, (byte) 3, anchor);
                return;
            default:
                return;
        }
    }

    /**
     * In state 0, keys scroll the text or make a choice. In states 2 and 3, any key acknowledges
     * the result and returns to state 0. In state 1, keys are ignored.
     */
    public void handleKey(int keyCode) {
        switch (sendState) {
            case 0:
                // Keys are ignored while the list is still offset partway through a scroll.
                if (TownGameScreen.scrollPixelOffset != 0) {
                    return;
                }
                switch (keyCode) {
                    case -7:
                        // Calls MainCanvas.applyPurchase for the item type, the same call made on
                        // failure, and clears the text.
                        MainCanvas.applyPurchase(itemTypes[selectedIndex]);
                        wrappedLines = null;
                        return;
                    case -6:
                        // Accepting works only once the text has been scrolled to its end.
                        if (TownGameScreen.atScrollEnd) {
                            markSent();
                            wrappedLines = null;
                            return;
                        }
                        return;
                    case -4:
                        // Pages forward by 8 lines without passing the last full page. The max
                        // after the min covers lists shorter than 8, where length - 8 is negative:
                        // 5 lines give min(-3, ...) = -3, which is raised to 0.
                        TownGameScreen.scrollLineIndex = (short) Math.min(wrappedLines.length - 8, TownGameScreen.scrollLineIndex + 8);
                        TownGameScreen.scrollLineIndex = (short) Math.max(0, TownGameScreen.scrollLineIndex);
                        return;
                    case -3:
                        TownGameScreen.scrollLineIndex = (short) Math.max(0, TownGameScreen.scrollLineIndex - 8);
                        return;
                    case -2:
                        TownGameScreen.scrollDirection = -1;
                        return;
                    case -1:
                        TownGameScreen.scrollDirection = 1;
                        return;
                    default:
                        return;
                }
            case 2:
                // The byte count is decremented first and the reward applied when it reaches 0.
                // The text is then rebuilt for the next message and the new count saved.
                if (--smsLeft[selectedIndex] <= 0) {
                    MainCanvas.applyReward(itemTypes[selectedIndex]);
                }
                buildConfirmText();
                sendState = 0;
                RecordStorage.saveSendCounts();
                return;
            case 3:
                // Acknowledges a failure: the same applyPurchase call as the other path, then back
                // to the confirmation text with the count unchanged.
                MainCanvas.applyPurchase(itemTypes[selectedIndex]);
                buildConfirmText();
                sendState = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Listener callback registered by openPayForm. Success lowers the selected item's count,
     * applies the reward at zero and saves the counts; failure only calls applyPurchase and saves
     * nothing.
     */
    public void onResult(boolean success) {
        if (success) {
            if (--smsLeft[selectedIndex] <= 0) {
                MainCanvas.applyReward(itemTypes[selectedIndex]);
            }
            RecordStorage.saveSendCounts();
            return;
        }
        MainCanvas.applyPurchase(itemTypes[selectedIndex]);
    }

    static {
        formActive = false;
        unknownMark = "??";
        serialCode = "001";
        modelCode = "Z600";
        // Stays null until buildConfirmText fills it.
        wrappedLines = null;
    }

    /**
     * Timer job for the in-game flow; it writes sendState from the timer thread, and paint and
     * handleKey read it.
     */
    class SendTask extends TimerTask {

        public void run() {
            // A blank address for the selected item means failure (3) without opening anything.
            if (SmsPayForm.smsAddresses[SmsPayForm.selectedIndex].trim().equals("")) {
                SmsPayForm.sendState = 3;
                return;
            }
            try {
                String addr = new StringBuffer().append("sms://").append(SmsPayForm.smsAddresses[SmsPayForm.selectedIndex]).toString();
                String payload = SmsPayForm.smsMessages[SmsPayForm.selectedIndex];
                MessageConnection msgConn = (MessageConnection) Connector.open(addr);
                TextMessage txtMsg = (TextMessage) msgConn.newMessage("text");
                txtMsg.setAddress(addr);
                txtMsg.setPayloadText(payload);
                SmsPayForm.sendState = 2;
            } catch (Exception e) {
                SmsPayForm.sendState = 3;
            }
        }

    }
}
