package impl;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.yahapps.tictactoeicefire.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import framework.Screen;

/**
 * Starts the app's start activity in Robolectric and plays it as a person would: taps on the
 * view, in frame-buffer pixels, while the app's own loop runs.
 */
public class GameDriver {
    /**
     * setup() runs create, start and resume, so the loop thread is already running.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final AndroidGame activity = controller.get();

    public Screen screen() {
        return activity.getCurrentScreen();
    }

    public Bitmap frame() {
        return activity.frameBuffer;
    }

    /**
     * Waits for the condition while the loop runs, letting the main thread run what was posted
     * to it.
     */
    public void await(BooleanSupplier condition) {
        await(condition, () -> "timed out on " + screen().getClass().getSimpleName());
    }

    /**
     * Waits up to ten seconds for the condition, running the main looper meanwhile; fails with
     * the given text.
     */
    public static void await(BooleanSupplier condition, Supplier<String> failure) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(failure.get());
            // Main-thread work, such as handler messages, runs only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        // One last idle runs what the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Screen> T awaitScreen(Class<T> type) {
        await(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    /**
     * A press at the frame-buffer pixel (x, y); returns once a frame has taken it.
     */
    public void tap(int x, int y) {
        View view = activity.findViewById(android.R.id.content);
        // The pixel's centre in view units: x 100 on a 1080-wide view gives 100.5 * 1080 / 768 =
        // 141.3, which AndroidInput maps back to 100.
        float viewX = (x + 0.5f) * view.getWidth() / AndroidGame.FRAME_WIDTH;
        float viewY = (y + 0.5f) * view.getHeight() / AndroidGame.FRAME_HEIGHT;
        long now = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0);
        view.dispatchTouchEvent(press);
        press.recycle();
        List<?> pending;
        try {
            // AndroidInput's private buffer, which a frame's getTouchEvents empties when it takes
            // the tap.
            Field buffer = AndroidInput.class.getDeclaredField("buffer");
            buffer.setAccessible(true);
            pending = (List<?>) buffer.get(activity.getInput());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        await(() -> {
            // Same lock as AndroidInput, so the check can't race the loop's take.
            synchronized (activity.getInput()) {
                return pending.isEmpty();
            }
        });
    }

    /**
     * Finishes the activity, as leaving the app does, and with it the loop.
     */
    public void close() {
        // finish comes first, so onPause sees isFinishing and calls the screen's onPause.
        activity.finish();
        controller.pause().stop().destroy();
    }
}
