/*
 * Starts the app through GameDriver and checks the main menu: assets loaded, the sound toggle kept
 * across starts, and the share chooser. Each test builds and closes its own driver, and the
 * activity and last frame are still read after close.
 */
package tictactoe.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.yahapps.tictactoeicefire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import impl.GameDriver;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startLoadsEverythingAndShowsTheMainMenu() throws Exception {
        GameDriver driver = new GameDriver();
        driver.awaitScreen(MainMenuScreen.class);
        driver.close();
        // Every public static field of Assets must be set once the menu shows.
        for (Field field : Assets.class.getFields())
            assertNotNull(field.getName(), field.get(null));
        assertEquals(0.8f, Assets.soundVolume, 0);
        // The "One player" label over the first plate.
        assertEquals(Assets.onePlayer.bitmap.getPixel(5, 5), driver.frame().getPixel(205, 55));
    }

    @Test
    public void soundIconTogglesMuteAndTheSettingIsReadOnTheNextStart() {
        GameDriver driver = new GameDriver();
        driver.awaitScreen(MainMenuScreen.class);
        // The sound icon at (76, 136) toggles the volume between 0.8 and 0 and shows a toast.
        driver.tap(76, 136);
        driver.await(() -> Assets.soundVolume == 0f);
        driver.await(() -> driver.activity.getString(R.string.sound_off).equals(ShadowToast.getTextOfLatestToast()));
        driver.close();

        // A second start reads the saved volume 0 from shared preferences; toggling back stores
        // 0.8 under "soundVolume".
        GameDriver next = new GameDriver();
        next.awaitScreen(MainMenuScreen.class);
        assertEquals(0f, Assets.soundVolume, 0);
        next.tap(76, 136);
        next.await(() -> Assets.soundVolume == 0.8f);
        next.await(() -> next.activity.getString(R.string.sound_on).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.8f, next.activity.getSharedPreferences(next.activity.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE).getFloat("soundVolume", -1), 0);
        next.close();
    }

    @Test
    public void shareIconOpensAChooserWithTheShareText() {
        GameDriver driver = new GameDriver();
        driver.awaitScreen(MainMenuScreen.class);
        // The share icon sits at (76, 246), below the sound icon.
        driver.tap(76, 246);
        Intent[] chooser = new Intent[1];
        driver.await(() -> (chooser[0] = shadowOf(driver.activity).getNextStartedActivity()) != null);
        driver.close();
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text is the share
        // string followed by two spaces and a link.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(driver.activity.getString(R.string.shareString) + "  https://app.example/share",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
