/*
 * Finds views of screens built in code by their visible text, taps them and waits for conditions
 * while driving Robolectric's main looper. walk visits the view tree depth-first and collects
 * visible TextViews, skipping any hidden subtree entirely; texts, find and tap are built on it.
 * tap and await idle the looper, so work posted by the app runs before the next check.
 */
package space.maps.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: finds the views that the code-built screens show, by their text. */
final class Screen {
    private Screen() {}

    /**
     * Grants the Bluetooth, location and notification runtime permissions up front, so the code
     * under test sees them as granted.
     */
    static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Lists only non-empty texts in walk order. find puts this list into its failure message to
     * show what was on screen.
     */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out, null);
        return out;
    }

    /**
     * The shown TextView (Button, EditText) whose text is {@code prefix}, else the first whose text
     * or hint starts with it.
     */
    static TextView find(View root, String prefix) {
        List<TextView> found = new ArrayList<>();
        walk(root, null, found);
        // An exact match is preferred over any earlier prefix match, so a short label is found
        // even when a longer text starting with it comes first in the tree.
        for (TextView view : found) if (view.getText().toString().equals(prefix)) return view;
        for (TextView view : found)
            if (view.getText().toString().startsWith(prefix) || String.valueOf(view.getHint()).startsWith(prefix)) return view;
        throw new AssertionError("no view «" + prefix + "» among " + texts(root));
    }

    static void tap(View root, String prefix) {
        TextView view = find(root, prefix);
        // A disabled view fails the test instead of being clicked.
        if (!view.isEnabled()) throw new AssertionError("«" + prefix + "» is disabled");
        view.performClick();
        // Idling runs whatever the click posted to the main looper before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to {@code seconds} of real time. */
    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Real time is used as the deadline, so work done on the unit's own threads can finish.
        // Each round checks the condition, idles the looper and sleeps 20 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void walk(View view, List<String> texts, List<TextView> views) {
        // A view that is not VISIBLE hides its whole subtree, so neither it nor its children are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            if (texts != null && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), texts, views);
    }
}
