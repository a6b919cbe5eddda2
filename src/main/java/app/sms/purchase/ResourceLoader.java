package app.sms.purchase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources: UTF-8 texts, and the images drawn by id (/img/<id>.png) into
 * DrawQueue.images.
 */
final class ResourceLoader {

    /** Every image id the drawing code uses is below this. */
    static final int IMAGE_COUNT = 110;

    /**
     * The whole resource as text, a byte-order mark included; null when the resource is missing or
     * cannot be read.
     */
    static String readTextResource(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1024-byte chunks until read returns no more bytes, so a text of any length
            // fits.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Loads the given images; one already loaded is kept, and a missing one stays null. */
    static void loadImages(short[] ids) {
        // Created once, with IMAGE_COUNT entries. An id of IMAGE_COUNT or more throws out of the
        // loop and leaves the later ids unloaded.
        if (DrawQueue.images == null) {
            DrawQueue.images = new Image[IMAGE_COUNT];
        }
        for (int i = 0; i < ids.length; i++) {
            // Ids already loaded are skipped, so repeated calls keep the existing Image objects
            // and cost little.
            if (DrawQueue.images[ids[i]] == null) {
                try {
                    // The path uses the plain decimal id: id 7 loads /img/7.png.
                    DrawQueue.images[ids[i]] = Image.createImage("/img/" + ids[i] + ".png");
                } catch (IOException e) {
                    // a missing image stays null; the drawing code skips it
                }
            }
        }
    }

    /**
     * Loads every id from 0 to IMAGE_COUNT-1. A short counter is wide enough because the count is
     * 110.
     */
    static void loadAllImages() {
        short[] ids = new short[IMAGE_COUNT];
        for (short i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        loadImages(ids);
    }
}
