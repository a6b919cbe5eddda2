package app.sms.purchase;

/**
 * A tile of the board, of a storage slot or of the shop, and (static side) the game's statistics
 * shown on the record list and saved in record 1.
 *
 * Kinds: 0 grass .. sky city (levels 0-10), 1 zombie (0 walking, 1 flying), 2 stones (0 small,
 * 1 big), 3 grave, stone statue, gold statue, small chest, big chest (0-4), 4 bomb (0) and
 * missile (1), 5 crystal, 6 blocker, 7 shovel.
 */
final class StatTracker {

    byte type;
    byte level;
    /** 1 when the merge that made this tile took more tiles than needed. */
    byte subtype;
    /** Start cell of a zombie's move, for the slide animation. */
    byte moveFromCell;
    boolean selected;
    /** Visited mark of the board walks. */
    boolean visited;

    /** Placed: kind 0 levels 0-4, bomb, missile, crystal. */
    static int[] buildCounts = new int[8];
    /** Merged: kind 0 levels 3-10, kind 3 levels 1-4, big stone. */
    static int[] totalCounts = new int[13];
    /** Bought: kind 0 levels 0-6, bomb, missile, crystal, shovel, restart, refresh. */
    static int[] sellCounts = new int[13];
    /** Zombies caught. */
    static int zombiesCaught;
    /** Flying zombies caught. */
    static int flyersCaught;
    /** Merges counted by tallyPending for the chain of pendingTile, until applyPending. */
    static int[] pendingCounts = new int[13];
    static StatTracker pendingTile;
    /** For task types 0, 1, 2 and 7 (merge huts, apartments, western houses, big stones): the totalCounts slot. */
    static final byte[] taskMergeSlots = {0, 3, 4, -1, -1, -1, -1, 12, -1, -1};

    StatTracker(int kind, int level) {
        initialize(kind, level);
    }

    void initialize(int kind, int newLevel) {
        type = (byte) kind;
        level = (byte) newLevel;
        // Clears every mark, so a reused tile carries no stale subtype, move start, selection or
        // visit.
        subtype = moveFromCell = 0;
        selected = visited = false;
    }

    /** How many connected tiles merge: 3, but 4, 5 and 6 for kind 0 levels 7, 8 and 9. */
    int mergeSize() {
        // Level 7 needs 4 tiles, 8 needs 5 and 9 needs 6, which is level - 3.
        return type == 0 && level >= 7 && level <= 9 ? level - 3 : GameScreen.MERGE_MIN;
    }

    /** The board image, negative for none; a merge result with subtype 1 takes the id after its own. */
    int getSpriteId() {
        switch (type) {
            case 0:
                // Level 0 maps to 54, and level n maps to 53 + 2n + subtype. Level 1 gives 55 or
                // 56, and level 10 gives 73 or 74.
                return level == 0 ? 54 : 53 + 2 * level + subtype;
            case 2:
                return 51 + level;
            case 3:
                // Levels 0-4 index the table, so any other level throws. Only levels 1 and 2 add
                // the subtype.
                return new byte[]{75, 76, 78, 80, 81}[level] + (level == 1 || level == 2 ? subtype : 0);
            case 6:
                return -1;
            default:
                // Kinds 1, 4, 5 and 7 are resolved in getAltSpriteId, and kinds 0, 2, 3 and 6
                // here. A kind outside 0-7 falls to both defaults and recurses until the stack
                // runs out.
                return getAltSpriteId();
        }
    }

    /** The icon in the storage slots and at the cursor. */
    int getAltSpriteId() {
        switch (type) {
            case 0:
                // Levels above 6 have no icon of their own and use the board image.
                return level <= 6 ? 82 + level : getSpriteId();
            case 1:
                return 90 + level;
            case 4:
                return level == 0 ? 92 : 95;
            case 5:
                return 89;
            case 7:
                return 94;
            default:
                return getSpriteId();
        }
    }

    /** The kind's top level, where a merge chain stops. */
    static int maxLevel(int kind) {
        switch (kind) {
            case 0:
                return 10;
            case 2:
                return 2;
            case 3:
                return 4;
            default:
                // 0 is returned for every kind that never climbs levels.
                return 0;
        }
    }

