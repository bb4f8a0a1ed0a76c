/*
 * Feeds a caller-owned list of item views into a RecyclerView, building a fresh
 * EffectAndFilterItemView for each holder. Downloaded items take their icon from a PNG on disk and
 * the others from a drawable resource. The spinner shows only for loading items in a middle band
 * of positions. Clicks report the bound position to one OnItemSelectedListener. addItem only sends
 * notifications, so the caller must already have inserted into the shared list at index 8, while
 * removeItem both removes the item and notifies.
 */
package mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class EffectAndFilterSelectAdapter extends RecyclerView.Adapter<EffectAndFilterSelectAdapter.ItemViewHolder> {
    private ArrayList<EffectAndFilterItemView> itemList;
    private final int EFFECT_DEFAULT_CLICK_POSITION = 1;
    private OnItemSelectedListener mOnItemSelectedListener;
    private int width;
    public EffectAndFilterSelectAdapter(ArrayList<EffectAndFilterItemView> itemList, int width) {
        super();
        this.width = width;
        this.itemList = itemList;
        // This runs inside the constructor, before any listener can be set, so with
        // mOnItemSelectedListener still null the call reports nothing.
        initItemsClickState();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(new EffectAndFilterItemView(parent.getContext(), width));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        if(itemList.get(position%itemList.size()).isFromOnline){
            // Downloaded items read <path>/<label>_icon.png, e.g. path .../masks_new/cat with
            // label cat gives .../masks_new/cat/cat_icon.png.
            Bitmap icon = BitmapFactory.decodeFile(itemList.get(position%itemList.size()).path+"/"+itemList.get(position%itemList.size()).label+"_icon.png");
            holder.mItemView.setItemIconBitmap(icon);
        }else{
            holder.mItemView.setItemIcon(itemList.get(position%itemList.size()).resId);
        }
        // When the holder's adapter position differs from the bound position, the spinner keeps
        // whatever visibility it had from the holder's previous use.
        if(holder.getAdapterPosition()==position){
            // The spinner shows only for a loading item at index 8 or later that is not one of the
            // last two rows, so the first eight rows and the final two never show it.
            if(itemList.get(position).isLoading && holder.getAdapterPosition()>=8 && holder.getAdapterPosition()!=itemList.size()-2  && holder.getAdapterPosition()!=itemList.size()-1){
                holder.mItemView.mItemProgress.setVisibility(View.VISIBLE);
            }else{
                holder.mItemView.mItemProgress.setVisibility(View.GONE);
            }
        }

        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on, and setClickPosition drops only
                // negative values.
                setClickPosition(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private void initItemsClickState() {
        setClickPosition(EFFECT_DEFAULT_CLICK_POSITION);
    }

    private void setClickPosition(int position) {
        // Negative positions are ignored, as is any call made before a listener is set.
        if (position > -1) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(position);
            }
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        EffectAndFilterItemView mItemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always builds an EffectAndFilterItemView.
            mItemView = (EffectAndFilterItemView) itemView;
        }
    }

    /**
     * this interface is a callback to listen item selected action
     */
    public interface OnItemSelectedListener {
        /**
         * call while item is selected
         * @param position position of item
         */
        void onItemSelected(int position);
    }

    void addItem(EffectAndFilterItemView item){


        if(item.isFromOnline){
            int i=0;
            for(i=0;i<itemList.size();i++){
                if(itemList.get(i).isFromOnline && item.path.compareTo(itemList.get(i).path)==0){
                    break;
                }
            }
        }

        // Index 8 is where MaskHelper inserts downloaded items. The range change from 8 over
        // itemList.size() rows makes the rows after it rebind with their shifted positions.
        notifyItemInserted(8);
        notifyItemRangeChanged(8,itemList.size());
    }
    /**
     * For a downloaded item, removes the first downloaded entry whose path contains the given path
     * and notifies that index. For example, a stored .../masks_new/cat matches a request for
     * .../masks_new/cat. Items not from online are ignored.
     */
    void removeItem(EffectAndFilterItemView item){
        if(item.isFromOnline){
            int i=0;
            for(i=0;i<itemList.size();i++){
                if(itemList.get(i).isFromOnline && itemList.get(i).path.contains(item.path)){
                    itemList.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }
}
