/*
 * Reads and writes the fullscreen flag in the app's default SharedPreferences. Every write through
 * apply or commit also stores the current time under a timestamp key.
 */
package ethan.devs.funnyliononscreen.LionUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {

    public static final String PREF_FULLSCREEN = "pref_fullscreen";
    private static final String PREF_TIME_STAMP = "pref_time_stamp";

    public static boolean isFullScreen(Context context) {
        // Defaults to true when the flag has never been saved.
        return getSharedPrefs(context).getBoolean(PREF_FULLSCREEN, true);
    }

    public static void setFullScreen(Context context, boolean isFullScreen) {
        apply(getSharedPrefs(context).edit().putBoolean(PREF_FULLSCREEN, isFullScreen));
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes asynchronously, whereas commit below writes synchronously; both add the timestamp to
     * the same edit.
     */
    private static void apply(SharedPreferences.Editor editor) {
        editor.putLong(PREF_TIME_STAMP, getCurrentTime());
        editor.apply();
    }

    private static void commit(SharedPreferences.Editor editor) {
        editor.putLong(PREF_TIME_STAMP, getCurrentTime());
        editor.commit();
    }

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
