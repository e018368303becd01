/*
 * Shows the second menu, which offers a local two-player game or a Bluetooth game. Each update
 * reads queued touches against two button rectangles. The local button opens GameScreen with two
 * players. The Bluetooth path runs three gates in order: the device must have an adapter, the
 * runtime permissions must be granted, and the adapter must be enabled. When the adapter is off,
 * the system enable dialog is started with request code 3, and onActivityResult finishes the
 * switch to BluetoothGameScreen.
 */
package tictactoe.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yahapps.tictactoeicefire.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import framework.Game;
import framework.Graphics;
import framework.Input;
import framework.Screen;

public class BluetoothMenuScreen extends Screen {

    /**
     * Null when the device has no Bluetooth hardware; update checks for this before any other
     * Bluetooth call.
     */
    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothMenuScreen(Game game) {
        super(game);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Both bounds are exclusive and the far edge is pulled in by one pixel. For the button at x =
     * 200, width 400, only x values 201 to 598 count as inside.
     */
    private boolean isTouchInside(Input.TouchEvent touchEvent, int x, int y, int width, int height) {
        return touchEvent.x > x && touchEvent.x < x + width - 1 && touchEvent.y > y && touchEvent.y < y + height - 1;
    }

    /**
     * Returns true only when Bluetooth may be used right now. When a request has to be shown, it
     * returns false, so the current tap does nothing more and the Bluetooth path runs again on a
     * later tap.
     */
    private boolean checkBluetoothPermissions() {
        /*
         * Check Bluetooth permissions for:
         *   - API < 31: no runtime permissions are requested
         *   - API >= 31: BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE are requested at runtime
         * */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        Set<String> permissions = new HashSet<>();

        if (ContextCompat.checkSelfPermission((Context) game, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (ContextCompat.checkSelfPermission((Context) game, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (ContextCompat.checkSelfPermission((Context) game, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }

        if (permissions.isEmpty()) {
            return true;
        }

        // Copies the missing permissions into the array form that requestPermissions takes, in the
        // set's iteration order.
        String[] newPermStr = new String[permissions.size()];
        for (int i = 0; i < newPermStr.length; i++) {
            newPermStr[i] = (String) permissions.toArray()[i];
        }

        // Request code 2 differs from the enable request's code 3, so onActivityResult here never
        // acts on it.
        ActivityCompat.requestPermissions((Activity) game, newPermStr, 2);

        return false;
    }

    @Override
    public void goBack() {
        game.setScreen(new MainMenuScreen(game));
    }

    // Empty!
    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 matches the enable-Bluetooth request in update. Only a confirmed enable opens the
        // Bluetooth game; a refusal shows a toast and stays on this menu.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                game.setScreen(new BluetoothGameScreen(game));
            } else {
                Toast.makeText(game.getActivity(),
                        game.getActivity().getResources().getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void draw(float deltaTime) {
        Graphics g = game.getGraphics();
        // Assets.background is null when LoadingScreen skipped it on a low heap limit, so a solid
        // colour fills the screen instead.
        if (Assets.background != null) {
            g.drawPixmap(Assets.background, 0, 0);
        } else {
            g.drawARGB(255, 182, 200, 240);
        }
        // Each button frame is drawn first and its label on top at the same position.
        g.drawPixmap(Assets.menuButton, 200, 50);
        g.drawPixmap(Assets.local, 200, 50);
        g.drawPixmap(Assets.menuButton, 200, 400);
        g.drawPixmap(Assets.bluetooth, 200, 400);
        g.drawPixmap(Assets.gameTitle, 0, 565);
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
                // Only events whose type is 0 are acted on; all others are skipped.
                if (event.type == 0) {
                    if (isTouchInside(event, 200, 50, 400, 250)) {
                        game.setScreen(new GameScreen(game, 2));
                    } else if (isTouchInside(event, 200, 400, 400, 250)) {
                        // The toast is posted through runOnUiThread, so it shows on the UI thread
                        // whichever thread calls update.
                        if (bluetoothAdapter == null) {
                            game.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(game.getActivity(),
                                            game.getActivity().getResources().getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (checkBluetoothPermissions()) {
                            // An adapter that is present but off is handed to the system enable
                            // dialog; the result comes back through onActivityResult.
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                game.getActivity().startActivityForResult(enableIntent, 3);
                            } else {
                                game.setScreen(new BluetoothGameScreen(game));
                            }
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }
}
