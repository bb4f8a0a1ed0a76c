// Replacement for the GravitySnapHelper library (the served one needs AndroidX): on the support
// library's LinearSnapHelper, with Gravity.START it snaps the first visible item to the start and
// reports its position when scrolling settles.
package com.github.rubensousa.gravitysnaphelper;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GravitySnapHelper extends LinearSnapHelper {
    public interface SnapListener {
        void onSnap(int position);
    }

    final SnapListener listener;

    /** Only Gravity.START is used here; the last item may snap too. */
    public GravitySnapHelper(int gravity, boolean enableSnapLastItem, SnapListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    View snap = findSnapView(recyclerView.getLayoutManager());
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && snap != null && listener != null) {
                        listener.onSnap(recyclerView.getChildAdapterPosition(snap));
                    }
                }
            });
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        return new int[]{helper.getDecoratedStart(targetView) - helper.getStartAfterPadding(), 0};
    }

    /** The first visible item, or the next one when less than half of it shows. */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        View view = manager.findViewByPosition(first);
        if (view != null && OrientationHelper.createHorizontalHelper(layoutManager).getDecoratedEnd(view) < view.getWidth() / 2) {
            return manager.findViewByPosition(first + 1);
        }
        return view;
    }
}
