/*
 * Builds a rounded card with a title, a description and a full-width button, appends it to the
 * given vertical layout, and starts PacksActivity when the button is tapped. All sizes are written
 * in dp and converted by dp, and the rounded backgrounds come from bg.
 */
package space.maps.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Карточка «Голоса, курсор и камеры» со входом в PacksActivity. */
final class PacksCard {
    /**
     * The six colors are ARGB values with alpha FF, so each is fully opaque.
     */
    static final int BG = 0xFF0B1224;
    static final int BLUE = 0xFF76D4FF;
    static final int CARD = 0xFF152039;
    static final int MUTED = 0xFFA5B5D3;
    static final int SECONDARY = 0xFF24344F;
    static final int TEXT = 0xFFEEF4FF;

    private PacksCard() {}

    static void add(Activity activity, LinearLayout root) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
        card.setBackground(bg(CARD, 18, activity));
        // The card fills the parent's width, wraps its content in height and sits 10 dp below the
        // previous view.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(activity, 10);
        root.addView(card, cp);
        TextView title = new TextView(activity);
        title.setText("Голоса, курсор и камеры для Карт");
        title.setTextSize(16);
        title.setTextColor(TEXT);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
        card.addView(title);
        TextView sub = new TextView(activity);
        sub.setText("Свой голос навигатора (архив), свой курсор — картинка или 3D-модель с превью, "
                + "и база камер iGO. Передаются в Карты SpaceMaps на ГУ по Bluetooth.");
        sub.setTextSize(13);
        sub.setTextColor(MUTED);
        sub.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
        card.addView(sub);
        Button open = new Button(activity);
        open.setText("Открыть");
        open.setAllCaps(false);
        open.setTextSize(15);
        open.setTextColor(BG);
        open.setBackground(bg(BLUE, 12, activity));
        // Button keeps the TextView minimum and the View minimum as separate limits and uses the
        // larger one, so both are set to keep the button at least 48 dp tall.
        open.setMinHeight(dp(activity, 48));
        open.setMinimumHeight(dp(activity, 48));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(activity, 6);
        card.addView(open, bp);
        open.setOnClickListener(v -> activity.startActivity(new Intent(activity, PacksActivity.class)));
    }

    /**
     * Rounds to whole pixels; for example, 14 dp on a density 2.75 screen is 38.5, which becomes
     * 39.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Makes a new drawable on each call, so the card and the button never share drawable state;
     * the corner radius goes through dp like the other sizes.
     */
    static GradientDrawable bg(int color, float radiusDp, Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radiusDp));
        return drawable;
    }
}
