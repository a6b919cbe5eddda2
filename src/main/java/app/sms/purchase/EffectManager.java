/*
 * Runs short sprite animations kept in one shared list, plus a screen flash and a vertical camera
 * shake. Each effect is a short array built by addEffect and stored in activeEffects.
 * updateEffects advances each effect's delay, frame and loop counters once per call, while
 * drawEffects queues the current frame with DrawQueue and drops effects whose sheet image is not
 * loaded. The flash and shake run on their own static timers, advanced by updateFlash and
 * updateShake, and all state is static, so every caller shares it.
 */
package app.sms.purchase;

import java.util.Vector;

public final class EffectManager {
    public static final byte sequenceZero = 0;
    public static final byte sequenceOne = 1;
    public static final byte sequenceTwo = 2;
    public static final byte sequenceThree = 3;
    public static final byte sequenceFour = 4;
    public static final byte sequenceFive = 5;
    public static final byte sequenceSix = 6;
    public static final byte sequenceSeven = 7;
    public static final byte sequenceEight = 8;
    public static final byte sequenceNine = 9;
    public static final byte sequenceTen = 10;

    /**
     * Holds short[11] effect arrays in the layout listed in addEffect, in insertion order.
     */
    public static Vector activeEffects = new Vector();
    public static Vector pendingEffects = new Vector();

    /**
     * Indexed by sequence number; gives the DrawQueue.images slot that drawEffects checks before
     * drawing that sequence.
     */
    static short[] spriteImageIds = {35, 3};

    static byte[][][] spriteRegions = {
        {
            {0, 0, 37, 41}, {37, 0, 40, 51}, {77, 0, 45, 53}, {122, 0, 47, 55},
            {34, 53, 45, 53}, {122, 55, 47, 49}, {79, 55, 42, 49},
            {1, 70, 33, 34}, {0, 42, 32, 26}
        },
        {
            {0, 0, 30, 32}, {30, 0, 39, 20}, {45, 20, 53, 45},
            {0, 65, 54, 45}, {54, 65, 47, 27}, {0, 32, 45, 26}
        }
    };

    static byte[][][] spriteLayouts = {
        null,
        {
            {0, 30, 0, 32, 0, 0, 0, 0, 0},
            {0, 64, 0, 45, 1, 25, 16, 0, 0, 2, 0, 0, 11, 0},
            {0, 65, 0, 45, 1, 26, 12, 0, 0, 3, 0, 0, 11, 0},
            {0, 60, 0, 30, 1, 21, 0, 0, 0, 5, 0, 4, 15, 0},
            {0, 60, 0, 33, 1, 21, 0, 0, 0, 4, 0, 6, 13, 0},
            {0, 39, 0, 20, 1, 0, 0, 0, 0}
        }
    };

    /**
     * One table per sequence, one row per frame; the row count is the frame count updateEffects
     * compares against, and each row's duration in ticks comes from DrawQueue.getMotionValue.
     */
    static byte[][][] animationSequences = {
        {
            {0, 8, 4, -127, 48, 2, 39}, {1, 8, 4, -63, 80, 2, 51},
            {2, 8, 5, 65, -120, 10, 51}, {3, 8, 5, -127, -104, 18, 51},
            {4, 8, 5, 1, -104, 14, 50}, {5, 8, 5, 1, -72, 10, 47},
            {6, 8, 5, 1, 96, 2, 49}, {7, 8, 4, 1, 16, 54, 47},
            {8, 8, 4, 96, -16, 86, 47}
        },
        {
            {0, 8, 1, 1, -96, 66, 48}, {1, 8, 6, 66, 112, 6, 46},
            {2, 8, 6, -126, 120, 14, 42}, {3, 8, 5, 66, 112, 2, 30},
            {4, 8, 5, 66, 120, 14, 30}, {5, 8, 0, 2, 112, 42, 30}
        }
    };

    static byte flashTimer = 0;
    static int flashColor = 0;

    static byte shakeTimer;
    static byte shakeDirection = 2;

