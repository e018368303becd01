package impl;

import android.content.Context;

/**
 * Hands the running game Activity to code that holds no reference to it.
 */
public class ContextProvider {
    /**
     * Set by AndroidGame.onCreate and null before it. It holds the Activity itself.
     */
    static Context context;

    public static Context getContext() {
        return context;
    }
}
