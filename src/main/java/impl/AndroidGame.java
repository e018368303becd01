/*
 * Builds the frame buffer, graphics, audio and input once in onCreate, then passes the Activity's
 * lifecycle, back key and activity results on to whichever screen is current. The render view's
 * loop thread reads the screen through getCurrentScreen while setScreen may replace it from
 * another thread, which is why the field is volatile. Pausing stops the loop thread before the
 * screen hears of it, and resuming restarts the loop only after the screen has resumed.
 */
package impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import framework.Audio;
import framework.Game;
import framework.Graphics;
import framework.Input;
import framework.Screen;

/**
 * The Activity a game runs in: a 768 x 1280 portrait frame buffer that the current screen draws
 * into, shown by a RenderView whose thread runs the game loop.
 */
public abstract class AndroidGame extends Activity implements Game {
    static final int FRAME_WIDTH = 768, FRAME_HEIGHT = 1280;

    /**
     * What the screens draw into; the render view shows it.
     */
    Bitmap frameBuffer;
    private RenderView renderView;
    private Graphics graphics;
    private Audio audio;
    private Input input;
    private volatile Screen screen;

    /**
     * The first screen, built once the Activity is created.
     */
    public abstract Screen getStartScreen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextProvider.context = this;
        // The frame buffer has to exist before AndroidGraphics wraps its canvas around it.
        frameBuffer = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.RGB_565);
        renderView = new RenderView(this);
        graphics = new AndroidGraphics(getAssets(), frameBuffer);
        audio = new AndroidAudio(this);
        // Created after renderView because AndroidInput installs its touch listener on that view.
        input = new AndroidInput(renderView, FRAME_WIDTH, FRAME_HEIGHT);
        // Called last, so the start screen can already reach graphics, audio and input through the
        // getters.
        screen = getStartScreen();
        setContentView(renderView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen resumes before the loop thread starts, so its first update sees it resumed.
        screen.resume();
        renderView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This joins the loop thread, so screen.pause and onPause never run while update or draw
        // is running.
        renderView.pause();
        screen.pause();
        if (isFinishing())
            screen.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does only what the current screen's goBack does.
        screen.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        screen.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Input getInput() {
        return input;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    Screen getCurrentScreen() {
        return screen;
    }
}
