/*
 * Builds one tile for the effect and filter picker: a circular icon, a caption and a progress
 * spinner inflated from a layout, with the icon and spinner both sized to the square width given
 * at construction. Its public fields hold the item's data, which the adapter reads when binding: a
 * drawable id, or a folder path and label for downloaded packs, and a loading flag.
 */
package mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalia.facearlib.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class EffectAndFilterItemView extends LinearLayout {
    private int width;
    private CircleImageView mItemIcon;
    private TextView mItemText;
    public ProgressBar mItemProgress;
    public boolean isFromOnline = false;
    public boolean isLoading = true;
    public int resId;
    public String path;
    public String label;
    public EffectAndFilterItemView(Context context, int width) {
        super(context);
        this.width = width;
        init(context);
    }

    private void init(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        // With attachToRoot true the layout's children are added to this view, so the returned
        // root is this view and the lookups below search it.
        View viewRoot = LayoutInflater.from(context).inflate(R.layout.effect_and_filter_item_view, this, true);
        mItemIcon = viewRoot.findViewById(R.id.item_icon);
        mItemText = viewRoot.findViewById(R.id.item_text);
        mItemProgress = viewRoot.findViewById(R.id.item_progress);
        // Icon and spinner get the same width-by-width FrameLayout params, so the spinner covers
        // the icon exactly; the params type has to match the layout's FrameLayout parent.
        mItemIcon.setLayoutParams(new FrameLayout.LayoutParams(width, width));
        mItemProgress.setLayoutParams(new FrameLayout.LayoutParams(width,width));
    }

    public void setItemIcon(int resId) {
        mItemIcon.setImageResource(resId);
    }

    public void setItemIconBitmap(Bitmap bmp) {
        mItemIcon.setImageBitmap(bmp);
    }

    public void setItemText(String text) {
        mItemText.setText(text);
    }

}
