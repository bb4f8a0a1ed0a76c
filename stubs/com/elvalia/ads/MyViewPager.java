// Stand-in for the maker's ads library (not in this repository): the top pager of the start screen.
package com.elvalia.ads;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MyViewPager extends ViewPager {
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
