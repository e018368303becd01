package framework;

import android.graphics.Paint;

/**
 * Draws into the game's frame buffer, in its pixels.
 */
public interface Graphics {
    /**
     * newPixmap asks for RGB565 whatever format is passed.
     */
    enum PixmapFormat {
        RGB565
    }

    /**
     * Reads an image from the app's assets.
     */
    Pixmap newPixmap(String fileName, PixmapFormat format);

    void drawPixmap(Pixmap pixmap, int x, int y);

    /**
     * Draws the source region of the pixmap scaled into the given box.
     */
    void drawScaledPixmap(Pixmap pixmap, int x, int y, int width, int height,
                          int srcX, int srcY, int srcWidth, int srcHeight);

    /**
     * Fills the whole frame with the colour, blended by its alpha.
     */
    void drawARGB(int a, int r, int g, int b);

    /**
     * Fills the rectangle with the colour.
     */
    void drawRect(int x, int y, int width, int height, int color);

    /**
     * The paint carries font, size and colour. y is the text's baseline.
     */
    void drawText(String text, int x, int y, Paint paint);
}
