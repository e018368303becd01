package app;

import android.app.Application;
import android.content.Context;

/**
 * The application; its context is there before the first screen is built.
 */
public class App extends Application {
    /**
     * Null until onCreate runs. It holds the application context, so it keeps no Activity alive.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
