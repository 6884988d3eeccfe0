package space.maps.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One short phrase of thanks for the main screen: each fresh start takes the next of a few, and a
 * recreated screen keeps its own through the saved state.
 */
final class DonationPhrases {
    private static final String[] PHRASES = {
            "Спасибо, что пользуетесь SpaceMaps Phone GPS!",
            "Хорошей дороги — спасибо, что вы с нами!",
            "Спасибо за поездки со SpaceMaps!",
    };
    private static final String KEY = "donation_phrase";
    private static final Map<Activity, Integer> chosen = new WeakHashMap<>();

    private DonationPhrases() {}

    static void start(Activity activity, Bundle saved) {
        int index;
        if (saved != null && saved.containsKey(KEY)) {
            index = saved.getInt(KEY);
        } else {
            SharedPreferences prefs = activity.getSharedPreferences("donation", Context.MODE_PRIVATE);
            index = prefs.getInt("next", 0);
            prefs.edit().putInt("next", (index + 1) % PHRASES.length).apply();
        }
        chosen.put(activity, Math.floorMod(index, PHRASES.length));
    }

    static void save(Activity activity, Bundle state) {
        Integer index = chosen.get(activity);
        if (index != null) state.putInt(KEY, index);
    }

    static String phrase(Activity activity) {
        Integer index = chosen.get(activity);
        return PHRASES[index == null ? 0 : index];
    }
}
