package framework;

/**
 * play returns at once, and up to eight sounds overlap in AndroidAudio's pool.
 */
public interface Sound {
    /**
     * Plays the sound once; volume runs from 0 (silent) to 1.
     */
    void play(float volume);
}
