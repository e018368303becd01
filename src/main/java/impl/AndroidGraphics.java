/*
 * Draws every call into the frame buffer through one Canvas wrapped around it, so what the screens
 * draw lands in the bitmap that RenderView later scales onto the surface. Images load from the
 * asset manager through BitmapFactory. A failure to open or to decode becomes a RuntimeException
 * that names the file.
 */
package impl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import framework.Graphics;
import framework.Pixmap;

class AndroidGraphics implements Graphics {
    private final AssetManager assets;
    private final Canvas canvas;
    private final Paint paint = new Paint();
    /**
     * The two Rects and the Paint are reused by every call instead of being allocated for each
     * draw.
     */
    private final Rect source = new Rect();
    private final Rect destination = new Rect();

    AndroidGraphics(AssetManager assets, Bitmap frameBuffer) {
        this.assets = assets;
        this.canvas = new Canvas(frameBuffer);
    }

    @Override
    public Pixmap newPixmap(String fileName, PixmapFormat format) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps an alpha channel that an image has, whatever is asked for.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream in = assets.open(fileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream returns null, not an exception, when it cannot read the data as an
            // image.
            if (bitmap == null)
                throw new RuntimeException("Couldn't decode " + fileName);
            return new Pixmap(bitmap);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load " + fileName, e);
        }
    }

    @Override
    public void drawPixmap(Pixmap pixmap, int x, int y) {
        canvas.drawBitmap(pixmap.bitmap, x, y, null);
    }

    @Override
    public void drawScaledPixmap(Pixmap pixmap, int x, int y, int width, int height,
                                 int srcX, int srcY, int srcWidth, int srcHeight) {
        // Rect takes right and bottom edges, so widths and heights are added: srcX 10 with
        // srcWidth 50 gives left 10 and right 60.
        source.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        destination.set(x, y, x + width, y + height);
        canvas.drawBitmap(pixmap.bitmap, source, destination, null);
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        canvas.drawARGB(a, r, g, b);
    }

    @Override
    public void drawRect(int x, int y, int width, int height, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Right and bottom are x + width and y + height, as in drawScaledPixmap.
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    @Override
    public void drawText(String text, int x, int y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }
}
