/*
 * Runs the board of a merge puzzle. Tiles from a few slots are placed on a 6x6 grid, and
 * orthogonally connected tiles of equal type and level combine into a higher tier. onKeyPressed
 * drives move and applyTile, which previews a placement through mergeChain and leaves mergeDone,
 * mergeKind, mergeTier and the selected marks behind. placeTile then commits that preview, so
 * applyTile must run first for the same cell and slot tile. After each placement, enclosed type 1
 * groups are converted, the rest move in settleItems, and checkComplete may end the game. Nearly
 * all state is static and shared with MainCanvas, TownGameScreen, RecordStorage and SmsPayForm.
 */
package app.sms.purchase;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
  MainCanvas canvas;
  
  public static GameScreen instance;

  /**
   * Coin balance, raised by the task reward, collectCoins and computeBonus.
   */
  public static int coins = 500;

  /**
   * Remaining steps. placeTile takes one per placement outside world 6, but the limit is only
   * enforced while SmsPayForm.smsLeft[ITEM_SECOND] is above 0; regenSteps refills it up to 1000.
   */
  public static short steps = 500;

  /**
   * Time of the last step refill, in GMIDlet.lastFrameTimeMs units; 0 means regenSteps has not
   * started counting yet.
   */
  public static long lastStepTime = 0L;
  public static int score;
  /**
   * Counts placements and newly created slot tiles, and is the basis of the move bonus in
   * computeBonus.
   */
  public static int moveCount;
  /**
   * Number of null cells, recomputed by countEmpty; a byte holds the 36 cells of a 6x6 board.
   */
  public static byte emptyCells;
  public static int[] bestScores = new int[6];
  public static int topScore;
  public static short scorePercent = 100;
  /**
   * Percentage applied to coin rewards: 50 in worlds 1 and 2, otherwise 100, as set by newGame.
   */
  public static short multiplier = 100;
  /**
   * Three distinct task numbers drawn by shuffleTasks; taskDone holds a 0 or 1 flag for each.
   */
  public static byte[] taskTypes = new byte[3];
  public static byte[] taskDone = new byte[3];
  public static boolean tasksComplete;
  public static int progress = 0;
  /**
   * One-time flags: 0 after the tutorial, 1 for a final score of at most 10000, 2 for progress of
   * 2000, 3 for eight catches in one placement, and 4 and 5 for final scores of 2500000 and
   * 10000000.
   */
  public static byte[] achievements = new byte[6];
  /**
   * computeBonus lowers this by one at each game end and never takes it below 0.
   */
  public static byte bonusTurns = 2;

  public static boolean active = true;
  /**
   * Reset at the start of each placement and raised for each type 1 tile caught during it; a value
   * of eight or more sets achievements[3].
   */
  public static byte collectCount = 0;
  public static boolean newGame;

  static final int BOARD_SIZE = 15;
  static final int MERGE_MIN = 3;
  static int idleTicks;

  static int idleSeconds;
  static byte state;
  static boolean paused = true;
  public static int levelSeed;
  public static int hintIndex;

  static boolean spawning = false;
  static boolean inputEnabled = true;
  /**
   * Current world, 0 to 6. World 6 is the scripted tutorial, world 4 has a blocked 2x2 centre, and
   * world 1 uses its own colours, images and falling flowers.
   */
  static byte worldIndex;
  static final byte TYPE_GRASS = 0;
  static final byte TYPE_WOOD = 1;
  static final byte TYPE_STONE = 2;
  static final byte TYPE_BOMB = 3;
  static final byte TYPE_WATER = 4;
  static final byte TYPE_SEED = 5;
  static final byte TYPE_EMPTY = 6;
  static final short[] worldScorePercents = { 100, 50, 50, 150, 200, 300, 100 };

  static boolean retry;
  static boolean initializing = false;
  static int tutorialStep;
  static int hintDelay;
  static final int TEXT_WIDTH = 176;
  static boolean tutorialStepDone;
  static final byte ITEM_BASIC = 0;
  static final byte ITEM_GRASS = 1;
  static final byte ITEM_TWIG = 2;
  static final byte ITEM_LOG = 3;
  static final byte ITEM_STONE_TOOL = 4;
  static final byte ITEM_CRATE = 5;
  static final byte ITEM_SHRUB = 6;
  static final byte ITEM_GRAVE = 7;
  static final byte ITEM_BOMB = 8;
  static final byte ITEM_CRYSTAL = 9;
  static final byte ITEM_HOUSE = 10;
  static boolean timerDone;
  /** One Timer thread runs every scheduled action. */
  static Timer timer = new Timer();
  static byte pendingAction;
  /**
   * MainCanvas state that ScheduledAction switches to after its hook; set by startAction.
   */
  byte actionCode;
  /**
   * Board top-left corner relative to the camera; cell positions add 38 per row or column from
   * here.
   */
  static int offsetX = 6;
  static int offsetY = 65;
  static final byte MAX_ITEMS = 4;
  static byte cols = 6;
  static byte rows = 6;
  static byte selectedSlot = 0;
  /**
   * How many of the four slots are usable; key 0 cycles selectedSlot through 0 to slotCount - 1.
   */
  static byte slotCount = 2;
  /**
   * Tiles waiting to be placed. The selected entry is the one placed, and createTile refills it
   * after any placement that does not just lift a tile.
   */
  static StatTracker[] slots = new StatTracker[4];
  static StatTracker[][] board;
  static byte cursorRow;
  static byte cursorCol;
  static final int CELL_SIZE = 38;
  /**
   * Source rectangles for the level-0 type 1 composite (image 98), used together with
   * spriteOffsets; altRects and altOffsets play the same part for other levels (image 99).
   */
  static byte[][] spriteRects = {
	  {0, 0, 39, 36},{40, 0, 24, 19},
	  {64,  0, 5, 8},{40, 19, 5, 12},{46, 19, 5, 11},{52, 19, 17, 10},
	  {0, 36, 26, 10},{26, 36, 13, 4},{26, 41, 14, 5},{40, 31, 19, 20} };
  
  byte[][] spriteOffsets = {
		{
		  0, 39,	0, 64,  9,  1, 44, 19,
		  0,  9,	20, 44, 0,  1,  5, 11,
		  49, 11,	0,  3, 4, 38, 30,  0,
		  1,  6,   32,  9,  0,  4,30, 39,
		   4,  0,    2, 30, 32,   4, 0, 0,
		  0,  0,  0,  0 },
		{
		  0, 39,     0, 63,  9,   1, 43, 19,
		  0,  9,    20, 43,  0,   1,  5, 11,
		  48, 11,    0,  3, 5,  37, 29,  0,
		  1,  6,    32,  9,  0,    4, 29, 38,
		  5,  0,     2, 30, 32,    4, 0, 0,
		  0,  0,  0,  0,
		  6,  5, 17,  8, 0 },
		  {0, 39,	0, 62,  9, 1, 42, 19,
		  0,  9,	20, 42, 0, 1,  5, 11,
		  47, 11,	0,  3, 6,  37,  28, 0,
		  1,  6,   32,  9, 0,  4,  28, 38,
		 6,  0,     2, 30, 32, 4, 0, 0,
		 0,  0,  0,  0,
		 6,  5, 17,  8, 0,  7, 12, 27, 14, 0 },
		{
		  0, 39,	0, 61,  9, 1, 41, 19,
		  0,  9,	20, 41, 0, 1,  5, 11,
		  46, 11,	0,  3, 6,  35,  28, 0,
		  1,  6,   31,  9, 0,  4,  28, 36,
		  6,  0,     2, 30, 31, 4, 0, 0,
		  0,  0,  0,  0,
		  6,  5, 17,  8, 0,  8, 12, 27, 13, 0 }
	  };
  
  byte[][] altRects = {
		{0, 0, 40, 33},
		{40, 0, 21, 19},
		{ 0, 33, 27, 9},
		{ 0, 43, 14, 8},
		{15, 42, 14, 6},
		{29, 33,  6, 17},
		{35, 34,  6, 14},
		{42, 41, 19,  8},
		{ 0, 52, 8, 12},
		{ 9, 51, 8, 15},
		{18, 48, 10, 14},
		{29, 50, 13, 13},
		{42, 50,  5,  8},
		{41, 19, 19, 20}
		};
		
	byte[][] altOffsets = {
		{
		  0, 41,      0, 62,      13, 3, 42, 19,
		  0, 13,	  22, 42,      0,  1,  7, 12,
		  49, 10,	   0,  1, 10,  30, 10,  0,
		  0,  0,   0,  1,  0, 5,  5,  31, 30,
		  0,  10,     31, 30,      0,  0, 6,31,
		  34, 4, 0 },
		{
		  0, 41,     0, 61,     13, 3, 41, 19,
		  0, 13,    22, 41,      0,  1,  7, 12,
		  48, 10,    0,  1, 10,  29, 10,  0,
		  0,  0,    0,  1,  0, 10,  31, 29,
		  0,  0,     9, 3, 30,  30,  0,  8,
		  30, 32, 3, 0, 2, 6, 15, 8, 0, 4,
		  12, 25, 15, 0 },
		{
		  0, 44,     0, 60,     13, 5, 40, 20,
		  0, 13,    24, 40,      1, 1, 12,  8,
		  35, 31,    0,  7, 14,  47, 11,  0,
		  1, 12,    29, 11,      0, 0,  2,  0,
		  2,  0,     10, 33, 29,  1,  0,  2,
		  8, 15, 9, 0, 3, 14, 24, 16,
		  0, 11, 31, 23, 0, 0, 11, 0, 23,
		  31, 1 },
		{
		  0, 44,     0, 59,     13, 5, 39, 20,
		  0, 13,    24, 39,      1, 1, 12,  8,
		  33, 31,    0,  7, 14,  46, 11,  0,
		  1, 12,    28, 11,      0, 10,  33, 27,
		  1,  0,     11, 31, 21,  0,  0, 11,
		  0, 21, 31, 1, 0, 2, 0, 2, 0, 3, 14,
		  24, 16, 0, 2, 8, 15, 9, 0 }
	  };
  
  /**
   * Each entry is a short[4] holding x, y and the per-draw x and y velocity; the list is cleared
   * when the shake animation ends.
   */
  static Vector flyingSprites = new Vector();
  /**
   * When set, createTile returns it once in place of a random tile; the tutorial uses this to
   * script the next slot tile.
   */
  static StatTracker heldTile;
  /**
   * Result of the last mergeChain preview: the kind and tier the merged tile will have, with
   * mergeBonus set to 1 when a group was larger than needed.
   */
  static int mergeKind;
  static int mergeTier;
  static int mergeBonus;
  /**
   * Score change built up by the preview and by placeTile, then added to score at the end of
   * placeTile.
   */
  static int scoreDelta;
  static boolean mergeDone;
  /**
   * Whether the slot tile may be placed at the cursor; set by applyTile and read by onKeyPressed
   * and the drawing code.
   */
  static boolean cursorEmpty;
  /**
   * True when the cursor is on a type 3 tile of level 3 or 4, which the select key collects as
   * coins.
   */
  static boolean cursorSpecial;
  /**
   * Tile lifted by a type 7 tool; carryRow and carryCol hold its old cell, and switching slots
   * puts it back there.
   */
  static StatTracker carried;
  static int carryRow;
  static int carryCol;
  /**
   * -1 when idle; otherwise counts 0 to 9, one step per update, while tiles slide or fly. The
   * cursor is hidden during that time.
   */
  static byte shakeTimer = -1;
  /**
   * Eight coin amounts filled by computeBonus: one for the score tier, one for moves, and one for
   * each high type 0 level present on the board.
   */
  static short[] coinBonuses;
  static int bonusTotal;
  static byte bonusTier;

  static byte bonusLevel;

  /**
   * Background particles: four columns per leaf from initLeaves, or six per flower from
   * initFlowers.
   */
  static short[][] particles;
  
  public GameScreen()
  {
	canvas=MainCanvas.instance;
    instance = this;
  }

  /**
   * Runs only until tasksComplete is set, so the reward is paid at most once per game. Task types
   * 3 and 4 are measured against score and 5 and 6 against moveCount, each using the threshold at
   * index taskTypes[i] in TownGameScreen.taskTargets; other types keep their taskDone value.
   */
  public void checkTasks()
  {
    if (tasksComplete) {
      return;
    }
    for (int i = 0; i < taskTypes.length; i++) {
      if ((taskTypes[i] == 3) || (taskTypes[i] == 4)) {
        taskDone[i] = ((byte)(score >= TownGameScreen.taskTargets[taskTypes[i]] ? 1 : 0));
      }
      else if ((taskTypes[i] == 5) || (taskTypes[i] == 6)) {
        taskDone[i] = ((byte)(moveCount >= TownGameScreen.taskTargets[taskTypes[i]] ? 1 : 0));
      }
    }

    // i stops at the first task not done, so it reaches taskTypes.length only when all three
    // pass.
    int i = 0; for (; i < taskTypes.length; i++) {
      if (!TownGameScreen.isTaskDone(i))
      {
        break;
      }
    }
    if (i == taskTypes.length) {
      int reward = SmsPayForm.smsLeft[SmsPayForm.ITEM_EIGHTH] > 0 ? 200 : 400;
      coins += reward;
      tasksComplete = true;
      MainCanvas.showMessage(new String[] { "任务全部完成！", "奖励" + reward + "金币" });
    }
  }

  /**
   * Stage 1 opens the record store, reads saved record 1 and the send counts, loads image 8, and
   * wraps the help and about texts to width 146 after dropping the first character of each file.
   * Stage 2 loads every image. Any other stage does nothing.
   */
  void loadStage(int stage)
  {
    switch (stage)
    {
    case 1: 
	  RecordStorage.initStore();
	  RecordStorage.loadRecord(1);
	  RecordStorage.loadSendCounts();
	  // A player who has not finished the tutorial has map entry 6 preselected; the last tutorial
	  // step resets it to 0.
	  if (achievements[0] == 0) {
	    TownGameScreen.mapSelectedIndex = 6;
	  }
	  ResourceLoader.loadImages(new short[] { 8 });
	  TownGameScreen.helpLines = DrawQueue.wrapText(ResourceLoader.readTextResource("/help.txt").substring(1), 146, 'A');
	  TownGameScreen.aboutLines = DrawQueue.wrapText(ResourceLoader.readTextResource("/about.txt").substring(1), 146, 'A');
      break;
    case 2: 
      ResourceLoader.loadAllImages();
      break;
    }
    
  }

  static void setPaused(boolean isPaused)
  {
    if (isPaused) {
      state = 2;
    }
    else {
      state = 1;
      idleTicks = (idleSeconds = 0);
    }
  }

  public void paint(Graphics graphics)
  {
	drawGame();
	EffectManager.drawEffects();
  }
  
  /**
   * Advances the slide timer and the effects once per tick; the tutorial script runs only in world
   * 6.
   */
  public void update()
  {
	tickShake();
	EffectManager.updateEffects();
	EffectManager.updateShake();
    if (worldIndex == 6) {
      updateTutorial();

    }

  }
  
  public void onKeyReleased(int key)
  {
  }

  /**
   * All keys are ignored while inputEnabled is false; sendKey opens it briefly to feed the
   * tutorial's own key presses.
   */
  public void onKeyPressed(int key)
  {
    if (!inputEnabled) {
      return;
    }
    switch (key)
    {
    // Select key. On a collectable tile it takes the coins and refreshes the preview; otherwise it
    // places only where applyTile allowed it. moved marks a finished move so the game is saved.
    // Lifting a tile with a type 7 tool leaves carried set, so nothing is saved yet.
    case -5: 
      int moved = 0;
      if (cursorSpecial)
      {
        moved = 1;
        collectCoins();
        applyTile(slots[selectedSlot], cursorRow, cursorCol);
      }
      else if (cursorEmpty) {
        // The step limit applies only while SmsPayForm.smsLeft[ITEM_SECOND] is above 0, and never
        // in the tutorial.
        if ((SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0) && (steps <= 0) && (worldIndex != 6)) {
          MainCanvas.showMessage(new String[] { "步数不足！" });
        }
        else
        {

          placeTile(slots[selectedSlot], cursorRow, cursorCol);

          if (carried == null) {
            moved = 1;
          }
        }
      }
      // Record 1 and the world's own record (worldIndex + 2) are written after each finished move
      // outside the tutorial.
      if ((moved != 0) && (worldIndex != 6)) {
        RecordStorage.saveRecord(1);
        RecordStorage.saveRecord(worldIndex + 2);
      }
      
      break;
    // Arrow codes: -1 and -2 change the row, -3 and -4 the column.
    case -1: 
      move(-1, 0);
      break;
    case -2: 
      move(1, 0);
      break;
    case -3: 
      move(0, -1);
      break;
    case -4: 
      move(0, 1);
      break;
    // Key -7 opens state 10 with index 0 or 1 selected, depending on
    // SmsPayForm.smsLeft[ITEM_SECOND]; key -6 opens state 3 and # opens state 12.
    case -7: 
      TownGameScreen.firstVisibleIndex = (TownGameScreen.selectedIndex = SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0 ? 0 : 1);
      MainCanvas.setState((byte)10);
      break;
    case -6: 
    	MainCanvas.setState((byte)3);
      break;
    case Canvas.KEY_POUND: 
      
      MainCanvas.setState((byte)12);
      break;
    // Key 0 moves to the next usable slot. A carried tile first goes back to its old cell. An
    // empty slot is filled with a new tile, which counts as a move, and the preview is redone for
    // that slot.
    case Canvas.KEY_NUM0: 
      selectedSlot = ((byte)((selectedSlot + 1) % slotCount));
      if (carried != null) {
        board[carryRow][carryCol] = carried;
        carried = null;
      }
      if (slots[selectedSlot] == null) {
        moveCount++;
        slots[selectedSlot] = createTile();
      }
      applyTile(slots[selectedSlot], cursorRow, cursorCol);
      break;
    }
    return;
  }
  
  /**
   * Moves the cursor with wrap-around. Adding rows or cols keeps the operand non-negative, so row
   * 0 moving up gives (0 - 1 + 6) % 6 = 5. In world 4 the blocked centre (rows and columns 2 and
   * 3) is jumped: moving down from row 1 in column 2 or 3 lands on row 4. A zero move only redoes
   * the preview.
   */
  public void move(int dRow, int dCol)
  {
    cursorRow = ((byte)((cursorRow + dRow + rows) % rows));
    cursorCol = ((byte)((cursorCol + dCol + cols) % cols));
    if ((worldIndex == 4) && (cursorRow / 2 == 1) && (cursorCol / 2 == 1))
    {
      if (dRow != 0) {
        cursorRow = ((byte)(dRow > 0 ? 4 : 1));
      }
      else if (dCol != 0) {
        cursorCol = ((byte)(dCol > 0 ? 4 : 1));
      }
    }
    applyTile(slots[selectedSlot], cursorRow, cursorCol);
  }

  /**
   * Starts or resumes a game by resetting counters, cursor and multipliers and allocating a fresh
   * board. World 6 loads the fixed tutorial. Other worlds restore their saved record unless retry
   * is set or loading fails; in that case tasks, board and slots are rebuilt, steps is raised to
   * at least 150, and both records are saved.
   */
  public void newGame()
  {
    selectedSlot = 0;
    score = (moveCount = 0);
    cursorCol = (cursorRow = 0);
    progress = 0;
    rows = 6;
    cols = 6;
    carried = null;
    if ((worldIndex == 1) || (worldIndex == 2)) {
      multiplier = 50;
    }
    else {
      multiplier = 100;
    }
    // worldScorePercents is indexed by worldIndex, so it needs one entry for each of worlds 0-6.
    scorePercent = worldScorePercents[worldIndex];
    board = new StatTracker[rows][cols];
    if (worldIndex == 6) {
      loadTutorial();

    }
    else if ((retry) || (!RecordStorage.loadRecord(worldIndex + 2))) {
      retry = false;
      shuffleTasks();
      setupBoard();
      for (int i = 0; i < slots.length; i++) {
        slots[i] = null;
      }
      steps = ((short)Math.max(steps, 150));
      slots[selectedSlot] = createTile();
      countEmpty();
      RecordStorage.saveRecord(1);
      RecordStorage.saveRecord(worldIndex + 2);
    }

    // Whether the game was loaded or built new, the preview is computed for the current slot tile
    // at the cursor and the empty count is refreshed.
    applyTile(slots[selectedSlot], cursorRow, cursorCol);
    countEmpty();
  }

  /**
   * Picks three distinct task types from 0-9 without repeats. Each draw is taken from a shrinking
   * range and shifted up past every earlier pick that is less than or equal to it, the earlier
   * picks taken from the smallest up. For example, picks 4 and then 4 give 4 and 5.
   */
  public void shuffleTasks()
  {
    initializing = true;
    for (int i = 0; i < taskTypes.length; i++) {
      taskTypes[i] = ((byte)MathUtil.randomUpTo(9 - i));
      taskDone[i] = 0;
      for (int v = 0; v <= taskTypes[i]; v++) {
        for (int j = 0; j < i; j++) {
          if (taskTypes[j] == v) {
            taskTypes[i] = ((byte)(taskTypes[i] + 1));
          }
        }
      }
    }
  }

  /**
   * Deals 16 starting tiles into the first 16 cells in row-major order: indices 0-6 are type 0
   * level 0, 7-9 level 1, 10-11 level 2, 12-13 level 3, and 14-15 type 2 level 0. It empties the
   * rest, then swaps each of those 16 cells with a random cell.
   */
  public void setupBoard()
  {
    for (int i = 0; i < 16; i++) {
      int row = i / cols;
      int col = i % cols;
      switch (i) {
      case 7: 
      case 8: 
      case 9: 
        board[row][col] = new StatTracker(0, 1);
        break;
      case 10: 
      case 11: 
        board[row][col] = new StatTracker(0, 2);
        break;
      case 12: 
      case 13: 
        board[row][col] = new StatTracker(0, 3);
        break;
      case 14: 
      case 15: 
        board[row][col] = new StatTracker(2, 0);
        break;
      default: 
        board[row][col] = new StatTracker(0, 0);
      }
    }
    for (int i = 16; i < cols * rows; i++) {
      int row = i / cols;
      int col = i % cols;
      board[row][col] = null;
    }

    for (int i = 0; i < 16; i++) {
      int row = i / cols;
      int col = i % cols;
      StatTracker tile = board[row][col];
      // In world 4 the random target stops at cols * rows - 5. On a 6x6 board, cells 32 to 35 (row
      // 5, columns 2 to 5) are therefore never reached by a swap and stay empty for the centre
      // tiles moved there below.
      int target = MathUtil.randomUpTo((worldIndex == 4 ? cols * rows - 4 : cols * rows) - 1);
      int tr = target / cols;
      int tc = target % cols;
      board[row][col] = board[tr][tc];
      board[tr][tc] = tile;
    }

    // Moves whatever sat in the centre 2x2 to the bottom row's last four columns, cols-4 to cols-1
    // (2..5 on a 6-wide board), and fills the centre with type 6 blockers that drawing and
    // clearArea leave alone.
    if (worldIndex == 4) {
      for (int i = 0; i < 4; i++) {
        int centerRow = 2 + i / 2;
        int centerCol = 2 + i % 2;
        board[(board.length - 1)][(cols - 4 + i)] = board[centerRow][centerCol];
        board[centerRow][centerCol] = new StatTracker(6, 0);
      }
    }
  }

  /**
   * Builds the fixed tutorial board: fourteen tiles at set cells, a type 0 level 0 tile in slot 0,
   * and the cursor at row 3, column 3. Input is locked so only updateTutorial's scripted keys get
   * through.
   */
  public void loadTutorial()
  {
    tutorialStep = 0;
    inputEnabled = false;
    shuffleTasks();
    initializing = false;
    for (int i = 0; i < slots.length; i++) {
      slots[i] = null;
    }
    board = new StatTracker[rows][cols];
    board[0][0] = new StatTracker(0, 0);
    board[1][0] = new StatTracker(0, 0);
    board[2][1] = new StatTracker(0, 0);
    board[0][2] = new StatTracker(0, 1);
    board[1][2] = new StatTracker(0, 0);
    board[4][3] = new StatTracker(0, 0);
    board[0][3] = new StatTracker(0, 0);
    board[3][1] = new StatTracker(0, 1);
    board[3][5] = new StatTracker(0, 2);
    board[4][5] = new StatTracker(0, 2);
    board[1][4] = new StatTracker(0, 3);
    board[4][2] = new StatTracker(0, 3);
    board[4][0] = new StatTracker(2, 0);
    board[4][4] = new StatTracker(2, 0);
    slots[0] = new StatTracker(0, 0);
    cursorCol = 3;
    cursorRow = 3;
  }

  /**
   * Feeds a scripted key through the real key handler only after the player dismisses the current
   * message (keyHeld). Input is opened just for that call, and the step is held back three ticks.
   * If no key was waiting, tutorialStepDone is cleared so the step is retried.
   */
  static void sendKey(int key)
  {

    if (MainCanvas.keyHeld) {

      MainCanvas.keyHeld = false;
      inputEnabled = true;
      MainCanvas.instance.keyPressed(key);
      inputEnabled = false;
      hintDelay = 3;
    } else {
      tutorialStepDone = false;
    }
  }

  /**
   * Runs once per tick in world 6 while no popup is open. A step advances only when tutorialStepDone
   * is still true at the end, so a sendKey step without a pending key repeats on the next tick.
   */
  public void updateTutorial() {
    if ((worldIndex != 6) || (MainCanvas.popupMode != 0)) {
      return;
    }
    if (hintDelay > 0) {
      hintDelay--;
      return;
    }
    tutorialStepDone = true;
    switch (tutorialStep) {
    case 0: 
      MainCanvas.showMessageWidth(new String[] { "按#C方向键#A移动光标", "按#C确定键#A放置物品" }, 176);
      break;
    case 1: 
      MainCanvas.showMessageWidth(new String[] { "在空地放置一棵#C小草" }, 176);
      break;
    case 2: 
      // heldTile becomes the slot tile that createTile hands out after the scripted placement, so
      // the next tile is chosen by the script.
      heldTile = new StatTracker(0, 0);
      sendKey(-5);
      break;
    case 3: 
      // The cursor is moved to the cell where the next scripted select will place, and the preview
      // is refreshed there.
      move(0, -1);
      MainCanvas.showMessageWidth(new String[] { "#C三个或以上#A物品可以", "合成更高级的物品" }, 176);
      break;
    case 4: 
      MainCanvas.showMessageWidth(new String[] { "周围的物品会#C抖动", "#A提示可在此处合成" }, 176);
      break;
    case 5: 
      MainCanvas.showMessageWidth(new String[] { "用小草合成一棵#C灌木" }, 176);
      break;
    case 6: 
      heldTile = new StatTracker(0, 1);
      sendKey(-5);
      break;
    case 7: 
      move(0, 1);
      MainCanvas.showMessageWidth(new String[] { "灌木出现了！", "用它合成一棵#C大树" }, 176);
      break;
    case 8: 
      heldTile = new StatTracker(0, 2);
      sendKey(-5);
      break;
    case 9: 
      move(0, 1);
      MainCanvas.showMessageWidth(new String[] { "大树出现了！", "用它合成一个#C茅屋" }, 176);
      break;
    case 10: 
      heldTile = new StatTracker(1, 0);
      sendKey(-5);
      break;
    case 11: 
      cursorCol = 1;
      cursorRow = 1;
      // move(0, 0) leaves the cursor where it was just set and only recomputes the preview for
      // that cell.
      move(0, 0);
      MainCanvas.showMessageWidth(new String[] { "#C僵尸#A出现了！", "把它放在空地上" }, 176);
      break;
    case 12: 
      heldTile = new StatTracker(4, 0);
      sendKey(-5);
      break;
    case 13: 
      MainCanvas.showMessageWidth(new String[] { "僵尸会四处移动", "尽量把它们圈养起来" }, 176);
      break;
    case 14: 
      MainCanvas.showMessageWidth(new String[] { "当它们无处可走时", "会变成一个#C墓碑" }, 176);
      break;
    case 15: 
      MainCanvas.showMessageWidth(new String[] { "后期会出现#C飞天僵尸", "#A它们会不停四处乱窜" }, 176);
      break;
    case 16: 
      move(-1, 0);
      MainCanvas.showMessageWidth(new String[] { "#C炸弹#A可以炸毁建筑", "或者将僵尸变成墓碑" }, 176);
      break;
    case 17: 
      MainCanvas.showMessageWidth(new String[] { "用炸弹炸掉一个僵尸" }, 176);
      break;
    case 18: 
      heldTile = new StatTracker(4, 0);
      sendKey(-5);
      break;
    case 19: 
      MainCanvas.showMessageWidth(new String[] { "有暂时不想用的物品", "可以存放在仓库里" }, 176);
      break;
    case 20: 
      MainCanvas.showMessageWidth(new String[] { "按#C0号键#A切换仓库" }, 176);
      break;
    case 21: 
      heldTile = new StatTracker(5, 0);
      // The scripted key 0 switches to the next slot, which is still empty, so createTile returns
      // this held type 5 tile.
      sendKey(Canvas.KEY_NUM0);
      break;
    case 22: 
      cursorRow = 2;
      cursorCol = 4;
      move(0, 0);
      MainCanvas.showMessageWidth(new String[] { "#C水晶#A出现了！", "它能和任何物品合成" }, 176);
      break;
    case 23: 
      MainCanvas.showMessageWidth(new String[] { "用水晶合成一个#A木屋" }, 176);
      break;
    case 24: 
      // No heldTile is set here, so the slot tile after this placement is random.
      sendKey(-5);
      break;
    case 25: 
      MainCanvas.showMessageWidth(new String[] { "木屋合成了！" }, 176);
      break;
    case 26: 
      MainCanvas.showMessageWidth(new String[] { "更多合成规则可按", "#C##号键#A查看合成列表" }, 176);
      break;
    case 27: 
      MainCanvas.showMessageWidth(new String[] { "按#C右软键#A可进入商店", "购买你所需要的物品" }, 176);
      break;
    case 28: 
      MainCanvas.showMessageWidth(new String[] { "马上开始游戏吧！", "祝你成为合体达人！" }, 176);
      break;
    // Last step: input goes back to the player, startFade(7, 11) runs, the tutorial is marked
    // done, and map entry 0 is selected.
    case 29: 
      inputEnabled = true;
      MainCanvas.startFade((byte)7, (byte)11);
      if (achievements[0] == 0) {
        achievements[0] = 1;
      }
      TownGameScreen.mapSelectedIndex = 0;
      break;
    }
    if (tutorialStepDone) {
      tutorialStep += 1;
    }
  }

  /**
   * Switches MainCanvas to state 1 at once, stores the state to return to, and queues the work on
   * the timer.
   */
  public void startAction(byte type, byte code)
  {
    MainCanvas.setState((byte)1);
    actionCode = code;
    scheduleAction(type);
  }


  /**
   * The action runs later on the Timer thread. timerDone stays false until
   * ScheduledAction.run finishes.
   */
  public void scheduleAction(byte type)
  {
    // pendingAction and MainCanvas.messageIndex are reset, and the task waits
    // GMIDlet.frameIntervalMs before it runs.
    timerDone = false;
    pendingAction = 0;
    MainCanvas.messageIndex = 0;
    timer.schedule(new ScheduledAction(this,type), GMIDlet.frameIntervalMs);
  }
  
  public void onHide()
  {
  }
  
  public void onTick()
  {
  }
  
  /**
   * Builds the game and sets up particles: 20 flowers in world 1, or a single leaf using sprite
   * 109 elsewhere. Then it plays music 2.
   */
  public void startLevel()
  {
   
    newGame();
    if (worldIndex == 1) {
      initFlowers(20);
    }
    else {
      initLeaves(1, 1);
    }
    newGame = true;
    MusicPlayer.play(2, -1);

  }
  
  /**
   * Deals a new random board while keeping the slots, steps and counters, then previews, recounts
   * and saves both records.
   */
  public void rebuildBoard()
  {
    setupBoard();
    applyTile(slots[selectedSlot], cursorRow, cursorCol);
    countEmpty();
    RecordStorage.saveRecord(1);
    RecordStorage.saveRecord(worldIndex + 2);
  }

  /**
   * Sets up three drifting leaves using sprite 106 or 107, raises
   * TownGameScreen.newTownUnlockPending and switches to music 1; unlike onEnterMap it also clears
   * newGame.
   */
  public void onReturnToMap()
  {
    initLeaves(3, (byte)0);
    TownGameScreen.newTownUnlockPending = true;
    newGame = false;

    MusicPlayer.play(1, -1);

  }
  
  public void onEnterMap()
  {
    initLeaves(3, (byte)0);
    TownGameScreen.newTownUnlockPending = true;

    MusicPlayer.play(1, -1);

  }
  
  public void onQuit()
  {
    MusicPlayer.play(0, -1);

  }

  public void loadSavesAndTexts()
  {
    loadStage(1);
  }
  
  public void loadAllImages()
  {
    loadStage(2);
  }
  
  public void onBack()
  {
  }
  
  public void onStop()
  {
  }
  
  /**
   * Queues the whole scene relative to the camera, in this order: frame, cell backgrounds, tiles
   * and cursor, the world's particles, the HUD and the soft-key icons.
   */
  public void drawGame()
  {
    int x = DrawQueue.cameraX;int y = DrawQueue.cameraY;
    drawBoardFrame(x, y);
    drawCells(x + offsetX, y + offsetY);
    drawItems(x + offsetX, y + offsetY);
    if (worldIndex == 1) {
      updateFlowers();
    }
    else {
      drawLeaves();
    }
    drawHud(x, y);
    drawFooter();
  }

  public void drawBoardFrame(int x, int y)
  {
    int panelColor = worldIndex == 1 ? 13623279 : 9872425;
    int barImage = worldIndex == 1 ? 49 : 48;
    int iconImage = worldIndex == 1 ? 2 : 14;

    DrawQueue.addFilledRect(x, y, 6, 320, panelColor, (byte)20, 0);
    DrawQueue.addFilledRect(x + 240 - 6, y, 6, 320, panelColor, (byte)20, 0);

    DrawQueue.addFilledRect(x + 6, y, 228, 27, panelColor, (byte)20, 0);

    for (int i = 0; i < board.length; i++) {
      DrawQueue.addImageCell(barImage, x + i * 38 + 6, y + 27, 5, 3, 1, 1, (byte)20, (byte)0, 0);

      DrawQueue.addImageCell(barImage, x + i * 38 + 6, y + 293, 5, 3, 1, 1, (byte)20, (byte)0, 0);
    }

    DrawQueue.addImage(iconImage, x + 8, y + 40, (byte)20, (byte)0, 0);
  }

  /**
   * Draws each cell's background. Occupied cells other than type 1 use sheet cell 6. Open cells
   * (empty or holding a type 1 tile) get a piece chosen by which of their four sides border closed
   * cells, plus inner-corner pieces. Cells are numbered across a 5x3 sheet, so index 6 is column
   * 1, row 1.
   */
  public void drawCells(int x, int y)
  {
    int image = worldIndex == 1 ? 49 : 48;

    for (int row = 0; row < board.length; row++) {
      for (int col = 0; col < board[row].length; col++) {
        byte frame = 1;byte edgeMask = 0;
        byte spriteIndex; if ((board[row][col] != null) && (board[row][col].type != 1)) {
          spriteIndex = 6;
        } else {
          // one bit per closed side: 8 up, 4 right, 2 down, 1 left
          byte closedMask = 0;
          if (!isOpenCell(row - 1, col)) {
            closedMask = (byte)(closedMask | 0x8);
          }
          if (!isOpenCell(row, col + 1)) {
            closedMask = (byte)(closedMask | 0x4);
          }
          if (!isOpenCell(row + 1, col)) {
            closedMask = (byte)(closedMask | 0x2);
          }
          if (!isOpenCell(row, col - 1)) {
            closedMask = (byte)(closedMask | 0x1);
          }
          // Rotates the closed-side bits one place and ORs them with themselves, then inverts.
          // This leaves bits only where both sides of a corner are open. For example, with
          // closedMask 0 every corner is open and edgeMask is 0xF.
          edgeMask = (byte)(~(byte)(closedMask << 1 | closedMask >> 3 | closedMask) & 0xF);

          // closedMask ranges over 0 to 15, so these 16-entry tables cover every combination of
          // closed sides; frameTable supplies the frame argument for the chosen piece.
          byte[] spriteTable = { 7, 10, 12, 8, 0, 5, 8, 3, 11, 8, 1, 2, 8, 3, 2, 4 };

          byte[] frameTable = { 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 1, 3, 2, 0, 0 };

          spriteIndex = spriteTable[closedMask];
          frame = frameTable[closedMask];
        }
        DrawQueue.addImageCell(image, x + col * 38, y + row * 38, 5, 3, spriteIndex % 5, spriteIndex / 5, (byte)20, frame, 0);

        // inner corners where two open sides meet a closed diagonal
        if (edgeMask > 0)
        {
          // In edgeMask, bit 8 is the up-right corner, 4 right-down, 2 down-left and 1 left-up.
          // For example, closedMask 8 (only up closed) gives ~(16 | 1 | 8) & 0xF = 6, so only the
          // right-down and down-left corners are tested. A piece is drawn when that diagonal
          // neighbour is closed.
          if (((edgeMask & 0x8) != 0) && (!isOpenCell(row - 1, col + 1)))
          {
            DrawQueue.addImageCell(image, x + col * 38, y + row * 38, 5, 3, 4, 1, (byte)20, (byte)2, 5);
          }

          if (((edgeMask & 0x4) != 0) && (!isOpenCell(row + 1, col + 1)))
          {
            DrawQueue.addImageCell(image, x + col * 38, y + row * 38, 5, 3, 4, 1, (byte)20, (byte)0, 5);
          }

          if (((edgeMask & 0x2) != 0) && (!isOpenCell(row + 1, col - 1)))
          {
            DrawQueue.addImageCell(image, x + col * 38, y + row * 38, 5, 3, 4, 1, (byte)20, (byte)1, 5);
          }

          if (((edgeMask & 0x1) != 0) && (!isOpenCell(row - 1, col - 1))) {
            DrawQueue.addImageCell(image, x + col * 38, y + row * 38, 5, 3, 4, 1, (byte)20, (byte)3, 5);
          }

        }
      }
    }
    // Covers world 4's blocked centre; 76 is two cells of 38, so the image starts at cell (2, 2).
    if (worldIndex == 4)
    {
      DrawQueue.addImage(50, x + 76, y + 76, (byte)20, (byte)0, 0);
    }
  }

  /**
   * Cells off the board count as closed, so the board edge gets border pieces.
   */
  static boolean isOpenCell(int row, int col) {
    if ((row < 0) || (col < 0) || (row >= board.length) || (col >= board[row].length))
    {
      return false;
    }
    return (board[row][col] == null) || (board[row][col].type == 1);
  }

  /**
   * Draws the two counter panels, the slot row and the coin count. The second counter shows steps
   * while SmsPayForm.smsLeft[ITEM_SECOND] is above 0 and moveCount otherwise, matching where
   * onKeyPressed enforces steps. Slots are 39 pixels apart; slots beyond slotCount use image 31,
   * and the selected one gets a highlight.
   */
  public void drawHud(int x, int y)
  {
    DrawQueue.addImageRegion(5, x, y, 0, 0, 42, 21, (byte)20, (byte)0, 10000);
    DrawQueue.addImageRegion(5, x + 42, y, 0, 0, 42, 21, (byte)20, (byte)1, 10000);
    DrawQueue.addImageRegion(5, x, y + 20, 0, 0, 42, 21, (byte)20, (byte)0, 10000);
    DrawQueue.addImageRegion(5, x + 42, y + 20, 0, 0, 42, 21, (byte)20, (byte)1, 10000);
    DrawQueue.addImageCell(24, x + 68, y + 10, 2, 1, 1, 0, (byte)6, (byte)0, 10000);
    DrawQueue.addNumberStrip(score, 25, x + 67, y + 10, 10, 1, (byte)10, 10000);
    DrawQueue.addImageCell(24, x + 68, y + 30, 2, 1, 0, 0, (byte)6, (byte)0, 10000);
    DrawQueue.addNumberStrip(SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] > 0 ? steps : moveCount, 25, x + 67, y + 30, 10, 1, (byte)10, 10000);

    for (int i = 0; i < slots.length; i++) {
      DrawQueue.addImage(i >= slotCount ? 31 : 6, x + 83 + i * 39, y + 1, (byte)20, (byte)0, 10000);
      if (i == selectedSlot)
      {
        DrawQueue.addImageCell(34, x + 83 + i * 39 + 1, y + 2, 3, 1, 1, 0, (byte)20, (byte)0, 10000);
      }
      if (slots[i] != null) {
        DrawQueue.addImage(slots[i].getAltSpriteId(), x + 103 + i * 39, y + 21, (byte)3, (byte)0, 10000);
      }
    }
    DrawQueue.addImage(5, x + 120, y + 320 - 3, (byte)33, (byte)0, 10000);
    DrawQueue.addImage(17, x + 120 - 30, y + 320 - 4, (byte)33, (byte)0, 10000);
    DrawQueue.addNumberStrip(coins, 29, x + 120 + 9, y + 320 - 7, 10, 1, (byte)33, 10000);
  }

  /**
   * Soft-key icons are drawn only when MainCanvas.lastState is 7. Anchors 36 and 40 are Graphics
   * BOTTOM|LEFT and BOTTOM|RIGHT, placing them in the screen's bottom corners.
   */
  public void drawFooter() {
    int x = DrawQueue.cameraX;
    int y = DrawQueue.cameraY + 320;
    if (MainCanvas.lastState == 7) {
      DrawQueue.addImageCell(32, x + 5, y - 2, 2, 1, 0, 0, (byte)36, (byte)0, 10000);
      DrawQueue.addImageCell(32, x + 240 - 5, y - 2, 2, 1, 1, 0, (byte)40, (byte)0, 10000);
    }
  }

  /**
   * Draws every tile anchored at its cell's bottom centre: x + 19 and y + 38 with anchor 33, which
   * is Graphics HCENTER|BOTTOM. Type 1 tiles go through drawTileAt for their slide animation. When
   * placement is allowed, tiles in the selected group lean toward the cursor.
   */
  public void drawItems(int x, int y) {
    for (int row = 0; row < board.length; row++) {
      int rowY = y + row * 38;
      for (int col = 0; col < board[row].length; col++) {
        int colX = x + col * 38;
        int dy = 0;
        int dx = 0;
        if (board[row][col] != null) {
          // frameCounter / 3 % 4 reaches only the first four entries, giving a 0, 1, 2, 1 swing
          // that advances every three frames.
          byte wobble = new byte[] { 0, 1, 2, 1, 0 }[(MainCanvas.frameCounter / 3 % 4)];
          if (cursorEmpty) {
            if (board[row][col].selected) {
              if (cursorRow > row) {
                dy = wobble;
              } else if (cursorRow < row) {
                dy = (byte)-wobble;
              }
              if (cursorCol > col) {
                dx = wobble;
              } else if (cursorCol < col) {
                dx = (byte)-wobble;
              }
            }
          }
          if (board[row][col].type == 1) {
            drawTileAt(x, y, row, col);
          } else {
            drawTile(board[row][col], colX + dx + 19, rowY + dy + 38);
          }
        }
      }
    }
    drawFlyers();
    if (shakeTimer < 0)
    {
      drawCursorBox(x + cursorCol * 38, y + cursorRow * 38);
    }
  }

  /**
   * Three looks. A collectable tile gets a highlight. When placement is allowed, the carried tile
   * or a frame is drawn with the slot tile's icon on top; for sprite 95 the frame is a 3x3 outline
   * clipped to the board. Otherwise cell 2 of sheet 34 marks a blocked cell.
   */
  public void drawCursorBox(int x, int y) {
    if (cursorSpecial)
    {
      DrawQueue.addImageCell(34, x, y, 3, 1, 1, 0, (byte)20, (byte)0, 2000);
    } else if (cursorEmpty) {
      int spriteId = slots[selectedSlot].getAltSpriteId();
      if (carried != null) {
        if (carried.type == 1) {
          byte[][] spriteTable = carried.level == 0 ? spriteRects : altRects;
          byte[][] frameTable = carried.level == 0 ? spriteOffsets : altOffsets;
          DrawQueue.addComposite(carried.level == 0 ? 98 : 99, spriteTable, frameTable, x + 19, y + 38, 0, (byte)0, (byte)33, 1000 + y);
        }
        else {
          drawTile(carried, x + 19, y + 38);
        }
      }
      else if (spriteId == 95) {
        // 3x3 area marker, clipped to the board
        int minRow = Math.max(cursorRow - 1, 0);
        int minCol = Math.max(cursorCol - 1, 0);
        // Example at corner (0, 0): minRow and minCol are 0 and both spans are min(1, 5) - 0 + 1 =
        // 2, so the outline covers a 2x2 block starting at the cursor.
        int colSpan = Math.min(cursorCol + 1, board[cursorRow].length - 1) - minCol + 1;
        int rowSpan = Math.min(cursorRow + 1, board.length - 1) - minRow + 1;
        int boxX = x + (minCol - cursorCol) * 38;
        int boxY = y + (minRow - cursorRow) * 38;
        DrawQueue.addRoundRect(boxX, boxY, colSpan * 38 - 1, rowSpan * 38 - 1, 4, 4, 4015956, (byte)20, 2000);
        DrawQueue.addRoundRect(boxX + 1, boxY + 1, colSpan * 38 - 3, rowSpan * 38 - 3, 4, 4, 8381951, (byte)20, 2000);
        DrawQueue.addRoundRect(boxX + 2, boxY + 2, colSpan * 38 - 5, rowSpan * 38 - 5, 2, 2, 4015956, (byte)20, 2000);
      }
      else {
        DrawQueue.addImageCell(34, x, y, 3, 1, 1, 0, (byte)20, (byte)0, 2000);
      }
      DrawQueue.addImage(spriteId, x + 19, y + 19, (byte)3, (byte)0, 2000);
    }
    else {
      DrawQueue.addImageCell(34, x, y, 3, 1, 2, 0, (byte)20, (byte)0, 2000);
    }
  }

  public void drawTile(StatTracker tile, int x, int y) {
    int spriteId = tile.getSpriteId();
    if (spriteId >= 0)
    {
      DrawQueue.addImage(spriteId, x, y, (byte)33, (byte)0, 1000 + y);
    }
  }

  /**
   * When shakeTimer runs from 0 to 10, a moved type 1 tile slides from its old cell (stored in
   * moveFromCell as a row-major index) to its new one. Level 1 also arcs upward up to 100 pixels, peaking
   * at shakeTimer 5.
   */
  public void drawTileAt(int x, int y, int row, int col) {
    // At shakeTimer 0 the x shift is 38 * (col - fromCol), the full distance back to the old cell;
    // at 5 it is half that. The level 1 arc -(t - 5)^2 * 4 + 100 gives 0 at t 0 and 100 at t 5,
    // then falls again. The frame term abs(3 - k % 6) cycles 3, 2, 1, 0, 1, 2, offset by row +
    // col.
    int px = x + 19 + 38 * col;
    int py = y + 38 + 38 * row;
    int shake = 0;
    if (shakeTimer >= 0) {
      px -= 38 * (col - board[row][col].moveFromCell % board[row].length) * (10 - shakeTimer) / 10;

      py -= 38 * (row - board[row][col].moveFromCell / board[row].length) * (10 - shakeTimer) / 10;

      if (board[row][col].level == 1)
      {
        shake = -(shakeTimer - 5) * (shakeTimer - 5) * 4 + 100;
      }
    }
    byte[][] spriteTable = board[row][col].level == 0 ? spriteRects : altRects;
    byte[][] frameTable = board[row][col].level == 0 ? spriteOffsets : altOffsets;
    DrawQueue.addComposite(board[row][col].level == 0 ? 98 : 99, spriteTable, frameTable, px, py - shake, Math.abs(3 - (MainCanvas.frameCounter + row + col) / 2 % 6), (byte)0, (byte)33, 1000 + py);
  }

  /**
   * Each flyer is drawn lifted by -(t - 5)^2 * 2 + 50, which peaks at 50 pixels at shakeTimer 5,
   * and is then moved by its velocity. Flyers therefore advance once per draw, not once per
   * update.
   */
  public void drawFlyers() {
    for (int i = 0; i < flyingSprites.size(); i++) {
      short[] flyer = (short[])flyingSprites.elementAt(i);
      int offset = -(shakeTimer - 5) * (shakeTimer - 5) * 2 + 50;
      DrawQueue.addComposite(99, altRects, altOffsets, flyer[0], flyer[1] - offset, Math.abs(3 - (MainCanvas.frameCounter + i) / 2 % 6), (byte)0, (byte)33, 1000 + flyer[1]);

      flyer[0] = ((short)(flyer[0] + flyer[2]));
      flyer[1] = ((short)(flyer[1] + flyer[3]));
    }
  }

  /**
   * Starts a flyer at a cell's bottom centre, moving away from the board centre (120, 198 with the
   * default 6x6 board and offsets). For row 0, column 5: the start is (215, 103) and both
   * distances are 95, so the else branch gives x speed 120 * 198 / 95 / 10 = 25 and y speed -198 /
   * 10 = -19.
   */
  public void spawnFlyer(int row, int col) {
    short[] flyer = new short[4];
    int startX = offsetX + col * 38 + 19;
    int startY = offsetY + (row + 1) * 38;
    flyer[0] = ((short)startX);
    flyer[1] = ((short)startY);
    int centerX = offsetX + cols * 38 / 2;
    int centerY = offsetY + (rows + 1) * 38 / 2;
    int absDx = Math.abs(startX - centerX);
    int absDy = Math.abs(startY - centerY);
    flyer[2] = ((short)(startX >= centerX ? 1 : -1));
    flyer[3] = ((short)(startY >= centerY ? 1 : -1));
    if (absDx > absDy) {
      flyer[2] = ((short)(flyer[2] * (short)(centerX / 10)));
      flyer[3] = ((short)(flyer[3] * (short)(centerY * centerX / absDx / 10)));
    } else {
      flyer[2] = ((short)(flyer[2] * (short)(centerX * centerY / absDy / 10)));
      flyer[3] = ((short)(flyer[3] * (short)(centerY / 10)));
    }
    flyingSprites.addElement(flyer);
  }

  /**
   * Returns heldTile first if one is set. Otherwise a MathUtil.rollChance(1, 1000) hit gives a
   * type 0 level 4 tile. The rest come from the world's weight row: world 1 uses row 3, world 2
   * row 2, world 3 row 1, and every other world row 0.
   */
  public StatTracker createTile() {
    if (heldTile != null) {
      StatTracker held = heldTile;
      heldTile = null;
      return held;
    }

    // per-world spawn weights in percent
    byte[][] table = { { 64, 15, 3, 3, 10, 3, 2 }, { 60, 14, 3, 3, 15, 3, 2 }, { 60, 14, 5, 5, 10, 3, 3 }, { 72, 17, 3, 3, 0, 3, 2 } };

    byte[] spec = table[0];
    switch (worldIndex) {
    case 1: 
      spec = table[3];
      break;
    case 2: 
      spec = table[2];
      break;
    case 3: 
      spec = table[1];
    }
    if (MathUtil.rollChance(1, 1000))
    {
      return new StatTracker(0, 4);
    }

    // Each weight row sums to 100, so a roll from 0 to 99 always lands in some column. In world 0,
    // roll 70 passes 64 but not 79, so column 1 gives type 0 level 1. Column 4 gives type 1, at
    // level 1 in world 5 or on a rollPercent(50) hit once score reaches 300000. Column 5 gives
    // type 4 and column 6 type 5. World 1 has weight 0 for column 4.
    int roll = MathUtil.randomUpTo(99);
    int cum = 0;
    for (int i = 0; i < spec.length; i++) {
      cum += spec[i];
      if (roll < cum)
      {
        switch (i) {
        case 0: case 1: case 2: case 3: 
          return new StatTracker(0, i);
        case 4: 
          int variant = (worldIndex == 5) || ((score >= 300000) && (MathUtil.rollPercent(50))) ? 1 : 0;
          return new StatTracker(1, variant != 0 ? 1 : 0);
        case 5: 
          return new StatTracker(4, 0);
        case 6: 
          return new StatTracker(5, 0);
        }
      }
    }
    return null;
  }

  /**
   * Previews placing tile at (row, col). It sets cursorEmpty to say whether placement is allowed
   * and cursorSpecial for a collectable cell. For mergeable tiles it runs mergeChain, so
   * mergeDone, the merge result and the selected marks are ready for placeTile and the wobble. A
   * level-1 type 4 tile may go anywhere; a level-0 type 4 tile or an empty-handed type 7 tool only
   * onto occupied cells.
   */
  public void applyTile(StatTracker tile, int row, int col) {
    scoreDelta = 0;
    cursorEmpty = board[row][col] == null;
    mergeDone = false;
    cursorSpecial = false;
    if ((board[row][col] != null) && (board[row][col].type == 3) && ((board[row][col].level == 3) || (board[row][col].level == 4)))
    {
      cursorSpecial = true;
    } else if ((tile.type == 7) && (carried != null)) {
      tile = carried;
    }
    switch (tile.type)
    {
    case 0: 
      if (cursorEmpty) {
        clearVisited();
        mergeChain(tile.type, tile.level, row, col);
      }
      break;
    case 1: 
      clearVisited();
      break;
    case 4: 
      if (tile.level == 1) {
        cursorEmpty = true;
      } else {
        cursorEmpty = (!cursorEmpty);
      }
      clearVisited();
      break;
    case 5: 
      if (cursorEmpty)
      {
        // A type 5 tile tries every level of type 0, then type 3, then type 2, and stops at the
        // first level whose group would merge. It joins whichever match it finds first in that
        // order.
        for (int i = 0; (!mergeDone) && (i < StatTracker.maxLevel(0)); i++) {
          clearVisited();
          mergeChain(0, i, row, col);
        }
        for (int i = 0; (!mergeDone) && (i < StatTracker.maxLevel(3)); i++) {
          clearVisited();
          mergeChain(3, i, row, col);
        }
        for (int i = 0; (!mergeDone) && (i < StatTracker.maxLevel(2)); i++) {
          clearVisited();
          mergeChain(2, i, row, col);
        }
      }

      break;
    case 7: 
      if (carried == null) {
        cursorEmpty = (!cursorEmpty);
      }
      clearVisited();
      break;
    // Types 2, 3 and 6 need only an empty cell and get no merge preview.
    case 6: case 2: case 3: default: 
    }
  }

  /**
   * Clears both marks on every tile. Each flood fill needs this first, because visited tiles count
   * as already seen.
   */
  public void clearVisited() {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] != null) {
          StatTracker tile = board[i][j];
          tile.selected = (tile.visited = false);
        }
      }
    }
  }

  /**
   * Copies visited into selected. The tiles counted so far become the set that createMerged
   * removes and that drawItems wobbles.
   */
  public void selectVisited()
  {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] != null) {
          board[i][j].selected = board[i][j].visited;
        }
      }
    }
  }

  /**
   * Commits the placement applyTile just previewed at this cell. Score, the placement record,
   * moveCount and (outside world 6) steps are charged unless a type 7 tool is only lifting a tile.
   * Merging types replace the selected group through createMerged, and each placement then checks
   * neighbouring type 1 groups for enclosure.
   */
  public void placeTile(StatTracker tile, int row, int col) {
    collectCount = 0;
    if ((tile.type != 7) || (carried != null))
    {
      scoreDelta += StatTracker.scoreValue(tile);
      StatTracker.recordPlacement(tile);
      moveCount++;
      if (worldIndex != 6) {
        steps = ((short)(steps - 1));
      }
    }
    if ((tile.type == 7) && (carried != null)) {
      tile = carried;
    }
    boolean finish = true;
    switch (tile.type) {
    case 0: case 2: 
      if (mergeDone) {
        createMerged(row, col);
      } else {
        board[row][col] = tile;
      }
      collectNeighbours(row, col, true);
      break;
    case 1: 
      board[row][col] = tile;
      collectGroup(row, col, true);
      break;
    case 3: 
      if (mergeDone) {
        createMerged(row, col);
      } else {
        board[row][col] = tile;
        // A level 0 type 3 tile is not merged group by group here; finishMerge below merges it
        // with any groups turned into type 3 level 0 around it. Higher levels let each converted
        // group merge on its own.
        finish = tile.level != 0;
      }
      collectNeighbours(row, col, finish);
      finishMerge(row, col);
      break;
    case 4: 
      clearArea(row, col, tile.level);
      break;
    case 5: 
      if (mergeDone) {
        createMerged(row, col);
      } else {
        // A type 5 tile that matched nothing turns into a type 2 level 0 tile.
        board[row][col] = new StatTracker(2, 0);
      }
      collectNeighbours(row, col, true);
      break;
    case 6: 
    default: 
      break;
    case 7: 
      // pick the tile up and carry it
      carryRow = row;
      carryCol = col;

      carried = board[row][col];
      board[row][col] = null;

      EffectManager.addTimedEffect(1, DrawQueue.cameraX + offsetX + 19 + 38 * col, DrawQueue.cameraY + offsetY + 38 + 38 * row, (byte)0, 2000);
      // Returning here skips scoring, the new slot tile and the turn's movement, so the next
      // select drops the carried tile.
      return;
    }

    // Losses never take score below 0. Gains are doubled unless SmsPayForm.smsLeft[ITEM_SEVENTH]
    // is above 0. A sum past Integer.MAX_VALUE wraps negative and is pinned to the maximum:
    // 2147483000 plus a doubled 400 wraps and becomes 2147483647.
    if (scoreDelta < 0) {
      score = Math.max(score + scoreDelta, 0);
    } else {
      score += (SmsPayForm.smsLeft[SmsPayForm.ITEM_SEVENTH] > 0 ? scoreDelta : scoreDelta * 2);
      if (score < 0) {
        score = Integer.MAX_VALUE;
      }
    }

    // countEmpty runs before settleItems, which only moves tiles, so the count stays valid for
    // checkComplete. Unless the game ends, applyTile then previews the new slot tile at the same
    // cell.
    carried = null;
    slots[selectedSlot] = createTile();
    checkTasks();
    countEmpty();
    settleItems();
    if ((achievements[3] == 0) && (collectCount >= 8)) {
      achievements[3] = 1;
    }
    if (checkComplete()) {
      endGame();
    } else {
      applyTile(slots[selectedSlot], row, col);
    }
  }

  /**
   * When SmsPayForm.smsLeft[ITEM_FIRST] is 0 or less, the pay form for ITEM_THIRD opens with
   * MainCanvas.rewardFlag set. Otherwise the bonuses are computed and state 18 is entered.
   */
  public void endGame()
  {
    if (SmsPayForm.smsLeft[SmsPayForm.ITEM_FIRST] <= 0) {
      MainCanvas.rewardFlag = true;
      MainCanvas.instance.payForm.openPayForm(SmsPayForm.ITEM_THIRD);
    } else {
      computeBonus();
      TownGameScreen.selectedIndex = 0;
      MainCanvas.setState((byte)18);
    }
  }

  /**
   * Removes eight tiles at random cells, with an effect on each. An empty pick does not count, so
   * the loop ends only after eight occupied cells have been hit.
   */
  public void clearRandomCells()
  {
    int x = DrawQueue.cameraX + offsetX + 19;
    int y = DrawQueue.cameraY + offsetY + 38;
    for (int i = 0; i < 8; i++) {
      int row = MathUtil.randomUpTo(rows - 1);
      int col = MathUtil.randomUpTo(cols - 1);
      if (board[row][col] != null) {
        board[row][col] = null;

        EffectManager.addTimedEffect(0, x + 38 * col, y + 38 * row, (byte)0, 2000);
      } else {
        i--;
      }
    }
  }

  /**
   * Applies a type 4 tile. When wide is set, all cells of the 3x3 block around (row, col) that lie
   * on the board are emptied, except type 6 blockers, and caught type 1 tiles are counted.
   * Otherwise only the target changes: a type 1 tile becomes type 3 level 0 and joins nearby
   * groups, a type 2 tile above level 0 becomes type 3 level 3 and may merge, and anything else is
   * removed. The narrow case needs a tile at the cell.
   */
  public void clearArea(int row, int col, int wide)
  {
    int x = DrawQueue.cameraX + offsetX + 19;
    int y = DrawQueue.cameraY + offsetY + 38;
    if (wide != 0) {
      for (int r = row - 1; r <= row + 1; r++) {
        if ((r >= 0) && (r < board.length)) {
          for (int c = col - 1; c <= col + 1; c++) {
            if ((c >= 0) && (c < board[r].length))
            {
              if (board[r][c] != null) {
                if (board[r][c].type == 6) {
                  continue;
                }
                if (board[r][c].type == 1) {
                  collectCount++;
                  if (board[r][c].level == 0) {
                    StatTracker.zombiesCaught += 1;
                  } else {
                    StatTracker.flyersCaught += 1;
                  }
                }
              }
              // board[r][c] may be null here, so scoreValue must handle a null tile.
              scoreDelta = (-StatTracker.scoreValue(board[r][c]) / 2);
              board[r][c] = null;

              EffectManager.addTimedEffect(0, x + 38 * c, y + 38 * r, (byte)0, 2000);
            }
          }
        }
      }
    }
    else {
      // The penalty starts at minus half the tile's value; the type 1 branch then adds the value
      // of the tile it becomes.
      scoreDelta = (-StatTracker.scoreValue(board[row][col]) / 2);

      EffectManager.addTimedEffect(0, x + 38 * col, y + 38 * row, (byte)0, 2000);
      if (board[row][col].type == 1) {
        collectCount++;
        if (board[row][col].level == 0) {
          if (worldIndex != 6) {
            StatTracker.zombiesCaught += 1;
          }
        } else {
          StatTracker.flyersCaught += 1;
        }
        board[row][col].initialize(3, 0);
        scoreDelta += StatTracker.scoreValue(board[row][col]);
        collectNeighbours(row, col, false);
        finishMerge(row, col);
      } else if ((board[row][col].type == 2) && (board[row][col].level > 0)) {
        board[row][col] = new StatTracker(3, 3);
        clearVisited();
        mergeChain(board[row][col].type, board[row][col].level, row, col);
        if (mergeDone) {
          createMerged(row, col);
        }
      }
      else {
        board[row][col] = null;
      }
    }
  }

  /**
   * Removes the collectable tile under the cursor and pays 150 coins for level 3 or 500 for level
   * 4. The amount is scaled by multiplier and doubled unless SmsPayForm.smsLeft[ITEM_EIGHTH] is
   * above 0. In world 1 (multiplier 50), level 4 gives 500 * 50 / 100 = 250, doubled to 500.
   */
  public void collectCoins() {
    int bonus = 0;
    if (board[cursorRow][cursorCol].level == 3) {
      board[cursorRow][cursorCol] = null;
      bonus = 150 * multiplier / 100;
    }
    else if (board[cursorRow][cursorCol].level == 4) {
      board[cursorRow][cursorCol] = null;
      bonus = 500 * multiplier / 100;
    }

    int gain = bonus * (SmsPayForm.smsLeft[SmsPayForm.ITEM_EIGHTH] > 0 ? 1 : 2);
    coins += gain;
    MainCanvas.showMessage(new String[] { "获得" + gain + "金币！" });
  }

  /**
   * Removes every tile marked selected by selectVisited, then puts the merged result at the
   * placement cell. The subtype records whether the group was larger than needed.
   */
  public void createMerged(int row, int col) {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if ((board[i][j] != null) && (board[i][j].selected)) {
          board[i][j] = null;
        }
      }
    }
    board[row][col] = new StatTracker(mergeKind, mergeTier);
    board[row][col].subtype = ((byte)mergeBonus);
    // Pairs with the tallyPending calls made by the preview in mergeChain.
    StatTracker.applyPending();
  }

  /**
   * Places a trial tile and keeps raising its tier while the connected group reaches mergeSize.
   * Each step scores the tile's cost, doubled when the group is larger than the range. Type 2 tier
   * 2 turns into type 3 level 4. The chain stops when tier equals maxLevel(kind). The original
   * cell content is restored afterwards, so this only previews the merge.
   */
  public void mergeChain(int kind, int tier, int row, int col) {
    mergeDone = false;
    mergeKind = kind;mergeTier = tier;
    StatTracker tile = new StatTracker(kind, tier);
    StatTracker previous = board[row][col];

    do {
      board[row][col] = tile;
      // The trial tile counts too, so a tile placed beside two matching tiles gives 3.
      int connected = countConnected(tile.type, tile.level, row, col);
      int range = tile.mergeSize();
      if (connected < range) {
        break;
      }
      mergeDone = true;
      mergeTier += 1;
      tile.level = ((byte)mergeTier);
      // The centre tile is unmarked so the next tier's count can include it again; selectVisited
      // keeps this pass's group as the removal set.
      tile.visited = false;
      // Visited marks are not cleared between tiers, so selected grows to cover the groups of
      // every tier reached, and createMerged removes them all.
      selectVisited();
      mergeBonus = (connected > range ? 1 : 0);
      int cost = StatTracker.scoreValue(tile);
      scoreDelta += (connected > range ? cost * 2 : cost);
      // When type 2 reaches tier 2 the chain switches to type 3 level 4, and the loop then
      // compares against maxLevel(3).
      if ((mergeKind == 2) && (mergeTier == 2)) {
        tile.type = 3;
        mergeKind = 3;
        tile.level = 4;
        mergeTier = 4;
      }

      StatTracker.tallyPending(tile);
    } while (mergeTier != StatTracker.maxLevel(mergeKind));
    board[row][col] = previous;
  }

  /**
   * Flood fill counting orthogonally connected tiles of the same type and level. Visited tiles are
   * marked with visited, so callers must clear the marks first.
   */
  public int countConnected(int type, int level, int row, int col) {
    if ((board[row][col] == null) || (board[row][col].visited)) {
      return 0;
    }
    int count = 0;
    // Tiles of another type or level are neither counted nor marked, so later counts can still use
    // them; recursion depth is bounded by the number of cells.
    if ((type == board[row][col].type) && (level == board[row][col].level)) {
      count++;
      board[row][col].visited = true;
      if (row - 1 >= 0) {
        count += countConnected(type, level, row - 1, col);
      }
      if (row + 1 < board.length) {
        count += countConnected(type, level, row + 1, col);
      }
      if (col - 1 >= 0) {
        count += countConnected(type, level, row, col - 1);
      }
      if (col + 1 < board[row].length) {
        count += countConnected(type, level, row, col + 1);
      }
    }
    return count;
  }

  /**
   * If the type 1 group containing (row, col) is enclosed, each of its tiles becomes type 3 level
   * 0, is scored and is counted as caught. With finish set, finishMerge then tries to merge them
   * from that cell.
   */
  public void collectGroup(int row, int col, boolean finish) {
    if ((board[row][col] == null) || (board[row][col].type != 1)) {
      return;
    }
    clearVisited();
    if (isEnclosed(row, col)) {
      for (int i = 0; i < board.length; i++) {
        for (int j = 0; j < board[i].length; j++) {
          // This relies on isEnclosed having marked, with visited, exactly the group it explored.
          if ((board[i][j] != null) && (board[i][j].visited)) {
            collectCount++;
            StatTracker.zombiesCaught += 1;
            board[i][j].initialize(3, 0);
            scoreDelta += StatTracker.scoreValue(board[i][j]);
          }
        }
      }
      if (finish) {
        finishMerge(row, col);
      }
    }
  }

  /**
   * Does nothing unless the cell holds a type 3 level 0 tile. A merge there removes the group and
   * leaves the merged tile at the cell.
   */
  public void finishMerge(int row, int col) {
    if ((board[row][col] != null) && (board[row][col].type == 3) && (board[row][col].level == 0))
    {
      clearVisited();
      mergeChain(3, 0, row, col);
      if (mergeDone) {
        createMerged(row, col);
      }
    }
  }

  /**
   * Each side is checked separately, so one placement can catch up to four separate type 1 groups;
   * collectGroup clears the marks each time.
   */
  public void collectNeighbours(int row, int col, boolean finish) {
    if (row - 1 >= 0) {
      collectGroup(row - 1, col, finish);
    }
    if (row + 1 < board.length) {
      collectGroup(row + 1, col, finish);
    }
    if (col - 1 >= 0) {
      collectGroup(row, col - 1, finish);
    }
    if (col + 1 < board[row].length) {
      collectGroup(row, col + 1, finish);
    }
  }

  public void countEmpty() {
    emptyCells = 0;
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] == null) {
          emptyCells = ((byte)(emptyCells + 1));
        }
      }
    }
  }

  /**
   * A type 1 group is enclosed if none of its tiles is level 1 and no tile in it touches an empty
   * cell. The walk marks tiles with visited and treats any non-type 1 tile or visited cell as a
   * wall.
   */
  public boolean isEnclosed(int row, int col) {
    if (board[row][col] == null) {
      return false;
    }
    // A visited cell returns true without recursing, which stops the walk from circling around the
    // group.
    if (board[row][col].visited) {
      return true;
    }
    if (board[row][col].type == 1) {
      if (board[row][col].level == 1) {
        return false;
      }
      board[row][col].visited = true;
      // every neighbour is visited so the whole group gets marked
      boolean enclosed = true;
      if (row - 1 >= 0) {
        enclosed &= isEnclosed(row - 1, col);
      }
      if (row + 1 < board.length) {
        enclosed &= isEnclosed(row + 1, col);
      }
      if (col - 1 >= 0) {
        enclosed &= isEnclosed(row, col - 1);
      }
      if (col + 1 < board[row].length) {
        enclosed &= isEnclosed(row, col + 1);
      }
      return enclosed;
    }
    return true;
  }

  /**
   * Advances the slide and fly animation one step per update. On reaching 10 it stops at -1 and
   * discards the flyers, so the animation lasts ten updates.
   */
  public void tickShake() {
    if (shakeTimer < 0) {
      return;
    }
    shakeTimer = ((byte)(shakeTimer + 1));

    if (shakeTimer >= 10) {
      shakeTimer = -1;
      flyingSprites.removeAllElements();
    }
  }

  /**
   * Moves each type 1 tile once per turn, marking it with visited so a tile that lands on a cell
   * not yet scanned is not moved again. moveFromCell stores the start cell for the slide animation.
   */
  public void settleItems() {
    if (emptyCells == 0) {
      return;
    }
    clearVisited();
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if ((board[i][j] != null) && (board[i][j].type == 1) && (!board[i][j].visited))
        {
          board[i][j].visited = true;
          board[i][j].moveFromCell = ((byte)(i * board[i].length + j));
          if (board[i][j].level != 0)
          {
            // flying kind jumps to a random empty cell
            int pick = MathUtil.randomUpTo(emptyCells - 1);
            shakeTimer = 0;
            int emptyIndex = 0;
            for (int row = 0; row < board.length; row++) {
              for (int col = 0; col < board[row].length; col++) {
                if (board[row][col] == null) {
                  if (emptyIndex == pick)
                  {
                    board[row][col] = board[i][j];
                    board[i][j] = null;
                    break;
                  }
                  emptyIndex++;
                }
              }
            }
          }
          else {
            // walking kind steps to a random free neighbour
            byte[][] options = new byte[4][2];
            int n = 0;
            if ((i - 1 >= 0) && (board[(i - 1)][j] == null)) {
              options[n][0] = ((byte)(i - 1));
              options[n][1] = ((byte)j);
              n++;
            }
            if ((i + 1 < board.length) && (board[(i + 1)][j] == null)) {
              options[n][0] = ((byte)(i + 1));
              options[n][1] = ((byte)j);
              n++;
            }
            if ((j - 1 >= 0) && (board[i][(j - 1)] == null)) {
              options[n][0] = ((byte)i);
              options[n][1] = ((byte)(j - 1));
              n++;
            }
            if ((j + 1 < board[i].length) && (board[i][(j + 1)] == null)) {
              options[n][0] = ((byte)i);
              options[n][1] = ((byte)(j + 1));
              n++;
            }
            // A walking tile with no free neighbour stays where it is.
            if (n > 0) {
              int pick = MathUtil.randomUpTo(n - 1);
              board[options[pick][0]][options[pick][1]] = board[i][j];
              board[i][j] = null;
              shakeTimer = (byte)0;
            }
          }
        }
      }
    }
  }

  /**
   * Only a full board can end the game. On a full board, each level 1 type 1 tile escapes: it is
   * removed, becomes a flyer, adds 1000 to score and frees a cell, so play continues while any
   * exist. With no empty cell, every entry read by the type checks is non-null.
   */
  public boolean checkComplete()
  {
    if (emptyCells == 0) {
      for (int i = 0; i < board.length; i++) {
        for (int j = 0; j < board[i].length; j++) {
          if ((board[i][j].type == 1) && (board[i][j].level == 1)) {
            spawnFlyer(i, j);
            board[i][j] = null;
            score += 1000;
            shakeTimer = 0;
            emptyCells = ((byte)(emptyCells + 1));
          }
        }
      }
      if (emptyCells == 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Turns the final position into coins. mult is multiplier, doubled unless
   * SmsPayForm.smsLeft[ITEM_EIGHTH] is above 0. Example with multiplier 100 and mult 200: score
   * 250000 passes 50000 and 200000, so entry 0 is 30 * 200 / 100 = 60 and bonusTier is 2.
   * moveCount 41 rounds up to 5 tens, giving 5 * 200 / 100 = 10.
   */
  public static void computeBonus() {
    coinBonuses = new short[8];
    coinBonuses[0] = 1;
    bonusTier = 0;
    int mult = multiplier * (SmsPayForm.smsLeft[SmsPayForm.ITEM_EIGHTH] > 0 ? 1 : 2);
    int[] thresholds = { 50000, 200000, 800000, 3200000, 12800000, 71200000, 712000000 };
    short[] values = { 10, 30, 60, 180, 540, 1620, 4860 };
    for (int i = 0; (i < thresholds.length) && (score >= thresholds[i]); i++) {
      coinBonuses[0] = ((short)(values[i] * mult / 100));
      bonusTier = ((byte)(i + 1));
    }
    coinBonuses[1] = ((short)((moveCount + 9) / 10 * mult / 100));
    // Each type 0 level from 5 to 10 present on the board sets its entry once, however many such
    // tiles there are.
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if ((board[i][j] != null) && (board[i][j].type == 0)) {
          switch (board[i][j].level) {
          case 5: 
            coinBonuses[2] = ((short)(25 * mult / 100));
            break;
          case 6: 
            coinBonuses[3] = ((short)(50 * mult / 100));
            break;
          case 7: 
            coinBonuses[4] = ((short)(75 * mult / 100));
            break;
          case 8: 
            coinBonuses[5] = ((short)(100 * mult / 100));
            break;
          case 9: 
            coinBonuses[6] = ((short)(200 * mult / 100));
            break;
          case 10: 
            coinBonuses[7] = ((short)(500 * mult / 100));
          }
        }
      }
    }
    bonusTotal = 0;
    for (int i = 0; i < coinBonuses.length; i++) {
      bonusTotal += coinBonuses[i];
    }
    // bonusLevel is the first tier whose scaled threshold bonusTotal reaches, so 0 is the best
    // tier; the final threshold of 0 is always reached.
    short[] levelThresholds = { 2000, 1000, 500, 200, 0 };
    for (byte tier = 0; tier < levelThresholds.length; tier = (byte)(tier + 1)) {
      if (bonusTotal >= levelThresholds[tier] * mult / 100) {
        bonusLevel = tier;
        break;
      }
    }
    // Records the best scores and achievements, uses up one bonus turn and pays bonusTotal into
    // coins.
    topScore = Math.max(score, topScore);
    bestScores[worldIndex] = Math.max(score, bestScores[worldIndex]);
    if ((score <= 10000) && (achievements[1] == 0)) {
      achievements[1] = 1;
    }
    if ((score >= 2500000) && (achievements[4] == 0)) {
      achievements[4] = 1;
    }
    if ((score >= 10000000) && (achievements[5] == 0)) {
      achievements[5] = 1;
    }
    if ((progress >= 2000) && (achievements[2] == 0)) {
      achievements[2] = 1;
    }
    bonusTurns = ((byte)Math.max(bonusTurns - 1, 0));
    coins += bonusTotal;
  }

  /**
   * Refills steps while SmsPayForm.smsLeft[ITEM_SECOND] is above 0 and steps is under 1000. A
   * first call, or a clock that ran backwards, only resets the baseline. Example: 95 seconds after
   * the last refill, gain is 3 and the baseline moves to now, so the 5 leftover seconds are
   * dropped.
   */
  public static void regenSteps() {
    if ((SmsPayForm.smsLeft[SmsPayForm.ITEM_SECOND] <= 0) || (steps >= 1000))
    {
      return;
    }
    // one step back every 30 seconds, up to 1000
    long elapsed = GMIDlet.lastFrameTimeMs - lastStepTime;
    if ((elapsed < 0L) || (lastStepTime == 0L)) {
      lastStepTime = GMIDlet.lastFrameTimeMs;
    } else if (elapsed >= 30000L) {
      int gain = (int)Math.min(1000L, elapsed / 30000L);
      steps = ((short)Math.min(steps + gain, 1000));
      lastStepTime = GMIDlet.lastFrameTimeMs;
    }
  }

  /**
   * Creates count leaves with random x from 0 to 240, y from 0 to 270 and speed 1 to 3. Mode 0
   * picks sprite 106 or 107; any other mode uses sprite 109.
   */
  public static void initLeaves(int count, int mode) {
    particles = new short[count][4];
    for (int i = 0; i < count; i++) {
      particles[i][0] = ((short)MathUtil.randomUpTo(240));
      particles[i][1] = ((short)MathUtil.randomUpTo(270));
      particles[i][2] = ((short)MathUtil.randomRange(1, 3));
      if (mode == 0)
      {
        particles[i][3] = ((short)MathUtil.randomRange(106, 107));
      } else {
        particles[i][3] = 109;
      }
    }
  }

  /**
   * Draws each leaf and drifts it left by its speed. Once it is fully past the left edge by its
   * image width, it restarts at x 240 with a new y and speed. Sprite 109 keeps its sprite, while
   * the others pick 106 or 107 again.
   */
  public static void drawLeaves()
  {
    int x = DrawQueue.cameraX;
    int y = DrawQueue.cameraY;
    for (int i = 0; i < particles.length; i++) {
      short sprite = particles[i][3];
      DrawQueue.addImage(sprite, x + particles[i][0], y + particles[i][1], (byte)20, (byte)0, 3000 + particles[i][1]);

      particles[i][0] = ((short)(particles[i][0] - particles[i][2]));
      if (particles[i][0] <= -DrawQueue.images[sprite].getWidth()) {
        particles[i][0] = 240;
        particles[i][1] = ((short)MathUtil.randomUpTo(270));
        particles[i][2] = ((short)MathUtil.randomRange(1, 3));

        if (sprite != 109)
        {
          particles[i][3] = ((short)MathUtil.randomRange(106, 107));
        }
      }
    }
  }

  /**
   * Creates count flowers spread over the full height, from y -5 to 319.
   */
  public static void initFlowers(int count) {
    particles = new short[count][6];
    for (int i = 0; i < count; i++) {
      particles[i][1] = ((short)MathUtil.randomRange(-5, 319));
      particles[i][2] = ((short)MathUtil.randomUpTo(240));
      particles[i][3] = ((short)MathUtil.randomRange(2, 4));
      particles[i][4] = ((short)MathUtil.randomRange(4, 15));
      particles[i][5] = ((short)MathUtil.randomUpTo(359));
      // Columns hold x, y, base x, fall speed, sway amplitude and phase in degrees. MathUtil.sin is
      // shifted right by 8, so it is taken to be fixed point scaled by 256.
      particles[i][0] = ((short)(particles[i][2] + (MathUtil.sin(particles[i][5]) * particles[i][4] >> 8)));
    }
  }

  /**
   * Queues all flowers with image 108, then advances each one: the phase grows by 3 to 6 degrees,
   * y falls by its speed, and x sways around its base. A flower reaching y 320 restarts at -5 with
   * a new base, speed, sway and phase.
   */
  public static void updateFlowers() {
    DrawQueue.addImageList(108, null, particles, 3000);
    for (int i = 0; i < particles.length; i++) {
      particles[i][5] = ((short)((particles[i][5] + MathUtil.randomRange(3, 6)) % 360));
      particles[i][1] = ((short)(particles[i][1] + particles[i][3]));
      particles[i][0] = ((short)(particles[i][2] + (MathUtil.sin(particles[i][5]) * particles[i][4] >> 8)));
      if (particles[i][1] >= 320) {
        particles[i][1] = -5;
        particles[i][2] = ((short)MathUtil.randomUpTo(240));
        particles[i][3] = ((short)MathUtil.randomRange(2, 4));
        particles[i][4] = ((short)MathUtil.randomRange(4, 15));
        particles[i][5] = ((short)MathUtil.randomUpTo(359));
      }
    }
  }
}
