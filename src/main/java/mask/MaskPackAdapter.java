/*
 * Adapts two parallel lists, labels and image URIs, into rows inflated from item_mask_pack. The
 * row count follows names alone, so imageUris must hold at least as many entries. Each bind sets
 * the label, has Picasso load the image into the row, and sends a tap on the row to the listener
 * with the position it was bound at.
 */
package mask;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.facearlib.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Mask packs as rows of an image and a name, for the online and the delete lists.
 */
class MaskPackAdapter extends RecyclerView.Adapter<MaskPackAdapter.ViewHolder> {
    interface OnPackClickListener {
        void onPackClick(int position);
    }

    private final List<String> names;
    private final List<String> imageUris;
    private final OnPackClickListener listener;

    /**
     * Keeps the caller's lists themselves, so later changes to them show on the next bind.
     */
    MaskPackAdapter(List<String> names, List<String> imageUris, OnPackClickListener listener) {
        this.names = names;
        this.imageUris = imageUris;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mask_pack, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.name.setText(names.get(position));
        Picasso.with(holder.itemView.getContext()).load(imageUris.get(position)).into(holder.image);
        // A new listener is set on every bind, so a recycled row reports the position it now shows
        // and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPackClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts names only; an index past the end of imageUris would fail in onBindViewHolder.
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view_mask_pack);
            name = itemView.findViewById(R.id.text_view_mask_pack);
        }
    }
}
