/*
 * Shows gallery albums as a RecyclerView grid. Each cell loads the album's cover image through the
 * supplied ImageLoader with rounded corners, shows the album name and an image count, and reports
 * taps to the hosting AFPAlbumListActivity. The constructor copies the given albums into the
 * adapter's own list, so later additions or removals in the caller's list are not seen. Binding
 * stores each cell's position as a string tag, and onClick parses that tag back, so a cell must be
 * bound before a tap on it can be handled.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytevik.christmasvideoshowvideomaker.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import man.love.movie.maker.activity.AFPAlbumListActivity;
import man.love.movie.maker.object.AFPGallaryAlbum;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPAlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements View.OnClickListener{

    private static final int VIEW_TYPE_DEFAULT = 1;
    private static final int VIEW_TYPE_LOADER = 2;
    /**
     * Albums backing the grid, filled once in the constructor and indexed by adapter position.
     */
    ArrayList<AFPGallaryAlbum> data = new ArrayList<AFPGallaryAlbum>();
    private Context aContext;
    ImageLoader imageLoader;
    Typeface typefaceTitle;

    public AFPAlbumListAdapter(final Context context,final ImageLoader imageloader,ArrayList<AFPGallaryAlbum> albums ) {

        this.aContext = context;
        this.imageLoader = imageloader;
        this.data.addAll(albums);
        // Loaded once here and shared by every bound cell, so binding does not read the asset
        // again.
        typefaceTitle = Typeface.createFromAsset(context.getAssets(), "RALEWAY-LIGHT_0.TTF");

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder builds a CellFeedViewHolder for the default
        // type, which is the only type getItemViewType reports.
        CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;
        if (getItemViewType(position) == VIEW_TYPE_DEFAULT)
            bindDefaultFeedItem(position, holder);
        else if (getItemViewType(position) == VIEW_TYPE_LOADER)
            bindLoadingFeedItem(holder);
    }

    private void bindDefaultFeedItem(int position, CellFeedViewHolder holder) {

        // Rounded corners with radius 20, a transparent placeholder while loading, memory and disk
        // caching, and RGB_565, which takes 2 bytes per pixel instead of 4.
        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(20))
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.displayImage(data.get(position).imgUri.toString(), holder.ivAlbumPhoto, imgoptions);

        holder.tvAlbumName.setTypeface(typefaceTitle);
        holder.tvTotImg.setTypeface(typefaceTitle);
        holder.tvAlbumName.setText(""+data.get(position).bucketName);
        // The count is read from AFPUtils.imageUri at the same position, not from the album in
        // data, so that list has to line up with data position for position.
        holder.tvTotImg.setText(" ( "+AFPUtils.imageUri.get(position).count+" )");

        // The position is kept as a string tag so onClick can tell which album was tapped; the
        // third cell, for example, gets the tag "2".
        holder.llGridParentCell.setTag(""+position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CellFeedViewHolder cellFeedViewHolder = null;

        // Only the default type gets a holder; any other type returns null.
        if (viewType == VIEW_TYPE_DEFAULT) {
            View view = LayoutInflater.from(aContext).inflate(R.layout.afprow_album_list, parent, false);
            cellFeedViewHolder = new CellFeedViewHolder(view);
            cellFeedViewHolder.llGridParentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            // This adapter is the one listener for every cell, and the tag set at bind time tells
            // the cells apart.
            cellFeedViewHolder.llGridParentCell.setOnClickListener(this);
            cellFeedViewHolder.ivAlbumPhoto = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
            cellFeedViewHolder.tvAlbumName = (TextView) view.findViewById(R.id.tvAlbumName);
            cellFeedViewHolder.tvTotImg = (TextView) view.findViewById(R.id.tvNoOfImg);
            cellFeedViewHolder.llGridParentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            cellFeedViewHolder.frameLayout = (FrameLayout)view.findViewById(R.id.frame);
            cellFeedViewHolder.frameLayout.setForegroundGravity(Gravity.CENTER);
            cellFeedViewHolder.ivAlbumPhoto.setScaleType(ImageView.ScaleType.FIT_XY);

            int height = AFPUtils.getScreenHeight() / 3;
            int width = AFPUtils.getScreenWidth() / 3;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.width = width;
            lp.height = width;

            // Padding is in pixels: 2 on the top and right edges, none on the left and bottom.
            cellFeedViewHolder.ivAlbumPhoto.setPadding(0, 2, 2, 0);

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

        if(view.getId() == R.id.llGridParentCell){

            // Parses the position string set in bindDefaultFeedItem and passes it to the activity.
            // The context must be an AFPAlbumListActivity for the cast to succeed.
            int value = Integer.parseInt(""+view.getTag());

            ((AFPAlbumListActivity)aContext).callBucketDisplay(value);

        }
    }

    /**
     * Holds the cell's views. onCreateViewHolder fills the fields after construction and does not
     * set llGridCell or tvCount.
     */
    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

        TextView tvAlbumName,tvTotImg;
        ImageView ivAlbumPhoto;
        LinearLayout llGridParentCell, llGridCell;
        AFPCustomTextView tvCount;
        FrameLayout frameLayout;


        public CellFeedViewHolder(View view) {
            super(view);

        }
    }
}
