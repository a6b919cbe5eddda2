/*
 * Draws and handles input for the menu-style screens that surround play: main menu, paid-feature
 * menu, item shop, town map and town detail, status, records, help and about text, upgrade chain,
 * tasks, options and small panels. Each screen pairs a draw method, which queues images, text and
 * clips into DrawQueue at the camera position plus a window offset, with a key method that takes
 * an integer key code, updates static cursors or scroll requests and changes MainCanvas state or
 * starts a fade. Key methods mostly record intent in shared statics such as scrollDirection,
 * selectedIndex or purchaseConfirmPending, and the next draw call applies it, so scrolling
 * advances once per drawn frame. Purchases and unlocks read and write GameScreen counters, and
 * SmsPayForm.smsLeft counts decide which features are offered or locked.
 */
package app.sms.purchase;

import java.util.Vector;

public class TownGameScreen {
    static final int windowWidth = 176;
    static final int windowHeight = 208;
    static final byte defaultAnchor = 20;
    /**
     * Added to the camera position by every windowed screen to place its frame; drawWindowFrame
     * builds a frame 176 pixels wide from two 88-pixel halves starting here.
     */
    static int offsetX = 32;
    static int offsetY = 56;
    /**
     * Cell numbers in a two-column sheet, read as column value % 2 and row value / 2, so 4 means
     * column 0, row 2. The array length also fixes the entry count for both the main menu and the
     * buy menu.
     */
    static final byte[] menuCellOffsets = {0, 2, 4, 6, 8, 10};
    /**
     * Main-menu selection, kept in 0..length-1 by wrapping in onMainMenuKey.
     */
    static byte menuCursor = 0;
    private static byte stateA = 0;
    private static byte stateB = 3;
    private static byte stateC = 26;
    private static byte stateD = 50;
    /**
     * Odd cells of the same sheet, used by drawBuyMenu; that loop runs over
     * menuCellOffsets.length, so both arrays must keep the same length.
     */
    static byte[] charMenuOffsets = {1, 3, 5, 7, 9, 11};
    /**
     * SmsPayForm item ids in buy-menu order; shopCursor indexes this array.
     */
    static byte[] shopItemTypes = {SmsPayForm.ITEM_FOURTH, SmsPayForm.ITEM_SIXTH, SmsPayForm.ITEM_SECOND, SmsPayForm.ITEM_FIFTH, SmsPayForm.ITEM_SEVENTH, SmsPayForm.ITEM_EIGHTH};
    static int shopCursor = 0;
    /**
     * Parallel to itemTable, one name per shop row; both hold 14 entries.
     */
    static String[] itemNames = {"步数+200", "炸弹", "水晶", "小草", "灌木", "大树", "茅屋", "木屋", "平房", "公寓", "飞弹", "铲子", "重开", "刷新"};
    /**
     * One row per shop entry: [0] and [1] are passed to the StatTracker constructor and to
     * recordSell, [2] is the icon image and [3] the price in coins. Rows 0, 12 and 13 carry -1 in
     * [0] and are handled as special cases on purchase instead of being placed in a slot.
     */
    static short[][] itemTable = {{-1, 0, 93, 120}, {4, 0, 92, 100}, {5, 0, 89, 150}, {0, 0, 82, 8}, {0, 1, 83, 20}, {0, 2, 84, 50}, {0, 3, 85, 120}, {0, 4, 86, 300}, {0, 5, 87, 800}, {0, 6, 88, 2000}, {4, 1, 95, 300}, {7, 0, 94, 300}, {-1, 0, 96, 50}, {-1, 0, 97, 1500}};
    /**
     * While set, the item shop draws a confirmation popup and onItemShopKey treats keys as confirm
     * or cancel rather than as navigation.
     */
    static boolean purchaseConfirmPending = false;
    /**
     * One row per map node: [0],[1] are the offset from the camera, [2]..[5] the node reached by
     * keys -1, -2, -3 and -4 (-1 meaning no move) and [6] the label frame. Nodes 0..5 are towns, 6
     * is always open and 7..9 use other images and open other screens. From node 0, key -3 reads
     * column 4 and moves to node 1.
     */
    static short[][] mapNodeTable = {{125, 119, 3, 6, 1, 5, 2}, {55, 96, -1, 6, -1, 0, 1}, {207, 38, -1, 5, 3, -1, 3}, {152, 72, 2, 5, 0, 2, 4}, {177, 227, 5, 9, 6, -1, 6}, {199, 135, 3, 4, 0, -1, 5}, {58, 188, 1, 7, -1, 4, 0}, {60, 270, 6, -1, 9, 8, 0}, {120, 270, 6, -1, 7, 9, 1}, {180, 270, 4, -1, 8, 7, 3}};
    static String[] townNames = {"普普镇", "和睦镇", "多多镇", "恐怖镇", "末日镇", "霹雳镇"};
    /**
     * Text before the first newline is the description; text after it is shown only while the town
     * is still locked, because onMapKey cuts it off for open towns.
     */
    static String[] townDescriptions = {"普普通通的小镇，一切都是那么平凡。\n", "大雪覆盖的寒冷小镇，僵尸不会光顾，获得分数和金币减半。\n解锁条件：一局分数低于10000分。", "富有的小镇，稀有物品出现几率更高，获得分数和金币减半。\n解锁条件：一局购买至少2000金币道具。", "僵尸的老巢，更高的几率出现僵尸，获得分数1.5倍。\n解锁条件：一次杀死至少8个僵尸。", "中心有一个小湖的美丽小镇，获得分数2倍。\n解锁条件：一局分数超过2500000分。", "飞天僵尸的天堂，噩梦般的小镇，获得分数3倍。\n解锁条件：一局分数超过10000000分。", "不知道该怎么玩？来新手镇学习一下吧！\n"};
    /**
     * While set, drawMapNodes promotes one achievement from 1 to 2 per frame and announces it; it
     * is cleared only when no entry equals 1.
     */
    static boolean newTownUnlockPending = false;
    /**
     * Pixel scroll of the record list, clamped by drawRecordScreen to 0..content height minus 170.
     */
    static int listScrollY = 0;
    /**
     * Chosen over aboutLines by onListScrollKey when MainCanvas.lastState is 5.
     */
    static String[] helpLines;
    static String[] aboutLines;
    /**
     * Sub-line animation offset in pixels for drawScrollableList; it runs between -lineHeight and
     * +lineHeight and is 0 when resting on a whole line.
     */
    static int scrollPixelOffset;
    /**
     * Index of the first whole line shown by drawScrollableList.
     */
    static short scrollLineIndex;
    static final byte tabCount = 3;
    /**
     * Shared scroll request: ±1 scrolls a step every frame until reset, ±2 asks for one page jump
     * and is cleared by the draw method that performs it. Its sign means different things per
     * screen, see the key handlers.
     */
    static byte scrollDirection = 0;
    /**
     * Set each frame by drawScrollableList when the last page of lines is reached.
     */
    static boolean atScrollEnd = false;
    // Each row alternates an image id with a name index; image 33 is the connector symbol whose frame follows it
    static byte[][] techTree = {{54, 0, 33, 4, 33, 0, 33, 6, 55, 1}, {55, 1, 33, 4, 33, 0, 33, 6, 57, 2}, {57, 2, 33, 4, 33, 0, 33, 6, 59, 3}, {59, 3, 33, 4, 33, 0, 33, 6, 61, 4}, {61, 4, 33, 4, 33, 0, 33, 6, 63, 5}, {63, 5, 33, 4, 33, 0, 33, 6, 65, 6}, {65, 6, 33, 4, 33, 0, 33, 6, 67, 7}, {67, 7, 33, 4, 33, 1, 33, 6, 69, 8}, {69, 8, 33, 4, 33, 2, 33, 6, 71, 9}, {71, 9, 33, 4, 33, 3, 33, 6, 73, 10}, {90, 11, 33, 5, 92, 12, 33, 6, 75, 13}, {75, 13, 33, 4, 33, 0, 33, 6, 76, 14}, {76, 14, 33, 4, 33, 0, 33, 6, 78, 15}, {78, 15, 33, 4, 33, 0, 33, 6, 80, 16}, {80, 16, 33, 4, 33, 0, 33, 6, 81, 17}, {51, 18, 33, 4, 33, 0, 33, 6, 52, 19}, {52, 19, 33, 4, 33, 0, 33, 6, 81, 17}, {52, 19, 33, 5, 92, 12, 33, 6, 80, 16}};
    /**
     * Names indexed by the odd entries of techTree and by the merged-item labels in
     * drawRecordList.
     */
    static String[] buildingNames = {"小草", "灌木", "大树", "茅屋", "木屋", "平房", "公寓", "洋房", "别墅", "城堡", "天空之城", "僵尸", "炸弹", "墓碑", "石像", "金像", "小宝箱", "大宝箱", "小石头", "大石头"};
    static int techScrollY = 0;
    /**
     * Indexed by condition type from GameScreen.taskTypes, parallel to taskTargets.
     */
    static String[] taskDescriptions = {"合成10个茅屋", "合成5个公寓", "合成2个洋房", "达到200000分", "达到400000分", "走完500步", "走完1000步", "合成2个大石头", "使用5个彩虹", "使用5次炸弹"};
    /**
     * Target per condition type; types 3 to 6 compare against score or moves, but isTaskDone only
     * checks a 0/1 flag for them.
     */
    static int[] taskTargets = {10, 5, 2, 200000, 400000, 500, 1000, 2, 5, 5};
    static Vector menuItems;
    static short[] itemRowHeights;
    /**
     * First item-shop row drawn; the shop's key handler keeps it within 4 rows of selectedIndex
     * and at most itemNames.length - 4.
     */
    static int firstVisibleIndex;
    /**
     * Shared by two screens: the item shop uses it as the selected row, the status screen as page
     * 0 or 1. Entering one after the other keeps the last value.
     */
    static int selectedIndex;
    /**
     * Map cursor, a row of mapNodeTable; it only changes through neighbor links, so it stays in
     * 0..9.
     */
    static int mapSelectedIndex;
    static byte lastInputCode;
    /**
     * Wrapped town description, written by onMapKey and drawn by drawMapDetail, so the detail
     * screen needs the map to set it first.
     */
    static String[] popupLines;
    /**
     * Ticks a page of drawWrappedText stays still before sliding to the next page.
     */
    static final short scrollAnimLimit = 50;
    /**
     * First line of the page drawWrappedText shows.
     */
    static byte scrollAnimIndex;
    /**
     * Animation tick of drawWrappedText: negative while a restarted text slides in, 0..50 while a
     * page rests, above 50 while it slides out.
     */
    static short scrollAnimTick;
    static int tabIndex;
    /**
     * Icon frames for the three tab-menu rows; the length also bounds tabIndex.
     */
    static byte[] tabIcons = {6, 7, 8};

