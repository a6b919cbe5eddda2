/*
 * Collects drawing commands during a frame and renders them later, lowest depth first. Each add
 * method fills the slot at writeIndex in a set of parallel arrays: the kind, the world position,
 * the depth, the anchor and fields specific to the kind. Arrays and images a command needs are
 * parked in the refs vector. enqueue then inserts the slot into the depth-sorted order list. flush
 * walks that list through drawCommand, which subtracts the camera and dispatches to the draw
 * helpers, and then clears both the queue and refs. Helpers for '#' colour-coded text, word
 * wrapping, byte packing, pixel tinting, alpha blending and greying a PNG palette share the same
 * static state.
 */
package app.sms.purchase;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawQueue {
    /**
     * World position of the screen's top-left corner. isVisible reads it when a command is queued,
     * while drawCommand subtracts it only at flush time. Moving the camera between queueing and
     * flushing therefore shifts what is drawn without rerunning the visibility test.
     */
    static int cameraX;
    static int cameraY;
    // Depth layers; commands with a lower depth are drawn first.
    static final short OFFSET_0 = 0;
    static final short OFFSET_1000 = 1000;
    static final short OFFSET_2000 = 2000;
    static final short OFFSET_3000 = 3000;
    static final short OFFSET_5000 = 5000;
    static final short OFFSET_10000 = 10000;
    static final short OFFSET_11000 = 11000;
    static final short OFFSET_12000 = 12000;
    static final short OFFSET_20000 = 20000;
    /** Anchor: top-left corner of the drawn area. */
    public static final byte ANCHOR_TOP_LEFT = 0x14;
    /** Anchor: left edge, vertically centred. */
    public static final byte ANCHOR_LEFT_VCENTER = 0x06;
    /** Anchor: bottom-left corner of the drawn area. */
    public static final byte ANCHOR_BOTTOM_LEFT = 0x24;
    /** Anchor: top edge, horizontally centred. */
    public static final byte ANCHOR_HCENTER_TOP = 0x11;
    /** Anchor: both horizontally and vertically centred. */
    public static final byte ANCHOR_CENTER = 0x03;
    /** Anchor: bottom edge, horizontally centred. */
    public static final byte ANCHOR_HCENTER_BOTTOM = 0x21;
    /** Anchor: top-right corner of the drawn area. */
    public static final byte ANCHOR_TOP_RIGHT = 0x18;
    /** Anchor: right edge, vertically centred. */
    public static final byte ANCHOR_VCENTER_RIGHT = 0x0A;
    /** Anchor: bottom-right corner of the drawn area. */
    public static final byte ANCHOR_BOTTOM_RIGHT = 0x28;
    /** Anchor value with no alignment flags set. */
    public static final byte ANCHOR_NONE = 0x00;
    /** Anchor flag: horizontal centre. */
    public static final byte ANCHOR_HCENTER = 0x01;
    /** Anchor flag: vertical centre. */
    public static final byte ANCHOR_VCENTER = 0x02;
    /** Alias for {@link #ANCHOR_CENTER}. */
    public static final byte ANCHOR_MID = 0x03;
    /** Image table indexed by the draw calls. */
    public static Image[] images;
    // Command kinds handled by drawCommand().
    public static final byte KIND_CLIP = -1;
    /**
     * A straight line keeps its second endpoint, not a size, in sizeW and sizeH. Both endpoints
     * are shifted by the camera when drawn.
     */
    public static final byte KIND_LINE = 0;
    /** Outlined or filled rectangle. */
    public static final byte KIND_RECT = 1;
    /** Outlined or filled arc/ellipse. */
    public static final byte KIND_ARC = 2;
    /** Outlined or filled rounded rectangle. */
    public static final byte KIND_ROUND_RECT = 3;
    /** Single string. */
    public static final byte KIND_STRING = 4;
    /** Region of an indexed preloaded image. */
    public static final byte KIND_IMAGE_REGION = 5;
    /** Packed-digit number rendering. */
    public static final byte KIND_NUMBER = 6;
    /** Bordered panel built from an image's corner and edge tiles. */
    public static final byte KIND_FRAME = 7;
    /** Multi-part composite of overlaid image cells. */
    public static final byte KIND_COMPOSITE = 8;
    /** Outlined text (drawn as a shadow ring plus the fill). */
    public static final byte KIND_OUTLINE_STRING = 9;
    /** Multi-line text block. */
    public static final byte KIND_STRING_LINES = 10;
    /** Multi-line text shown up to a given line and character. */
    public static final byte KIND_STRING_LINES_AT = 11;
    /** Rectangle filled with one ARGB colour. */
    public static final byte KIND_SOLID_RECT = 12;
    /** Animation frame of a sprite. */
    public static final byte KIND_SPRITE = 13;
    /** Screen transition pattern. */
    public static final byte KIND_TRANSITION = 14;
    /** Series of short edge segments. */
    public static final byte KIND_EDGES = 15;
    /** One image drawn at a list of positions. */
    public static final byte KIND_TILEMAP = 16;
    /** Image-object draw. */
    public static final byte KIND_IMAGE_OBJECT = 17;
    /** Raw RGB block. */
    public static final byte KIND_RGB = 18;
    /** Snapshot of the back buffer, optionally greyed. */
    public static final byte KIND_SNAPSHOT = 19;
    /** Row or column of small dots (selection indicators). */
    public static final byte KIND_DOTS = 20;
    /**
     * Number of command slots. Slots are reused round-robin through writeIndex, so a frame can
     * hold at most 400 commands between two flushes.
     */
    private static final int CAPACITY = 400;
    /**
     * Slot the next add call writes to. flush resets queueSize but not this index, so slot numbers
     * keep cycling from frame to frame.
     */
    private static int writeIndex = 0;
    /**
     * Count of live entries at the front of order; flush draws exactly these.
     */
    static short queueSize = 0;
    // Draw order: indices into the parallel arrays below, kept depth-sorted.
    static short[] order = new short[CAPACITY];
    /** Current command kind in each queue slot. */
    private static byte[] kinds = new byte[CAPACITY];
    /**
     * World coordinates of each command, cast to short, so values outside -32768..32767 wrap.
     */
    private static short[] xs = new short[CAPACITY];
    private static short[] ys = new short[CAPACITY];
    /**
     * Sort key compared by enqueue; the int depth given to every add method is cast to short.
     */
    private static short[] depths = new short[CAPACITY];
    /**
     * Anchor bits use the Graphics layout: 1 horizontal centre, 2 vertical centre, 4 left, 8
     * right, 0x10 top, 0x20 bottom.
     */
    private static byte[] anchors = new byte[CAPACITY];
    /**
     * Per-kind switch: fill (1) or outline (0) for shapes; flip bits for images, sprites and
     * composites; direction for dots; reverse for transitions; the alpha flag for RGB blocks.
     */
    private static byte[] modes = new byte[CAPACITY];
    // Per-slot parameters of the queued commands.
    private static String[] texts = new String[CAPACITY];
    /**
     * Objects a command refers to. The command stores the element's index in a short array or in
     * payload. flush empties the vector, so such an index is only valid until the next flush.
     */
    private static Vector refs = new Vector();
    /**
     * Four kind-specific shorts per slot. Depending on the kind, drawCommand reads them as a size,
     * a source rectangle, packed digit settings, line endpoints, colour halves or refs indices.
     */
    private static short[] sizeW = new short[CAPACITY];
    private static short[] sizeH = new short[CAPACITY];
    private static short[] sizeU = new short[CAPACITY];
    private static short[] sizeS = new short[CAPACITY];
    /**
     * Colour, image index, number value or refs index, depending on the kind.
     */
    private static int[] payload = new int[CAPACITY];

    /** Reused row of pixels for solid-colour fills. */
    static int[] rowPixels = new int[240];
    /** Reflected CRC-32 table (polynomial 0xEDB88320) for PNG chunk checks. */
    public static int[] crcTable;
    /** Vertical offsets for the bouncing digits. */
    static byte[] waveOffsets = {0, -6, -10, -11, -12, -11, -10, -6, 0};
    /** Top-left corner computed by computeOrigin() from a point and an anchor. */
    static int originX;
    static int originY;
    public static final byte TRANS_NONE = 0x00;
    public static final byte TRANS_ROTATE_90 = 0x01;
    public static final byte TRANS_ROTATE_180 = 0x02;
    public static final byte TRANS_ROTATE_270 = 0x03;
    public static final byte TRANS_MIRROR = 0x04;
    public static final byte TRANS_MIRROR_ROTATE_90 = 0x05;
    public static final byte TRANS_MIRROR_ROTATE_270 = 0x06;
    public static final byte ALIGN_LEFT = 0x00;
    public static final byte ALIGN_CENTER = 0x01;
    public static final byte ALIGN_RIGHT = 0x02;
    public static final byte ALIGN_JUSTIFY = 0x03;
    /** Text effect: 0 plain, 1 doubled, 2 outlined, 3 drop shadow. */
    static byte fontStyle;
    /** Current text colour. */
    static int fontColor;
    /** Outline and shadow colour. */
    static int shadowColor;

    /**
     * Appends a table to refs and returns its position, which a command can store. Like every refs
     * index, it stops being valid when flush clears the vector.
     */
    private static int registerByteTable(byte[][] table) {
        refs.addElement(table);
        return refs.size() - 1;
    }

    /**
     * Same as registerByteTable for char tables; both kinds share one index sequence in refs.
     */
    private static int registerCharTable(char[][] table) {
        refs.addElement(table);
        return refs.size() - 1;
    }

    /**
     * Reads the size straight from the images table, so that table must already hold the image at
     * this index.
     */
    static int imageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    static int imageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }

    /**
     * Renders the sorted command queue to the graphics context, then empties
     * the queue.
     */
    static void flush(Graphics g) {
        // Commands run in order-list sequence, lowest depth first. A clip set by one command stays
        // in force for every command drawn after it.
        for (int i = 0; i < queueSize; i++) {
            drawCommand(g, order[i]);
        }
        // Clearing the count and refs ends the frame. The slots keep their old data until
        // writeIndex comes round to them again.
        queueSize = 0;
        refs.removeAllElements();
    }

    /** Renders a single queued command. */
    public static void drawCommand(Graphics g, int i) {
        // Stored positions are world coordinates, and subtracting the camera gives screen
        // coordinates. For example, a command queued at x 300 with cameraX 200 is drawn at x 100.
        int x = xs[i] - cameraX;
        int y = ys[i] - cameraY;
        switch (kinds[i]) {
            case KIND_CLIP:
                // The clip is applied at the camera-adjusted corner with no anchor. It lasts until
                // another clip command, or until transition type 0 resets it to the full screen.
                g.setClip(x, y, sizeW[i], sizeH[i]);
                break;
            case KIND_LINE: {
                int x2 = sizeW[i] - cameraX;
                int y2 = sizeH[i] - cameraY;
                g.setColor(payload[i]);
                g.drawLine(x, y, x2, y2);
                break;
            }
            case KIND_RECT: {
                short w = sizeW[i];
                short h = sizeH[i];
                boolean fill = modes[i] > 0;
                // The Graphics rectangle calls take a top-left corner, so the stored anchor is
                // resolved here into originX/originY. The same resolution is used for arcs and
                // rounded rectangles.
                computeOrigin(x, y, w, h, anchors[i]);
                g.setColor(payload[i]);
                if (fill) {
                    g.fillRect(originX, originY, w, h);
                } else {
                    g.drawRect(originX, originY, w, h);
                }
                break;
            }
            case KIND_ARC: {
                short w = sizeW[i];
                short h = sizeH[i];
                short startAngle = sizeU[i];
                short arcAngle = sizeS[i];
                boolean fill = modes[i] > 0;
                computeOrigin(x, y, w, h, anchors[i]);
                g.setColor(payload[i]);
                if (fill) {
                    g.fillArc(originX, originY, w, h, startAngle, arcAngle);
                } else {
                    g.drawArc(originX, originY, w, h, startAngle, arcAngle);
                }
                break;
            }
            case KIND_ROUND_RECT: {
                short w = sizeW[i];
                short h = sizeH[i];
                short arcW = sizeU[i];
                short arcH = sizeS[i];
                boolean fill = modes[i] > 0;
                computeOrigin(x, y, w, h, anchors[i]);
                g.setColor(payload[i]);
                if (fill) {
                    g.fillRoundRect(originX, originY, w, h, arcW, arcH);
                } else {
                    g.drawRoundRect(originX, originY, w, h, arcW, arcH);
                }
                break;
            }
            case KIND_STRING: {
                drawText(g, texts[i], x, y, anchors[i], payload[i]);
                // Dropping the string reference lets it be collected, even though the slot itself
                // lives on until writeIndex reuses it.
                texts[i] = null;
                break;
            }
            case KIND_IMAGE_REGION: {
                drawImageIndexed(g, payload[i], x, y, sizeW[i], sizeH[i],
                        sizeU[i], sizeS[i], anchors[i], modes[i]);
                break;
            }
            case KIND_NUMBER: {
                // addNumber packed rows and row into sizeH, and columns and spacing into sizeU,
                // high byte first. For example, rows 2 and row 1 are stored as 0x0201 and split
                // back into 2 and 1. The spacing byte is read back signed, so stored values
                // 128..255 arrive as negative gaps.
                drawDigits(g, payload[i], sizeW[i], x, y,
                        sizeH[i] >>> 8, sizeH[i] & 0xFF,
                        sizeU[i] >>> 8, (byte) (sizeU[i] & 0xFF), anchors[i]);
                break;
            }
            case KIND_FRAME: {
                // A frame is drawn at its stored corner with no anchor resolution; addFrame always
                // records a top-left anchor.
                drawFrame(g, payload[i], x, y, sizeW[i], sizeH[i]);
                break;
            }
            case KIND_COMPOSITE: {
                // Both tables come back out of refs by the indices addComposite stored. The chosen
                // layout's first two bytes give the box width and the next two its height. That
                // box fixes the anchor, and the parts are then drawn from its top-left corner.
                byte[][] data = (byte[][]) refs.elementAt(sizeW[i]);
                byte[][] spec = (byte[][]) refs.elementAt(sizeH[i]);
                short index = sizeU[i];
                computeOrigin(x, y, readFirstShort(spec[index]),
                        readSecondShort(spec[index]), anchors[i]);
                drawComposite(g, payload[i], data, spec, originX, originY,
                        index, modes[i]);
                break;
            }
            case KIND_OUTLINE_STRING: {
                int textColor = payload[i];
                // The ring colour could not share payload with the text colour, so addOutlinedText
                // split it into sizeW and sizeH. packShorts joins the halves again; for example,
                // 0x0011 and 0x2233 give 0x00112233. The four offset copies are drawn first, so
                // the text in its own colour lands on top.
                int ringColor = packShorts(sizeW[i], sizeH[i]);
                drawText(g, texts[i], x - 1, y, anchors[i], ringColor);
                drawText(g, texts[i], x + 1, y, anchors[i], ringColor);
                drawText(g, texts[i], x, y - 1, anchors[i], ringColor);
                drawText(g, texts[i], x, y + 1, anchors[i], ringColor);
                drawText(g, texts[i], x, y, anchors[i], textColor);
                texts[i] = null;
                break;
            }
            case KIND_STRING_LINES: {
                // The line array comes from refs by the index in sizeS. sizeW, sizeH and sizeU
                // carry the first line, the line count and the line height.
                drawTextLines(g, (String[]) refs.elementAt(sizeS[i]),
                        x, y, sizeW[i], sizeH[i], sizeU[i], anchors[i]);
                break;
            }
            case KIND_STRING_LINES_AT: {
                // For this kind the refs index sits in payload, because sizeS holds the line
                // height.
                drawTextLinesAt(g, (String[]) refs.elementAt(payload[i]),
                        x, y, sizeW[i], sizeH[i], sizeU[i], sizeS[i]);
                break;
            }
            case KIND_SOLID_RECT: {
                // rowPixels is shared between commands and refilled only when its first or last
                // used entry differs from the colour. drawRGB with a scan length of 0 reads that
                // one row for every line of the block, so a single row fills the whole rectangle.
                // The width must lie in 1..240, the row's length.
                if (rowPixels[0] != payload[i]
                        || rowPixels[sizeW[i] - 1] != payload[i]) {
                    for (int j = 0; j < sizeW[i]; j++) {
                        rowPixels[j] = payload[i];
                    }
                }
                g.drawRGB(rowPixels, 0, 0, x, y, sizeW[i], sizeH[i], true);
                break;
            }
            case KIND_SPRITE: {
                // sizeW holds the sprite id and sizeH the frame number. drawSprite resolves the
                // rest from the animation tables.
                drawSprite(g, sizeW[i], x, y, sizeH[i], modes[i]);
                break;
            }
            case KIND_TRANSITION: {
                // The pattern covers the full 240×320 screen on its own, so the stored position is
                // not used.
                drawPattern(g, sizeW[i], sizeH[i], payload[i], modes[i] > 0);
                break;
            }
            case KIND_EDGES: {
                drawEdges(g, (short[][]) refs.elementAt(sizeW[i]), modes[i]);
                break;
            }
            case KIND_TILEMAP: {
                byte[][] region = (byte[][]) refs.elementAt(sizeW[i]);
                short[][] cells = (short[][]) refs.elementAt(sizeH[i]);
                // Positions are used as given, with no camera subtraction and always a top-left
                // anchor. Without a region table each position gets the whole image. With one, the
                // first entry of the position row also picks the region row that supplies the
                // source rectangle.
                for (int j = 0; j < cells.length; j++) {
                    int imgIndex = payload[i];
                    if (region == null) {
                        int w = images[imgIndex].getWidth();
                        int h = images[imgIndex].getHeight();
                        drawImageIndexed(g, imgIndex, cells[j][0], cells[j][1],
                                0, 0, w, h, ANCHOR_TOP_LEFT, 0);
                    } else {
                        short cell = cells[j][0];
                        drawImageIndexed(g, imgIndex, cells[j][0], cells[j][1],
                                region[cell][0], region[cell][1],
                                region[cell][2], region[cell][3],
                                ANCHOR_TOP_LEFT, 0);
                    }
                }
                break;
            }
            case KIND_IMAGE_OBJECT: {
                Image img = (Image) refs.elementAt(payload[i]);
                // The Image itself waits in refs. It is drawn whole, anchored and flipped the same
                // way as an indexed image.
                drawImageRegion(g, img, x, y, 0, 0, img.getWidth(),
                        img.getHeight(), anchors[i], modes[i]);
                break;
            }
            case KIND_RGB: {
                // addRGB already resolved the anchor, so the stored position is the top-left
                // corner. The scan length equals the width, so the array is read row after row,
                // and mode 1 turns on the alpha channel.
                g.drawRGB((int[]) refs.elementAt(payload[i]), 0, sizeW[i],
                        x, y, sizeW[i], sizeH[i], modes[i] == 1);
                break;
            }
            case KIND_SNAPSHOT: {
                int[] pixels = (int[]) refs.elementAt(payload[i]);
                // Nothing is drawn here. When this command's turn comes in depth order, the
                // back-buffer area at the screen position is copied into the caller's array. It is
                // then greyed by tintGray when sizeU is positive.
                MainCanvas.backBuffer.getRGB(pixels, 0, sizeW[i], x, y,
                        sizeW[i], sizeH[i]);
                if (sizeU[i] > 0) {
                    tintGray(pixels, sizeU[i]);
                }
                break;
            }
            case KIND_DOTS: {
                g.setColor(payload[i]);
                // Each dot is a 6×2 dash along x when mode is 0, otherwise a 2×6 dash along y, at
                // a 9-pixel pitch. For example, count 3 at x 10 fills x 10–15, 19–24 and 28–33.
                for (int j = 0; j < sizeW[i]; j++) {
                    if (modes[i] == 0) {
                        g.fillRect(x + j * 9, y, 6, 2);
                    } else {
                        g.fillRect(x, y + j * 9, 2, 6);
                    }
                }
                break;
            }
        }
    }

    /** Read bytes 0..1 as a big-endian short. */
    public static short readFirstShort(byte[] b) {
        // toUnsigned keeps the low byte from sign-extending over the high byte. For example,
        // {0x01, 0x90} gives 0x0190 = 400 instead of a negative value.
        return (short) ((toUnsigned(b[0]) << 8) | toUnsigned(b[1]));
    }

    /** Read bytes 2..3 as a big-endian short. */
    public static short readSecondShort(byte[] b) {
        return (short) ((toUnsigned(b[2]) << 8) | toUnsigned(b[3]));
    }

    /** Widen one byte to its unsigned int value (0..255). */
    public static int toUnsigned(byte b) {
        // For example, (byte) 0xF0, which Java holds as -16, becomes 240.
        return b >= 0 ? b : b + 256;
    }

    /** Read a big-endian value from the first two bytes of the array. */
    public static short readShortBigEndian(byte[] b) {
        // Gives the same result as readFirstShort, using masks instead of toUnsigned.
        return (short) ((b[1] & 0xFF) | (b[0] << 8 & 0xFF00));
    }

    /** Write a big-endian value into two bytes. */
    public static byte[] shortToBytes(short s) {
        byte[] out = new byte[2];
        // For example, 400 (0x0190) gives {0x01, 0x90}; readShortBigEndian turns that back into
        // 400.
        out[0] = (byte) (s >>> 8 & 0xFF);
        out[1] = (byte) (s & 0xFF);
        return out;
    }

    /** Pack two shorts into one int, the first in the high half. */
    public static int packShorts(short s1, short s2) {
        // The mask stops a negative s2 from filling the high half with ones, so packShorts(1, -1)
        // is 0x0001FFFF.
        return (s1 << 16) | (s2 & 0xFFFF);
    }

    /** Split a two-short int back into its high and low values. */
    public static short[] unpackShorts(int packed) {
        short[] s = new short[2];
        // Casting each half back to short restores its sign, so unpackShorts(packShorts(a, b))
        // returns {a, b} for any two shorts.
        s[0] = (short) (packed >>> 16 & 0xFFFF);
        s[1] = (short) (packed & 0xFFFF);
        return s;
    }

    /**
     * Place the just-written item into the depth-sorted list used by flush().
     * Slot order and command slot diverge, so we keep a separate index list.
     */
    private static void enqueue() {
        int i;
        // Scans back from the end while the new depth is strictly smaller, so a new command lands
        // after every entry of equal depth. Commands at one depth therefore draw in the order they
        // were added. For example, depths [0, 1000, 1000, 3000] plus a new 1000 stop the scan at
        // index 2, and the new entry goes to index 3.
        for (i = queueSize - 1; i >= 0 && depths[writeIndex] < depths[order[i]]; i--) {
        }
        // Shifts the later entries one place right to open the gap. This is one insertion-sort
        // step, costing up to queueSize moves per add.
        for (int j = queueSize; j > i + 1; j--) {
            order[j] = order[j - 1];
        }
        order[i + 1] = (short) writeIndex;
        queueSize++;
        // Wraps to slot 0 after slot 399.
        writeIndex = (writeIndex + 1) % CAPACITY;
    }

    /**
     * Give every visible non-white pixel the supplied alpha; all other pixels
     * become fully transparent.
     */
    public static void setImageAlpha(int imageIndex, int value) {
        int w = images[imageIndex].getWidth();
        int h = images[imageIndex].getHeight();
        int[] pixels = new int[w * h];
        images[imageIndex].getRGB(pixels, 0, w, 0, 0, w, h);
        // value is the alpha byte, 0..255. For example, 128 turns an opaque 0xFF336699 into
        // 0x80336699.
        int alpha = value << 24;
        for (int i = 0; i < pixels.length; i++) {
            // White pixels and already transparent pixels both become 0x00FFFFFF, which has alpha
            // zero.
            if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF || pixels[i] >>> 24 == 0) {
                pixels[i] = 0xFFFFFF;
            } else {
                pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
            }
        }
        // The table entry is replaced by a new RGB image with alpha, so every later draw of this
        // index uses the changed pixels.
        images[imageIndex] = Image.createRGBImage(pixels, w, h, true);
    }

    /** Blend each pixel towards its grey value by weight / 256. */
    public static void tintGray(int[] pixels, int weight) {
        int rest = 256 - weight;
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] & 0xFF0000) >> 16;
            int g = (pixels[i] & 0xFF00) >> 8;
            int bl = pixels[i] & 0xFF;
            // The weights 0x26 + 0x4B + 0xF sum to 128, so >> 7 yields a weighted grey in 0..255.
            // weight/256 of that grey is added to (256 - weight)/256 of each channel. For example,
            // pure red at weight 256 gives grey 255×38 >> 7 = 75 and no channel share, so the
            // pixel becomes (75, 75, 75). Weight 0 leaves colours unchanged. The top byte of every
            // result is zero.
            int lum = (((r * 0x26 + g * 0x4B + bl * 0xF) >> 7) * weight) >> 8;
            pixels[i] = (((r * rest) >> 8) + lum << 16)
                    | (((g * rest) >> 8) + lum << 8)
                    | (((bl * rest) >> 8) + lum);
        }
    }

    /** Fill the reflected CRC-32 lookup table used while decoding PNG data. */
    public static void buildCrcTable() {
        // Each entry is the byte n passed through eight shift-and-xor steps with the reflected
        // polynomial. grayscalePngPalette reads this table, so this method must run first.
        crcTable = new int[256];
        for (int n = 0; n < crcTable.length; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /** Convert the raw PNG PLTE chunk to grey and repair its CRC in place. */
    public static void grayscalePngPalette(byte[] data) {
        // Skips the 8-byte PNG signature. Every chunk after it is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, hence the step of len + 12 at the end of the
        // loop.
        int pos = 8;
        while (pos < data.length) {
            int len = 0;
            for (int k = 0; k < 4; k++) {
                len = len << 8 | toUnsigned(data[pos + k]);
            }
            // Only the first chunk whose four type bytes match is rewritten, after which the
            // method returns. If no chunk matches, the data is left unchanged.
            if (data[pos + 4] == (byte) 0x50 && data[pos + 5] == (byte) 0x4C
                    && data[pos + 6] == (byte) 0x54 && data[pos + 7] == (byte) 0x45) {
                // Palette entries are RGB triples. Each one gets the same weighted grey as
                // tintGray, written into all three bytes.
                for (int k = pos + 8; k < pos + 8 + len; k += 3) {
                    data[k] = (byte) (((toUnsigned(data[k]) * 0x26)
                            + (toUnsigned(data[k + 1]) * 0x4B)
                            + (toUnsigned(data[k + 2]) * 0x0F)) >> 7);
                    byte p = data[k];
                    data[k + 2] = p;
                    data[k + 1] = p;
                }
                int crc = 0xFFFFFFFF;
                // The CRC covers the type and data bytes, from pos + 4 up to the CRC field. It
                // starts at all ones and is complemented afterwards, as the PNG standard defines.
                for (int k = pos + 4; k < pos + len + 8; k++) {
                    crc = crcTable[(crc ^ data[k]) & 0xFF] ^ (crc >>> 8);
                }
                crc = ~crc;
                // Writes the CRC big-endian into the four bytes after the data, shifting the next
                // byte into the top position each round.
                for (int k = 0; k < 4; k++) {
                    data[pos + len + 8 + k] = (byte) (crc >>> 24);
                    crc = crc << 8;
                }
                return;
            }
            pos += len + 12;
        }
    }

    /** Queue a clip-rectangle change. */
    public static void addClip(int x, int y, int w, int h, int depth) {
        // Unlike the shape adders there is no visibility test, so the clip is always queued. Its
        // depth decides which later commands it limits.
        kinds[writeIndex] = KIND_CLIP;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        sizeW[writeIndex] = (short) w;
        sizeH[writeIndex] = (short) h;
        enqueue();
    }

    /** Queue a line from (x, y) to (endX, endY) in the given colour. */
    public static void addLine(int x, int y, int endX, int endY, int color, int depth) {
        // The visibility box takes the end point minus the start as its size.
        if (isVisible(x, y, endX - x, endY - y, ANCHOR_TOP_LEFT)) {
            kinds[writeIndex] = KIND_LINE;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            sizeW[writeIndex] = (short) endX;
            sizeH[writeIndex] = (short) endY;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a row or column of small dots (selection indicators). */
    public static void addDots(int x, int y, byte direction, int count, int color, int depth) {
        // Queued without a visibility test; mode 0 lays the dots out along x, any other value
        // along y.
        kinds[writeIndex] = KIND_DOTS;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        sizeW[writeIndex] = (short) count;
        modes[writeIndex] = direction;
        payload[writeIndex] = color;
        enqueue();
    }

    /** Queue a rectangle outline (only when at least partly on-screen). */
    public static void addRect(int x, int y, int w, int h, int color, byte anchor, int depth) {
        // Off-screen rectangles are dropped here and take no slot. The anchor is kept and resolved
        // only at draw time.
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_RECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            // drawCommand draws an outline for mode 0; addFilledRect stores 1 to get fillRect.
            modes[writeIndex] = 0;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a filled rectangle (only when at least partly on-screen). */
    public static void addFilledRect(int x, int y, int w, int h, int color, byte anchor, int depth) {
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_RECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = 1;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue an arc outline. */
    public static void addArc(int x, int y, int w, int h, int startAngle, int arcAngle, int color, byte anchor,
            int depth) {
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_ARC;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = 0;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            // The angles go to drawArc unchanged, in degrees, cast to short.
            sizeU[writeIndex] = (short) startAngle;
            sizeS[writeIndex] = (short) arcAngle;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a filled arc. */
    public static void addFilledArc(int x, int y, int w, int h, int startAngle, int arcAngle, int color,
            byte anchor, int depth) {
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_ARC;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = 1;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            sizeU[writeIndex] = (short) startAngle;
            sizeS[writeIndex] = (short) arcAngle;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a rounded rectangle outline. */
    public static void addRoundRect(int x, int y, int w, int h, int arcW, int arcH, int color, byte anchor,
            int depth) {
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_ROUND_RECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = 0;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            // The arc sizes use sizeU and sizeS, the fields that hold the angles for arcs.
            sizeU[writeIndex] = (short) arcW;
            sizeS[writeIndex] = (short) arcH;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a filled rounded rectangle. */
    public static void addFilledRoundRect(int x, int y, int w, int h, int arcW, int arcH, int color,
            byte anchor, int depth) {
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_ROUND_RECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = 1;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            sizeU[writeIndex] = (short) arcW;
            sizeS[writeIndex] = (short) arcH;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue a single string. */
    public static void addText(String text, int x, int y, int color, byte anchor, int depth) {
        // No visibility test is made. The string stays in texts until drawCommand draws it and
        // clears the slot.
        kinds[writeIndex] = KIND_STRING;
        texts[writeIndex] = text;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        anchors[writeIndex] = anchor;
        payload[writeIndex] = color;
        enqueue();
    }

    /** Queue a string with a one-pixel outline in the given colour. */
    public static void addOutlinedText(String text, int x, int y, int color, int outlineColor, byte anchor,
            int depth) {
        // The outline colour is split into two shorts because sizeW and sizeH are the free
        // per-slot fields. drawCommand joins them again with packShorts.
        short[] halves = unpackShorts(outlineColor);
        kinds[writeIndex] = KIND_OUTLINE_STRING;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        anchors[writeIndex] = anchor;
        sizeW[writeIndex] = halves[0];
        sizeH[writeIndex] = halves[1];
        payload[writeIndex] = color;
        texts[writeIndex] = text;
        enqueue();
    }

    /** Queue count lines starting at first. */
    public static void addTextLines(String[] lines, int x, int y, int first, int count, int lineHeight,
            byte anchor, int depth) {
        kinds[writeIndex] = KIND_STRING_LINES;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        anchors[writeIndex] = anchor;
        sizeW[writeIndex] = (short) first;
        sizeH[writeIndex] = (short) count;
        sizeU[writeIndex] = (short) lineHeight;
        // The refs size is read before the add, so it equals the index the array lands at.
        sizeS[writeIndex] = (short) refs.size();
        refs.addElement(lines);
        enqueue();
    }

    /** Queue lines first..last, the last one cut after chars characters. */
    public static void addTextLinesAt(String[] lines, int x, int y, int first, int last, int chars,
            int lineHeight, int depth) {
        kinds[writeIndex] = KIND_STRING_LINES_AT;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        sizeW[writeIndex] = (short) first;
        sizeH[writeIndex] = (short) last;
        sizeU[writeIndex] = (short) chars;
        sizeS[writeIndex] = (short) lineHeight;
        // Here the refs index goes into payload, because sizeS carries the line height for this
        // kind.
        payload[writeIndex] = (short) refs.size();
        refs.addElement(lines);
        enqueue();
    }

    /** Queue a number drawn with digit cells from a rows × columns image. */
    public static void addNumber(int value, int imageIndex, int x, int y, int rows, int row, int columns,
            int spacing, byte anchor, int depth) {
        kinds[writeIndex] = KIND_NUMBER;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        anchors[writeIndex] = anchor;
        sizeW[writeIndex] = (short) imageIndex;
        // rows and row share one short, with rows in the high byte. For example, rows 3 and row 2
        // are stored as 0x0302, so each part must fit in a byte.
        sizeH[writeIndex] = (short) (rows << 8 | row & 0xFF);
        sizeU[writeIndex] = (short) (columns << 8 | spacing & 0xFF);
        payload[writeIndex] = value;
        enqueue();
    }

    /** Queue a number drawn with digit cells from a single-row image. */
    public static void addNumberStrip(int value, int imageIndex, int x, int y, int columns, int spacing,
            byte anchor, int depth) {
        // A single-row image: rows 1 and row 0, so every digit is cut from the top and only row of
        // cells.
        addNumber(value, imageIndex, x, y, 1, 0, columns, spacing, anchor, depth);
    }

    /** Queue a bordered panel built from the tiles of an image. */
    public static void addFrame(int imageIndex, int x, int y, int w, int h, int depth) {
        kinds[writeIndex] = KIND_FRAME;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        anchors[writeIndex] = ANCHOR_TOP_LEFT;
        sizeW[writeIndex] = (short) w;
        sizeH[writeIndex] = (short) h;
        payload[writeIndex] = imageIndex;
        enqueue();
    }

    /** Queue a composite made of image parts. */
    public static void addComposite(int imageIndex, byte[][] parts, byte[][] layouts, int x, int y, int index,
            byte flip, byte anchor, int depth) {
        // Visibility is tested against the width and height held in the first four bytes of the
        // chosen layout.
        if (isVisible(x, y, readFirstShort(layouts[index]), readSecondShort(layouts[index]), anchor)) {
            kinds[writeIndex] = KIND_COMPOSITE;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = flip;
            // Both tables are appended to refs one after the other. drawCommand reads them back
            // through the indices kept in sizeW and sizeH.
            sizeW[writeIndex] = (short) refs.size();
            refs.addElement(parts);
            sizeH[writeIndex] = (short) refs.size();
            refs.addElement(layouts);
            sizeU[writeIndex] = (short) index;
            payload[writeIndex] = imageIndex;
            enqueue();
        }
    }

    /** Queue a region of an indexed image. */
    public static void addImageRegion(int imageIndex, int x, int y, int srcX, int srcY, int w, int h,
            byte anchor, byte flip, int depth) {
        // Off-screen regions are dropped before taking a slot. The source rectangle rides in
        // sizeW..sizeS and the image index in payload.
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_IMAGE_REGION;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = flip;
            sizeW[writeIndex] = (short) srcX;
            sizeH[writeIndex] = (short) srcY;
            sizeU[writeIndex] = (short) w;
            sizeS[writeIndex] = (short) h;
            payload[writeIndex] = imageIndex;
            enqueue();
        }
    }

    /** Queue a whole indexed image. */
    public static void addImage(int imageIndex, int x, int y, byte anchor, byte flip, int depth) {
        // The full image size becomes the region, so the whole image is tested for visibility and
        // drawn.
        addImageRegion(imageIndex, x, y, 0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight(),
                anchor, flip, depth);
    }

    /** Queue an image region given as {x, y, w, h}. */
    public static void addImageByteRect(int imageIndex, int x, int y, byte[] rect, byte anchor, byte flip,
            int depth) {
        // Byte entries are signed, so the region values must lie in 0..127 to reach addImageRegion
        // unchanged.
        addImageRegion(imageIndex, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    /** Queue an image region given as {x, y, w, h}. */
    public static void addImageShortRect(int imageIndex, int x, int y, short[] rect, byte anchor, byte flip,
            int depth) {
        addImageRegion(imageIndex, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    /** Queue an image region given as {x, y, w, h}. */
    public static void addImageIntRect(int imageIndex, int x, int y, int[] rect, byte anchor, byte flip,
            int depth) {
        addImageRegion(imageIndex, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    /** Queue one cell of an image split into columns × rows equal cells. */
    public static void addImageCell(int imageIndex, int x, int y, int columns, int rows, int column, int row,
            byte anchor, byte flip, int depth) {
        // For example, a 120×40 image split into 4 columns and 2 rows has 30×20 cells; column 2,
        // row 1 takes the source at (60, 20).
        int w = images[imageIndex].getWidth();
        int h = images[imageIndex].getHeight();
        int cellW = w / columns;
        int cellH = h / rows;
        addImageRegion(imageIndex, x, y, cellW * column, cellH * row, cellW, cellH, anchor, flip, depth);
    }

    /** Queue an image object. */
    public static void addImageObject(Image image, int x, int y, byte anchor, byte flip, int depth) {
        // The image's own size is used for the visibility test; the Image goes into refs and its
        // index into payload.
        if (isVisible(x, y, image.getWidth(), image.getHeight(), anchor)) {
            kinds[writeIndex] = KIND_IMAGE_OBJECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            anchors[writeIndex] = anchor;
            modes[writeIndex] = flip;
            payload[writeIndex] = (short) refs.size();
            refs.addElement(image);
            enqueue();
        }
    }

    /** Queue a block of RGB pixels; the anchor is applied here. */
    public static void addRGB(int[] pixels, int x, int y, int w, int h, byte anchor, boolean alpha, int depth) {
        // The anchor is resolved now and the resulting top-left corner is stored, so drawCommand
        // draws the block unanchored.
        computeOrigin(x, y, w, h, anchor);
        if (isVisible(x, y, w, h, anchor)) {
            kinds[writeIndex] = KIND_RGB;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) originX;
            ys[writeIndex] = (short) originY;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            modes[writeIndex] = (byte) (alpha ? 1 : 0);
            payload[writeIndex] = (short) refs.size();
            refs.addElement(pixels);
            enqueue();
        }
    }

    /** Queue a copy of a back-buffer area into the given array, greyed when grey > 0. */
    public static void addSnapshot(int[] buffer, int x, int y, int w, int h, int grey, int depth) {
        kinds[writeIndex] = KIND_SNAPSHOT;
        depths[writeIndex] = (short) depth;
        // The camera is added here because drawCommand subtracts it, so the read happens at the
        // screen position passed in. For example, x 10 with cameraX 200 is stored as 210 and read
        // at 10.
        xs[writeIndex] = (short) (cameraX + x);
        ys[writeIndex] = (short) (cameraY + y);
        sizeW[writeIndex] = (short) w;
        sizeH[writeIndex] = (short) h;
        sizeU[writeIndex] = (short) grey;
        payload[writeIndex] = (short) refs.size();
        refs.addElement(buffer);
        enqueue();
    }

    /** Queue a rectangle filled with one ARGB colour. */
    public static void addSolidRect(int x, int y, int w, int h, int color, int depth) {
        // Tested with a top-left anchor, the only placement drawCommand uses for this kind.
        if (isVisible(x, y, w, h, ANCHOR_TOP_LEFT)) {
            kinds[writeIndex] = KIND_SOLID_RECT;
            depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x;
            ys[writeIndex] = (short) y;
            sizeW[writeIndex] = (short) w;
            sizeH[writeIndex] = (short) h;
            payload[writeIndex] = color;
            enqueue();
        }
    }

    /** Queue an animation frame of a sprite. */
    public static void addSprite(int spriteId, int x, int y, int frame, byte flip, int depth) {
        // No visibility test is made, because the sprite's drawn size is only known from its
        // tables at draw time.
        kinds[writeIndex] = KIND_SPRITE;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x;
        ys[writeIndex] = (short) y;
        modes[writeIndex] = flip;
        sizeW[writeIndex] = (short) spriteId;
        sizeH[writeIndex] = (short) frame;
        enqueue();
    }

    /** Queue a step of a screen transition pattern. */
    public static void addTransition(int type, int step, int color, boolean reverse, int depth) {
        // No position is stored, since the pattern always covers the whole screen.
        kinds[writeIndex] = KIND_TRANSITION;
        depths[writeIndex] = (short) depth;
        modes[writeIndex] = (byte) (reverse ? 1 : 0);
        sizeW[writeIndex] = (short) type;
        sizeH[writeIndex] = (short) step;
        payload[writeIndex] = color;
        enqueue();
    }

    /** Queue edge segments given as {x, y, length}; the first entry is skipped. */
    public static void addEdges(short[][] segments, int vertical, int depth) {
        // The segment array goes into refs, and the vertical flag is cast to a byte into modes.
        kinds[writeIndex] = KIND_EDGES;
        depths[writeIndex] = (short) depth;
        modes[writeIndex] = (byte) vertical;
        sizeW[writeIndex] = (short) refs.size();
        refs.addElement(segments);
        enqueue();
    }

    /** Queue an image drawn at each of the given positions. */
    public static void addImageList(int imageIndex, byte[][] regions, short[][] positions, int depth) {
        // The region table may be null; drawCommand then draws the whole image at each position.
        kinds[writeIndex] = KIND_TILEMAP;
        sizeW[writeIndex] = (short) refs.size();
        refs.addElement(regions);
        sizeH[writeIndex] = (short) refs.size();
        refs.addElement(positions);
        depths[writeIndex] = (short) depth;
        payload[writeIndex] = imageIndex;
        enqueue();
    }

    /** Queue a number whose digits bounce one after another, delay ticks apart. */
    public static void addBouncingNumber(int value, int imageIndex, int x, int y, int digitWidth, int digitHeight,
            int gap, int delay, int depth, int tick) {
        // Digits are taken most significant first, by dividing by a power of ten and keeping the
        // remainder. Each digit's cell lies at digit × digitWidth in the image, and successive
        // digits step right by digitWidth + gap.
        int rest = value;
        int digit = MathUtil.digitCount(rest) - 1;
        int last = MathUtil.digitCount(rest) - 1;
        int offset = 0;
        while (digit >= 0) {
            // The wave index is tick minus the digit's position times delay, clamped to 0..8. For
            // example, with three digits, delay 2 and tick 3, the indices are 3, 1 and -1→0,
            // giving offsets -11, -6 and 0. From tick 12 on, every digit rests at index 8, offset
            // 0.
            addImageRegion(imageIndex, x + offset,
                    y + waveOffsets[Math.min(Math.max(tick - (last - digit) * delay, 0), waveOffsets.length - 1)],
                    rest / MathUtil.powInt(10, digit) * digitWidth, 0, digitWidth, digitHeight, ANCHOR_BOTTOM_LEFT,
                    (byte) 0, depth);
            rest %= MathUtil.powInt(10, digit);
            digit--;
            offset += digitWidth + gap;
        }
    }

    /**
     * Draw a clipped region of an image. Flip bit 0 mirrors horizontally,
     * bit 1 vertically.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h,
            byte anchor, int flip) {
        if (image == null) {
            return;
        }
        int transform = 0;
        // Maps the flip bits onto Sprite transform codes. 1 (horizontal) becomes 2, TRANS_MIRROR;
        // 2 (vertical) becomes 1, TRANS_MIRROR_ROT180, which turns the image top to bottom; 3
        // (both) becomes 3, TRANS_ROT180. Any other value draws untransformed.
        switch (flip) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            default:
                break;
        }
        // Empty sizes and negative source corners draw nothing. A source running past the image
        // edge is trimmed; for example, srcX 90 with w 20 on a 100-pixel-wide image draws 10
        // columns.
        if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0) {
            if (srcX + w > image.getWidth()) {
                w = image.getWidth() - srcX;
            }
            if (srcY + h > image.getHeight()) {
                h = image.getHeight() - srcY;
            }
            g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
        }
    }

    /**
     * Looks the image up in the table; a null entry draws nothing through drawImageRegion's null
     * check.
     */
    public static void drawImageIndexed(Graphics g, int imageIndex, int x, int y, int srcX, int srcY, int w,
            int h, byte anchor, int flip) {
        drawImageRegion(g, images[imageIndex], x, y, srcX, srcY, w, h, anchor, flip);
    }

    /** Draw a string; vertical centring is emulated with a bottom anchor. */
    public static void drawText(Graphics g, String text, int x, int y, byte anchor, int color) {
        // drawString does not accept vertical centring, so it is swapped for a bottom anchor and y
        // moves down by half the font height less one. For example, ANCHOR_CENTER 0x03 becomes
        // 0x21, horizontal centre plus bottom.
        if ((anchor & 2) != 0) {
            y += MainCanvas.fontHeight / 2 - 1;
            anchor = (byte) (anchor - 2 + 32);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draw count lines starting at first. Inside a line "#" followed by a
     * letter switches colour and "##" is a literal '#'.
     */
    public static void drawTextLines(Graphics g, String[] lines, int x, int y, int first, int count,
            int lineHeight, byte anchor) {
        // A null array draws nothing.
        if (lines == null) {
            return;
        }
        // Each call starts in colour 'A'. Codes inside the lines change it, and the colour carries
        // over from one line to the next.
        setTextColor('A');
        int end = Math.min(first + count, lines.length);
        for (int line = first; line < end; line++) {
            int dx = 0;
            int dy = 0;
            int runWidth = 0;
            StringBuffer buffer = new StringBuffer();
            boolean top = true;
            if ((anchor & 2) != 0) {
                dy = -(lineHeight * (count - 1) - MainCanvas.fontHeight) / 2 - 1;
                top = false;
            } else if ((anchor & 0x20) != 0) {
                dy = -lineHeight * (count - 1);
                top = false;
            }
            // Without the left bit, each line is measured without its colour codes and shifted by
            // half or all of its width. Each line is aligned on its own.
            if ((anchor & 4) == 0) {
                int width = measureText(lines[line]);
                if ((anchor & 1) != 0) {
                    dx = -width / 2;
                } else if ((anchor & 8) != 0) {
                    dx = -width;
                }
            }
            for (int k = 0; k < lines[line].length(); k++) {
                char ch = lines[line].charAt(k);
                // A lone '#' ends the current run and takes the next character as a colour code; a
                // doubled '#' adds one literal '#' to the text.
                if (ch != '#') {
                    buffer.append(ch);
                    runWidth += MainCanvas.smallFont.charWidth(ch);
                } else if (lines[line].charAt(k + 1) == '#') {
                    buffer.append(ch);
                    runWidth += MainCanvas.smallFont.charWidth(ch);
                    k++;
                } else {
                    // The text gathered so far is drawn in the old colour first, and dx advances
                    // by its width so the next run starts where this one ended.
                    drawStyledRun(g, buffer, x + dx, y + dy + lineHeight * (line - first), top);
                    buffer.setLength(0);
                    dx += runWidth;
                    runWidth = 0;
                    setTextColor(lines[line].charAt(k + 1));
                    k++;
                }
            }
            drawStyledRun(g, buffer, x + dx, y + dy + lineHeight * (line - first), top);
            buffer.setLength(0);
        }
    }

    /** Width of a line in pixels, not counting colour codes. */
    public static int measureText(String text) {
        // Uses the same rule as the drawing loop: the character after a '#' is skipped, except
        // that a second '#' counts once as a literal.
        int width = 0;
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '#') {
                if (text.charAt(k + 1) == '#') {
                    width += MainCanvas.smallFont.charWidth(ch);
                }
                k++;
            } else {
                width += MainCanvas.smallFont.charWidth(ch);
            }
        }
        return width;
    }

    private static void drawStyledRun(Graphics g, StringBuffer buffer, int x, int y, boolean top) {
        // An empty run, such as the one before a leading colour code, draws nothing.
        if (buffer.length() <= 0) {
            return;
        }
        // The horizontal alignment was already applied to x by the caller.
        int anchor = top ? ANCHOR_TOP_LEFT : ANCHOR_BOTTOM_LEFT;
        String text = buffer.toString();
        // The effect copies are drawn first and the fontColor pass last, so the text itself sits
        // on top. Style 1 adds a second copy one pixel right; style 2 adds four shadow copies
        // around the text; style 3 adds one shadow copy at (+1, +1).
        switch (fontStyle) {
            case 1:
                g.setColor(fontColor);
                g.drawString(text, x + 1, y, anchor);
                break;
            case 2:
                g.setColor(shadowColor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
                break;
            case 3:
                g.setColor(shadowColor);
                g.drawString(text, x + 1, y + 1, anchor);
                break;
            default:
                break;
        }
        g.setColor(fontColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draw the parts listed in layouts[index]: a 4-byte header whose bytes 2..3
     * hold the height, then 5 bytes per part (part index, x, y, mirrored x, flip).
     */
    private static void drawComposite(Graphics g, int imageIndex, byte[][] parts, byte[][] layouts, int x, int y,
            int index, byte flip) {
        // Each 5-byte part entry names a row of parts, which gives the source x, y, width and
        // height as unsigned bytes.
        byte[] layout = layouts[index];
        int height = toUnsigned(layout[2]) << 8 | toUnsigned(layout[3]);
        for (int k = 4; k < layout.length; k += 5) {
            int srcX = toUnsigned(parts[layout[k]][0]);
            int srcY = toUnsigned(parts[layout[k]][1]);
            int w = toUnsigned(parts[layout[k]][2]);
            int h = toUnsigned(parts[layout[k]][3]);
            // Flip bit 0 picks the part's stored mirrored x instead of its x. Flip bit 1 reflects
            // y inside the layout height; for example, height 40, part y 5 and part height 10 give
            // y 25. The part's own flip is XORed with the composite flip, so a part marked 1
            // inside a composite drawn with flip 1 comes out unflipped.
            drawImageIndexed(g, imageIndex, x + toUnsigned(layout[k + (flip % 2 == 1 ? 3 : 1)]),
                    y + (flip / 2 == 0 ? toUnsigned(layout[k + 2]) : height - toUnsigned(layout[k + 2]) - h), srcX,
                    srcY, w, h, ANCHOR_TOP_LEFT, flip ^ layout[k + 4]);
        }
    }

    /** Draw lines first..last, the last one only up to chars characters. */
    public static void drawTextLinesAt(Graphics g, String[] lines, int x, int y, int first, int last, int chars,
            int lineHeight) {
        // If last lies past the array, the loop stops at the final line, and every drawn line is
        // shown whole because none equals last. The current colour is not reset, so it continues
        // from earlier text.
        int end = Math.min(lines.length - 1, last);
        for (int line = first; line <= end; line++) {
            int dx = 0;
            int runWidth = 0;
            StringBuffer buffer = new StringBuffer();
            // The character limit counts raw characters, colour codes included. For example,
            // "#Bhello" with chars 4 shows "he".
            int length = line == last ? Math.min(chars, lines[line].length()) : lines[line].length();
            for (int k = 0; k < length; k++) {
                char ch = lines[line].charAt(k);
                // Here every '#' is treated as a colour code; there is no doubled-'#' literal.
                if (ch == '#') {
                    drawStyledRun(g, buffer, x + dx, y + lineHeight * (line - first), true);
                    buffer.setLength(0);
                    dx += runWidth;
                    runWidth = 0;
                    setTextColor(lines[line].charAt(k + 1));
                    k++;
                } else {
                    buffer.append(ch);
                    runWidth += MainCanvas.smallFont.charWidth(ch);
                }
            }
            drawStyledRun(g, buffer, x + dx, y + lineHeight * (line - first), true);
            buffer.setLength(0);
        }
    }

    /** On-screen test used before queueing; also sets originX/originY. */
    public static final boolean isVisible(int x, int y, int w, int h, byte anchor) {
        // The box must overlap the fixed 240×320 screen. For example, with w 40, a camera-relative
        // origin x of -39 passes and -40 fails, while 239 passes and 240 fails.
        computeOrigin(x, y, w, h, anchor);
        if (originX - cameraX > -w && originX - cameraX < 240 && originY - cameraY > -h
                && originY - cameraY < 320) {
            return true;
        }
        return false;
    }

    private static void computeOrigin(int x, int y, int w, int h, int anchor) {
        originX = x;
        originY = y;
        // The right bit wins over horizontal centring, and bottom wins over vertical centring. For
        // example, point (100, 50) with a 40×20 box gives (80, 40) for ANCHOR_CENTER and (60, 30)
        // for ANCHOR_BOTTOM_RIGHT.
        if ((anchor & 8) != 0) {
            originX -= w;
        } else if ((anchor & 1) != 0) {
            originX -= w / 2;
        }
        if ((anchor & 0x20) != 0) {
            originY -= h;
        } else if ((anchor & 2) != 0) {
            originY -= h / 2;
        }
    }

    public static String[] wrapText(String text, int maxWidth, char defaultColor) {
        // Wraps a single paragraph by handing it to wrapLines as a one-element array.
        return wrapLines(new String[]{text}, maxWidth, defaultColor);
    }

    /**
     * Break text into lines no wider than maxWidth. Each line starts with the
     * colour code in effect; '\\' and '\n' force a break, '\r' is dropped.
     */
    public static String[] wrapLines(String[] paragraphs, int maxWidth, char defaultColor) {
        // Breaks happen at any character, not at word boundaries. For example, with 6-pixel
        // characters and maxWidth 20, "abcd" becomes "#Wabc" and "#Wd" for colour 'W'.
        Vector lines = new Vector();
        char color = defaultColor;
        StringBuffer buffer = new StringBuffer("");
        int inCode = 0;
        for (int t = 0; t < paragraphs.length; t++) {
            int width = 0;
            buffer.setLength(0);
            // Every output line opens with '#' and the current colour, so drawTextLines sets the
            // right colour at the start of each line.
            buffer.append('#');
            buffer.append(color);
            for (int k = 0; k < paragraphs[t].length(); k++) {
                char ch = paragraphs[t].charAt(k);
                if (ch != '#' && inCode == 0) {
                    if (ch != '\r') {
                        if (ch != '\\' && ch != '\n') {
                            int charWidth = MainCanvas.smallFont.charWidth(ch);
                            if (width + charWidth <= maxWidth) {
                                width += charWidth;
                                buffer.append(ch);
                            } else {
                                lines.addElement(new String(buffer));
                                buffer.setLength(0);
                                buffer.append('#');
                                buffer.append(color);
                                buffer.append(ch);
                                width = charWidth;
                            }
                        } else {
                            // A forced break emits the current line even when it is empty, and
                            // starts the next one with the current colour code.
                            lines.addElement(new String(buffer));
                            buffer.setLength(0);
                            buffer.append('#');
                            buffer.append(color);
                            width = 0;
                        }
                    }
                } else {
                    // '#' switches into code mode and the next character switches back, so each
                    // code is copied without adding width. For example, "ab#Ccd" becomes
                    // "#Wab#Ccd", and a doubled '#' is copied as two characters.
                    inCode = inCode == 0 ? 1 : 0;
                    if (ch != '#') {
                        // Code 'A' is rewritten to defaultColor; for example, "#A" becomes "#W"
                        // when defaultColor is 'W'.
                        color = ch == 'A' ? defaultColor : ch;
                        buffer.append(color);
                    } else {
                        buffer.append(ch);
                    }
                }
            }
            // Each paragraph ends its own line, so an empty paragraph yields a line holding only a
            // colour code. The colour and the code state carry into the next paragraph.
            lines.addElement(new String(buffer));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawSprite(Graphics g, int spriteId, int x, int y, int frame, int flip) {
        byte[][] regions = EffectManager.spriteRegions[spriteId];
        byte[][] layouts = EffectManager.spriteLayouts[spriteId];
        byte[][] motions = EffectManager.animationSequences[spriteId];
        // The frame number wraps around the motion sequence, so any non-negative frame counter can
        // be passed.
        int step = frame % motions.length;
        int cell = getMotionValue(motions[step], 0);
        byte totalFlip = (byte) (getMotionValue(motions[step], 2) ^ flip);
        int offsetX = getMotionValue(motions[step], 3);
        int mirroredOffsetX = getMotionValue(motions[step], 4);
        int offsetY = getMotionValue(motions[step], 5);
        int mirroredOffsetY = getMotionValue(motions[step], 6);
        short imageIndex = EffectManager.spriteImageIds[spriteId];
        // The horizontal offset is chosen by the caller's flip bit 0, and the vertical offset by
        // bit 1 of the combined flip.
        int drawX = x - (flip % 2 == 0 ? offsetX : mirroredOffsetX);
        int drawY = y - (totalFlip / 2 == 0 ? offsetY : mirroredOffsetY);
        // No region table draws the whole image; a region table alone draws one cell; with layouts
        // too, the cell is drawn as a composite.
        if (regions == null) {
            drawImageIndexed(g, imageIndex, drawX, drawY, 0, 0, images[imageIndex].getWidth(),
                    images[imageIndex].getHeight(), ANCHOR_BOTTOM_LEFT, totalFlip);
        } else if (layouts == null) {
            drawImageIndexed(g, imageIndex, drawX, drawY, regions[cell][0], regions[cell][1],
                    regions[cell][2], regions[cell][3], ANCHOR_BOTTOM_LEFT, totalFlip);
        } else {
            // drawComposite works from the top-left corner, so the layout height from bytes 2..3
            // is subtracted to keep the bottom edge at drawY. For example, drawY 100 and height 40
            // give a top of 60.
            drawComposite(g, imageIndex, regions, layouts, drawX, drawY - readSecondShort(layouts[cell]), cell,
                    totalFlip);
        }
    }

    /** Draw a number using digit cells of an image split into rows × columns. */
    private static void drawDigits(Graphics g, int value, int imageIndex, int x, int y, int rows, int row,
            int columns, int spacing, byte anchor) {
        int cellW = images[imageIndex].getWidth() / columns;
        int cellH = images[imageIndex].getHeight() / rows;
        String digits = Integer.toString(value);
        int length = digits.length();
        // The box width is length × cellW plus the gaps between cells. For example, 305 with
        // 8-pixel cells and spacing 1 is 26 wide, so a horizontally centred anchor at x 120 starts
        // at 107.
        computeOrigin(x, y, length * cellW + (length - 1) * spacing, cellH, anchor);
        for (int k = 0; k < length; k++) {
            int digitX = originX + (cellW + spacing) * k;
            // Digit characters map to cells 0..9 in the chosen row. A minus sign gives a negative
            // source x, which drawImageRegion skips, though its place still counts in the width.
            int digit = digits.charAt(k) - 48;
            drawImageIndexed(g, imageIndex, digitX, originY, digit * cellW, cellH * row, cellW, cellH,
                    ANCHOR_TOP_LEFT, 0);
        }
    }

    public static int getPixel(Image image, int x, int y) {
        // Copies a single pixel out through getRGB, with alpha in the top byte.
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /**
     * Draw a panel: the image holds corner, horizontal-edge and vertical-edge
     * tiles side by side, each as wide as the image is high.
     */
    private static void drawFrame(Graphics g, int imageIndex, int x, int y, int w, int h) {
        // The interior is filled with the colour of the image's top-left pixel, inset 3 pixels
        // from each side, before the tiles are drawn over the border.
        g.setColor(getPixel(images[imageIndex], 0, 0));
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        int height = images[imageIndex].getHeight();
        // Edge tiles are square, as wide as the image is high. For example, w 100 with 16-pixel
        // tiles gives (100 - 17)/16 = 5 tiles at x+16 to x+80, and the right corner at x+84
        // overlaps the last one.
        int across = (w - height - 1) / height;
        int down = (h - height - 1) / height;
        for (int k = 0; k < across; k++) {
            drawImageIndexed(g, imageIndex, x + height + k * height, y, height, 0, height, height,
                    ANCHOR_TOP_LEFT, 0);
            // The bottom edge uses the horizontal-edge tile flipped top to bottom, and the right
            // edge uses the vertical-edge tile mirrored.
            drawImageIndexed(g, imageIndex, x + height + k * height, y + h - height, height, 0, height, height,
                    ANCHOR_TOP_LEFT, 2);
        }
        for (int k = 0; k < down; k++) {
            drawImageIndexed(g, imageIndex, x, y + height + k * height, height * 2, 0, height, height,
                    ANCHOR_TOP_LEFT, 0);
            drawImageIndexed(g, imageIndex, x + w - height, y + height + k * height, height * 2, 0, height, height,
                    ANCHOR_TOP_LEFT, 1);
        }
        // The corner tile drawn unflipped lands at the bottom right. The other three corners use
        // rotate (3), vertical flip (2) and mirror (1).
        drawImageIndexed(g, imageIndex, x, y, 0, 0, height, height, ANCHOR_TOP_LEFT, 3);
        drawImageIndexed(g, imageIndex, x + w - height, y, 0, 0, height, height, ANCHOR_TOP_LEFT, 2);
        drawImageIndexed(g, imageIndex, x, y + h - height, 0, 0, height, height, ANCHOR_TOP_LEFT, 1);
        drawImageIndexed(g, imageIndex, x + w - height, y + h - height, 0, 0, height, height, ANCHOR_TOP_LEFT, 0);
    }

    /** Draw one step of a transition: 0 pie wipe, 1 triangles, 2 rotating star. */
    private static void drawPattern(Graphics g, int type, int step, int color, boolean reverse) {
        g.setColor(color);
        switch (type) {
            case 0: {
                // The screen is split into 6×8 cells of 40 pixels. Each cell gets a clipped
                // 60-pixel arc centred on the cell and starting at 90 degrees, 30 degrees per
                // sector. Since a cell's corners lie about 28 pixels from its centre, 12 sectors
                // fill it completely.
                int size = 40;
                int columns = 240 / size;
                int rows = 320 / size;
                int min = Math.min(step, 12);
                int sectors = reverse ? 12 - min : min;
                for (int col = 0; col < columns; col++) {
                    for (int row = 0; row < rows; row++) {
                        g.setClip(col * size, row * size, size, size);
                        g.fillArc(col * size - size / 4, row * size - size / 4, size * 3 / 2, size * 3 / 2, 90,
                                sectors * 30);
                    }
                }
                g.setClip(0, 0, 240, 320);
                break;
            }
            case 1: {
                // There are 13 columns of 20-pixel triangles 40 wide, alternately pointing up and
                // down, in 16 rows. shrink moves each apex by 2 pixels per unit. At shrink 10 the
                // triangles are flat; at 0 they meet edge to edge and cover each row.
                int size = 20;
                int columns = 240 / size + 1;
                int rows = 320 / size;
                int min = Math.min(step, 10);
                int shrink = reverse ? min : 10 - min;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        if (col % 2 == 0) {
                            g.fillTriangle(col * size, row * size + shrink * 2, (col - 1) * size, (row + 1) * size,
                                    (col + 1) * size, (row + 1) * size);
                        } else {
                            g.fillTriangle((col - 1) * size, row * size, (col + 1) * size, row * size, col * size,
                                    (row + 1) * size - shrink * 2);
                        }
                    }
                }
                break;
            }
            case 2: {
                // The star radius runs from 340 at step 0 down to 10 by step 15, or the other way
                // when reversed; 340 puts the points beyond the screen corners 200 pixels from
                // centre. The rotation advances 9 degrees per frame counter tick, a full turn
                // every 40.
                int min = Math.min(step, 15);
                int radius = 10 + (reverse ? min : 15 - min) * 22;
                int rotation = MainCanvas.frameCounter % 40 * 9;
                int centerX = 120;
                int centerY = 160;
                short[][] outer = new short[5][2];
                short[][] inner = new short[5][2];
                short maxX = (short) centerX;
                short minX = (short) centerX;
                short maxY = (short) centerY;
                short minY = (short) centerY;
                // Outer points lie at the radius and inner points at half of it, 36 degrees
                // further on. The sin/cos products are divided by 256. The loop also tracks the
                // bounding box of the outer points.
                for (int p = 0; p < 5; p++) {
                    outer[p][0] = (short) (centerX + radius * MathUtil.cos(p * 72 + rotation) / 256);
                    outer[p][1] = (short) (centerY + radius * MathUtil.sin(p * 72 + rotation) / 256);
                    minX = (short) Math.min(outer[p][0], minX);
                    minY = (short) Math.min(outer[p][1], minY);
                    maxX = (short) Math.max(outer[p][0], maxX);
                    maxY = (short) Math.max(outer[p][1], maxY);
                    inner[p][0] = (short) (centerX + radius * MathUtil.cos(p * 72 + rotation + 36) / 256 / 2);
                    inner[p][1] = (short) (centerY + radius * MathUtil.sin(p * 72 + rotation + 36) / 256 / 2);
                }
                for (int p = 0; p < 5; p++) {
                    short x1 = outer[p][0];
                    short y1 = outer[p][1];
                    short x2 = outer[(p + 1) % 5][0];
                    short y2 = outer[(p + 1) % 5][1];
                    // Fills the notch between two neighbouring points, bounded by the inner point
                    // between them.
                    g.fillTriangle(x1, y1, x2, y2, inner[p][0], inner[p][1]);
                    // Finds the bounding-box corner the edge faces. A coordinate that touches
                    // minX/minY or maxX/maxY takes that side. If only one axis is touched, the
                    // other axis goes to whichever side is nearer to the edge's other endpoint.
                    // The triangle then fills the gap between the edge and the box.
                    short cornerX = -1;
                    short cornerY = -1;
                    if (x1 != minX && x2 != minX) {
                        if (x1 == maxX || x2 == maxX) {
                            cornerX = maxX;
                        }
                    } else {
                        cornerX = minX;
                    }
                    if (y1 != minY && y2 != minY) {
                        if (y1 == maxY || y2 == maxY) {
                            cornerY = maxY;
                        }
                    } else {
                        cornerY = minY;
                    }
                    if (cornerX == -1) {
                        short other = y1 == cornerY ? x2 : x1;
                        cornerX = Math.abs(other - minX) < Math.abs(other - maxX) ? minX : maxX;
                    } else if (cornerY == -1) {
                        short other = x1 == cornerX ? y2 : y1;
                        cornerY = Math.abs(other - minY) < Math.abs(other - maxY) ? minY : maxY;
                    }
                    g.fillTriangle(x1, y1, x2, y2, cornerX, cornerY);
                }
                // The four bands cover everything outside the bounding box, so only the star's
                // interior is left unpainted.
                g.fillRect(0, 0, 240, minY);
                g.fillRect(0, minY, minX, maxY - minY);
                g.fillRect(maxX, minY, 240 - maxX, maxY - minY);
                g.fillRect(0, maxY, 240, 320 - maxY);
                break;
            }
            default:
                break;
        }
    }

    /** Draw white edge segments, with faded ends when enabled in the settings. */
    private static void drawEdges(Graphics g, short[][] segments, int vertical) {
        // The second row holds the first row's values in reverse order, so the two 7-pixel end
        // ramps of a segment mirror each other.
        int[][] fades = {{553648127, 1090519039, 1627389951, -2130706433, -1593835521, -1056964609, -520093697},
                {-520093697, -1056964609, -1593835521, -2130706433, 1627389951, 1090519039, 553648127}};
        g.setColor(16777215);
        for (int k = 1; k < segments.length; k++) {
            short length = segments[k][2];
            short x = segments[k][0];
            short y = segments[k][1];
            // Mode 0 draws horizontal segments and any other value vertical ones.
            // Settings.fancyGraphics picks between faded ends and a plain line from start to start
            // plus length.
            if (vertical == 0) {
                if (Settings.fancyGraphics) {
                    g.drawRGB(fades[0], 0, 7, x, y, 7, 1, true);
                    g.drawLine(x + 7, y, x + length - 14, y);
                    g.drawRGB(fades[1], 0, 7, x + length - 14, y, 7, 1, true);
                } else {
                    g.drawLine(x, y, x + length, y);
                }
            } else if (Settings.fancyGraphics) {
                g.drawRGB(fades[0], 0, 1, x, y, 1, 7, true);
                g.drawLine(x, y + 7, x, y + length - 14);
                g.drawRGB(fades[1], 0, 1, x, y + length - 14, 1, 7, true);
            } else {
                g.drawLine(x, y, x, y + length);
            }
        }
    }

    /** Alpha-composite the colour over over the colour under. */
    public static int blendColors(int under, int over) {
        int underAlpha = under >>> 24;
        int overAlpha = over >>> 24;
        // The early returns also mean the general formula runs only when the over alpha lies in
        // 1..254, which keeps the combined alpha above zero for the divisions.
        if (overAlpha == 0) {
            return under;
        }
        if (overAlpha == 255) {
            return over;
        }
        // This is "over" compositing with straight alpha. For example, opaque black under
        // 0x80FFFFFF gives alpha 255 and under-weight 127, so each channel is 255×128/255 = 128,
        // resulting in 0xFF808080.
        int alpha = 255 - (255 - underAlpha) * (255 - overAlpha) / 255;
        int underWeight = underAlpha * (255 - overAlpha) / 255;
        return alpha << 24
                | ((under >>> 16 & 0xff) * underWeight / 255 + (over >>> 16 & 0xff) * overAlpha / 255) * 255
                        / alpha << 16
                | ((under >>> 8 & 0xff) * underWeight / 255 + (over >>> 8 & 0xff) * overAlpha / 255) * 255
                        / alpha << 8
                | ((under & 0xff) * underWeight / 255 + (over & 0xff) * overAlpha / 255) * 255 / alpha;
    }

    /**
     * Unpack a field of a motion frame: 0 cell index, 1 six-bit value,
     * 2 flip, 3..6 signed 10-bit offsets.
     */
    static int getMotionValue(byte[] data, int field) {
        switch (field) {
            case 0:
                return toUnsigned(data[0]);
            case 1:
                return data[1] >> 2 & 0x3f;
            case 2:
                return data[1] & 3;
            case 3:
            case 4:
            case 5:
            case 6: {
                int[] bytes = new int[5];
                for (int k = 0; k < bytes.length; k++) {
                    bytes[k] = toUnsigned(data[k + 2]);
                }
                // Bytes 2..6 hold four 10-bit values back to back. Field 3 takes the top 10 bits
                // of bytes 2..3 (shift 6), and field 6 the low 10 bits of bytes 5..6 (shift 0).
                // The data therefore needs at least 7 bytes.
                int raw = (bytes[field - 3] << 8 | bytes[field - 2]) >> (6 - field) * 2 & 0x3ff;
                // Bit 9 is a sign flag over a 9-bit magnitude. For example, raw 0x205 gives -5,
                // raw 0x005 gives 5, and 0x200 gives 0.
                return (raw & 0x200) != 0 ? -(raw & 0x1ff) : raw;
            }
            default:
                // An unknown field is reported on standard output and answered with
                // Integer.MAX_VALUE.
                System.out.println("motion value error!");
                return Integer.MAX_VALUE;
        }
    }

    /** Select the text and outline colours and the effect for a colour code. */
    public static void setTextColor(char code) {
        switch (code) {
            case 'A':
                fontColor = 15720599;
                break;
            case 'B':
                fontColor = 4662022;
                break;
            case 'C':
                fontColor = 16711680;
                break;
            case 'D':
                fontColor = 15256682;
                // Only codes D to J set the shadow colour. A, B, C and W keep the previous one,
                // and their styles (0 or 1) never draw it.
                shadowColor = 8931841;
                break;
            case 'E':
                fontColor = 5694531;
                shadowColor = 2392343;
                break;
            case 'F':
                fontColor = 1825012;
                shadowColor = 26744;
                break;
            case 'G':
                fontColor = 13402879;
                shadowColor = 7738809;
                break;
            case 'H':
                fontColor = 16491302;
                shadowColor = 10446357;
                break;
            case 'I':
                fontColor = 16063773;
                shadowColor = 8984343;
                break;
            case 'J':
                fontColor = 16774951;
                shadowColor = 10328067;
                break;
            case 'W':
                fontColor = 6045999;
                break;
            default:
                break;
        }
        // The style is set from the code every time, so an unknown code keeps both colours but
        // still resets the style to plain.
        fontStyle = styleFor(code);
    }

    /**
     * C gives doubled text, D a drop shadow, E to J an outline, and every other code plain text.
     */
    public static byte styleFor(char code) {
        switch (code) {
            case 'C':
                return 1;
            case 'D':
                return 3;
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
                return 2;
            default:
                return 0;
        }
    }

    /** Text colour (true) or outline colour (false) of a colour code. */
    public static int colorFor(char code, boolean text) {
        // Works by switching the current text state, so fontColor, shadowColor and fontStyle stay
        // changed for later text drawn before the next colour code.
        setTextColor(code);
        return text ? fontColor : shadowColor;
    }
}
