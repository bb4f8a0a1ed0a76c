// Stand-in for the maker's ads library (not in this repository): pages are the pager's own child
// views with the given ids, in that order.
package com.elvalia.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class CustomPagerAdapter extends PagerAdapter {
    final Activity activity;
    final int[] ids;

    public CustomPagerAdapter(Activity activity, int[] ids) {
        this.activity = activity;
        this.ids = ids;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return container.findViewById(ids[position]);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
