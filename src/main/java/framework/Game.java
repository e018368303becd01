package framework;

import android.app.Activity;

/**
 * What a screen reaches of the running game. The game's Activity implements it, so screens may
 * cast it to Context and Activity.
 */
public interface Game {
    Input getInput();

    Graphics getGraphics();

    Audio getAudio();

    Activity getActivity();

    /**
     * A screen set during update draws that frame before its first update.
     */
    void setScreen(Screen screen);
}
