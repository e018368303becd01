/*
 * Loads sounds from the assets into one SoundPool of at most eight simultaneous streams, and wraps
 * each loaded id in a Sound lambda.
 */
package impl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.IOException;

import framework.Audio;
import framework.Sound;

class AndroidAudio implements Audio {
    private final Activity activity;
    private final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(8).build();

    AndroidAudio(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Sound newSound(String fileName) {
        // SoundPool keeps its own copy of the descriptor.
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(fileName)) {
            int soundId = soundPool.load(descriptor, 1);
            // Same volume on both channels, priority 0, no loop, normal rate.
            return volume -> soundPool.play(soundId, volume, volume, 0, 0, 1);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load " + fileName, e);
        }
    }
}
