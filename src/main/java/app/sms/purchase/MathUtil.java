/*
 * Static helpers shared by the game: a rectangle overlap test, random draws from one shared
 * Random, small integer arithmetic, Newton square roots, and sine and cosine in whole degrees
 * scaled by 256. It also has big-endian byte readers and a line splitter used when parsing text
 * resources. The static block must run before any random or trig helper is used, since they read
 * the Random and the table it creates.
 */
package app.sms.purchase;

import java.util.Random;
import java.util.Vector;

public class MathUtil {

    /**
     * Created once in the static block; every random helper draws from this one instance.
     */
    static Random random;
    private static final short[] sinTable;

    /**
     * Each box is given by x, width, height and a y that is its bottom edge, so the box spans y -
     * h up to y. All four tests are strict, so boxes that only touch do not count: a at x 0 width
     * 10 and c at x 10 fail the second test, since 10 < 10 is false.
     */
    public static boolean rectsIntersect(int ax, int ay, int aw, int ah, int cx, int cy, int cw, int ch) {
        int ay1 = ay - ah;
        int cy1 = cy - ch;
        return ax < cx + cw && cx < ax + aw && ay1 < cy1 + ch && cy1 < ay1 + ah;
    }

    /**
     * Returns 0..maxInclusive; for example, maxInclusive 5 takes the absolute draw modulo 6.
     */
    public static int randomUpTo(int maxInclusive) {
        return Math.abs(random.nextInt()) % (1 + maxInclusive);
    }

    /**
     * Inclusive at both ends and independent of argument order: (7, 3) is swapped to (3, 7) and
     * gives 3 + draw % 5, so 3..7. Equal bounds return at once without drawing.
     */
    public static int randomRange(int a, int b) {
        if (a == b) {
            return a;
        }
        if (a > b) {
            int temp = a;
            a = b;
            b = temp;
        }
        return Math.abs(random.nextInt()) % (1 + (b - a)) + a;
    }

    /**
     * True for chance out of 100: chance 30 wins on draws 0..29. Zero or less never wins, and 100
     * or more always wins.
     */
    public static boolean rollPercent(int chance) {
        return randomRange(0, 99) < chance;
    }

    /**
     * Wins when the draw from 1..outOf is at most chance, so 2 out of 5 wins on draws 1 and 2. A
     * non-positive chance or total returns false without drawing.
     */
    public static boolean rollChance(int chance, int outOf) {
        if (outOf <= 0 || chance <= 0) {
            return false;
        }
        return chance >= randomRange(1, outOf);
    }

    /**
     * Repeated multiplication. An exp of 0 or below returns 1, and large results wrap in int
     * arithmetic.
     */
    static int powInt(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Multiplies before dividing so small percents are not lost, then truncates toward zero: 250
     * at 15 percent gives 3750 / 100 = 37.
     */
    public static int percentOf(int value, int percent) {
        return ((value * percent)) / 100;
    }

    /**
     * Term number index of an arithmetic series that starts at diff and steps by base: index 1
     * returns diff, and index 3 with diff 10 and base 5 gives 20.
     */
    public static int seriesValue(int diff, int base, int index) {
        return diff + ((index - 1) * base);
    }

    /**
     * Only the accumulated step is divided by 100, and diff is added whole: diff 10, base 50 and
     * index 3 give 10 + 100 / 100 = 11.
     */
    public static int seriesPercent(int diff, int base, int index) {
        return diff + ((index - 1) * base) / 100;
    }

    /**
     * Counts the characters of the decimal form, so a minus sign is included: -42 gives 3.
     */
    public static int digitCount(int value) {
        return Integer.toString(value).length();
    }

    public static int clampPercent(int value) {
        if (value > 100) {
            return 100;
        }
        if (value < 0) {
            return 0;
        }
        return value;
    }

    // Newton iteration on value * 10000, so the result carries two extra decimal digits.
    public static final long sqrtLong(long value) {
        // The loop stops once a step no longer lowers the guess, which leaves the floor of the
        // root; value 4 settles on 200, the root of 40000. Zero and negative values return -1.
        if (value > 0) {
            long guess1 = (10000 * value) / 10000 + 10000;
            long guess2;
            while (true) {
                guess2 = (guess1 + ((10000 * value) / guess1)) >> 1;
                if (guess2 >= guess1) {
                    break;
                }
                guess1 = guess2;
            }
            return guess1;
        }
        return -1;
    }

    /**
     * Same Newton descent without scaling, giving the floor root: 10 starts at 5, drops to 3, then
     * 3 repeats and is returned. Non-positive input returns -1.
     */
    public static final int sqrtInt(int value) {
        if (value > 0) {
            int guess1 = (value + 1) / 2;
            int guess2;
            while (true) {
                guess2 = (guess1 + (value / guess1)) >> 1;
                if (guess2 >= guess1) {
                    break;
                }
                guess1 = guess2;
            }
            return guess1;
        }
        return -1;
    }

    // Sine for 0..90 degrees, scaled by 256, interpolated between 10-degree table entries.
    private static int sinLookup(int degrees) {
        // Whole tens read the table directly; this branch also keeps 90 from reading index 10,
        // which does not exist.
        if (degrees % 10 == 0) {
            return sinTable[degrees / 10];
        }
        short lower = sinTable[degrees / 10];
        // Linear step between neighbouring entries: 35 gives 128 + (165 - 128) * 5 / 10 = 146.
        return lower + (sinTable[degrees / 10 + 1] - lower) * (degrees % 10) / 10;
    }

    public static int sin(int degrees) {
        // Java's % keeps the sign of the dividend, so negatives are shifted into 0..359: -30
        // becomes 330 and returns -sinLookup(30) = -128.
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sinLookup(angle);
        }
        if (angle <= 180) {
            return sinLookup(180 - angle);
        }
        if (angle <= 270) {
            return -sinLookup(angle - 180);
        }
        return -sinLookup(360 - angle);
    }

    /**
     * Shifted sine, so cos(0) = sin(90) = 256.
     */
    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Big-endian order: bytes 00 00 01 02 give 258. Masking with 255 stops negative bytes from
     * sign-extending over the higher bits.
     */
    public static int readInt32(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (data[offset + i] & 255);
        }
        return result;
    }

    public static short readShort16(byte[] data, int offset) {
        // The high byte keeps its sign, so bytes FF FE read as -2.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
    }

    /**
     * Splits on every delimiter, trims each piece and drops empty ones, so blank lines vanish. A
     * carriage return just before a delimiter is cut off, which lets CRLF text split on a newline.
     * An empty source gives an empty array.
     */
    static String[] splitTrimmed(String source, String delimiter) {
        Vector parts = new Vector();
        int searchFrom = 0;
        boolean reachedEnd = false;
        while (!reachedEnd) {
            int found = source.indexOf(delimiter, searchFrom);
            if (found == -1) {
                found = source.length();
                reachedEnd = true;
            }
            int contentEnd = found;
            if (found > 0 && source.charAt(found - 1) == '\r') {
                contentEnd = found - 1;
            }
            String piece = source.substring(searchFrom, contentEnd).trim();
            if (!piece.equals("")) {
                parts.addElement(piece);
            }
            searchFrom = found + delimiter.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static {
        random = new Random();
        sinTable = new short[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
    }
}
