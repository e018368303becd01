package impl;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Runs the game loop on its own thread: each frame the current screen updates and draws into the
 * frame buffer, which is then scaled onto the surface when the surface gives a canvas (it gives
 * none before it is ready).
 */
class RenderView extends SurfaceView implements Runnable {
    private final AndroidGame game;
    private Thread loop;
    /**
     * Volatile so the loop thread sees pause() clear it and stops.
     */
    private volatile boolean running;

    RenderView(AndroidGame game) {
        super(game);
        this.game = game;
    }

    void resume() {
        running = true;
        // A new thread each resume, since a Thread starts only once.
        loop = new Thread(this);
        loop.start();
    }

    void pause() {
        running = false;
        try {
            // Waits out the current frame, so nothing draws after pause returns.
            loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        SurfaceHolder holder = getHolder();
        Rect destination = new Rect();
        long last = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            // Nanoseconds to seconds: 16,666,667 ns gives about 0.0167 s.
            float deltaTime = (now - last) / 1000000000f;
            last = now;
            game.getCurrentScreen().update(deltaTime);
            game.getCurrentScreen().draw(deltaTime);
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.getClipBounds(destination);
                // A null source takes the whole frame and stretches it over the surface.
                canvas.drawBitmap(game.frameBuffer, null, destination, null);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
