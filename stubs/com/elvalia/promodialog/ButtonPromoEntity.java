// Stand-in for the maker's promo library (not in this repository): the promoted apps, placeholders
// for package names, labels and icons that are not known here.
package com.elvalia.promodialog;

public class ButtonPromoEntity {
    public final String packageName;
    public final String label;
    public final int iconId;

    public static final ButtonPromoEntity[] BUTTON_PROMO_ENTITIES = new ButtonPromoEntity[22];

    static {
        int[] icons = {R.drawable.promo_icon_0, R.drawable.promo_icon_1, R.drawable.promo_icon_2};
        for (int i = 0; i < BUTTON_PROMO_ENTITIES.length; i++) {
            BUTTON_PROMO_ENTITIES[i] = new ButtonPromoEntity("com.elvalia.promo" + i, "App " + i, icons[i % icons.length]);
        }
    }

    public ButtonPromoEntity(String packageName, String label, int iconId) {
        this.packageName = packageName;
        this.label = label;
        this.iconId = iconId;
    }
}
