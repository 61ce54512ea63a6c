/*
 * Keeps the one application object in a static field set during onCreate, and hands out its
 * default shared preferences.
 */
package valnonix.apps.vd.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application that the host creates first. Settings read it through getInstance().
 */
public class MyApplication extends Application {
    private static MyApplication instance = null;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs getInstance returns null, so preferences can't be reached through
        // it earlier.
        instance = this;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
