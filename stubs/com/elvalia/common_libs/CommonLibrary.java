// Stand-in for the maker's common library (not in this repository): the stored pro purchase.
package com.elvalia.common_libs;

import android.content.Context;

public class CommonLibrary {
    static final String PREFS = "common_libs";
    static final String KEY_PRO = "is_app_pro";

    /** True once billing confirmed the pro purchase. */
    public static boolean purchased = false;

    /** True only after setAppPro, which billing calls on a confirmed purchase. */
    public static boolean isAppPro(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRO, false);
    }

    public static void setAppPro(Context context) {
        purchased = true;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRO, true).apply();
    }
}
