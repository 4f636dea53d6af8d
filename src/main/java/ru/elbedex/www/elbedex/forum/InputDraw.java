/*
 * Stores unsent input text per input name in a private SharedPreferences file, so that drafts can
 * be restored later through get.
 */
package ru.elbedex.www.elbedex.forum;

import android.content.Context;
import android.content.SharedPreferences;

public class InputDraw {

    private static final String PREFS_NAME = "input_draw";

    public static void save(Context context, String inputName, String text) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Empty text deletes the key, so get then falls back to "".
            if (text.isEmpty()) {
                editor.remove(inputName);
            } else {
                editor.putString(inputName, text);
            }

            // apply writes asynchronously and does not report failure.
            editor.apply();
        } catch (NullPointerException | IllegalStateException ignored) {
        }
    }

    public static String get(Context context, String inputName) {
        // Restore preferences
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // An input that was never saved reads as "".
            return settings.getString(inputName, "");
        } catch (NullPointerException | IllegalStateException ignored) {
        }

        return "";
    }
}
