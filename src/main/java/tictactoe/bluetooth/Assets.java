package tictactoe.bluetooth;

import framework.Pixmap;
import framework.Sound;

/**
 * The images and sounds LoadingScreen loads, shared by every screen.
 */
public class Assets {
    /**
     * Static, so they outlive every screen. LoadingScreen sets them before other screens read
     * them.
     */
    public static Pixmap onePlayer, twoPlayers, gameTitle, local, bluetooth, connect, discoverMe,
            waitingForConnection;
    /**
     * Null when LoadingScreen skips it on a small heap.
     */
    public static Pixmap background;
    public static Pixmap menuButton, playerX, playerO, smallPlayerX, smallPlayerO, soundOn, soundOff,
            share;
    public static Sound placeSound, player1WinSound, player2WinSound, drawSound;
    /**
     * 0 when the sound is off.
     */
    public static float soundVolume;
}
