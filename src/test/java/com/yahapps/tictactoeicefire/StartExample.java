package com.yahapps.tictactoeicefire;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import impl.GameDriver;
import tictactoe.bluetooth.MainMenuScreen;

/**
 * The start: opens the app in Robolectric, lets its loop run to the main menu and writes the
 * frame to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        GameDriver driver = new GameDriver();
        driver.awaitScreen(MainMenuScreen.class);
        // Closing first stops the loop, so the frame isn't redrawn while it is written.
        driver.close();
        // FileOutputStream does not create target/, which must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            driver.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/main-menu.png");
    }
}
