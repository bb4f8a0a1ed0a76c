package com.elvalia.nocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {
    @Test
    public void startScreenOpens() {
        SelectImageActivity activity = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        assertTrue(activity.getActionBar() != null);
        TextView promo = activity.findViewById(R.id.promo_button_text);
        String first = promo.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!first.equals(promo.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_ad_badge_house).getVisibility());
    }
}
