package framework;

/**
 * Implemented by AndroidAudio. Each call loads the file again.
 */
public interface Audio {
    /**
     * Loads a short sound from the app's assets.
     */
    Sound newSound(String fileName);
}
