// Stand-in for the maker's promo library (not in this repository): the promo button's first app and
// its click, which opens that app's store page.
package com.elvalia.promodialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PromoButtonHelper {
    public static ButtonPromoEntity initPromoButton(Context context, String folder, ButtonPromoEntity[] entities, int defaultIndex) {
        return ButtonPromoEntity.BUTTON_PROMO_ENTITIES[defaultIndex];
    }

    public static void clickHandlerForPromoButton(ButtonPromoEntity entity, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entity.packageName)));
    }
}
