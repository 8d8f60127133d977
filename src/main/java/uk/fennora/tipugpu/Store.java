/*
 * Keeps pairing and settings in the private preferences named "tipu": the pc name and token, the
 * background switch, and a set of keys already notified. Pairing writes both values and resets the
 * notified set, the onboarding flag and a seenFinished time in seconds. Unpairing removes the pair
 * and the set.
 */
package uk.fennora.tipugpu;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Preferences in one place. */
final class Store {
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("tipu", Context.MODE_PRIVATE);
    }

    static String pc(Context context) {
        return preferences(context).getString("pc", null);
    }

    static String token(Context context) {
        return preferences(context).getString("token", null);
    }

    static boolean paired(Context context) {
        // Both pc and token must be stored.
        return pc(context) != null && token(context) != null;
    }

    static void pair(Context context, String pc, String token) {
        preferences(context).edit()
                .putString("pc", pc)
                .putString("token", token)
                .remove("notified")
                .putLong("seenFinished", System.currentTimeMillis() / 1000)
                .putBoolean("onboarded", false)
                .apply();
    }

    static void unpair(Context context) {
        preferences(context).edit().remove("pc").remove("token").remove("notified").apply();
    }

    /** True the first time a key is seen; the set starts over past 200 keys. */
    static synchronized boolean firstTimeNotified(Context context, String key) {
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> notified = new HashSet<>(preferences(context).getStringSet("notified", new HashSet<>()));
        if (!notified.add(key)) return false;
        // On the 201st distinct key the set is emptied and keeps only that key, so older keys can
        // notify again.
        if (notified.size() > 200) { notified.clear(); notified.add(key); }
        preferences(context).edit().putStringSet("notified", notified).apply();
        return true;
    }

    /** On by default. */
    static boolean background(Context context) {
        return preferences(context).getBoolean("background", true);
    }

    static void background(Context context, boolean on) {
        preferences(context).edit().putBoolean("background", on).apply();
    }
}
