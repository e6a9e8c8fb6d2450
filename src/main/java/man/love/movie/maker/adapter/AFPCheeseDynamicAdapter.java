/*
 * Adapter for the reorderable grid of chosen photos. Each cell shows one photo at a height of
 * screen width divided by the column count, with edit and delete buttons that call
 * AFPSelectImageActivity with the cell position. reorderItems rearranges the adapter's list when
 * the grid reports a drop. A photo with a crop index above zero shows its cropped file from
 * AFPUtils.cropSelection instead of its original uri.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sytevik.christmasvideoshowvideomaker.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import man.love.movie.maker.activity.AFPSelectImageActivity;
import man.love.movie.maker.gridview.AFPDynamicGridAdapterInterface;
import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.utils.AFPUtils;

public class AFPCheeseDynamicAdapter extends BaseAdapter implements AFPDynamicGridAdapterInterface {

    private Context aContext;
    // its own copy: a drop moves the item here, and the screen moves it in AFPUtils.selectImageList
    private ArrayList<AFPImageSelect> items = new ArrayList<AFPImageSelect>();
    private int columnCount;
    /**
     * CENTER_INSIDE by default, so the whole photo fits inside the cell.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    ImageLoader imageLoader;

    public AFPCheeseDynamicAdapter(Context context, ArrayList<AFPImageSelect> items, int columnCount) {
        this.aContext = context;
        this.items.addAll(items);
        this.columnCount = columnCount;
        this.imageLoader = ImageLoader.getInstance();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // The item is removed, then inserted at the target. Moving index 0 to 2 in [A,B,C,D] gives
        // [B,C,A,D], so the dragged item lands at the drop index.
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }

    @Override
    public boolean canReorder(int position) {
        // Every cell may be moved and may take a drop.
        return true;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheeseViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(aContext).inflate(R.layout.afprow_edit_photo, parent, false);
            holder = new CheeseViewHolder();
            holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivEditPhoto);
            holder.ivPhoto.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, AFPUtils.getScreenWidth() / columnCount));
            holder.ivBtnEdit = (ImageButton) convertView.findViewById(R.id.ivBtnEditPhoto);
            holder.ivBtnDelete = (ImageButton) convertView.findViewById(R.id.ivBtnDeletePhoto);
            convertView.setTag(holder);
        } else {
            holder = (CheeseViewHolder) convertView.getTag();
        }

        String url;
        AFPImageSelect item = items.get(position);
        if (item.cropIndex > 0) {
            // The shown file is the first entry of the set stored under the crop index; an index
            // of 0 or below means the original uri is used.
            url = AFPUtils.cropSelection.get(item.cropIndex).iterator().next();
        } else {
            url = item.imgUri;
        }

        // considerExifParams lets the loader apply the photo's EXIF orientation; a transparent
        // placeholder shows while the photo loads.
        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        holder.ivPhoto.setScaleType(scaleType);
        imageLoader.displayImage(url, holder.ivPhoto, imgoptions);

        // Listeners are set again on every bind because recycled cells carry an older position.
        // The context must be an AFPSelectImageActivity, or a click throws ClassCastException.
        holder.ivBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AFPSelectImageActivity) aContext).editImageClick(position);
            }
        });
        holder.ivBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AFPSelectImageActivity) aContext).deleteImageClick(position);
            }
        });

        return convertView;
    }

    static class CheeseViewHolder {
        ImageView ivPhoto;
        ImageButton ivBtnEdit, ivBtnDelete;
    }
}
