// Stand-in for the maker's image save library (not in this repository): shows and hides the
// camera/gallery panel.
package com.elvalia.imagesavelib;

import android.app.Activity;
import android.view.View;

public class SelectCamGalleryAnimHelper {
    public static final int MODE_OPEN = 0;
    public static final int MODE_CLICK = 1;

    public SelectCamGalleryAnimHelper(Activity activity) {
    }

    public void openCamGal(View container) {
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
    }

    public void onClickListener(View container, View pressedView, int viewId) {
        container.setVisibility(View.GONE);
    }

    /** Hides the panel and returns true when it was showing. */
    public boolean onBackButton(View container) {
        if (container == null || container.getVisibility() != View.VISIBLE) {
            return false;
        }
        container.setVisibility(View.GONE);
        return true;
    }
}
