package framework;

import java.util.List;

/**
 * Touches arrive on the main thread, and getTouchEvents hands them to the loop.
 */
public interface Input {
    class TouchEvent {
        /**
         * 0 press, 1 release, 2 drag.
         */
        public int type;
        /**
         * In frame-buffer pixels.
         */
        public int x, y;
    }

    /**
     * The touches since the last call. The list is the same one each call; a caller may clear it
     * to drop what it holds.
     */
    List<TouchEvent> getTouchEvents();
}
