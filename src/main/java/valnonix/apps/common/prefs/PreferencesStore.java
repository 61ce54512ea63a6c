/*
 * Wraps one SharedPreferences with typed reads and writes. Each put opens its own editor and calls
 * apply, so the value can be read at once while the disk write finishes later.
 */
package valnonix.apps.common.prefs;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed access to SharedPreferences. Every put is saved at once.
 */
public class PreferencesStore {
    private final SharedPreferences prefs;

    public PreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The returned set is a copy, so the caller may change it and store it again.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // When the key is missing and defaultValue is null, the copy constructor gets null and
        // throws NullPointerException.
        return new HashSet<>(prefs.getStringSet(key, defaultValue));
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    /**
     * Numbers are kept as text, the way list and text preferences keep them. Text that is no
     * number gives the default's number.
     */
    public int getIntFromString(String key, String defaultValue) {
        try {
            // Spaces around the stored text are dropped first: " 12 " gives 12, while "twelve"
            // goes to the catch.
            return Integer.parseInt(prefs.getString(key, defaultValue).trim());
        } catch (NumberFormatException ex) {
            // The default is parsed without a guard, so a default that is no number throws to the
            // caller.
            return Integer.parseInt(defaultValue.trim());
        }
    }

    public void putInt(String key, int value) {
        // putInt(key, 5) stores "5", which getIntFromString reads back as 5.
        putString(key, String.valueOf(value));
    }
}
