/*
 * Loads every image and sound into the shared Assets fields on its first update and then replaces
 * itself with MainMenuScreen; it draws nothing in the meantime. Menu images come from folders
 * named by localized string resources, while game images and sounds come from fixed asset paths.
 * The saved volume is read from the same preference file and key that MainMenuScreen's sound
 * button writes.
 */
package tictactoe.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.yahapps.tictactoeicefire.R;

import app.App;
import framework.Game;
import framework.Graphics;
import framework.Screen;

public class LoadingScreen extends Screen {

    /**
     * Opened when the screen is constructed; loadSounds reads the stored volume from it.
     */
    SharedPreferences preferences = App.getContext().getSharedPreferences(
            App.getContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    public LoadingScreen(Game game) {
        super(game);
    }


    /**
     * The folder prefixes are string resources, so which files are loaded depends on the current
     * locale's resource values.
     */
    public static void loadMenuImages(Graphics g) {
        Assets.onePlayer = g.newPixmap(App.getContext().getResources().getString(R.string.imagePath) + "/onePlayer.png", Graphics.PixmapFormat.RGB565);
        Assets.twoPlayers = g.newPixmap(App.getContext().getResources().getString(R.string.imagePath) + "/twoPlayers.png", Graphics.PixmapFormat.RGB565);
        Assets.gameTitle = g.newPixmap(App.getContext().getResources().getString(R.string.gameNamePath) + "/ticTacToe.png", Graphics.PixmapFormat.RGB565);
        Assets.local = g.newPixmap(App.getContext().getResources().getString(R.string.secondImagePath) + "/local.png", Graphics.PixmapFormat.RGB565);
        Assets.bluetooth = g.newPixmap(App.getContext().getResources().getString(R.string.secondImagePath) + "/bluetooth.png", Graphics.PixmapFormat.RGB565);
        Assets.connect = g.newPixmap(App.getContext().getResources().getString(R.string.imagePath) + "/connect.png", Graphics.PixmapFormat.RGB565);
        Assets.discoverMe = g.newPixmap(App.getContext().getResources().getString(R.string.imagePath) + "/discoverMe.png", Graphics.PixmapFormat.RGB565);
        Assets.waitingForConnection = g.newPixmap(App.getContext().getResources().getString(R.string.imagePath) + "/waitingForConnection.png", Graphics.PixmapFormat.RGB565);
    }

    public void loadGameImages(Graphics g) {
        // The background is loaded only when the VM heap limit exceeds 20,000,000 bytes. Otherwise
        // it is not loaded, and screens that find it null fill with a solid colour instead.
        if (Runtime.getRuntime().maxMemory() > 20 * 1000 * 1000) {
            Assets.background = g.newPixmap("images/iceBackground.jpg", Graphics.PixmapFormat.RGB565);
        }
        Assets.menuButton = g.newPixmap("images/menuButton.png", Graphics.PixmapFormat.RGB565);
        Assets.playerX = g.newPixmap("images/playerX.png", Graphics.PixmapFormat.RGB565);
        Assets.playerO = g.newPixmap("images/playerO.png", Graphics.PixmapFormat.RGB565);
        Assets.smallPlayerX = g.newPixmap("images/smallPlayerX.png", Graphics.PixmapFormat.RGB565);
        Assets.smallPlayerO = g.newPixmap("images/smallPlayerO.png", Graphics.PixmapFormat.RGB565);
        Assets.soundOn = g.newPixmap("images/soundOn.png", Graphics.PixmapFormat.RGB565);
        Assets.soundOff = g.newPixmap("images/soundOff.png", Graphics.PixmapFormat.RGB565);
        Assets.share = g.newPixmap("images/share.png", Graphics.PixmapFormat.RGB565);
    }

    public void loadSounds() {
        Assets.placeSound = game.getAudio().newSound("sounds/placeXO.wav");
        Assets.player1WinSound = game.getAudio().newSound("sounds/wee.wav");
        Assets.player2WinSound = game.getAudio().newSound("sounds/yoho.wav");
        Assets.drawSound = game.getAudio().newSound("sounds/tino.wav");
        // Falls back to 0.8 when nothing has been saved, the same value MainMenuScreen restores
        // when sound is switched back on.
        Assets.soundVolume = preferences.getFloat("soundVolume", 0.8f);
    }

    @Override
    public void goBack() {
        // Empty!
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void draw(float deltaTime) {
    }

    @Override
    public void onPause() {
        // Empty!
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void update(float deltaTime) {
        // Everything loads synchronously inside this one update, before setScreen. MainMenuScreen
        // draws these Assets on its first frame, so the loads must come first.
        Graphics g = game.getGraphics();
        loadMenuImages(g);
        loadGameImages(g);
        loadSounds();
        game.setScreen(new MainMenuScreen(game));
    }
}
