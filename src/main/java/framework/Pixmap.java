package framework;

import android.graphics.Bitmap;

/**
 * An image loaded by Graphics.newPixmap.
 */
public class Pixmap {
    /**
     * drawPixmap copies it at its own size into the 768 x 1280 frame.
     */
    public final Bitmap bitmap;

    public Pixmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