    /**
     * While a start delay remains, only the delay is counted down; after that each call spends one
     * tick of the current frame and moves to the next frame when the ticks run out.
     */
    public static void updateEffects() {
        for (int index = 0; index < activeEffects.size(); index++) {
            short[] effect = (short[]) activeEffects.elementAt(index);
            if (effect[8] > 0) {
                effect[8]--;
            } else {
                short sequence = effect[0];
                byte[][] frames = animationSequences[sequence];
                if (effect[6] < frames.length) {
                    // A zero tick count marks a frame not yet started, so its duration is loaded
                    // once on entry rather than every tick.
                    if (effect[7] <= 0) {
                        effect[7] = (short) DrawQueue.getMotionValue(frames[effect[6]], 1);
                    }
                    effect[7]--;
                    if (effect[7] <= 0) {
                        effect[6]++;
                    }
                    // effect[9] pads short sequences: a 6-frame sequence with 10 minimum frames
                    // finishes its frames, then waits 4 more calls in the branch below before the
                    // pass counts as done.
                    if (effect[6] >= frames.length && effect[6] >= effect[9]) {
                        index = removeIfFinished(activeEffects, index);
                    }
                } else {
                    // The frame index runs past the last frame here, so nothing is drawn during
                    // the padding.
                    effect[6]++;
                    if (effect[6] >= effect[9]) {
                        index = removeIfFinished(activeEffects, index);
                    }
                }
            }
        }
    }

    public static void drawEffects() {
        for (int index = 0; index < activeEffects.size(); index++) {
            short[] effect = (short[]) activeEffects.elementAt(index);
            if (effect[8] <= 0) {
                short sequence = effect[0];
                byte[][] frames = animationSequences[sequence];
                if (DrawQueue.images[spriteImageIds[sequence]] == null) {
                    activeEffects.removeElementAt(index);
                    // Steps back so the element shifted into this slot is not skipped.
                    index--;
                } else if (effect[6] < frames.length) {
                    DrawQueue.addSprite(sequence, effect[1], effect[2], effect[6], (byte) effect[4], effect[5]);
                }
            }
        }
    }

    /**
     * Resets the frame to 0 so the sequence replays. A loop count of 2 replays once and is removed
     * after the second pass; 0 or negative is never counted down, so the effect repeats until
     * removed by group or dropped for a missing image. Returns index - 1 after a removal so the
     * caller's index++ lands on the element that shifted into this slot.
     */
    private static int removeIfFinished(Vector vector, int index) {
        short[] effect = (short[]) vector.elementAt(index);
        effect[6] = 0;
        if (effect[3] > 0) {
            effect[3]--;
            if (effect[3] == 0) {
                vector.removeElementAt(index);
                return index - 1;
            }
        }
        return index;
    }

    public static void addEffect(
        int sequence,
        int x,
        int y,
        int loops,
        byte flip,
        int depth,
        int delay,
        int frames,
        int group
    ) {
        // Layout: [0] sequence, [1] x, [2] y, [3] remaining loops, [4] flip, [5] depth,
        // [6] current frame, [7] ticks left on frame, [8] start delay, [9] minimum frames, [10] group
        short[] effect = new short[11];
        effect[0] = (short) sequence;
        effect[1] = (short) x;
        effect[2] = (short) y;
        effect[3] = (short) loops;
        effect[4] = flip;
        effect[5] = (short) depth;
        effect[8] = (short) delay;
        effect[9] = (short) frames;
        effect[10] = (short) group;
        activeEffects.addElement(effect);
    }

    public static void addTimedEffect(int sequence, int x, int y, byte flip, int depth) {
        // Plays once with no delay or padding; group -1 means only removeEffectsByGroup(-1)
        // removes it early.
        addEffect(sequence, x, y, 1, flip, depth, 0, 0, -1);
    }

    public static void removeEffectsByGroup(int group) {
        // Walks backwards so a removal does not shift elements not yet checked.
        for (int i = activeEffects.size() - 1; i >= 0; i--) {
            if (((short[]) activeEffects.elementAt(i))[10] == group) {
                activeEffects.removeElementAt(i);
            }
        }
    }

    static void updateFlash() {
        if (flashTimer == 0) {
            return;
        }
        // Drawing only on even ticks makes the flash blink.
        if (flashTimer % 2 == 0) {
            DrawQueue.addFilledRect(
                DrawQueue.cameraX,
                DrawQueue.cameraY,
                240,
                320,
                flashColor,
                (byte) 20,
                5001
            );
        }
        // A negative timer is never counted down, so the flash keeps running until reset.
        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    static void startFlash(int duration, int colorIndex) {
        int[] colors = {
            16777215,
            16711680,
            255,
            16776960,
            65280,
            0
        };
        // The timer counts two ticks per flash: a duration of 3 gives 6, drawing at 6, 4 and 2 for
        // three flashes. colorIndex must be 0 to 5.
        flashTimer = (byte) (duration * 2);
        flashColor = colors[colorIndex];
    }

    static void updateShake() {
        if (shakeTimer == 0) {
            return;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // On every even frame the step flips sign and is added to the camera, so cameraY swings 2
        // down and then back up.
        if (MainCanvas.frameCounter % 2 == 0) {
            shakeDirection = (byte) -shakeDirection;
            DrawQueue.cameraY += shakeDirection;
        }
    }
}