    /**
     * Six entries stacked 27 pixels apart from y + 47, each with a dotted separator below; the
     * entry at menuCursor uses image 22, the rest image 21.
     */
    static void drawMainMenu() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(0);
        int iconX = x + 88;
        for (int i = 0; i < menuCellOffsets.length; i++) {
            DrawQueue.addImageCell(i == menuCursor ? 22 : 21, iconX, y + 47 + 27 * i, 2, 6, menuCellOffsets[i] % 2, menuCellOffsets[i] / 2, (byte) 3, (byte) 0, 10000);
            DrawQueue.addDots(iconX - 52, y + 60 + 27 * i, (byte) 0, 12, 13673324, 10000);
        }
        drawPageArrows(true, true);
    }

    /**
     * Key -1 and -2 wrap the cursor; adding cnt - 1 instead of subtracting 1 keeps the modulo
     * positive, so from 0 it goes to (0 + 5) % 6 = 5. Keys -6 and -5 open the chosen entry, and
     * key -7 goes to state 7.
     */
    static void onMainMenuKey(int key) {
        int cnt = menuCellOffsets.length;
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 7);
                break;
            case -6:
            case -5:
                switch (menuCursor) {
                    case 0:
                        // The first entry stays locked with a message while the ITEM_FIRST SMS
                        // count is above 0 and opens state 59 once it reaches 0.
                        if (SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST] > 0) {
                            MainCanvas.showMessage(new String[]{"商城尚未开启！"});
                            break;
                        } else {
                            MainCanvas.setState((byte) 59);
                            break;
                        }
                    case 1:
                        MainCanvas.setState((byte) 13);
                        break;
                    case 2:
                        MainCanvas.setState((byte) 19);
                        break;
                    case 3:
                        MainCanvas.setState((byte) 4);
                        break;
                    case 4:
                        // The help list starts again at its first line each time it is opened from
                        // here.
                        scrollLineIndex = 0;
                        MainCanvas.setState((byte) 5);
                        break;
                    case 5:
                        MainCanvas.startFade((byte) 7, (byte) 11);
                        break;
                }
                break;
            case -1:
                menuCursor = (byte) ((menuCursor + cnt - 1) % cnt);
                break;
            case -2:
                menuCursor = (byte) ((menuCursor + 1) % cnt);
                break;
        }
    }

    /**
     * Same layout as the main menu, but cells come from charMenuOffsets and the highlight follows
     * shopCursor.
     */
    static void drawBuyMenu() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(3);
        int iconX = x + 88;
        for (int i = 0; i < menuCellOffsets.length; i++) {
            DrawQueue.addImageCell(i == shopCursor ? 22 : 21, iconX, y + 47 + 27 * i, 2, 6, charMenuOffsets[i] % 2, charMenuOffsets[i] / 2, (byte) 3, (byte) 0, 10000);
            DrawQueue.addDots(iconX - 52, y + 60 + 27 * i, (byte) 0, 12, 13673324, 10000);
        }
        drawPageArrows(true, true);
    }

    /**
     * Key -7 returns to state 3 after a new game and to state 11 otherwise. A confirm key checks
     * the chosen item in order and opens the pay form only when no check refuses it; keys -1 and
     * -2 wrap shopCursor the same way as the main menu.
     */
    static void onBuyKey(int key) {
        int max = shopItemTypes.length;
        switch (key) {
            case -7:
                MainCanvas.setState(GameScreen.newGame ? (byte) 3 : (byte) 11);
                break;
            case -6:
            case -5:
                byte itemType = shopItemTypes[shopCursor];
                // An SMS count of 0 or below means this feature has already been bought.
                if (SmsPayForm.smsLeft[itemType] <= 0) {
                    MainCanvas.showMessage(new String[]{"此功能已开启！"});
                    return;
                } else if (itemType == SmsPayForm.ITEM_SIXTH && GameScreen.slotCount >= 4) {
                    MainCanvas.showMessage(new String[]{"仓库数已达上限！"});
                    return;
                } else if (itemType == SmsPayForm.ITEM_FIFTH) {
                    int i;
                    // Stops at the first zero entry, so i counts the leading non-zero
                    // achievements: {2,2,1,0,...} gives 3, and only i == 6 refuses the town-unlock
                    // item.
                    for (i = 0; i < GameScreen.achievements.length && GameScreen.achievements[i] != 0; i++) {
                    }
                    if (i == 6) {
                        MainCanvas.showMessage(new String[]{"全部小镇已开启！"});
                        return;
                    }
                }
                MainCanvas.instance.payForm.openPayForm(itemType);
                break;
            case -1:
                shopCursor = (shopCursor + max - 1) % max;
                break;
            case -2:
                shopCursor = (shopCursor + 1) % max;
                break;
        }
    }

    /**
     * Draws a 4-pixel-wide bar with a top cap, a flipped bottom cap, a filled track and a thumb;
     * it returns at once when max is 0 or less, so content that fits draws no bar and the division
     * below never sees 0.
     */
    static void drawScrollBar(int x, int y, int value, int max, int height, int layer) {
        if (max <= 0) {
            return;
        }
        final int thickness = 9;
        DrawQueue.addImageRegion(18, x, y, 0, 0, 4, thickness, (byte) 20, (byte) 0, layer);
        DrawQueue.addImageRegion(18, x, y + height - thickness, 0, 0, 4, thickness, (byte) 20, (byte) 2, layer);
        int fill = height - thickness * 2;
        DrawQueue.addFilledRect(x, y + thickness, 4, fill, 6833705, (byte) 20, layer);
        // Thumb top as a share of height - 17, plus 4: with height 161, value 3 and max 12 it is
        // 144 * 3 / 12 + 4 = 40; at value == max it lands 13 pixels above the bottom.
        int pos = (height - 17) * value / max + 4;
        DrawQueue.addImageRegion(18, x, y + pos, 4, 0, 4, thickness, (byte) 20, (byte) 0, layer);
    }

    /**
     * Besides the message, leaves ITEM_FOURTH as MainCanvas.pendingPayItem for later use by
     * MainCanvas.
     */
    static void showNotEnoughMoney() {
        MainCanvas.showMessage(new String[]{"金钱不足！"});
        MainCanvas.pendingPayItem = SmsPayForm.ITEM_FOURTH;
    }

    static void drawOptionsScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(8);
        DrawQueue.addImageRegion(4, x + 54, y + 130, 66, 0, 66, 59, (byte) 36, (byte) 0, 10000);
        // Volume is divided by 14 before scaling, so the bar grows in 9-pixel steps: volume 100
        // gives 7 * 9 = 63 pixels, volume 50 gives 27.
        DrawQueue.addImageRegion(4, x + 56, y + 130, 2, 0, MusicPlayer.volume / 14 * 9, 59, (byte) 36, (byte) 0, 10000);
        // Alternates 0 and 1 every two frames so both side arrows blink together.
        int active = (MainCanvas.frameCounter / 2) % 2;
        DrawQueue.addImageCell(19, x + 88 - 50, y + 110, 2, 1, active, 0, (byte) 3, (byte) 0, 10000);
        DrawQueue.addImageCell(19, x + 88 + 50, y + 110, 2, 1, active, 0, (byte) 3, (byte) 1, 10000);
        drawPageArrows(false, true);
    }

    /**
     * Key -7 returns to the previous state; keys -3 and -4 move the volume one of eight steps down
     * or up.
     */
    static void onSliderKey(int key) {
        int volume = MusicPlayer.volume;
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -3:
            case -4:
                // volume / 14 gives the current step 0..7, which is moved by one and turned back
                // into a percent by * 100 / 7, then clamped to 0..100. Volume 42 is step 3, and
                // key -4 makes 400 / 7 = 57; key -3 from 0 gives -14, clamped to 0.
                MusicPlayer.setVolume(Math.max(Math.min(100 * (volume / 14 + (key == -3 ? -1 : 1)) / 7, 100), 0));
                break;
        }
    }

    /**
     * Draws four rows from firstVisibleIndex, each with icon, name and price, highlighting
     * selectedIndex; firstVisibleIndex + 3 must stay below itemNames.length, which onItemShopKey
     * keeps.
     */
    static void drawItemShop() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(1);
        DrawQueue.addFilledRoundRect(x + 9, y + 37, 145, 163, 8, 8, 14994304, (byte) 20, 10000);
        for (int i = 0; i < 4; i++) {
            int index = firstVisibleIndex + i;
            if (index == selectedIndex) {
                DrawQueue.addFilledRect(x + 9, y + 41 + 38 * i, 145, 36, 13931075, (byte) 20, 10000);
            }
            DrawQueue.addDots(x + 14, y + 77 + 38 * i, (byte) 0, 15, 13673324, 10000);
            DrawQueue.addImage(itemTable[index][2], x + 32, y + 59 + 38 * i, (byte) 3, (byte) 0, 10000);
            DrawQueue.addText(itemNames[index], x + 52, y + 63 + 38 * i, 4662022, (byte) 36, 10000);
            DrawQueue.addImage(10, x + 86, y + 60 + 38 * i, (byte) 20, (byte) 0, 10000);
            DrawQueue.addImage(10, x + 110, y + 60 + 38 * i, (byte) 20, (byte) 1, 10000);
            DrawQueue.addImage(17, x + 85, y + 59 + 38 * i, (byte) 20, (byte) 0, 10000);
            DrawQueue.addNumberStrip(itemTable[index][3], 29, x + 125, y + 68 + 38 * i, 10, 0, (byte) 3, 10000);
        }
        int maxCount = itemNames.length;
        // When the ITEM_SECOND count is 0 or below, row 0 is skipped by navigation, so the scroll
        // bar range starts at row 1.
        int offset = SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0 ? 0 : 1;
        drawScrollBar(x + 161, y + 38, selectedIndex - offset, maxCount - 1 - offset, 161, 10000);
        drawPageArrows(true, true);
        // The confirmation popup goes on layer 12000 so it is drawn over the window, centered at x
        // + 88, y + 104.
        if (purchaseConfirmPending) {
            x += 88;
            y += 104;
            DrawQueue.addImage(8, x + 8, y, (byte) 10, (byte) 0, 12000);
            DrawQueue.addImage(8, x - 8, y, (byte) 6, (byte) 1, 12000);
            DrawQueue.addText("确认购买？", x, y, 4662022, (byte) 3, 12000);
        }
    }

    /**
     * Runs in one of two modes depending on purchaseConfirmPending; offset is 1 when row 0 is
     * hidden, the same rule drawItemShop uses.
     */
    static void onItemShopKey(int key) {
        int max = itemNames.length;
        int offset = SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0 ? 0 : 1;
        if (purchaseConfirmPending) {
            switch (key) {
                case -7:
                    purchaseConfirmPending = false;
                    break;
                // A confirm key applies the purchase; coins were checked when the popup opened and
                // are not checked again here.
                case -6:
                case -5:
                    purchaseConfirmPending = false;
                    switch (selectedIndex) {
                        case 0:
                            // Row 0 buys 200 steps instead of an item.
                            GameScreen.steps += 200;
                            break;
                        case 12:
                            // Rows 12 and 13 start a fade and record the sale under counters 11
                            // and 12 instead of placing an item.
                            GameScreen.retry = true;
                            StatTracker.recordSell(-1, 11);
                            MainCanvas.startFade((byte) 6, (byte) 7);
                            break;
                        case 13:
                            MainCanvas.startFade((byte) 10, (byte) 7);
                            StatTracker.recordSell(-1, 12);
                            break;
                        default:
                            // The slot's old content is kept in heldTile before it is
                            // overwritten with the bought item.
                            GameScreen.heldTile = GameScreen.slots[GameScreen.selectedSlot];
                            GameScreen.slots[GameScreen.selectedSlot] = new StatTracker(itemTable[selectedIndex][0], itemTable[selectedIndex][1]);
                            StatTracker.recordSell(itemTable[selectedIndex][0], itemTable[selectedIndex][1]);
                            break;
                    }
                    // A tile still being carried goes back to its board cell before the bought
                    // item is applied at the cursor.
                    if (GameScreen.carried != null) {
                        GameScreen.board[GameScreen.carryRow][GameScreen.carryCol] = GameScreen.carried;
                        GameScreen.carried = null;
                    }
                    // Every branch, special rows included, costs the row's price and adds the same
                    // amount to progress before both records are saved.
                    GameScreen.coins -= itemTable[selectedIndex][3];
                    GameScreen.progress += itemTable[selectedIndex][3];
                    RecordStorage.saveRecord(1);
                    RecordStorage.saveRecord(GameScreen.worldIndex + 2);
                    GameScreen.instance.applyTile(GameScreen.slots[GameScreen.selectedSlot], GameScreen.cursorRow, GameScreen.cursorCol);
                    MainCanvas.setState((byte) 7);
                    break;
            }
        } else {
            switch (key) {
                case -7:
                    MainCanvas.setState((byte) 7);
                    break;
                case -6:
                case -5:
                    // Buying steps is refused once the step count reaches 30000.
                    if (selectedIndex == 0 && GameScreen.steps >= 30000) {
                        MainCanvas.showMessage(new String[]{"暂时不能购买"});
                        break;
                    }
                    if (GameScreen.coins >= itemTable[selectedIndex][3]) {
                        purchaseConfirmPending = true;
                        break;
                    }
                    showNotEnoughMoney();
                    break;
                case -4:
                    // Pages forward four rows while keeping the selected row's place in the
                    // window. With 14 rows, first 8 and selected 9: selected = min(13, 14 + 1 - 4)
                    // = 11 and first = min(12, 10) = 10, so the selection stays one row below the
                    // top.
                    selectedIndex = Math.min(selectedIndex + 4, max + selectedIndex - firstVisibleIndex - 4);
                    firstVisibleIndex = Math.min(firstVisibleIndex + 4, max - 4);
                    break;
                case -3:
                    System.out.println(new StringBuffer().append("itemIndex - itemFirst===").append(selectedIndex - firstVisibleIndex).toString());
                    // Pages back four rows, keeping the relative row and not going above offset.
                    // With offset 1, first 3 and selected 5: selected = max(1, 2 + 1) = 3 and
                    // first = max(-1, 1) = 1.
                    selectedIndex = Math.max(selectedIndex - 4, selectedIndex - firstVisibleIndex + offset);
                    firstVisibleIndex = Math.max(firstVisibleIndex - 4, offset);
                    break;
                case -1:
                    // Key -1 wraps from the first visible row (offset) to the last row, then first
                    // is pulled so the selection lies inside the four shown rows: selected 13 with
                    // first 1 gives max(min(13, 1), 10) = 10.
                    selectedIndex = selectedIndex <= offset ? max - 1 : selectedIndex - 1;
                    firstVisibleIndex = Math.max(Math.min(selectedIndex, firstVisibleIndex), selectedIndex - 3);
                    break;
                case -2:
                    // Key -2 wraps from the last row back to offset, with the same window
                    // adjustment.
                    selectedIndex = selectedIndex >= max - 1 ? offset : selectedIndex + 1;
                    firstVisibleIndex = Math.max(Math.min(selectedIndex, firstVisibleIndex), selectedIndex - 3);
                    break;
            }
        }
    }

    /**
     * Draws the map background, every node, the leaves and the counters on top; it also performs
     * pending town unlocks one per frame.
     */
    static void drawMapNodes() {
        int x = DrawQueue.cameraX;
        int y = DrawQueue.cameraY;
        DrawQueue.addImage(0, x, y, (byte) 20, (byte) 0, 0);
        for (int i = 0; i < mapNodeTable.length; i++) {
            boolean active = i == mapSelectedIndex;
            if (i <= 6) {
                // Node 6 is always open; nodes 0..5 are open when their achievement is 2. The
                // selected open node bounces one pixel every 8 frames, moving town and label in
                // opposite directions.
                if (i == 6 || GameScreen.achievements[i] == 2) {
                    int bounce = active ? (MainCanvas.frameCounter / 8) % 2 : 0;
                    DrawQueue.addImageCell(39 + i, x + mapNodeTable[i][0], y + mapNodeTable[i][1] + bounce + 15, 2, 1, active ? 1 : 0, 0, (byte) 33, (byte) 0, 1000);
                    DrawQueue.addImageCell(active ? 47 : 46, x + mapNodeTable[i][0], y + mapNodeTable[i][1] - 30 - bounce, 1, 7, 0, mapNodeTable[i][6], (byte) 3, (byte) 0, 2000);
                } else {
                    // A locked town uses image 38 with the frames swapped, so the selected locked
                    // node shows frame 0.
                    DrawQueue.addImageCell(38, x + mapNodeTable[i][0], y + mapNodeTable[i][1], 2, 1, active ? 0 : 1, 0, (byte) 3, (byte) 0, 1000);
                    DrawQueue.addImageCell(active ? 47 : 46, x + mapNodeTable[i][0], y + mapNodeTable[i][1] - 20, 1, 7, 0, mapNodeTable[i][6], (byte) 3, (byte) 0, 2000);
                }
            } else {
                // Nodes 7 and up use a four-frame sheet, picking the frame from column 6.
                DrawQueue.addImageCell(active ? 37 : 36, x + mapNodeTable[i][0], y + mapNodeTable[i][1], 4, 1, mapNodeTable[i][6], 0, (byte) 3, (byte) 0, 10000);
            }
        }
        GameScreen.drawLeaves();
        int gap = 0;
        // The step counter panel is shown only while ITEM_SECOND has an SMS count left, and then
        // shifts the coin panel 77 pixels right.
        if (SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0) {
            DrawQueue.addImageRegion(5, x + 2, y + 2, 0, 0, 40, 21, (byte) 20, (byte) 0, 10000);
            DrawQueue.addImageRegion(5, x + 42, y + 2, 0, 0, 35, 21, (byte) 20, (byte) 1, 10000);
            DrawQueue.addImageCell(24, x + 66, y + 12, 2, 1, 0, 0, (byte) 3, (byte) 0, 10000);
            DrawQueue.addNumberStrip(GameScreen.steps, 25, x + 60, y + 12, 10, 1, (byte) 10, 10000);
            gap = 77;
        }
        DrawQueue.addImageRegion(5, x + gap + 2, y + 2, 0, 0, 40, 21, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImageRegion(5, x + gap + 42, y + 2, 0, 0, 35, 21, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(17, x + gap + 5, y + 3, (byte) 20, (byte) 0, 10000);
        DrawQueue.addNumberStrip(GameScreen.coins, 25, x + gap + 71, y + 12, 10, 1, (byte) 10, 10000);
        if (newTownUnlockPending) {
            int i;
            // Promotes only the first entry equal to 1, shows its town name and saves record 1;
            // the flag stays set so the next frame handles the next one.
            for (i = 0; i < GameScreen.achievements.length; i++) {
                if (GameScreen.achievements[i] == 1) {
                    GameScreen.achievements[i] = 2;
                    MainCanvas.showMessage(new String[]{"新小镇开启：", townNames[i]});
                    RecordStorage.saveRecord(1);
                    break;
                }
            }
            if (i == GameScreen.achievements.length) {
                newTownUnlockPending = false;
            } else {
                return;
            }
        }
    }

    /**
     * Key -7 fades out of the map. A confirm key opens shop, state 19 or state 12 for nodes 7 to
     * 9, or the description for a town; keys -1 to -4 follow the neighbor column in mapNodeTable.
     */
    static void onMapKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.startFade((byte) 5, (byte) 2);
                break;
            case -6:
            case -5:
                switch (mapSelectedIndex) {
                    case 7:
                        if (SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST] > 0) {
                            MainCanvas.showMessage(new String[]{"商城尚未开启！"});
                            break;
                        } else {
                            MainCanvas.setState((byte) 59);
                            break;
                        }
                    case 8:
                        MainCanvas.setState((byte) 19);
                        break;
                    case 9:
                        MainCanvas.setState((byte) 12);
                        break;
                    default:
                        String desc = townDescriptions[mapSelectedIndex];
                        // Open towns drop the text after the first newline, so only locked towns
                        // show their unlock condition.
                        if (mapSelectedIndex == 6 || GameScreen.achievements[mapSelectedIndex] == 2) {
                            desc = desc.substring(0, desc.indexOf("\n"));
                        }
                        popupLines = DrawQueue.wrapText(desc, 162, 'A');
                        MainCanvas.setState((byte) 16);
                        break;
                }
                break;
            case -1:
                // A -1 link leaves the cursor where it is.
                if (mapNodeTable[mapSelectedIndex][2] != -1) {
                    mapSelectedIndex = mapNodeTable[mapSelectedIndex][2];
                }
                break;
            case -2:
                if (mapNodeTable[mapSelectedIndex][3] != -1) {
                    mapSelectedIndex = mapNodeTable[mapSelectedIndex][3];
                }
                break;
            case -3:
                if (mapNodeTable[mapSelectedIndex][4] != -1) {
                    mapSelectedIndex = mapNodeTable[mapSelectedIndex][4];
                }
                break;
            case -4:
                if (mapNodeTable[mapSelectedIndex][5] != -1) {
                    mapSelectedIndex = mapNodeTable[mapSelectedIndex][5];
                }
                break;
        }
    }

    /**
     * Draws the description popup for mapSelectedIndex using popupLines, which onMapKey must have
     * filled first.
     */
    static void drawMapDetail() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        DrawQueue.addImage(1, x, y, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(1, x + 88, y, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(1, x, y + 89, (byte) 20, (byte) 2, 10000);
        DrawQueue.addImage(1, x + 88, y + 89, (byte) 20, (byte) 3, 10000);
        DrawQueue.addImageCell(47, x + 8, y + 10, 1, 7, 0, mapNodeTable[mapSelectedIndex][6], (byte) 20, (byte) 0, 10000);
        DrawQueue.addDots(x + 5, y + 32, (byte) 0, 18, 13673324, 10000);
        DrawQueue.addFilledRoundRect(x + 7, y + 37, 163, 101, 8, 8, 2954756, (byte) 20, 10000);
        DrawQueue.addTextLines(popupLines, x + 8, y + 40, 0, popupLines.length, 19, (byte) 20, 10000);
        DrawQueue.addDots(x + 5, y + 141, (byte) 0, 18, 13673324, 10000);
        DrawQueue.addFilledRoundRect(x + 7, y + 146, 163, 25, 8, 8, 14994304, (byte) 20, 10000);
        DrawQueue.addImageCell(23, x + 10, y + 150, 1, 3, 0, 2, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 85, y + 150, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 125, y + 150, (byte) 20, (byte) 1, 10000);
        // Best scores exist only for towns 0..5, so node 6 shows none.
        if (mapSelectedIndex < 6) {
            DrawQueue.addNumberStrip(GameScreen.bestScores[mapSelectedIndex], 29, x + 125, y + 153, 10, 0, (byte) 17, 10000);
        }
        // The left arrow shows only when the town can be entered.
        drawPageArrows(mapSelectedIndex == 6 || GameScreen.achievements[mapSelectedIndex] == 2, true);
    }

    /**
     * Key -7 returns to state 11; a confirm key starts node 6 at once, and starts an open town
     * unless it has no bonus turns and ITEM_FIRST still has an SMS count, in which case the pay
     * form opens instead. Locked towns ignore it.
     */
    static void onMapDetailKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 11);
                break;
            case -6:
            case -5:
                if (mapSelectedIndex == 6) {
                    GameScreen.worldIndex = (byte) mapSelectedIndex;
                    MainCanvas.startFade((byte) 6, (byte) 7);
                } else if (GameScreen.achievements[mapSelectedIndex] == 2) {
                    if (GameScreen.bonusTurns <= 0 && SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST] > 0) {
                        MainCanvas.instance.payForm.openPayForm(SmsPayForm.ITEM_FIRST);
                    } else {
                        GameScreen.worldIndex = (byte) mapSelectedIndex;
                        MainCanvas.startFade((byte) 6, (byte) 7);
                    }
                }
        }
    }

    /**
     * Shows score, bonus tier, move count, a page of three coin bonuses chosen by selectedIndex,
     * the bonus total and bonus level.
     */
    static void drawStatusScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + 10;
        DrawQueue.addImage(8, x, y, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(8, x + 88, y, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(1, x, y + 46, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(1, x + 88, y + 46, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImageRegion(1, x, y + 135, 0, 3, 88, 43, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImageRegion(1, x + 88, y + 135, 0, 3, 88, 43, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(1, x, y + 188, (byte) 20, (byte) 2, 10000);
        DrawQueue.addImage(1, x + 88, y + 188, (byte) 20, (byte) 3, 10000);
        DrawQueue.addImageCell(20, x + 3, y + 1, 2, 5, 1, 3, (byte) 20, (byte) 0, 10000);
        DrawQueue.addNumberStrip(GameScreen.score, 29, x + 172, y + 30, 10, 0, (byte) 24, 10000);
        // The image before the score moves left 8 pixels per digit so it stays next to the number:
        // a 5-digit score puts it at x + 128.
        int scoreDigits = MathUtil.digitCount(GameScreen.score);
        DrawQueue.addImage(28, x + 168 - scoreDigits * 8, y + 27, (byte) 24, (byte) 0, 10000);
        DrawQueue.addImageRegion(13, x + 4, y + 50, 0, 0, 64, 23, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(9, x + 110, y + 50, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(9, x + 141, y + 50, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(26, x + 135, y + 62, (byte) 3, (byte) 0, 10000);
        DrawQueue.addNumberStrip(GameScreen.bonusTier, 27, x + 153, y + 62, 10, 0, (byte) 3, 10000);
        DrawQueue.addDots(x + 5, y + 74, (byte) 0, 18, 13673324, 10000);
        DrawQueue.addImageRegion(13, x + 4, y + 77, 0, 23, 36, 23, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(9, x + 110, y + 77, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(9, x + 141, y + 77, (byte) 20, (byte) 1, 10000);
        DrawQueue.addNumberStrip(GameScreen.moveCount, 29, x + 141, y + 89, 10, 0, (byte) 3, 10000);
        DrawQueue.addDots(x + 5, y + 101, (byte) 0, 18, 13673324, 10000);
        DrawQueue.addImage(15, x + 4, y + 105, (byte) 20, (byte) 0, 10000);
        DrawQueue.addFilledRoundRect(x + 5, y + 130, 152, 76, 8, 8, 2954756, (byte) 20, 10000);
        for (int i = 0; i < 3; i++) {
            int iconX = x + 33 + 48 * i;
            // Page selectedIndex shows bonuses i + 3 * selectedIndex; their images step by 2 from
            // 63 and their values start at coinBonuses index 2.
            DrawQueue.addImage(63 + 2 * (i + selectedIndex * 3), iconX, y + 205, (byte) 33, (byte) 0, 10000);
            DrawQueue.addImageRegion(10, iconX, y + 132, 0, 0, 20, 17, (byte) 24, (byte) 0, 10000);
            DrawQueue.addImageRegion(10, iconX, y + 132, 0, 0, 20, 17, (byte) 20, (byte) 1, 10000);
            short bonusValue = GameScreen.coinBonuses[i + selectedIndex * 3 + 2];
            int digits = MathUtil.digitCount(bonusValue);
            // Width of number plus 9-pixel coin, used to center both under the icon: a value of
            // 150 gives 33, so the coin sits at iconX - 16 and the digits at iconX - 7.
            int coinWidth = digits * 8 + 9;
            DrawQueue.addNumberStrip(bonusValue, 29, iconX - coinWidth / 2 + 9, y + 135, 10, 0, (byte) 20, 10000);
            DrawQueue.addImage(11, iconX - coinWidth / 2, y + 136, (byte) 20, (byte) 0, 10000);
        }
        // Max 1 makes the thumb sit at the top on page 0 and at the bottom on page 1.
        drawScrollBar(x + 163, y + 130, selectedIndex, 1, 75, 10000);
        DrawQueue.addDots(x + 5, y + 209, (byte) 0, 18, 13673324, 10000);
        DrawQueue.addFilledRoundRect(x + 6, y + 214, 163, 58, 8, 8, 14994304, (byte) 20, 10000);
        DrawQueue.addImageCell(23, x + 11, y + 218, 1, 3, 0, 0, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 85, y + 219, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 125, y + 219, (byte) 20, (byte) 1, 10000);
        DrawQueue.addImage(17, x + 87, y + 218, (byte) 20, (byte) 0, 10000);
        DrawQueue.addNumberStrip(GameScreen.bonusTotal, 29, x + 133, y + 227, 10, 0, (byte) 3, 10000);
        DrawQueue.addImageCell(23, x + 11, y + 240, 1, 3, 0, 1, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImageCell(30, x + 125, y + 252, 5, 1, GameScreen.bonusLevel, 0, (byte) 3, (byte) 0, 10000);
        drawPageArrows(true, true);
    }

    /**
     * Keys -7, -6 and -5 all fade to state 11; keys -1 and -2 pick bonus page 0 or 1.
     */
    static void onStatusKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                MainCanvas.startFade((byte) 7, (byte) 11);
                break;
            case -1:
                selectedIndex = 0;
                break;
            case -2:
                selectedIndex = 1;
                break;
        }
    }

    /**
     * Lays out the record list from y downward and returns its height; colX is the running
     * baseline, not a column. Each section adds a heading, a dotted line and 5 pixels, then 20
     * pixels per entry.
     */
    static int drawRecordList(int x, int y, int layer) {
        int startY = y;
        int lineHeight = 20;
        int highlighted = 10;
        int colX = y + lineHeight / 2;
        DrawQueue.addOutlinedText("最高分", x, colX, 16767575, 8077571, (byte) 6, 10000);
        DrawQueue.addNumberStrip(GameScreen.topScore, 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        DrawQueue.addDots(x, colX + highlighted + 1, (byte) 0, 15, 13673324, 10000);
        colX += highlighted + lineHeight;
        DrawQueue.addOutlinedText("投放", x, colX, 16767575, 8077571, (byte) 6, 10000);
        DrawQueue.addDots(x, colX + highlighted + 1, (byte) 0, 15, 13673324, 10000);
        colX += 5;
        // Maps each StatTracker counter to its label index; each table needs at least as many
        // entries as the counter array it labels.
        byte[] placedNames = {3, 4, 5, 6, 7, 1, 10, 2};
        for (int i = 0; i < StatTracker.buildCounts.length; i++) {
            colX += lineHeight;
            DrawQueue.addText(itemNames[placedNames[i]], x, colX, 15720599, (byte) 6, 10000);
            DrawQueue.addNumberStrip(StatTracker.buildCounts[i], 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        }
        colX += highlighted + lineHeight;
        DrawQueue.addOutlinedText("合成", x, colX, 16767575, 8077571, (byte) 6, 10000);
        DrawQueue.addDots(x, colX + highlighted + 1, (byte) 0, 15, 13673324, 10000);
        colX += 5;
        byte[] mergedNames = {3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 19};
        for (int i = 0; i < StatTracker.totalCounts.length; i++) {
            colX += lineHeight;
            DrawQueue.addText(buildingNames[mergedNames[i]], x, colX, 15720599, (byte) 6, 10000);
            DrawQueue.addNumberStrip(StatTracker.totalCounts[i], 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        }
        colX += highlighted + lineHeight;
        DrawQueue.addOutlinedText("购买", x, colX, 16767575, 8077571, (byte) 6, 10000);
        DrawQueue.addDots(x, colX + highlighted + 1, (byte) 0, 15, 13673324, 10000);
        colX += 5;
        byte[] boughtNames = {3, 4, 5, 6, 7, 8, 9, 1, 10, 2, 11, 12, 13};
        for (int i = 0; i < StatTracker.sellCounts.length; i++) {
            colX += lineHeight;
            DrawQueue.addText(itemNames[boughtNames[i]], x, colX, 15720599, (byte) 6, 10000);
            DrawQueue.addNumberStrip(StatTracker.sellCounts[i], 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        }
        colX += highlighted + lineHeight;
        DrawQueue.addOutlinedText("消灭", x, colX, 16767575, 8077571, (byte) 6, 10000);
        DrawQueue.addDots(x, colX + highlighted + 1, (byte) 0, 15, 13673324, 10000);
        colX += 5;
        colX += lineHeight;
        DrawQueue.addText("僵尸", x, colX, 15720599, (byte) 6, 10000);
        DrawQueue.addNumberStrip(StatTracker.zombiesCaught, 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        colX += lineHeight;
        DrawQueue.addText("飞天僵尸", x, colX, 15720599, (byte) 6, 10000);
        DrawQueue.addNumberStrip(StatTracker.flyersCaught, 29, x + 130, colX, 10, 0, (byte) 10, 10000);
        // Height from the top to one line below the last baseline, used by drawRecordScreen to
        // clamp scrolling.
        return colX - startY + lineHeight;
    }

    /**
     * Draws the list clipped to a 160 x 170 area, shifted up by listScrollY, then restores the
     * full 240 x 320 clip before drawing anything else.
     */
    static void drawRecordScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(2);
        final int contentTop = y + 35;
        final int contentHeight = 170;
        DrawQueue.addClip(x, contentTop, 160, contentHeight, 10000);
        int contentBottom = drawRecordList(x + 15, contentTop - listScrollY, 10000);
        DrawQueue.addClip(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, 10000);
        // ±1 moves 8 pixels every frame while set; ±2 jumps a whole 170-pixel page and is cleared
        // so it happens once.
        if (Math.abs(scrollDirection) == 1) {
            listScrollY += scrollDirection * 8;
        } else if (scrollDirection > 0) {
            listScrollY += contentHeight;
            scrollDirection = 0;
        } else if (scrollDirection < 0) {
            listScrollY -= contentHeight;
            scrollDirection = 0;
        }
        listScrollY = Math.min(listScrollY, contentBottom - contentHeight);
        // The max runs after the min, so a list shorter than the window stays at 0.
        listScrollY = Math.max(listScrollY, 0);
        drawScrollBar(x + 160, y + 38, listScrollY, contentBottom - contentHeight, 160, 10000);
        drawPageArrows(false, true);
    }

    /**
     * Key -7 returns to the previous state; keys -1 and -2 scroll steadily back or forward, and
     * keys -3 and -4 request one page back or forward.
     */
    static void onRecordScreenKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -1:
                scrollDirection = -1;
                break;
            case -2:
                scrollDirection = 1;
                break;
            case -4:
                scrollDirection = 2;
                break;
            case -3:
                scrollDirection = -2;
                break;
        }
    }

    /**
     * lineX centers the 148-pixel text column in the 176-pixel window: x + 88 - 74.
     */
    static void drawHelpScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(4);
        final int lineHeight = 20;
        int width = 148;
        int visibleHeight = 160;
        int lineX = x + 88 - width / 2;
        int lineY = y + 38;
        drawScrollableList(helpLines, lineX, lineY, width, visibleHeight, lineHeight, 10000);
        drawPageArrows(false, true);
    }

    /**
     * Ignored while a line is half scrolled, so scrollLineIndex only changes on whole lines. Key
     * -1 sets +1, which makes drawScrollableList reveal earlier lines, and key -2 sets -1.
     */
    static void onListScrollKey(int key) {
        if (scrollPixelOffset != 0) {
            return;
        }
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -1:
                scrollDirection = 1;
                break;
            case -2:
                scrollDirection = -1;
                break;
            case -4:
                // Pages by 8 lines, the count shown in 160 pixels at 20 per line, clamped to the
                // last full page and then to 0 for short lists.
                scrollLineIndex = (short) Math.min((MainCanvas.lastState == 5 ? helpLines.length : aboutLines.length) - 8, scrollLineIndex + 8);
                scrollLineIndex = (short) Math.max(scrollLineIndex, 0);
                break;
            case -3:
                scrollLineIndex = (short) Math.max(scrollLineIndex - 8, 0);
                break;
        }
    }

    /**
     * Stops the steady scrolling that ±1 requests keep going.
     */
    static void resetScrollDirection() {
        scrollDirection = 0;
    }

    /**
     * Draws the lines at scrollLineIndex shifted by scrollPixelOffset and advances the animation
     * by one frame; a positive offset draws one earlier line above, a negative one draws one more
     * line below.
     */
    static void drawScrollableList(String[] items, int x, int y, int width, int visibleHeight, int lineHeight, int layer) {
        int visibleLines = visibleHeight / lineHeight;
        DrawQueue.addClip(x, y, width, visibleHeight, layer);
        if (scrollPixelOffset > 0) {
            DrawQueue.addTextLines(items, x, y + scrollPixelOffset - lineHeight, scrollLineIndex - 1, visibleLines + 1, lineHeight, (byte) 20, layer);
        } else if (scrollPixelOffset < 0) {
            DrawQueue.addTextLines(items, x, y + scrollPixelOffset, scrollLineIndex, visibleLines + 1, lineHeight, (byte) 20, layer);
        } else {
            DrawQueue.addTextLines(items, x, y, scrollLineIndex, visibleLines, lineHeight, (byte) 20, layer);
        }
        DrawQueue.addClip(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, layer);
        // Scroll position in pixels for the bar, which ranges over (lines - visible) * lineHeight.
        int panelOffset = scrollLineIndex * lineHeight - scrollPixelOffset;
        int totalOffset = (items.length - visibleLines) * lineHeight;
        drawScrollBar(x + width, y, panelOffset, totalOffset, visibleHeight, layer);
        // When no direction is requested but a line is half done, it keeps going the way the
        // offset points so it always ends on a whole line.
        if (scrollDirection != 0 || scrollPixelOffset != 0) {
            int step = lineHeight / 3;
            byte delta = scrollDirection != 0 ? scrollDirection : (byte) (scrollPixelOffset > 0 ? 1 : -1);
            // lineHeight / 3 pixels per frame plus one extra pixel for the first lineHeight % 3
            // frames, so a 20-pixel line takes 3 frames: 0 to -7, -14, then -20.
            scrollPixelOffset += Math.abs(scrollPixelOffset / step) < lineHeight % 3 ? delta : 0;
            scrollPixelOffset += delta * step;
            // A full line of movement shifts scrollLineIndex and returns the offset to 0.
            if (Math.abs(scrollPixelOffset) == lineHeight) {
                scrollLineIndex += scrollPixelOffset > 0 ? -1 : 1;
                scrollPixelOffset = 0;
            }
        }
        // Stops movement past the first line or past the last full page.
        if ((scrollLineIndex == 0 && scrollPixelOffset > 0) || (scrollLineIndex >= items.length - visibleLines && scrollPixelOffset < 0)) {
            scrollPixelOffset = 0;
        }
        atScrollEnd = scrollLineIndex >= items.length - visibleLines;
    }

    /**
     * Same layout as the help screen, drawing aboutLines.
     */
    static void drawAboutScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(6);
        final int lineHeight = 20;
        int width = 148;
        int visibleHeight = 160;
        int lineX = x + 88 - width / 2;
        int lineY = y + 38;
        drawScrollableList(aboutLines, lineX, lineY, width, visibleHeight, lineHeight, 10000);
        drawPageArrows(false, true);
    }

    static void onAboutKey(int key) {
        onListScrollKey(key);
    }

    /**
     * Draws every row and returns the total height. Even entries are images and odd entries either
     * a name index or, after image 33, a frame of that seven-frame connector. Row height is the
     * tallest image in the row plus 25 pixels of gap.
     */
    static int drawTechTree(int x, int y, int layer) {
        int totalHeight = 0;
        for (int row = 0; row < techTree.length; row++) {
            int rowHeight = 0;
            int cellX = 10;
            for (int i = 0; i < techTree[row].length; i += 2) {
                rowHeight = Math.max(rowHeight, DrawQueue.imageHeight(techTree[row][i]));
            }
            for (int i = 0; i < techTree[row].length; i += 2) {
                byte image = techTree[row][i];
                if (image != 33) {
                    // Items take 40-pixel cells, 30 for image 92, and connectors 16, starting 10
                    // pixels in: row 0 spans 10 + 40 + 16 * 3 + 40 = 138 pixels.
                    int cellWidth = image == 92 ? 30 : 40;
                    DrawQueue.addImage(image, x + cellX + cellWidth / 2, y + rowHeight, (byte) 33, (byte) 0, layer);
                    DrawQueue.addText(buildingNames[techTree[row][i + 1]], x + cellX + cellWidth / 2, y + rowHeight, 15720599, (byte) 17, layer);
                    cellX += cellWidth;
                } else {
                    DrawQueue.addImageCell(image, x + cellX, y + rowHeight / 2, 7, 1, techTree[row][i + 1], 0, (byte) 6, (byte) 0, layer);
                    cellX += 16;
                }
            }
            y += rowHeight + 25;
            totalHeight += rowHeight + 25;
        }
        return totalHeight;
    }

    /**
     * Same scrolling scheme as drawRecordScreen with the window top at y + 34 and a 170-pixel
     * page.
     */
    static void drawTechTreeScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(9);
        DrawQueue.addClip(x, y + 34, 160, 170, 10000);
        int contentHeight = drawTechTree(x, y + 34 - techScrollY, 10000);
        DrawQueue.addClip(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, 10000);
        if (Math.abs(scrollDirection) == 1) {
            techScrollY += scrollDirection * 8;
        } else if (scrollDirection != 0) {
            techScrollY += scrollDirection > 0 ? 170 : -170;
            scrollDirection = 0;
        }
        techScrollY = Math.min(techScrollY, contentHeight - 170);
        techScrollY = Math.max(techScrollY, 0);
        drawScrollBar(x + 165, y + 38, techScrollY, contentHeight - 170, 160, 10000);
        drawPageArrows(false, true);
    }

    /**
     * Key -7 returns to the previous state; keys -1 and -2 set steady scrolling back or forward,
     * and keys -3 and -4 request one page jump.
     */
    static void onTechTreeKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -4:
                scrollDirection = 2;
                break;
            case -3:
                scrollDirection = -2;
                break;
            case -2:
                scrollDirection = 1;
                break;
            case -1:
                scrollDirection = -1;
                break;
        }
    }

    /**
     * Draws the three current tasks in 54-pixel boxes; a task that is not done shows progress
     * against its target, and a done task, or every task once GameScreen.tasksComplete is set,
     * shows image 16.
     */
    static void drawTaskScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        drawTabIndicator(5);
        for (int i = 0; i < 3; i++) {
            DrawQueue.addFilledRoundRect(x + 12, y + 42 + 54 * i, 150, 45, 8, 8, 14994304, (byte) 20, 10000);
            byte conditionType = GameScreen.taskTypes[i];
            DrawQueue.addText(new StringBuffer().append(i + 1).append(". ").append(taskDescriptions[conditionType]).toString(), x + 15, y + 54 + i * 54, 4662022, (byte) 6, 10000);
            if (!GameScreen.tasksComplete && !isTaskDone(i)) {
                String progressText;
                // Types 3 and 4 show the score and types 5 and 6 the move count as progress; other
                // types show their own counter from taskDone.
                switch (conditionType) {
                    case 3:
                    case 4:
                        progressText = new StringBuffer().append("(").append(GameScreen.score).toString();
                        break;
                    case 5:
                    case 6:
                        progressText = new StringBuffer().append("(").append(GameScreen.moveCount).toString();
                        break;
                    default:
                        progressText = new StringBuffer().append("(").append(GameScreen.taskDone[i]).toString();
                        break;
                }
                DrawQueue.addText(new StringBuffer().append(progressText).append("/").append(taskTargets[conditionType]).append(")").toString(), x + 152, y + 74 + i * 54, 4662022, (byte) 10, 10000);
            } else {
                DrawQueue.addImage(16, x + 160, y + 86 + 54 * i, (byte) 40, (byte) 0, 10000);
            }
        }
        drawPageArrows(false, true);
    }

    /**
     * For types 3 to 6 taskDone holds a 0/1 flag; for other types it is a count compared with the
     * target, so type 0 with a count of 10 is done.
     */
    static boolean isTaskDone(int index) {
        byte conditionType = GameScreen.taskTypes[index];
        switch (conditionType) {
            case 3:
            case 4:
            case 5:
            case 6:
                return GameScreen.taskDone[index] == 1;
            default:
                return GameScreen.taskDone[index] >= taskTargets[conditionType];
        }
    }

    static void onTaskScreenKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
        }
    }

    /**
     * Header image 7 and body image 1, each split into halves mirrored at x + 88; the body
     * quadrants at y + 30 and y + 119 use transforms 0 to 3.
     */
    static void drawWindowFrame(int x, int y, int layer) {
        DrawQueue.addImage(7, x, y, (byte) 20, (byte) 0, layer);
        DrawQueue.addImage(7, x + 88, y, (byte) 20, (byte) 1, layer);
        DrawQueue.addImage(1, x, y + 30, (byte) 20, (byte) 0, layer);
        DrawQueue.addImage(1, x + 88, y + 30, (byte) 20, (byte) 1, layer);
        DrawQueue.addImage(1, x, y + 119, (byte) 20, (byte) 2, layer);
        DrawQueue.addImage(1, x + 88, y + 119, (byte) 20, (byte) 3, layer);
    }

    /**
     * Picks cell i of a 2 x 5 sheet: column i % 2, row i / 2, so 9 is column 1, row 4.
     */
    public static void drawTabIndicator(int i) {
        DrawQueue.addImageCell(20, DrawQueue.cameraX + offsetX + 88, DrawQueue.cameraY + offsetY + 15, 2, 5, i % 2, i / 2, (byte) 3, (byte) 0, 10000);
    }

    /**
     * Arrows sit 2 pixels above the bottom of a 240 x 320 screen, 3 pixels in from each side,
     * using frames 0 and 1.
     */
    static void drawPageArrows(boolean showLeft, boolean showRight) {
        int x = DrawQueue.cameraX;
        int y = DrawQueue.cameraY + 320 - 2;
        if (showLeft) {
            DrawQueue.addImageCell(12, x + 3, y, 1, 2, 0, 0, (byte) 36, (byte) 0, 10000);
        }
        if (showRight) {
            DrawQueue.addImageCell(12, x + 240 - 3, y, 1, 2, 0, 1, (byte) 40, (byte) 0, 10000);
        }
    }

    /**
     * Stores a new list and either resets the selection or pulls it back to the last row when the
     * list has shrunk; an empty heights array gives 0.
     */
    static void setMenuList(Vector items, short[] heights, boolean resetScroll) {
        menuItems = items;
        itemRowHeights = heights;
        if (resetScroll) {
            firstVisibleIndex = 0;
            selectedIndex = 0;
        } else if (selectedIndex >= heights.length) {
            selectedIndex = Math.max(0, heights.length - 1);
        }
    }

    private static void computeBlinkOffset(int x, int y, int frame) {
        int result = frame + (GMIDlet.frameCount % 6 / 3 == 0 ? 1 : 0);
    }

    /**
     * Pages through lines visibleLines at a time inside a clip, resting 50 ticks per page; text
     * that fits after restartLine never advances.
     */
    public static void drawWrappedText(String[] lines, int x, int y, int width, int lineHeight, int restartLine, int visibleLines, int layer) {
        if (lines == null) {
            return;
        }
        DrawQueue.addClip(x, y, width, lineHeight * visibleLines, layer);
        if (scrollAnimTick <= scrollAnimLimit) {
            int py = y + lineHeight * visibleLines / 2;
            // After a restart the tick starts at -5, so the page starts lineHeight * visibleLines
            // lower and rises a fifth of that per tick.
            if (scrollAnimTick < 0) {
                py -= scrollAnimTick * lineHeight * visibleLines / 5;
            }
            DrawQueue.addTextLines(lines, x, py, scrollAnimIndex, visibleLines, lineHeight, (byte) 6, layer);
        } else {
            // Draws two pages moving up a fifth of a page per tick: tick 51 is 4/5 of a page down,
            // tick 55 is at y.
            DrawQueue.addTextLines(lines, x, y - lineHeight * visibleLines * (scrollAnimTick - scrollAnimLimit - 5) / 5, scrollAnimIndex, visibleLines * 2, lineHeight, (byte) 6, layer);
            if (scrollAnimTick - scrollAnimLimit >= 5) {
                scrollAnimTick = 0;
                // After the slide the next page starts; past the end it returns to restartLine and
                // slides in from below. With 10 lines, restart 0 and 3 visible, pages start at 0,
                // 3, 6, 9 and then 0.
                scrollAnimIndex = (byte) (scrollAnimIndex + visibleLines);
                if (scrollAnimIndex >= lines.length) {
                    scrollAnimIndex = (byte) restartLine;
                    scrollAnimTick = -5;
                }
            }
        }
        if (lines.length - restartLine > visibleLines) {
            scrollAnimTick = (short) (scrollAnimTick + 1);
        }
        DrawQueue.addClip(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, layer);
    }

    /**
     * Shows the top score and a wrapped prompt 155 pixels wide.
     */
    public static void drawHighScoreScreen() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        DrawQueue.addText("你的最高分为：", x + 10, y + 35, 15720599, (byte) 20, 10000);
        DrawQueue.addText(new StringBuffer().append(GameScreen.topScore).append("").toString(), x + 10, y + 55, 15720599, (byte) 20, 10000);
        String[] text = DrawQueue.wrapText("上传积分即可保存至社区请与其他QQ玩家分享！\\是否立即上传？", 155, 'A');
        DrawQueue.addTextLines(text, x + 10, y + 75, 0, text.length, 20, (byte) 20, 10000);
        drawPageArrows(true, true);
    }

    public static void onBackKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
        }
    }

    public static void updateNothing() {
    }

    public static void handleNoOpKey(int key) {
    }

    static void drawNothing() {
    }

    public static void noopKey(int key) {
    }

    /**
     * Draws the three tab icons 21 pixels apart; the left arrow shows only on tab 1.
     */
    public static void drawTabMenu() {
        int x = DrawQueue.cameraX + offsetX;
        int y = DrawQueue.cameraY + offsetY;
        drawWindowFrame(x, y, 10000);
        DrawQueue.addImageRegion(83, x + 33, y + 7, 0, 70, 110, 14, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 8, y + 106, (byte) 20, (byte) 0, 10000);
        DrawQueue.addImage(10, x + 83, y + 106, (byte) 20, (byte) 1, 10000);
        for (int i = 0; i < tabIcons.length; i++) {
            DrawQueue.addImageCell(5, x + 33, y + 43 + 21 * i, 1, 10, 0, tabIcons[i], (byte) 20, (byte) 0, 10000);
        }
        drawPageArrows(tabIndex == 1, true);
    }

    /**
     * Key -7 goes to state 29, key -6 opens state 101 only from tab 1, and keys -1 and -2 wrap
     * tabIndex over the three tabs before refreshTab runs.
     */
    public static void onTabKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 29);
                break;
            case -6:
                if (tabIndex == 1) {
                    MainCanvas.setState((byte) 101);
                }
                break;
            case -2:
                tabIndex = (tabIndex + 1) % tabIcons.length;
                refreshTab();
                break;
            case -1:
                tabIndex = (tabIndex + tabIcons.length - 1) % tabIcons.length;
                refreshTab();
                break;
        }
    }

    static void refreshTab() {
        switch (tabIndex) {
            default:
                return;
        }
    }
}
