/*
 * Touches arrive on the UI thread through onTouch and go into buffer under the object's lock. The
 * game loop's getTouchEvents moves them, under the same lock, into taken and returns that list.
 */
package impl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import framework.Input;

/**
 * Collects the view's touches, scaled into frame-buffer pixels, until the game loop takes them.
 */
class AndroidInput implements Input, View.OnTouchListener {
    private final int frameWidth, frameHeight;
    private final List<TouchEvent> buffer = new ArrayList<>();
    private final List<TouchEvent> taken = new ArrayList<>();

    AndroidInput(View view, int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // MotionEvent's own codes: 0 down, 1 up, 2 move.
        int action = event.getActionMasked();
        // Keeps down, up and move; cancel and the multi-touch pointer actions are dropped.
        if (action <= MotionEvent.ACTION_MOVE) {
            TouchEvent touch = new TouchEvent();
            touch.type = action;
            // Scales view pixels to frame pixels: on a 1080-wide view, x 540 becomes 540 * 768 /
            // 1080 = 384.
            touch.x = (int) (event.getX() * frameWidth / view.getWidth());
            touch.y = (int) (event.getY() * frameHeight / view.getHeight());
            synchronized (this) {
                buffer.add(touch);
            }
        }
        // Returning true claims the gesture, so its later moves and release reach this listener
        // too.
        return true;
    }

    @Override
    public synchronized List<TouchEvent> getTouchEvents() {
        taken.clear();
        taken.addAll(buffer);
        buffer.clear();
        return taken;
    }
}
