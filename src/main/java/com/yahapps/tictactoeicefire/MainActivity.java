package com.yahapps.tictactoeicefire;

import framework.Screen;
import impl.AndroidGame;
import tictactoe.bluetooth.LoadingScreen;

/**
 * The start activity: the game opens on its loading screen.
 */
public class MainActivity extends AndroidGame {
    @Override
    public Screen getStartScreen() {
        // Called from AndroidGame.onCreate once graphics, audio and input exist.
        return new LoadingScreen(this);
    }
}
