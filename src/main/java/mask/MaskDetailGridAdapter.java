/*
 * Shows each URL in urls as a square ImageView that Picasso fills; setData swaps in the whole
 * array and redraws every cell.
 */
package mask;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The preview images of a mask pack, in a grid.
 */
public class MaskDetailGridAdapter extends RecyclerView.Adapter<MaskDetailGridAdapter.ViewHolder> {
    private final Context context;
    private String[] urls;

    public MaskDetailGridAdapter(Context context, String[] urls) {
        this.context = context;
        this.urls = urls;
    }

    public void setData(String[] urls) {
        this.urls = urls;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Four square cells across the grid.
        int side = parent.getWidth() / 4;
        // With a parent 1080 pixels wide, each cell is 270 by 270; the width is read when the
        // holder is made.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(side, side));
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Picasso loads off the main thread and, on a recycled view, replaces the request the cell
        // had before.
        Picasso.with(context).load(urls[position]).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        // A null array shows an empty grid.
        return urls == null ? 0 : urls.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
