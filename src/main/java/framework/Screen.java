package framework;

import android.content.Intent;

/**
 * One screen of the game. The game loop calls update and then draw once a frame, on its own
 * thread.
 */
public abstract class Screen {
    protected final Game game;
    protected String name;

    public Screen(Game game) {
        this.game = game;
    }

    /**
     * deltaTime is in seconds since the last frame, e.g. about 0.0167 at 60 frames a second.
     */
    public abstract void update(float deltaTime);

    public abstract void draw(float deltaTime);

    /**
     * The activity pauses; the screen stays current and resume() follows when it comes back.
     */
    public abstract void pause();

    public abstract void resume();

    /**
     * The activity is finishing: the screen lets go of what it holds.
     */
    public abstract void onPause();

    /**
     * The back key.
     */
    public abstract void goBack();

    /**
     * Like goBack, this is called on the main thread while the loop may be running.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
