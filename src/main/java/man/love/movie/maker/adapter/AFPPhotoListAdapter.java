/*
 * Shows every photo in AFPUtils.imageUri2 as one flat selectable grid. It shares selection state
 * with the rest of the picker through static fields: each photo's imgPos, AFPUtils.listImgid,
 * AFPUtils.listBid and the counter in AFPPreferenceManager. Binding restores imgPos from
 * listImgid, then lets listBid decide whether the selection icon shows. A tap toggles selection
 * and updates the activity's picture counter. Selecting also passes the photo URI, two 10.0F
 * values and the running count to AFPAlbumListActivity.selectImage, so the context must be that
 * activity.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import man.love.movie.maker.activity.AFPAlbumListActivity;
import man.love.movie.maker.object.AFPAlbumImageSelect;
import man.love.movie.maker.utils.AFPUtils;

public class AFPPhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    ArrayList<AFPAlbumImageSelect> albumdata ;
    private static final int VIEW_TYPE_DEFAULT = 1;
    private static final int VIEW_TYPE_LOADER = 2;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Static, so every instance of this adapter shares it. It is a separate field from the count
     * in AFPDisplayAllListAdapter.
     */
    public static int count = 0;
    private boolean lockedAnimations = false;
    private int lastAnimatedItem = 0;
    private Context aContext;
    ImageLoader imageLoader;
    int bucketPos = 0;

    public AFPPhotoListAdapter(final Context context, final ImageLoader imageloader) {
        this.aContext       = context;
        this.imageLoader    = imageloader;

    }

    @Override
    public int getItemCount() {
        // The size is read live from the shared list, so changes to imageUri2 show up once the
        // adapter is notified.
        return AFPUtils.imageUri2.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;

        if (getItemViewType(position) == VIEW_TYPE_DEFAULT)
            bindDefaultFeedItem(position, holder);
        else if (getItemViewType(position) == VIEW_TYPE_LOADER)
            bindLoadingFeedItem(holder);
    }

    private void bindDefaultFeedItem(int position, CellFeedViewHolder holder) {

        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();


        // Uses the same loading options as the per-album grid, including EXIF orientation.
        imageLoader.displayImage(AFPUtils.imageUri2.get(position).imgUri.toString(), holder.ivPhoto, imgoptions);
        holder.ivSelection.setTag(holder);
        // Records the highest position bound so far; animatePhoto checks it against the last
        // index.
        if (lastAnimatedItem < position)
            lastAnimatedItem = position;

        // An unmarked photo whose id is in listImgid gets its order number back from that map.
        if (AFPUtils.imageUri2.get(position).imgPos < 0) {
            int tempId = AFPUtils.imageUri2.get(position).imgId;
            if (AFPUtils.listImgid.containsKey(tempId)) {
                AFPUtils.imageUri2.get(position).imgPos  = AFPUtils.listImgid.get(tempId).intValue();
            }
        }

        // When any selection exists, listBid decides the final state: a listed URI gets the
        // current counter value and a visible icon, and an unlisted one gets -1 and no icon. No
        // overlay colour is changed here.
        if (AFPUtils.listBid.size() > 0) {
            if (AFPUtils.listBid.contains("" + AFPUtils.imageUri2.get(holder.getPosition()).imgUri)) {
                int position1 = AFPPreferenceManager.getCounter();
                AFPUtils.imageUri2.get(holder.getPosition()).imgPos = position1;
                holder.ivSelectionIcon.setVisibility(View.VISIBLE);
            } else {
                AFPUtils.imageUri2.get(holder.getPosition()).imgPos = -1;
                holder.ivSelectionIcon.setVisibility(View.GONE);
            }
        }

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CellFeedViewHolder cellFeedViewHolder = null;

        if (viewType == VIEW_TYPE_DEFAULT) {
            View view = LayoutInflater.from(aContext).inflate(R.layout.afprow_photo_list, parent, false);
            cellFeedViewHolder = new CellFeedViewHolder(view);
            cellFeedViewHolder.flGridCell = (FrameLayout) view.findViewById(R.id.flGridCell);
            cellFeedViewHolder.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            // Cell height is a third of the screen width, shared by the photo and its overlay; a
            // 720 px wide screen gives 240 px cells.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AFPUtils.getScreenWidth() / 3);
            cellFeedViewHolder.ivPhoto.setLayoutParams(lp);
            cellFeedViewHolder.ivSelection = (ImageView) view.findViewById(R.id.ivSelection);
            cellFeedViewHolder.ivSelection.setOnClickListener(this);
            cellFeedViewHolder.ivSelection.setLayoutParams(lp);
            cellFeedViewHolder.ivSelectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);

        }

        return cellFeedViewHolder;
    }


    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_DEFAULT;
    }

    private void bindLoadingFeedItem(final CellFeedViewHolder holder) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSelection) {
            CellFeedViewHolder holder = (CellFeedViewHolder) view.getTag();

            // A non-negative imgPos means the photo is selected, so the tap deselects it;
            // otherwise the tap selects it.
            int pos1 = AFPUtils.imageUri2.get(holder.getPosition()).imgPos;
            if (pos1 >= 0) {
                AFPUtils.listImgid.remove(AFPUtils.imageUri2.get(holder.getPosition()).imgId);
                AFPUtils.imageUri2.get(holder.getPosition()).imgPos = -1;
                count--;
                AFPUtils.listBid.remove("" + AFPUtils.imageUri2.get(holder.getPosition()).imgUri);
                holder.ivSelectionIcon.setVisibility(View.GONE);
                // Reported after the removal, so the activity sees the new total; with 3 selected,
                // deselecting one reports 2.
                AFPAlbumListActivity.setPicCounter(AFPUtils.listBid.size());
            } else {
                // The current counter becomes the photo's order number and is saved incremented.
                // The activity gets the list size, then selectImage receives count before its
                // increment, so the first selection here sends 0.
                int position1 = AFPPreferenceManager.getCounter();
                AFPUtils.imageUri2.get(holder.getPosition()).imgPos = position1 ;
                AFPUtils.listImgid.put(AFPUtils.imageUri2.get(holder.getPosition()).imgId ,AFPUtils.imageUri2.get(holder.getPosition()).imgPos);
                position1++;
                AFPUtils.listBid.add("" +AFPUtils.imageUri2.get(holder.getPosition()).imgUri);
                holder.ivSelectionIcon.setVisibility(View.VISIBLE);
                AFPAlbumListActivity.setPicCounter(AFPUtils.listBid.size());
                AFPPreferenceManager.setCounter(position1);
                ((AFPAlbumListActivity)aContext).selectImage(AFPUtils.imageUri2.get(holder.getPosition()).imgUri, 10.0F, 10.0F, count);
                count++;
            }

        }
    }

    /**
     * Scales the cell from 0 to full size over 200 ms after a 500 ms delay. It locks further
     * animation once the last position has been bound.
     */
    private void animatePhoto(CellFeedViewHolder viewHolder) {
        if (!lockedAnimations) {
            if (lastAnimatedItem == getItemCount() - 1) {
                setLockedAnimations(true);
            }

            viewHolder.flGridCell.setScaleY(0);
            viewHolder.flGridCell.setScaleX(0);
            viewHolder.flGridCell.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(INTERPOLATOR)
                    .setStartDelay(500)
                    .start();
        }

    }

    /**
     * Public, so a caller can turn the animation off or back on.
     */
    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }

    /**
     * Holds the cell's views; onCreateViewHolder fills every field.
     */
    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPhoto, ivSelection, ivSelectionIcon;

        FrameLayout flGridCell;

        public CellFeedViewHolder(View view) {
            super(view);

        }
    }
}