    /**
     * The score a tile is worth, scaled by the town's scorePercent. The base values are plain
     * choices: 10 for grass and stones, 50 for graves, times 4 for each level; 0 for the rest.
     */
    static int scoreValue(StatTracker tile) {
        if (tile == null) {
            return 0;
        }
        int base = tile.type == 0 || tile.type == 2 ? 10 : tile.type == 3 ? 50 : 0;
        // The product is formed in long. Level 10 grass gives 10 * 4^10 = 10,485,760, and with a
        // scorePercent of 300 that is 3,145,728,000, past the int range before the division by
        // 100.
        return (int) ((long) base * MathUtil.powInt(4, tile.level) * GameScreen.scorePercent / 100);
    }

    /** Counts a placed tile, and the crystal and bomb tasks. */
    static void recordPlacement(StatTracker tile) {
        int slot = -1;
        if (tile.type == 0 && tile.level <= 4) {
            // Slots 0-4 hold kind 0 levels 0-4, 5 the bomb, 6 the missile and 7 the crystal. Any
            // other tile is not counted.
            slot = tile.level;
        } else if (tile.type == 4) {
            slot = 5 + tile.level;
        } else if (tile.type == 5) {
            slot = 7;
        }
        if (slot >= 0) {
            buildCounts[slot]++;
        }
        // A crystal counts toward task type 8 and a bomb toward task type 9. A missile has no
        // task.
        if (slot == 7) {
            countTask(8, 1);
        } else if (slot == 5) {
            countTask(9, 1);
        }
    }

    /** Counts a shop purchase; restart and refresh come as (-1, 11) and (-1, 12). */
    static void recordSell(int kind, int level) {
        switch (kind) {
            case -1:
            case 0:
                // Kind -1 shares the level-indexed slots with kind 0, so restart and refresh land
                // in slots 11 and 12. Kinds not listed are ignored.
                sellCounts[level]++;
                break;
            case 4:
                sellCounts[7 + level]++;
                break;
            case 5:
                sellCounts[9]++;
                break;
            case 7:
                sellCounts[10]++;
                break;
        }
    }

    /**
     * Notes one level a merge chain climbs, as the cursor preview runs it; a new chain (another
     * trial tile) drops what an earlier preview noted.
     */
    static void tallyPending(StatTracker tile) {
        // Compared by identity, so a different tile object starts a new tally even if it has the
        // same kind and level.
        if (tile != pendingTile) {
            pendingTile = tile;
            for (int i = 0; i < pendingCounts.length; i++) {
                pendingCounts[i] = 0;
            }
        }
        if (tile.type == 0 && tile.level >= 3) {
            // Kind 0 levels 3-10 map to slots 0-7, kind 3 levels 1-4 to slots 8-11, and the big
            // stone to slot 12. Lower levels are not tallied.
            pendingCounts[tile.level - 3]++;
        } else if (tile.type == 3 && tile.level >= 1) {
            pendingCounts[7 + tile.level]++;
        } else if (tile.type == 2 && tile.level == 1) {
            pendingCounts[12]++;
        }
    }

    /** The merge noted by tallyPending is made: counts it, and the merge tasks. */
    static void applyPending() {
        for (int i = 0; i < pendingCounts.length; i++) {
            totalCounts[i] += pendingCounts[i];
        }
        // The index into taskMergeSlots is the task type. Task 1, for example, gets the count in
        // slot 3, which holds level 6 merges.
        for (int type = 0; type < taskMergeSlots.length; type++) {
            if (taskMergeSlots[type] >= 0) {
                countTask(type, pendingCounts[taskMergeSlots[type]]);
            }
        }
        // Cleared after use, so the next tallyPending starts from zero even when it is given the
        // same tile.
        pendingTile = null;
        for (int i = 0; i < pendingCounts.length; i++) {
            pendingCounts[i] = 0;
        }
    }

    /** Adds to the running count of each task slot of this type, up to its threshold. */
    static void countTask(int taskType, int count) {
        for (int i = 0; i < GameScreen.taskTypes.length; i++) {
            if (GameScreen.taskTypes[i] == taskType) {
                // The sum is formed in int and capped at the type's target before the byte cast,
                // so the count never passes what isTaskDone checks. A count of 0 changes nothing.
                GameScreen.taskDone[i] = (byte) Math.min(GameScreen.taskDone[i] + count, TownGameScreen.taskTargets[taskType]);
            }
        }
    }
}
