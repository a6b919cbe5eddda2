/*
 * Runs the whole game as one full-screen 240x320 canvas. Each paint call picks a screen from the
 * static lastState code, queues its drawing on DrawQueue, draws any popup on top and then flushes
 * the queue. Key presses are normalised and go first to the pause screen, then to an open popup,
 * and only then, by lastState, to GameScreen, TownGameScreen, the pay form or local handlers.
 * Screens share static fields: setState records previousState and resets stateTimer, which screens
 * reuse as a frame counter or a cursor. Popups are chosen by popupMode and step their own small
 * animations once per frame, while showNotify and hideNotify pause and resume around system
 * interruptions.
 */
package app.sms.purchase;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
    extends Canvas
{

    /**
     * When true, the constructor skips creating the SMS pay form, so payForm stays null.
     */
    static boolean debugMode = false;
    /**
     * Drawing code in this class writes 240 and 320 as literals, so these constants and those
     * literals have to change together.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font smallFont;
    protected static final Font defaultFont;
    protected static final Font largeFont;
    public static int fontHeight;
    public static int cjkCharWidth;
    /**
     * Negative codes are the device's navigation, fire and soft-key codes; normalizeKey maps the
     * digit keys 2, 4, 5, 6 and 8 onto the -1 to -5 values.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_BACK = -11;
    /**
     * Digit and star/pound keys are the character codes of those symbols, which match MIDP's
     * KEY_NUM codes.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * As lastState values, paint uses -4 and -3 for the two splash images, -2 for the sound
     * prompt, -1 for a black screen, and draws nothing visible for -5.
     */
    protected static final byte STATE_FIRE = -5;
    protected static final byte STATE_LEFT = -4;
    protected static final byte STATE_RIGHT = -3;
    protected static final byte STATE_UP = -2;
    protected static final byte STATE_NONE = -1;
    /**
     * Positive codes are the values that paint and keyPressed switch on; a code with no case in
     * either switch draws nothing and ignores keys.
     */
    protected static final byte STATE_INTRO_START = 1;
    protected static final byte STATE_INTRO_ANIM = 2;
    protected static final byte STATE_SPLASH = 3;
    protected static final byte STATE_MENU = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_LOADING = 6;
    protected static final byte STATE_GAME = 7;
    protected static final byte STATE_PAUSE = 8;
    protected static final byte STATE_SETTINGS = 9;
    protected static final byte STATE_SHOP = 10;
    protected static final byte STATE_STORY = 11;
    protected static final byte STATE_CREDITS = 12;
    protected static final byte STATE_ENDING = 13;
    protected static final byte STATE_GAME_OVER = 14;
    protected static final byte STATE_QUIT = 15;
    protected static final byte STATE_SOUND_PROMPT = 16;
    protected static final byte STATE_MSG = 17;
    protected static final byte STATE_TRANSITION = 18;
    protected static final byte STATE_PURCHASE = 19;
    protected static final byte STATE_REWARD = 20;
    protected static final byte STATE_LIST = 22;
    protected static final byte STATE_EXIT_CONFIRM = 23;
    protected static final byte STATE_RETURN_CONFIRM = 24;
    protected static final byte STATE_PAUSE_MENU = 27;
    protected static final byte STATE_TOAST = 29;
    protected static final byte STATE_FADE = 31;
    protected static final byte STATE_DIALOG = 32;
    protected static final byte STATE_MENU_LIST = 33;
    protected static final byte STATE_ITEM = 34;
    protected static final byte STATE_ANIM_A = 36;
    protected static final byte STATE_ANIM_B = 37;
    protected static final byte STATE_ANIM_C = 38;
    protected static final byte STATE_WAIT = 40;
    protected static final byte STATE_RESULT = 41;
    protected static final byte STATE_OPTION = 42;
    protected static final byte STATE_TIMER = 43;
    protected static final byte STATE_SHARE = 44;
    protected static final byte STATE_ITEM_USE = 45;
    protected static final byte STATE_ACT_52 = 52;
    protected static final byte STATE_ACT_53 = 53;
    protected static final byte STATE_ACT_54 = 54;
    protected static final byte STATE_ACT_55 = 55;
    protected static final byte STATE_ACT_58 = 58;
    protected static final byte STATE_ACT_59 = 59;
    protected static final byte STATE_ACT_60 = 60;
    protected static final byte STATE_ACT_61 = 61;
    protected static final byte STATE_ACT_75 = 75;
    protected static final byte STATE_ACT_76 = 76;
    protected static final byte STATE_ACT_99 = 99;
    protected static final byte STATE_ACT_101 = 101;
    protected static final byte STATE_ACT_102 = 102;
    protected static final byte STATE_ACT_103 = 103;
    /**
     * Current screen code. It starts at -4, so the first frame shows the first splash image.
     */
    static byte lastState = -4;
    /**
     * Screen that was current before the last setState call. Both confirmation screens return to
     * it on the right soft key, and paintGame checks it for the intro background.
     */
    static byte previousState = -4;
    /**
     * Pay item that paint opens in the pay form once no popup is showing; -1 means nothing is
     * queued.
     */
    static byte pendingPayItem = -1;
    /**
     * Reset to 0 by every setState. Splash, flash and quitting screens count frames in it, while
     * the intro and help screens use it as the selected entry index.
     */
    static int stateTimer;
    /**
     * Incremented once per paint, and drives every blink and pulse effect below.
     */
    static int frameCounter;
    GameScreen gameCore;
    static MainCanvas instance;
    SmsPayForm payForm;
    /**
     * Used only when useBackBuffer is set; paint then draws into this image and copies it to the
     * screen at the end.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Read once by the static initializer, which creates backBuffer only if the flag is true at
     * that moment.
     */
    static boolean useBackBuffer = false;
    /**
     * True from a key press until the next key release.
     */
    static boolean keyHeld;
    /**
     * Set when fire or the left soft key is pressed while GameScreen.inputEnabled, and cleared on
     * release, on every setState and on leaving pause.
     */
    public static boolean keyConsumed;
    Image logoImage;
    static boolean flagG;
    static byte loadIndex;
    /**
     * Image cell of the intro menu for each selectable entry. Its five entries bound stateTimer
     * through the modulo in handleIntroKey.
     */
    private static byte introMenuFrames[];
    /**
     * Intro animation frame, counted up to 36 by drawIntro.
     */
    static byte introFrame;
    boolean flagAz;
    protected static final byte STATE_ACT_115 = 115;
    /**
     * Its length bounds the entry index that paintWithHint and handleHelpKey cycle through.
     */
    static String menuLabels[];
    static String creditLines[];
    /**
     * Paints since the help hint last changed entry. It stays at 51 or below, so it fits in a
     * byte.
     */
    byte labelTimer;
    static String helpLines[];
    String storyLines[];
    static int messageIndex;
    byte itemIndex;
    static byte stepLength;
    /**
     * Frame of the fadeStep transition, counting 0 to 16.
     */
    static byte fadeCounter;
    static boolean pendingSound;
    static final byte SEL_0 = 0;
    static final byte SEL_1 = 1;
    static final byte SEL_2 = 2;
    static final byte SEL_3 = 3;
    static final byte SEL_4 = 4;
    static final byte SEL_5 = 5;
    static final byte SEL_6 = 6;
    static final byte SEL_7 = 7;
    static final byte SEL_8 = 8;
    /**
     * Active popup: 0 none, 1 message box, 2 story, 3 credits, 4 list menu, 7 toast, 8 fade. Modes
     * 5 and 6 draw nothing but still swallow keys.
     */
    static byte popupMode;
    /**
     * Action code and argument that drawFadeOverlay passes to GameScreen.startAction when the
     * screen is fully dark.
     */
    static byte fadeTarget;
    static byte fadeArg;
    static boolean fadeActive;
    /**
     * Fade darkness from 0 to 8, where 8 means an opaque black overlay.
     */
    static byte fadeLevel;
    static String toastText;
    static int toastX;
    static int toastY;
    /**
     * Normalised key code that closes the toast; any other key is swallowed.
     */
    static int toastDismissKey;
    /**
     * Message box width in pixels. Each frame piece is drawn as two halves of lineWidth/2 about
     * the centre.
     */
    public static int lineWidth = 160;
    /**
     * Open/close animation step of the message box, read by both drawMessageBox and
     * handlePopupKey.
     */
    public static byte messageStep;
    static String messageLines[];
    static final byte STATE_ACT_23 = 23;
    static final short PANEL_H = 72;
    static final short PANEL_W = 200;
    /**
     * Credit scroll position in internal units. The pixel offset is scrollOffset*scrollSpeed/100,
     * and scrolling ends when scrollOffset reaches scrollLimit.
     */
    static int scrollOffset;
    static int scrollLimit;
    public static String creditText[];
    /**
     * Pixels per 100 scroll units, for example 150 means 1.5 pixels per unit.
     */
    static short scrollSpeed;
    static boolean creditFlag;
    /**
     * Tile drawn eight times along the top and bottom edges of the credits band.
     */
    static Image pageImage;
    /**
     * When set, the end of the scroll clears this flag instead of closing the credits popup, and
     * the skip label is hidden.
     */
    static boolean creditFinished;
    static short storyWidth = 220;
    static byte storyLinesPerPage = 2;
    static char storyChars[][];
    /**
     * Story text already wrapped into display lines by DrawQueue.wrapText.
     */
    static String storyPages[];
    /**
     * Index of the first line on the current story page. storyPageIndex is the line being revealed
     * and storyCharIndex is the count of its characters shown so far.
     */
    static short storyPageBase;
    static short storyPageIndex;
    static short storyCharIndex;
    static int storyImageId;
    /**
     * 1 puts the story image at the left edge; any other value puts it at the right. A value of 0
     * also puts the title on the left and draws the image with transform 0.
     */
    static int storyImageSide;
    static String storyTitle;
    static boolean storyAdvance;
    public static final int FRAME_SIZE = 7;
    static int menuCursor;
    static String menuHeader[];
    static String menuItems[];
    static boolean menuCancelable;
    /**
     * Rows shown at once in the list menu. Paging and the scroll bar both depend on it.
     */
    static byte menuVisibleRows = 5;
    static int menuScroll;
    static boolean rewardFlag;
    /**
     * Screen to go back to when the pause screen is left.
     */
    byte savedState;

    /**
     * Sets instance before GameScreen and MusicPlayer are built, so any access to
     * MainCanvas.instance during their construction already finds this canvas. The pay form is
     * built last and only outside debug mode.
     */
    public MainCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        gameCore = new GameScreen();
        new MusicPlayer();
        if(!debugMode)
            payForm = new SmsPayForm();
    }

    /**
     * Called once per frame. Most screens only queue commands, so nothing reaches the display
     * until DrawQueue.flush at the end, and the popup is queued after the screen.
     */
    protected void paint(Graphics graphics)
    {
        // Step regeneration runs on every frame, whatever the screen.
        gameCore.regenSteps();
        // A queued pay-form request is only opened when no popup is showing; pendingPayItem is reset
        // to -1 so it fires once.
        if(pendingPayItem >= 0 && popupMode == 0)
        {
            payForm.openPayForm(pendingPayItem);
            pendingPayItem = -1;
        }
        // In MIDP the Graphics passed to paint is only valid during this call, so without a back
        // buffer it is picked up again each frame.
        if(!useBackBuffer)
            backGraphics = graphics;
        // The clip is reset to the full screen, so a clip left by the previous frame cannot cut
        // this one.
        backGraphics.setClip(0, 0, 240, 320);
        backGraphics.setFont(smallFont);
        frameCounter++;
        EffectManager.updateFlash();
        switch(lastState)
        {
        case -5: 
            drawSplash(backGraphics, -5);
            break;

        case -4: 
            drawSplash(backGraphics, -4);
            break;

        case -3: 
            drawSplash(backGraphics, -3);
            break;

        case -2: 
            drawSoundPrompt(backGraphics);
            break;

        case -1: 
            clearScreen(backGraphics);
            break;

        case 2: 
            drawIntro();
            break;

        case 3: 
            gameCore.paint(backGraphics);
            TownGameScreen.drawMainMenu();
            break;

        case 4: 
            paintGame(backGraphics);
            TownGameScreen.drawOptionsScreen();
            break;

        case 5: 
            paintGame(backGraphics);
            TownGameScreen.drawHelpScreen();
            break;

        case 6: 
            drawIntro();
            TownGameScreen.drawAboutScreen();
            break;

        case 7: 
            // The game logic advances in paint only in state 7. Other states that show the board
            // only paint it, which freezes play behind menus.
            gameCore.update();
            gameCore.paint(backGraphics);
            break;

        case 8: 
            fillScreen(backGraphics, 0);
            drawGameOver(DrawQueue.cameraX, DrawQueue.cameraY);
            break;

        case 9: 
            drawPause(backGraphics);
            break;

        case 10: 
            gameCore.paint(backGraphics);
            TownGameScreen.drawItemShop();
            break;

        case 11: 
            TownGameScreen.drawMapNodes();
            TownGameScreen.drawPageArrows(true, true);
            break;

        case 13: 
            gameCore.paint(backGraphics);
            TownGameScreen.drawTaskScreen();
            break;

        case 15: 
            gameCore.paint(backGraphics);
            // State 15 paints the board once, and drawLoading at once switches to state 7.
            drawLoading(backGraphics);
            break;

        case 16: 
            TownGameScreen.drawMapNodes();
            TownGameScreen.drawMapDetail();
            break;

        case 17: 
            fillScreen(backGraphics, 0);
            drawQuitting(DrawQueue.cameraX, DrawQueue.cameraY);
            break;

        case 18: 
            gameCore.paint(backGraphics);
            TownGameScreen.drawStatusScreen();
            break;

        case 19: 
            paintGame(backGraphics);
            TownGameScreen.drawRecordScreen();
            break;

        case 27: 
            gameCore.paint(backGraphics);
            break;

        case 29: 
            gameCore.paint(backGraphics);
            break;

        case 45: 
            gameCore.paint(backGraphics);
            TownGameScreen.drawTabMenu();
            break;

        case 12: 
            paintGame(backGraphics);
            TownGameScreen.drawTechTreeScreen();
            break;

        case 14: 
            gameCore.paint(backGraphics);
            drawFlash(backGraphics);
            break;

        case 59: 
            paintGame(backGraphics);
            TownGameScreen.drawBuyMenu();
            break;

        case 75: 
            drawExitConfirm();
            break;

        case 76: 
            drawReturnConfirm();
            break;

        case 99: 
            paintGame(backGraphics);
            // The pay form is drawn at the camera position shifted by TownGameScreen's offset,
            // with draw order 12000.
            payForm.paint(DrawQueue.cameraX + TownGameScreen.offsetX, DrawQueue.cameraY + TownGameScreen.offsetY, 12000);
            break;

        case 101: 
            TownGameScreen.drawMapNodes();
            TownGameScreen.drawHighScoreScreen();
            break;

        case 52: 
        case 53: 
            gameCore.paint(backGraphics);
            break;

        case 1: // '\001'
            clearScreen(backGraphics);
            break;

        case 102: 
            TownGameScreen.drawMapNodes();
            TownGameScreen.updateNothing();
            break;

        case 103: 
            TownGameScreen.drawNothing();
            break;

        case 115: 
            paintWithHint(backGraphics, DrawQueue.cameraX, DrawQueue.cameraY);
            break;

        default:
            break;
        }
        // The pause screen is drawn without a popup; in every other state the open popup is drawn
        // over the screen.
        if(lastState != 9)
            drawPopup();
        DrawQueue.flush(backGraphics);
        if(useBackBuffer)
            graphics.drawImage(backBuffer, 0, 0, 0);
    }

    // Maps the numeric keys 2/4/5/6/8 onto the direction and fire codes
    public static int normalizeKey(int keyCode)
    {
        // Example: digit 6 (code 54) returns -4, the same value as navigation code -4; the soft
        // keys -6 and -7, like any other code, come back unchanged.
        switch(keyCode)
        {
        case -5: 
        case KEY_5:
            return -5;

        case -4: 
        case KEY_6:
            return -4;

        case -3: 
        case KEY_4:
            return -3;

        case -2: 
        case KEY_8:
            return -2;

        case -1: 
        case KEY_2:
            return -1;
        }
        return keyCode;
    }

    /**
     * Handlers get the normalised key, except the two confirmation screens (75 and 76), which test
     * the raw keyCode for the soft keys -6 and -7.
     */
    public void keyPressed(int keyCode)
    {
        int key = normalizeKey(keyCode);
        // While paused, only handlePauseKey sees keys, so popups and screens stay frozen until the
        // right soft key resumes.
        if(lastState == 9)
        {
            handlePauseKey(key);
            return;
        }
        // An active popup swallows the key: handlePopupKey returns true for every popupMode
        // except 0, even for modes with no handler such as 8 during a fade.
        if(handlePopupKey(key))
            return;
        // The flag is set before the screen handler runs, so that handler can already read it on
        // this press.
        if(GameScreen.inputEnabled && (key == -5 || key == -6))
            keyConsumed = true;
        keyHeld = true;
        switch(lastState)
        {
        case 3: // '\003'
            TownGameScreen.onMainMenuKey(key);
            break;

        case 4: // '\004'
            TownGameScreen.onSliderKey(key);
            break;

        case 5: // '\005'
            TownGameScreen.onListScrollKey(key);
            break;

        case 6: // '\006'
            TownGameScreen.onAboutKey(key);
            break;

        case 7: // '\007'
            gameCore.onKeyPressed(key);
            break;

        case 16: // '\020'
            TownGameScreen.onMapDetailKey(key);
            break;

        case 45: // '-'
            TownGameScreen.onTabKey(key);
            break;

        case 19: // '\023'
            TownGameScreen.onRecordScreenKey(key);
            break;

        case 10: // '\n'
            TownGameScreen.onItemShopKey(key);
            break;

        case 18: // '\022'
            TownGameScreen.onStatusKey(key);
            break;

        case 11: // '\013'
            TownGameScreen.onMapKey(key);
            break;

        case 12: // '\f'
            TownGameScreen.onTechTreeKey(key);
            break;

        case 101: 
            TownGameScreen.onBackKey(key);
            break;

        case 59: // ';'
            TownGameScreen.onBuyKey(key);
            break;

        case 13: // '\r'
            TownGameScreen.onTaskScreenKey(key);
            break;

        case 102: 
            TownGameScreen.handleNoOpKey(key);
            break;

        case 103: 
            TownGameScreen.noopKey(key);
            break;

        case 115: 
            handleHelpKey(key);
            break;

        case -2: 
            handleSoundPromptKey(key);
            break;

        case 99: 
            payForm.handleKey(key);
            break;

        case 75: 
            switch(keyCode)
            {
            // Right soft key goes back to the screen shown before the confirmation, and left soft
            // key moves to state 17, whose drawQuitting exits after a few frames.
            case -7: 
                setState(previousState);
                break;

            case -6: 
                setState((byte)17);
                break;
            }
            break;

        case 2: // '\002'
            handleIntroKey(key);
            break;

        case 76: 
            switch(keyCode)
            {
            case -7: 
                setState(previousState);
                break;

            case -6: 
                // Left soft key starts GameScreen action 5 with argument 2, which drawEnding also
                // starts.
                GameScreen.instance.startAction((byte)5, (byte)2);
                break;
            }
            break;
        }
    }

    /**
     * Every release clears both key flags. Only the in-game state 7 forwards the release, and
     * TownGameScreen's scroll direction is reset in every state.
     */
    public void keyReleased(int keyCode)
    {
        keyHeld = false;
        keyConsumed = false;
        switch(lastState)
        {
        case 7: // '\007'
            gameCore.onKeyReleased(keyCode);
            break;

        default:
            break;
        }
        TownGameScreen.resetScrollDirection();
    }

    /**
     * Calling this twice in a row loses the original previousState, since it is overwritten with
     * the state in between. The pause code writes lastState directly instead, which keeps
     * previousState and stateTimer as they were.
     */
    public static void setState(byte target)
    {
        stateTimer = 0;
        previousState = lastState;
        lastState = target;
        keyConsumed = false;
        TownGameScreen.scrollPixelOffset = 0;
    }

    /**
     * stateTimer counts frames. The image is loaded lazily into logoImage and set to null on each
     * change of state, so the next splash loads its own image.
     */
    private void drawSplash(Graphics graphics, int i)
    {
        try
        {
            switch(i)
            {
            case -5: 
                break;

            case -4: 
                fillScreen(graphics, 0xffffff);
                if(logoImage == null)
                    logoImage = Image.createImage("/logo.png");
                if(logoImage != null)
                    graphics.drawImage(logoImage, 120, 160, 1 | 2);
                if(stateTimer == 0)
                {
                    // stateTimer is 0 only on the first frame of this state, so scheduled action 0
                    // is queued once.
                    gameCore.scheduleAction((byte)0);
                }
                // After 20 frames the second splash (-3) takes over.
                if(++stateTimer >= 20)
                {
                    setState((byte)-3);
                    logoImage = null;
                }
                break;

            case -3: 
                fillScreen(graphics, 0xffffff);
                if(logoImage == null)
                    logoImage = Image.createImage("/cp.png");
                if(logoImage != null)
                    graphics.drawImage(logoImage, 120, 160, 1 | 2);
                // The second splash waits both 20 frames and for GameScreen.timerDone, so a
                // slow load holds this screen longer.
                if(++stateTimer >= 20 && GameScreen.timerDone)
                {
                    setState((byte)-2);
                    logoImage = null;
                }
                break;
            }
        }
        catch(Exception ex)
        {
            // If createImage throws, the exception is printed and the rest of this frame's splash
            // steps, including the timer increment, are skipped.
            ex.printStackTrace();
        }
    }

    /**
     * A black background, then image 8 twice with anchors 10 and 6 and the second copy using
     * transform 1, so the halves meet at the screen centre; the question and two soft-key labels
     * are queued at draw order 10000.
     */
    private void drawSoundPrompt(Graphics graphics)
    {
        int cx = DrawQueue.cameraX;
        int cy = DrawQueue.cameraY;
        DrawQueue.addFilledRect(cx, cy, 240, 320, 0, (byte)20, 0);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)10, (byte)0, 10000);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)6, (byte)1, 10000);
        DrawQueue.addText("\u662F\u5426\u5F00\u542F\u97F3\u4E50\uFF1F", cx + 120, cy + 160, 0x472306, (byte)3, 10000);
        int keyColor = DrawQueue.colorFor('A', true);
        DrawQueue.addText("\u662F", cx + 5, cy + 320 - 5, keyColor, (byte)36, 10000);
        DrawQueue.addText("\u5426", cx + 240 - 5, cy + 320 - 5, keyColor, (byte)40, 10000);
    }

    /**
     * The right soft key (-7) sets volume 0 and then falls through into the same path as the left
     * soft key and fire: music starts, the screen goes black (-1) and action 1 is scheduled. Both
     * answers therefore start playback and differ only in volume.
     */
    private void handleSoundPromptKey(int key)
    {
        switch(key)
        {
        case -7: 
            MusicPlayer.setVolume(0);
        case -6: 
        case -5: 
            MusicPlayer.play(0, -1);
            setState((byte)-1);
            gameCore.scheduleAction((byte)1);
            break;

        case -4: 
        case -3: 
        case -2: 
        case -1: 
        default:
            break;
        }
    }

    /**
     * Each call adds 1 to introFrame until 36. Frames 0-9 fade in, 10-15 slide the title down,
     * 16-31 bounce it, and from 32 the menu shows; the arrows appear at 36, the first frame in
     * which handleIntroKey accepts keys.
     */
    private static void drawIntro()
    {
        DrawQueue.cameraX = DrawQueue.cameraY = 0;
        DrawQueue.addImage(100, 0, 0, (byte)20, (byte)0, 0);
        // The black overlay's alpha falls by a tenth each frame: frame 0 gives 255<<24, frame 5
        // gives 255*5/10 = 127 as alpha, and it reaches 0 at frame 10, when this branch stops.
        if(introFrame < 10)
            DrawQueue.addSolidRect(0, 0, 240, 320, 255 * (10 - introFrame) / 10 << 24, 0);
        else
        if(introFrame < 16)
        {
            // The title drops from y 0 to y 126 over six frames; frame 13 gives 126*3/6 = 63.
            int titleY = 126 * (introFrame - 10) / 6;
            DrawQueue.addImage(104, 120, titleY, (byte)33, (byte)0, 0);
            DrawQueue.addImageCell(105, 217, titleY - 19, 1, 3, 0, 0, (byte)40, (byte)0, 0);
        } else
        if(introFrame < 32)
        {
            byte bounce[] = {
                2, -2, 1, -1, 0, 0, 0, 0
            };
            // For frames 16..31 bounceIndex runs 0..7, matching the eight-entry bounce table; frame
            // 32 would index past the end, but that branch only runs below 32.
            int bounceIndex = (introFrame - 16) / 2;
            DrawQueue.addImage(104, 120, 126 + bounce[bounceIndex], (byte)33, (byte)0, 0);
            // The icon cell alternates with bounceIndex; frame 18 gives index 1, so cell 1 + 1%2 =
            // 2.
            DrawQueue.addImageCell(105, 217, 126 + bounce[bounceIndex] - 19, 1, 3, 0, 1 + bounceIndex % 2, (byte)40, (byte)0, 0);
        } else
        {
            DrawQueue.addImage(104, 120, 126, (byte)33, (byte)0, 0);
            DrawQueue.addImageCell(105, 217, 107, 1, 3, 0, 0, (byte)40, (byte)0, 0);
            // introMenuFrames[stateTimer] picks the highlighted menu frame; stateTimer must stay within
            // introMenuFrames.length, which handleIntroKey guarantees with modulo.
            DrawQueue.addImageCell(102, 120, 275, 1, 7, 0, introMenuFrames[stateTimer], (byte)33, (byte)0, 0);
            if(introFrame >= 34)
                DrawQueue.addImage(103, 120, 280, (byte)33, (byte)0, 0);
            if(introFrame >= 36)
            {
                // arrowFrame flips between 0 and 1 every three paints. At 1, both arrows move one
                // pixel outward (64 and 176) and switch image cell.
                int arrowFrame = frameCounter / 3 % 2;
                DrawQueue.addImageCell(101, 65 - arrowFrame, 265, 2, 1, arrowFrame, 0, (byte)3, (byte)0, 0);
                DrawQueue.addImageCell(101, 175 + arrowFrame, 265, 2, 1, arrowFrame, 0, (byte)3, (byte)1, 0);
            }
        }
        // introFrame stops at 36, so the menu stays in its final layout.
        if(introFrame < 36)
            introFrame++;
    }

    /**
     * Left and right cycle stateTimer through the five entries with wrap-around; fire or the left
     * soft key activates the entry. Any setState resets stateTimer, so entering this state through
     * setState selects entry 0.
     */
    private void handleIntroKey(int key)
    {
        if(introFrame < 36)
            return;
        int n = introMenuFrames.length;
        switch(key)
        {
        case -4: 
            stateTimer = (stateTimer + 1) % n;
            break;

        case -3: 
            // Adding n before subtracting keeps the result non-negative: from 0 with n = 5 this
            // gives (0+5-1)%5 = 4.
            stateTimer = ((stateTimer + n) - 1) % n;
            break;

        case -5: 
        case -6: 
            switch(stateTimer)
            {
            case 0: // '\0'
                startFade((byte)4, (byte)11);
                break;

            case 1: // '\001'
                setState((byte)4);
                break;

            case 2: // '\002'
                // Both state 5 and state 6 use this line index, so it is reset to 0 before
                // entering either one.
                TownGameScreen.scrollLineIndex = 0;
                setState((byte)5);
                break;

            case 3: // '\003'
                TownGameScreen.scrollLineIndex = 0;
                setState((byte)6);
                break;

            case 4: // '\004'
                setState((byte)75);
                break;
            }
            break;
        }
    }

    private void initBlinkTable()
    {
        byte frames[] = {
            0, 0, 0, 0, 0, 1, 2, 3
        };
    }

    /**
     * Every 51 paints (labelTimer passing 50), the selected entry moves to the next menuLabels
     * index and wraps from the last entry to 0. The two soft-key labels are drawn each frame.
     */
    public void paintWithHint(Graphics graphics, int cx, int cy)
    {
        fillScreen(graphics, 0);
        if(++labelTimer > 50)
        {
            labelTimer = 0;
            stateTimer = stateTimer != menuLabels.length - 1 ? stateTimer + 1 : 0;
        }
        drawSoftKeys("\u514D\u8D39\u4E0B\u8F7D", "\u8FD4\u56DE\u83DC\u5355", 1);
    }

    void handleHelpKey(int key)
    {
        switch(key)
        {
        case -4: 
            // A manual move resets labelTimer, so the automatic advance waits a full period again.
            labelTimer = 0;
            stateTimer = stateTimer != menuLabels.length - 1 ? stateTimer + 1 : 0;
            break;

        case -3: 
            labelTimer = 0;
            stateTimer = stateTimer != 0 ? stateTimer - 1 : menuLabels.length - 1;
            break;

        case -6: 
            // The left soft key hands the selected index to GMIDlet.openPropertyUrl.
            GMIDlet.instance.openPropertyUrl(stateTimer);
            break;

        case -7: 
            gameCore.startAction((byte)3, (byte)2);
            break;

        case -5: 
        default:
            break;
        }
    }

    private void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private void drawLoading(Graphics graphics)
    {
        // State 15 draws nothing here; being painted once is enough to switch to the game state 7.
        setState((byte)7);
    }

    private void drawEnding()
    {
        DrawQueue.cameraX = DrawQueue.cameraY = 0;
        clearUi();
        String s[] = {
            "\u8F9B\u82E6\u4E86", "\u656C\u8BF7\u671F\u5F85\u4E0B\u4E00\u90E8", "\u611F\u8C22\u4F7F\u7528\uFF01"
        };
        for(int i = 0; i < s.length; i++)
            DrawQueue.addText(s[i], 120, 130 + i * 20, 0xffffff, (byte)3, 20);

        // stateTimer was reset by setState, so the ending text stays for 30 paints before action
        // 5/2 starts.
        if(++stateTimer >= 30)
            GameScreen.instance.startAction((byte)5, (byte)2);
    }

    private void drawGameOver(int cx, int cy)
    {
        clearUi();
        int px = 60;
        int py = 145;
        drawPanel(cx + px, cy + py, 120, 30, 1);
        DrawQueue.addText("\u6E38\u620F\u5931\u8D25", cx + 120, cy + py + 15, DrawQueue.colorFor('A', true), (byte)3, 2);
        // The prompt line is white on every third frame and grey otherwise, which makes it blink.
        DrawQueue.addText("\u6309\u4EFB\u610F\u952E\u56DE\u4E3B\u83DC\u5355", cx + 120, (cy + 320) - 30, frameCounter % 3 == 0 ? 0xffffff : 0xbbb4b5, (byte)3, 2);
    }

    private void drawQuitting(int cx, int cy)
    {
        clearUi();
        DrawQueue.addText("\u6B63\u5728\u9000\u51FA\u6E38\u620F", cx + 50 + 70, cy + 148 + 12, 0, (byte)3, 2);
        // The game exits on the 11th paint of this state.
        if(++stateTimer > 10)
            GMIDlet.exitGame();
    }

    static boolean fadeStep()
    {
        // Returns false and queues one transition frame for each counter value 0 to 15, then
        // returns true on the 17th call and resets the counter. A caller must keep calling it
        // every frame until it returns true.
        if(fadeCounter <= 15)
        {
            DrawQueue.addTransition(2, fadeCounter, 0, true, 20000);
            fadeCounter++;
            return false;
        } else
        {
            fadeCounter = 0;
            return true;
        }
    }

    private void updateAfterFade()
    {
        // A pending sound request skips the fade and goes straight to state 15.
        if(pendingSound)
        {
            pendingSound = false;
            setState((byte)15);
            return;
        }
        if(fadeStep())
            setState((byte)15);
    }

    private void drawFlash(Graphics graphics)
    {
        // stateTimer 0 to 15 drives 16 transition frames. On the next frame the screen goes black,
        // state 1 is set and action 6 is scheduled.
        if(stateTimer <= 15)
        {
            DrawQueue.addTransition(2, stateTimer, 0, false, 20000);
        } else
        {
            DrawQueue.addFilledRect(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, 0, (byte)20, 20000);
            setState((byte)1);
            gameCore.scheduleAction((byte)6);
        }
        // This runs after setState has reset stateTimer, so state 1 begins with stateTimer 1.
        stateTimer++;
    }

    public void fillScreen(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public void clearUi()
    {
    }

    public void drawSoftKeys(String leftLabel, String rightLabel, int drawOrder)
    {
        if(leftLabel != null)
            DrawQueue.addText(leftLabel, DrawQueue.cameraX + 2, (DrawQueue.cameraY + 320) - 2, 0xfff8a9, (byte)36, drawOrder);
        if(rightLabel != null)
            DrawQueue.addText(rightLabel, (DrawQueue.cameraX + 240) - 2, (DrawQueue.cameraY + 320) - 2, 0xfff8a9, (byte)40, drawOrder);
    }

    public static String[] wrapText(String text, int maxChars)
    {
        // The chunk count rounds up: 25 characters with maxChars 10 give 3 chunks of 10, 10 and 5.
        // maxChars must be positive, and an empty string gives an empty array.
        byte sz = (byte)((text.length() + maxChars - 1) / maxChars);
        String chunks[] = new String[sz];
        for(int i = 0; i < chunks.length; i++)
            chunks[i] = text.substring(i * maxChars, Math.min(i * maxChars + maxChars, text.length()));

        return chunks;
    }

    private void drawPopup()
    {
        int cx = DrawQueue.cameraX;
        int cy = DrawQueue.cameraY;
        // Message box and toast are queued at draw order 12000, while story, credits and menu use
        // 11000; the fade overlay uses its own order of 20000.
        switch(popupMode)
        {
        case 1: // '\001'
            drawMessageBox(cx, cy, 12000);
            break;

        case 2: // '\002'
            drawStory(cx, cy, 11000);
            break;

        case 3: // '\003'
            drawCredits(cx, cy, 11000);
            break;

        case 4: // '\004'
            drawMenu(cx, cy, 11000);
            break;

        case 7: // '\007'
            drawToast(cx, cy, 12000);
            break;

        case 8: // '\b'
            drawFadeOverlay(cx, cy);
            break;

        case 0: // '\0'
        case 5: // '\005'
        case 6: // '\006'
        default:
            break;
        }
    }

    /**
     * Returns false only when no popup is open, so keyPressed then moves on to the current screen.
     */
    public boolean handlePopupKey(int key)
    {
        switch(popupMode)
        {
        default:
            break;

        case 0: // '\0'
            return false;

        case 1: // '\001'
            // A message box can only be dismissed once fully open (messageStep 2); the key moves it
            // to the closing frames.
            if(messageStep == 2)
                messageStep = 3;
            break;

        case 7: // '\007'
            dismissToast(key);
            break;

        case 2: // '\002'
            handleStoryKey(key);
            break;

        case 4: // '\004'
            handleListKey(key);
            break;

        case 3: // '\003'
            handleCreditsKey(key);
            break;
        }
        return true;
    }

    public static void startFade(byte target, byte arg)
    {
        // popupMode 8 makes drawFadeOverlay darken over eight frames, start
        // GameScreen.startAction(target, arg) at full black, then lighten back and close the
        // popup.
        fadeActive = true;
        fadeLevel = 0;
        fadeTarget = target;
        fadeArg = arg;
        popupMode = 8;
    }

    public static void drawFadeOverlay(int cx, int cy)
    {
        // In state 1 the overlay is neither drawn nor stepped, so the fade pauses until the state
        // changes.
        if(lastState == 1)
            return;
        // The alpha grows in eighths: fadeLevel 4 gives 255*4>>3 = 127 (half black), and level 8
        // gives 255.
        DrawQueue.addSolidRect(cx, cy, 240, 320, 255 * fadeLevel >> 3 << 24, 20000);
        if(fadeActive)
        {
            // The target action starts on the frame the overlay first becomes fully opaque; after
            // that, fadeActive is false and the level counts back down.
            if(++fadeLevel >= 8)
            {
                fadeActive = false;
                GameScreen.instance.startAction(fadeTarget, fadeArg);
            }
            return;
        }
        // Lightening phase: when fadeLevel returns to 0 the popup closes, and only state 7 needs
        // any further work.
        if(--fadeLevel <= 0)
        {
            popupMode = 0;
            // In game, a board with no empty cells ends the game. Otherwise, only the first fade
            // after initialisation moves to state 13, and the message appears only while
            // GameScreen.active is still set, which is then cleared.
            if(lastState == 7)
                if(GameScreen.emptyCells == 0)
                {
                    GameScreen.instance.endGame();
                } else
                {
                    if(!GameScreen.initializing)
                        return;
                    setState((byte)13);
                    GameScreen.initializing = false;
                    if(GameScreen.active)
                    {
                        showMessage(new String[] {
                            "\u5B8C\u6210\u5168\u90E8\u4EFB\u52A1\u540E\\\u53EF\u83B7\u5F97\u91D1\u5E01\u5956\u52B1"
                        });
                        GameScreen.active = false;
                    }
                }
        }
    }

    public static void startToast(String s, int x, int y, int dismissKey)
    {
        toastText = s;
        toastX = x;
        toastY = y;
        toastDismissKey = dismissKey;
        popupMode = 7;
    }

    public static void drawToast(int cx, int cy, int drawOrder)
    {
        if(toastText != null)
        {
            DrawQueue.addText(toastText, cx + toastX, cy + toastY, 0xffffff, (byte)3, drawOrder);
            // The red copy, one pixel up-left, shows when frameCounter/2 is even (frames 0, 1, 4,
            // 5, ...), which makes the toast flicker.
            if(frameCounter / 2 % 2 == 0)
                DrawQueue.addText(toastText, (cx + toastX) - 1, (cy + toastY) - 1, 0xff0000, (byte)3, drawOrder);
        }
    }

    public static void dismissToast(int keycode)
    {
        // The toast closes only when the pressed key equals toastDismissKey.
        if(keycode == toastDismissKey)
            popupMode = 0;
    }

    public static void showMessage(String msgLines[])
    {
        showMessageWidth(msgLines, 160);
    }

    public static void showMessageWidth(String lines[], int width)
    {
        messageStep = 0;
        lineWidth = width;
        // Lines are wrapped to the box width with style 'B', and step 0 starts the opening
        // animation.
        messageLines = DrawQueue.wrapLines(lines, width, 'B');
        popupMode = 1;
    }

    public static void drawMessageBox(int cx, int cy, int drawOrder)
    {
        if(messageLines == null)
            return;
        // From here on, cx and cy are the screen centre. Each frame piece is drawn once and again
        // with transform 1 about that centre, using only lineWidth/2 of the source image width.
        cx += 120;
        cy += 160;
        // messageStep runs 0,1,2 to open, stays at 2 while showing text, then 3,4 to close; the popup
        // ends when it reaches 5.
        switch(messageStep)
        {
        case 0: // '\0'
        case 4: // '\004'
            // Steps 0 and 4 draw the thin outline of the box from cells of image 7.
            DrawQueue.addImageRegion(7, cx, cy - 7, 0, 0, lineWidth / 2, 2, (byte)24, (byte)0, 12000);
            DrawQueue.addImageRegion(7, cx, cy - 7, 0, 0, lineWidth / 2, 2, (byte)20, (byte)1, 12000);
            DrawQueue.addImageRegion(7, cx - lineWidth / 2, cy - 5, 0, 2, 2, 5, (byte)20, (byte)0, 12000);
            DrawQueue.addImageRegion(7, (cx + lineWidth / 2) - 2, cy - 5, 0, 2, 2, 5, (byte)20, (byte)1, 12000);
            DrawQueue.addImageRegion(7, cx - lineWidth / 2, cy, 0, 22, 2, 6, (byte)20, (byte)0, 12000);
            DrawQueue.addImageRegion(7, (cx + lineWidth / 2) - 2, cy, 0, 22, 2, 6, (byte)20, (byte)1, 12000);
            DrawQueue.addImageRegion(7, cx, cy - 5, 2, 10, lineWidth / 2 - 2, 11, (byte)24, (byte)0, 12000);
            DrawQueue.addImageRegion(7, cx, cy - 5, 2, 10, lineWidth / 2 - 2, 11, (byte)20, (byte)0, 12000);
            DrawQueue.addImageRegion(7, cx, cy + 6, 0, 28, lineWidth / 2, 3, (byte)24, (byte)0, 12000);
            DrawQueue.addImageRegion(7, cx, cy + 6, 0, 28, lineWidth / 2, 3, (byte)20, (byte)1, 12000);
            break;

        case 1: // '\001'
        case 3: // '\003'
            DrawQueue.addImageRegion(7, cx, cy, 0, 0, lineWidth / 2, 31, (byte)10, (byte)0, 12000);
            DrawQueue.addImageRegion(7, cx, cy, 0, 0, lineWidth / 2, 31, (byte)6, (byte)1, 12000);
            break;

        case 2: // '\002'
            DrawQueue.addImageRegion(8, cx, cy, 0, 0, lineWidth / 2, 46, (byte)10, (byte)0, 12000);
            DrawQueue.addImageRegion(8, cx, cy, 0, 0, lineWidth / 2, 46, (byte)6, (byte)1, 12000);
            break;
        }
        // Every step except 2 advances by one per paint, and text is drawn only at step 2. After
        // the key, step 3 draws and becomes 4, then step 4 draws and becomes 5, so the box closes
        // two frames after the key.
        if(messageStep != 2)
            messageStep++;
        else
            DrawQueue.addTextLines(messageLines, cx, cy, 0, messageLines.length, 20, (byte)3, drawOrder);
        if(messageStep == 5)
            popupMode = 0;
    }

    static void drawPanel(int px, int py, int w, int h, int drawOrder)
    {
        // A semi-transparent brown fill inset by one pixel, then a dark and a light rounded
        // outline.
        DrawQueue.addSolidRect(px + 1, py + 1, w - 2, h - 2, 0xaa604431, drawOrder);
        DrawQueue.addRoundRect(px, py, w - 1, h - 1, 6, 10, 0x2e1b0f, (byte)20, drawOrder);
        DrawQueue.addRoundRect(px + 1, py + 1, w - 3, h - 3, 6, 10, 0xa47734, (byte)20, drawOrder);
    }

    public static void startCredits(String credits, boolean autoStart)
    {
        startCreditsTimed(credits, autoStart, -1);
    }

    public static void startCreditsTimed(String credits, boolean autoStart, int duration)
    {
        // The literal text "null" clears creditText and starts no scroll.
        if(credits.equals("null"))
        {
            creditText = null;
            return;
        }
        scrollOffset = 0;
        creditText = DrawQueue.wrapText(credits, 200, 'W');
        creditFlag = false;
        // Default speed: 10 wrapped lines travel 10*23+320-144 = 406 pixels, so scrollLimit =
        // 406*100/150 = 270 units.
        if(duration == -1)
        {
            scrollSpeed = 150;
            scrollLimit = (creditText.length * 23 + 320 - 72 - 72) * 100 / scrollSpeed;
        } else
        {
            // A given duration fixes scrollLimit and derives the speed from it, so duration must
            // not be 0.
            scrollLimit = duration;
            scrollSpeed = (short)((creditText.length * 23 + 320 - 72 - 72) * 100 / scrollLimit);
        }
        // Without autoStart, popupMode is left unchanged and creditFinished is set instead.
        if(autoStart)
            popupMode = 3;
        else
            creditFinished = true;
    }

    public static void drawCredits(int cx, int cy, int drawOrder)
    {
        if(creditText != null)
        {
            DrawQueue.addClip(cx, cy + 72, 240, 176, drawOrder);
            // Only the lines that can be in view are queued. At 230 pixels scrolled, firstLine is
            // max(0, -90/23-1) = 0 and lastLine is 230/23 = 10, capped at the last line.
            int firstLine = Math.max(0, (-320 + scrollOffset * scrollSpeed / 100) / 23 - 1);
            firstLine = Math.min(creditText.length - 1, firstLine);
            int lastLine = Math.max(0, scrollOffset * scrollSpeed / 100 / 23);
            lastLine = Math.min(creditText.length - 1, lastLine);
            DrawQueue.addTextLines(creditText, cx + 20, (cy + 320) - 72 - scrollOffset * scrollSpeed / 100 + firstLine * 23, firstLine, lastLine - firstLine + 1, 23, (byte)20, drawOrder);
            DrawQueue.addClip(cx, cy, 240, 320, drawOrder);
            // Eight 32-pixel tiles (256 pixels) cover the 240-pixel width along both edges of the
            // band.
            for(int i = 0; i < 8; i++)
            {
                DrawQueue.addImageObject(pageImage, cx + i * 32, cy + 72, (byte)20, (byte)2, drawOrder);
                DrawQueue.addImageObject(pageImage, cx + i * 32, (cy + 320) - 72, (byte)36, (byte)0, drawOrder);
            }
            // Movement depends on TownGameScreen.scrollDirection; after handleCreditsKey sets it
            // to 1, each frame adds 2 units.
            scrollOffset += TownGameScreen.scrollDirection * 2;
            // At the end, a set creditFinished is only cleared and the popup stays open; otherwise
            // the popup closes. pageImage is set to null in both cases.
            if(scrollOffset >= scrollLimit)
            {
                if(creditFinished)
                    creditFinished = false;
                else
                    popupMode = 0;
                pageImage = null;
                return;
            }
        }
        // The skip label is shown unless creditFinished is set.
        if(!creditFinished)
            DrawQueue.addText("\u5FEB\u8FDB", cx + 12, (cy + 320) - 10 + fontHeight / 2, 0xffffff, (byte)36, drawOrder);
    }

    void handleCreditsKey(int key)
    {
        switch(key)
        {
        case -5: 
        default:
            break;

        case -6: 
            // The left soft key starts the scroll, except when creditFinished is set.
            if(!creditFinished)
                TownGameScreen.scrollDirection = 1;
            break;
        }
    }

    public static void startStory(int imgId, int imgPos, String title, String text, boolean animate)
    {
        storyImageId = imgId;
        storyImageSide = imgPos;
        storyPageBase = storyPageIndex = storyCharIndex = 0;
        storyTitle = title;
        // The literal text "null" means no title; drawStoryTitle checks for it.
        if(!storyTitle.equals("null"))
            storyTitle = storyTitle;
        // Lines are wrapped to storyWidth pixels with style 'A'.
        storyPages = DrawQueue.wrapText(text, storyWidth, 'A');
        popupMode = 2;
    }

    // Reveals one more character of the current page; '#' starts a two-character code that is skipped
    public static void advanceText()
    {
        if(storyPageIndex < storyPageBase + storyLinesPerPage)
            while(storyPageIndex < storyPages.length)
            {
                if(storyCharIndex < storyPages[storyPageIndex].length())
                {
                    // A '#' code is skipped without returning, so it uses no reveal step and that
                    // frame still shows a new character.
                    if(storyPages[storyPageIndex].charAt(storyCharIndex) == '#')
                    {
                        storyCharIndex += 2;
                        continue;
                    }
                    storyCharIndex++;
                    return;
                }
                storyPageIndex++;
                storyCharIndex = 0;
                if(storyPageIndex >= storyPageBase + storyLinesPerPage)
                    return;
            }

    }

    public static void drawStory(int cx, int cy, int drawOrder)
    {
        int maxPage = storyPages.length;
        // A fire press first completes a page that is still being revealed; on a complete page it
        // moves to the next one.
        if(storyAdvance)
        {
            storyAdvance = false;
            // Once storyPageIndex has passed the last line, the popup closes on the next key.
            if(storyPageIndex >= maxPage)
            {
                popupMode = 0;
                return;
            }
            if(storyPageIndex < storyPageBase + storyLinesPerPage)
            {
                storyCharIndex = 0;
                storyPageIndex = (short)(storyPageBase + storyLinesPerPage);
            } else
            {
                storyPageBase += storyLinesPerPage;
                storyPageIndex = storyPageBase;
                storyCharIndex = 0;
            }
        }
        drawFrame(cx, cy + 320, drawOrder);
        drawStoryImage(cx, cy, drawOrder);
        int x = cx + 10;
        int y = cy + 320;
        drawStoryTitle(cx, y, drawOrder, storyImageSide == 0);
        // Each paint reveals one more character before the visible range is queued.
        advanceText();
        DrawQueue.addTextLinesAt(storyPages, x, y - 46, storyPageBase, storyPageIndex, storyCharIndex, 20, drawOrder);
    }

    void handleStoryKey(int key)
    {
        switch(key)
        {
        case -5: 
            storyAdvance = true;
            break;

        case -4: 
        case -3: 
        case -2: 
        case -1: 
        default:
            break;
        }
    }

    private static void drawStoryTitle(int cx, int cy, int drawOrder, boolean onLeft)
    {
        // The title is drawn twice, one pixel apart horizontally, on a label image at the left or
        // right edge.
        if(!storyTitle.equals("null"))
        {
            DrawQueue.addImage(12, onLeft ? cx : cx + 240, cy - 48, onLeft ? (byte)36 : (byte)40, (byte)0, drawOrder);
            DrawQueue.addText(storyTitle, cx + (onLeft ? 38 : 202), cy - 62, 0xf9d900, (byte)3, drawOrder);
            DrawQueue.addText(storyTitle, cx + (onLeft ? 39 : 201), cy - 62, 0xf9d900, (byte)3, drawOrder);
        }
    }

    private static void drawStoryImage(int cx, int cy, int drawOrder)
    {
        // A negative storyImageId means no image, and an image not yet loaded in DrawQueue.images
        // is skipped.
        if(storyImageId >= 0)
        {
            Image img = DrawQueue.images[storyImageId];
            if(img == null)
                return;
            int width = img.getWidth();
            int transform = storyImageSide == 0 ? 0 : 1;
            DrawQueue.addImage(storyImageId, storyImageSide != 1 ? cx + 240 - width : cx, cy + 320 - 58, (byte)36, (byte)transform, drawOrder);
        }
    }

    static void drawFrame(int cx, int cy, int drawOrder)
    {
        // The frame is image 0 drawn twice across the bottom of the screen; the right copy starts
        // at x 120 with transform 1.
        DrawQueue.addImage(0, cx, cy, (byte)36, (byte)0, drawOrder);
        DrawQueue.addImage(0, cx + 120, cy, (byte)36, (byte)1, drawOrder);
    }

    static void startMenu(String header, String items[], boolean cancelable, boolean animate)
    {
        // The literal text "null" gives no header; otherwise the header is wrapped to 180 pixels.
        if(!header.equals("null"))
            menuHeader = DrawQueue.wrapText(header, 180, 'A');
        else
            menuHeader = null;
        menuItems = items;
        menuCursor = 0;
        menuScroll = 0;
        menuCancelable = cancelable;
        // popupMode changes only when animate is true; otherwise the menu data is set but not
        // shown.
        if(animate)
            popupMode = 4;
    }

    public static void drawMenu(int cx, int cy, int drawOrder)
    {
        // The box fits seven CJK characters plus four pixels of border, and shows at most
        // menuVisibleRows rows.
        int boxWidth = 7 * cjkCharWidth + 4;
        int headerHeight = 0;
        int boxHeight = Math.min(menuItems.length, menuVisibleRows) * fontHeight + 4;
        if(menuHeader != null)
        {
            headerHeight = menuHeader.length * fontHeight + 4;
            // The header panel and the list box are centred together, with a 16-pixel gap between
            // them.
            int py = cy + (320 - headerHeight - boxHeight - 16) / 2;
            drawPanel(cx + 20, py, 200, headerHeight, drawOrder);
            DrawQueue.addTextLines(menuHeader, cx + 20 + 10, py + headerHeight / 2, 0, menuHeader.length, fontHeight, (byte)6, drawOrder);
            headerHeight += 16;
        }
        int x = cx + (240 - boxWidth) / 2;
        int y = cy + (320 - headerHeight - boxHeight) / 2 + headerHeight;
        // Pulsing highlight colour for the selected row
        int pulse = Math.abs(frameCounter % 32 - 16);
        // pulse runs 0 to 16 and back. At 0 the colour is 0xaa604431 (the panel fill), and at 16
        // it is red 153, green 143, blue 95 at the same alpha.
        int highlightColor = 0xaa000000 | (96 + pulse * 57 / 16 << 16) | (68 + pulse * 75 / 16 << 8) | 49 + pulse * 46 / 16;
        DrawQueue.addSolidRect(x + 2, y + 2 + (menuCursor - menuScroll) * fontHeight, boxWidth - 4, fontHeight, highlightColor, drawOrder);
        int visible = Math.min(menuItems.length, menuVisibleRows);
        for(int row = 0; row < visible; row++)
        {
            // The selected row gets a dark shadow copy of its text one pixel down-right, while the
            // other rows get the panel fill.
            if(menuScroll + row == menuCursor)
                DrawQueue.addText(menuItems[row + menuScroll], x + boxWidth / 2 + 1, y + 2 + fontHeight / 2 + row * fontHeight + 1, 0x402d21, (byte)3, drawOrder);
            else
                DrawQueue.addSolidRect(x + 2, y + 2 + row * fontHeight, boxWidth - 4, fontHeight, 0xaa604431, drawOrder);
            DrawQueue.addText(menuItems[row + menuScroll], x + boxWidth / 2, y + 2 + fontHeight / 2 + row * fontHeight, 0xefe097, (byte)3, drawOrder);
        }

        DrawQueue.addRoundRect(x, y, boxWidth - 1, boxHeight - 1, 6, 10, 0x2e1b0f, (byte)20, drawOrder);
        DrawQueue.addRoundRect(x + 1, y + 1, boxWidth - 3, boxHeight - 3, 6, 10, 0xa47734, (byte)20, drawOrder);
        // The scroll range is item count minus visible rows, which is negative when the list fits
        // without scrolling.
        TownGameScreen.drawScrollBar(x + boxWidth - 6, y + 1, menuScroll, menuItems.length - menuVisibleRows, boxHeight - 3, drawOrder);
    }

    static void handleListKey(int key)
    {
        switch(key)
        {
        // Cancelling works only if allowed, and is signalled by menuCursor -1; fire or the left
        // soft key close the menu and keep menuCursor as the choice.
        case -7: 
            if(menuCancelable)
            {
                popupMode = 0;
                menuCursor = -1;
            }
            break;

        case -5: 
        case -6: 
            popupMode = 0;
            break;

        // Left and right move a whole page of menuVisibleRows, clamped to the list.
        case -4: 
            menuCursor = Math.min(menuCursor + menuVisibleRows, menuItems.length - 1);
            menuScroll = Math.min(menuScroll + menuVisibleRows, menuItems.length - menuVisibleRows);
            menuScroll = Math.max(menuScroll, 0);
            break;

        case -3: 
            menuCursor = Math.max(menuCursor - menuVisibleRows, 0);
            menuScroll = Math.max(menuScroll - 5, 0);
            break;

        case -2: 
            menuCursor = Math.min(menuCursor + 1, menuItems.length - 1);
            // The window follows the cursor: with 5 visible rows, moving to item 5 makes
            // menuScroll at least 1, so item 5 is the last visible row.
            menuScroll = Math.max(menuScroll, (menuCursor - menuVisibleRows) + 1);
            break;

        case -1: 
            menuCursor = Math.max(menuCursor - 1, 0);
            menuScroll = Math.min(menuScroll, menuCursor);
            break;
        }
    }

    public void paintGame(Graphics graphics)
    {
        // The background under an overlay is the board for a new game, the intro when the previous
        // screen was the intro, and the town map otherwise.
        if(GameScreen.newGame)
            gameCore.paint(graphics);
        else
        if(previousState == 2)
            drawIntro();
        else
            TownGameScreen.drawMapNodes();
    }

    static void applyReward(int rewardType)
    {
        // Most types show a message and move to state 59; types that change saved data write
        // record 1. Type 2 returns to play after clearing random cells, type 10 opens the map
        // detail, and type 6 adds 2000 coins without changing state.
        switch(rewardType)
        {
        case 0: // '\0'
            showMessage(new String[] {
                "\u4E24\u500D\u5206\u6570\u5F00\u542F\uFF01"
            });
            setState((byte)59);
            break;

        case 1: // '\001'
            showMessage(new String[] {
                "\u4E24\u500D\u91D1\u5E01\u5F00\u542F\uFF01"
            });
            setState((byte)59);
            break;

        case 2: // '\002'
            rewardFlag = false;
            setState((byte)7);
            instance.gameCore.clearRandomCells();
            break;

        case 10: // '\n'
            setState((byte)16);
            // After the switch to state 16, a left soft key press is sent through keyPressed, so
            // it still passes the pause and popup checks first.
            instance.keyPressed(-6);
            break;

        case 11: // '\013'
            // Every achievement entry is set to 2.
            for(int i = 0; i < GameScreen.achievements.length; i++)
                GameScreen.achievements[i] = 2;

            RecordStorage.saveRecord(1);
            setState((byte)59);
            showMessage(new String[] {
                "\u5168\u90E8\u5C0F\u9547\u5F00\u542F\uFF01"
            });
            break;

        default:
            break;

        case 6: // '\006'
            GameScreen.coins += 2000;
            RecordStorage.saveRecord(1);
            showMessage(new String[] {
                "\u83B7\u5F972000\u91D1\u5E01"
            });
            break;

        case 80: // 'P'
            showMessage(new String[] {
                "\u65E0\u9650\u6B65\u6570\u5F00\u542F\uFF01"
            });
            setState((byte)59);
            break;

        case 40: // '('
            GameScreen.slotCount++;
            RecordStorage.saveRecord(1);
            showMessage(new String[] {
                "\u4ED3\u5E93\u6570\u91CF+1\uFF01"
            });
            setState((byte)59);
            break;
        }
        // The SMS counter is reset after every reward type, including unknown ones.
        SmsPayForm.resetSmsCount();
    }

    static void applyPurchase(int itemId)
    {
        switch(itemId)
        {
        default:
            break;

        case 2: // '\002'
            GameScreen.computeBonus();
            TownGameScreen.selectedIndex = 0;
            rewardFlag = false;
            RecordStorage.saveRecord(1);
            // Record 1 and the current world's record (2 + worldIndex) are both saved.
            RecordStorage.saveRecord(2 + GameScreen.worldIndex);
            TownGameScreen.selectedIndex = 0;
            setState((byte)18);
            break;

        case 10: // '\n'
            setState((byte)16);
            break;
        }
    }

    public void showNotify()
    {
        // When the canvas shows again, any positive state other than pause is stored and replaced
        // by pause. This does not happen when the SMS form was open, and formActive is cleared
        // each time.
        if(lastState > 0 && lastState != 9 && !SmsPayForm.formActive)
        {
            savedState = lastState;
            lastState = 9;
        }
        SmsPayForm.formActive = false;
        // Music resumes right away only in the pay state 99; other states wait for the player to
        // leave pause.
        if(lastState == 99)
            MusicPlayer.resumePlayback();
        repaint();
    }

    public void hideNotify()
    {
        // Playback stops whenever the canvas is hidden, whatever the state.
        MusicPlayer.stopPlayback();
        repaint();
    }

    void drawPause(Graphics graphics)
    {
        int cx = DrawQueue.cameraX;
        int cy = DrawQueue.cameraY;
        DrawQueue.addFilledRect(cx, cy, 240, 320, 0, (byte)20, 0);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)10, (byte)0, 10000);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)6, (byte)1, 10000);
        DrawQueue.addText("\u6E38\u620F\u6682\u505C", cx + 120, cy + 160, 0x472306, (byte)3, 10000);
        TownGameScreen.drawPageArrows(false, true);
    }

    void handlePauseKey(int key)
    {
        // Only the right soft key resumes; every other key is ignored while paused.
        if(key != -7)
            return;
        // The stored state is restored directly, without setState, so stateTimer and previousState
        // keep the values they had before the pause.
        lastState = savedState;
        MusicPlayer.resumePlayback();
        keyConsumed = false;
    }

    void drawExitConfirm()
    {
        int cx = DrawQueue.cameraX;
        int cy = DrawQueue.cameraY;
        DrawQueue.addFilledRect(cx, cy, 240, 320, 0, (byte)20, 0);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)10, (byte)0, 10000);
        DrawQueue.addImage(8, cx + 120, cy + 160, (byte)6, (byte)1, 10000);
        DrawQueue.addText("\u662F\u5426\u9000\u51FA\u6E38\u620F\uFF1F", cx + 120, cy + 160, 0x472306, (byte)3, 10000);
        TownGameScreen.drawPageArrows(true, true);
    }

    void drawReturnConfirm()
    {
        DrawQueue.addFilledRect(DrawQueue.cameraX, DrawQueue.cameraY, 240, 320, 0, (byte)20, 0);
        DrawQueue.addText("\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355", DrawQueue.cameraX + 120, DrawQueue.cameraY + 160, 0xffffff, (byte)3, 1);
        DrawQueue.addText("\u662F", DrawQueue.cameraX, (DrawQueue.cameraY + 320) - fontHeight, 0xffffff, (byte)20, 1);
        DrawQueue.addText("\u5426", (DrawQueue.cameraX + 240) - cjkCharWidth, (DrawQueue.cameraY + 320) - fontHeight, 0xffffff, (byte)20, 1);
    }

    static 
    {
        // MIDP font arguments: system face (0), plain style (0), and sizes small (8), medium (0)
        // and large (16).
        smallFont = Font.getFont(0, 0, 8);
        defaultFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 16);
        // fontHeight and cjkCharWidth are read once here from smallFont, and all menu, story and
        // soft-key layout math depends on them.
        fontHeight = smallFont.getHeight();
        cjkCharWidth = smallFont.charWidth('\u5B57');
        // useBackBuffer must already be true here for paint's back-buffer path to have an image to
        // draw into.
        if(useBackBuffer)
        {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }
        keyConsumed = false;
        flagG = false;
        loadIndex = 0;
        // One cell number for each of the five intro menu entries, 0 to 4.
        introMenuFrames = (new byte[] {
            0, 4, 2, 3, 6
        });
        stepLength = 15;
        lineWidth = 160;
        storyWidth = 220;
        storyLinesPerPage = 2;
        // Two rows are allocated; each row stays null until assigned.
        storyChars = new char[2][];
        menuVisibleRows = 5;
        menuScroll = 0;
    }
}
