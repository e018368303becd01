/*
 * Draws the main menu and reacts to its four touch targets. One player opens GameScreen against
 * the AI, and two players leads to BluetoothMenuScreen. The sound icon switches the shared volume
 * between off and 0.8 and saves it. The share icon hands a text message to the system chooser.
 * Back ends the process.
 */
package tictactoe.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.yahapps.tictactoeicefire.R;

import java.util.List;

import app.App;
import framework.Game;
import framework.Graphics;
import framework.Input;
import framework.Screen;

public class MainMenuScreen extends Screen {

    public MainMenuScreen(Game game) {
        super(game);
        this.name = "MainMenu";
    }

    /**
     * Exclusive bounds with the far edge pulled in by one pixel: the 72-pixel icon at x = 40
     * accepts x from 41 to 110.
     */
    private boolean isTouchInside(Input.TouchEvent touchEvent, int x, int y, int width, int height) {
        return touchEvent.x > x && touchEvent.x < x + width - 1 && touchEvent.y > y && touchEvent.y < y + height - 1;
    }

    @Override
    public void goBack() {
        // Back on the main menu terminates the whole process instead of moving to another screen.
        System.exit(0);
    }

    // Empty!
    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void draw(float deltaTime) {
        Graphics g = game.getGraphics();
        if (Assets.background != null) {
            g.drawPixmap(Assets.background, 0, 0);
        } else {
            g.drawARGB(255, 182, 200, 240);
        }
        g.drawPixmap(Assets.menuButton, 200, 50);
        g.drawPixmap(Assets.menuButton, 200, 400);
        g.drawPixmap(Assets.onePlayer, 200, 50);
        g.drawPixmap(Assets.twoPlayers, 200, 400);
        g.drawPixmap(Assets.gameTitle, 0, 565);
        // The off icon appears only when the volume is exactly 0; any other value counts as on.
        if (Assets.soundVolume == 0.0f) g.drawScaledPixmap(Assets.soundOff, 40, 100, 72, 72, 0, 0, 64, 64);
        else g.drawScaledPixmap(Assets.soundOn, 40, 100, 72, 72, 0, 0, 64, 64);
        g.drawPixmap(Assets.share, 40, 210);
    }

    @Override
    public void pause() {
        // Empty!
    }

    @Override
    public void resume() {
        // Empty!
    }

    @Override
    public void update(float deltaTime) {
        List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();

        // If the event list shrinks during the loop, get throws IndexOutOfBoundsException, which
        // silently ends this pass.
        try {
            int len = touchEvents.size();
            for (int i = 0; i < len; i++) {
                Input.TouchEvent event = touchEvents.get(i);
                // Only events whose type is 0 are acted on.
                if (event.type == 0) {
                    if (isTouchInside(event, 200, 50, 400, 250)) {
                        game.setScreen(new GameScreen(game, 1));
                    } else if (isTouchInside(event, 200, 400, 400, 250)) {
                        game.setScreen(new BluetoothMenuScreen(game));
                    } else if (isTouchInside(event, 40, 100, 72, 72)) {
                        SharedPreferences shared = App.getContext().getSharedPreferences(App.getContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        // Flips between 0 and 0.8. Assets.soundVolume changes for every sound
                        // played from now on, and the value is saved under the key LoadingScreen
                        // reads at start-up; apply() writes it asynchronously.
                        if (Assets.soundVolume == 0.0f) {
                            Assets.soundVolume = 0.8f;
                            editor.putFloat("soundVolume", 0.8f);
                            editor.apply();
                            // The toast is posted through runOnUiThread so it shows on the UI
                            // thread whichever thread runs update.
                            game.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(game.getActivity(),
                                            game.getActivity().getResources().getString(R.string.sound_on), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Assets.soundVolume = 0.0f;
                            editor.putFloat("soundVolume", 0.0f);
                            editor.apply();
                            game.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(game.getActivity(),
                                            game.getActivity().getResources().getString(R.string.sound_off), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else if (isTouchInside(event, 40, 210, 72, 72)) {
                        // Sends the localized share text as plain text through the system chooser,
                        // which lets the user pick the receiving app.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        String shareBody = App.getContext().getResources().getString(R.string.shareString);
                        shareBody = shareBody + "  https://app.example/share";
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        game.getActivity().startActivity(Intent.createChooser(shareIntent, ""));
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }
}
