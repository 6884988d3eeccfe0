/*
 * Builds the bottom of the main screen: the packs card from PacksCard, then below it a small
 * centred grey line of thanks whose text DonationPhrases has chosen for this activity.
 */
package space.maps.phone;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Низ главного экрана: карточка «Голоса, курсор и камеры» и фраза благодарности. Без ссылок и оплаты. */
final class DonationFooter {
    private DonationFooter() {}

    static void add(Activity activity, LinearLayout root) {
        PacksCard.add(activity, root);
        TextView thanks = new TextView(activity);
        // If DonationPhrases.start was not called for this activity, phrase falls back to the
        // first phrase.
        thanks.setText(DonationPhrases.phrase(activity));
        thanks.setTextSize(12);
        thanks.setTextColor(PacksCard.MUTED);
        thanks.setGravity(Gravity.CENTER);
        thanks.setPadding(0, PacksCard.dp(activity, 10), 0, PacksCard.dp(activity, 4));
        root.addView(thanks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
