/*
 * Shows the videos of a MediaStore cursor as centred cards in a RecyclerView, each with a
 * thumbnail, title, share button and delete button. changeCursor swaps in a new cursor and
 * redraws; binding moves that shared cursor to a row, loads the row's thumbnail asynchronously
 * through Universal Image Loader, and stores the row position as the tag of each clickable view.
 * The adapter is the single click listener: it reads that tag back, moves the cursor to the same
 * row, and opens, shares, or deletes the video after confirmation. After a delete it asks the main
 * activity to refresh, which is expected to call changeCursor again. New rows scale in with an
 * animation until the last row has been reached, after which animation is locked.
 */
package man.love.movie.maker.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Video.Media;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.escrow.cameraeffect.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import man.love.movie.maker.activity.AFPMainActivity;
import man.love.movie.maker.activity.AFPVideoViewActivity;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener {
    /**
     * Static, so every row animation reuses one decelerating interpolator.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Used to inflate rows, start activities, show toasts and build the delete dialog.
     */
    private Context aContext;
    ImageLoader imageLoader;

    /**
     * A single cursor shared by binding and clicks; each read must follow a moveToPosition to the
     * intended row.
     */
    private Cursor cursor;
    int pos;

    /**
     * Once true, animatePhoto stops scaling rows in, so scrolling back over rows does not replay
     * the entrance animation.
     */
    private boolean lockedAnimations = false;
    private int lastAnimatedItem = 0;
    /**
     * Captured in changeCursor so animatePhoto can tell when the last position has been reached.
     */
    int itemCount = 0;
    /**
     * Its refreshCursor is called after a delete so the list reloads without the removed video.
     */
    AFPMainActivity mainActivity;
    public AFPVideoListAdapter(Context ctx, ImageLoader imgloader,AFPMainActivity mainActivity) {
        aContext = ctx;
        imageLoader = imgloader;
        this.mainActivity = mainActivity;
    }

    /**
     * Takes the new cursor without closing the previous one, recomputes itemCount, and redraws
     * every row.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        this.itemCount = getItemCount();
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {

        // A null cursor, as before the first changeCursor, yields an empty list instead of an
        // exception.
        return cursor == null ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;
        bindDefaultFeedItem(i, holder);
    }

    private void bindDefaultFeedItem(int position, final CellFeedViewHolder holder) {


        // getLong and getString below read the cursor's current row, so this move must come first.
        cursor.moveToPosition(position);
        // The row's _ID is appended to the external video URI, for example _ID 42 gives
        // EXTERNAL_CONTENT_URI/42, and the image loader fetches that URI's thumbnail.
        Uri thumbUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, getLong(cursor));


        // An empty URI shows the transparent colour, results are cached in memory and on disk, and
        // loading waits 100 ms.
        DisplayImageOptions imagedisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.trans)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new SimpleBitmapDisplayer()).build();

        int height = AFPUtils.dpToPx(280);
        int width = AFPUtils.dpToPx(320);
        ImageSize targetSize =
                new ImageSize(width, height); // result Bitmap will be fit to this size
        // NonViewAware makes the loader decode to the target size without touching any view, so
        // the listener below must set the bitmap itself.
        ImageAware imageAware =
                new NonViewAware(targetSize, ViewScaleType.CROP);

        // the thumbnail this holder waits for: a late load for a row it showed before is dropped
        holder.ivVideoThumb.setTag(com.sytevik.christmasvideoshowvideomaker.R.id.ivVideoThumb, thumbUri.toString());
        imageLoader.displayImage(thumbUri.toString(), imageAware, imagedisplayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                if (imageUri.equals(holder.ivVideoThumb.getTag(com.sytevik.christmasvideoshowvideomaker.R.id.ivVideoThumb)))
                    holder.ivVideoThumb.setImageBitmap(loadedImage);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        String displayName = getString(cursor, Media.DISPLAY_NAME);
        // For example "trip.mp4" shows as "trip"; every ".mp4" in the name is removed, not only a
        // trailing one.
        holder.tvVideoTitle.setText("" + displayName.replace(".mp4", ""));
        // These plain tags (not the keyed one above) carry the row position as text for onClick to
        // parse.
        holder.ivVideoThumb.setTag("" + position);
        holder.ivBtnDelete.setTag("" + position);
        holder.ivBtnShare.setTag("" + position);
        animatePhoto(holder);

        // Keeps the highest position bound so far. It is updated after animatePhoto runs, so the
        // lock applies from the bind after the last row.
        if (lastAnimatedItem < position) lastAnimatedItem = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Views are looked up once here, and the adapter is registered as the click listener for
        // all three buttons; binding only changes their content and tags.
        View view = LayoutInflater.from(aContext).inflate(com.sytevik.christmasvideoshowvideomaker.R.layout.afprow_cardvideo_list, viewGroup, false);
        final CellFeedViewHolder cellFeedViewHolder = new CellFeedViewHolder(view);
        cellFeedViewHolder.cardView = (CardView) view.findViewById(com.sytevik.christmasvideoshowvideomaker.R.id.card_view);

        FrameLayout.LayoutParams layoutparam_video = new FrameLayout.LayoutParams(AFPUtils.dpToPx(320), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the fixed-width card. For example, if dpToPx(320) returns 960 and the screen is
        // 1080 px wide, each side gets 60 px; a screen narrower than the card gives negative
        // margins.
        int sidepadding = (AFPUtils.getScreenWidth() - AFPUtils.dpToPx(320)) / 2;
        layoutparam_video.gravity = Gravity.CENTER_VERTICAL;
        layoutparam_video.setMargins(sidepadding, AFPUtils.dpToPx(8), sidepadding, AFPUtils.dpToPx(8));

        cellFeedViewHolder.cardView.setLayoutParams(layoutparam_video);

        cellFeedViewHolder.ivVideoThumb = (ImageView) view.findViewById(com.sytevik.christmasvideoshowvideomaker.R.id.ivVideoThumb);
        cellFeedViewHolder.ivVideoThumb.setOnClickListener(this);
        cellFeedViewHolder.tvVideoTitle = (AFPCustomTextView) view.findViewById(com.sytevik.christmasvideoshowvideomaker.R.id.tvVideoTitle);
        cellFeedViewHolder.ivBtnDelete = (ImageView) view.findViewById(com.sytevik.christmasvideoshowvideomaker.R.id.ivBtnDelete);
        cellFeedViewHolder.ivBtnShare = (ImageView) view.findViewById(com.sytevik.christmasvideoshowvideomaker.R.id.ivBtnShare1);
        cellFeedViewHolder.ivBtnShare.setOnClickListener(this);
        cellFeedViewHolder.ivBtnDelete.setOnClickListener(this);
        return cellFeedViewHolder;
    }


    @Override
    public int getItemViewType(int position) {


        // There is only one row layout, so every position reports type 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position string set in bindDefaultFeedItem; any clickable view without a
        // numeric tag would throw NumberFormatException here.
        final int index = Integer.parseInt("" + v.getTag());
        switch (v.getId()) {
            case com.sytevik.christmasvideoshowvideomaker.R.id.ivVideoThumb:
                cursor.moveToPosition(index);
                String videopath = getString(cursor, Media.DATA);
                Intent i = new Intent(aContext, AFPVideoViewActivity.class);
                // The player activity receives the file path under "videourl", with "fromactivity"
                // set to "main".
                i.putExtra("videourl", videopath);
                i.putExtra("fromactivity", "main");
                aContext.startActivity(i);
                break;

            case com.sytevik.christmasvideoshowvideomaker.R.id.ivBtnShare1:

                cursor.moveToPosition(index);
                String vidPath = getString(cursor, Media.DATA);
                File fileRef = new File(vidPath);
                Uri share_uri = Uri.fromFile(fileRef);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
                aContext.startActivity(Intent.createChooser(sharingIntent, "Share Video using"));

                break;

            case com.sytevik.christmasvideoshowvideomaker.R.id.ivBtnDelete:
                // The dialog's OK handler captures index, so the row is located again only when
                // the user confirms.
                if (aContext != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(aContext, com.sytevik.christmasvideoshowvideomaker.R.style.AppDialogTheme);

                    alertDialogBuilder.setMessage("Are you sure to delete this video?");

                    // set positive button: delete the video
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The cursor is moved again here because rows bound since the dialog
                            // opened may have moved it.
                            cursor.moveToPosition(index);
                            String videopath = getString(cursor, Media.DATA);
                            Uri thumbUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, getLong(cursor));


                            File file = new File(videopath);
                            if (file.exists()) {
                                // If the file cannot be deleted, a toast is shown and the handler
                                // returns before the refresh and dismiss calls.
                                if (!file.delete()) {
                                    Toast.makeText(aContext, "Video Not Deleted", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    // Removes the MediaStore row for the same _ID. Errors are only
                                    // printed, so the refresh still runs even if this fails.
                                    aContext.getContentResolver().delete(thumbUri, null, null);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                            // Also runs when the file was already missing; in that case neither
                            // the file nor the MediaStore row is touched.
                            mainActivity.refreshCursor();

                            dialog.dismiss();
                        }
                    });

                    // set negative button: dismiss the dialog
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // create alert dialog
                    Dialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Starts from the shown window's current attributes so only the size and
                    // margin below change; show() must come first for the window to hold the
                    // dialog's attributes.
                    lp.copyFrom(alertDialog.getWindow().getAttributes());
                    // Screens at least 720 px wide get a fixed 320 dp dialog, and narrower ones
                    // fill the width minus an 8 dp horizontal margin.
                    if (AFPUtils.getScreenWidth() >= 720) {
                        lp.width = AFPUtils.dpToPx(320);
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.horizontalMargin = AFPUtils.dpToPx(8);
                    }
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    alertDialog.getWindow().setAttributes(lp);

                }
                break;

            default:
                break;
        }
    }

    private String getLong(Cursor cursor) {
        // Throws IllegalArgumentException if the cursor has no _ID column. The id is returned as
        // text so it can be appended to a URI path.
        final int index = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        return "" + cursor.getLong(index);
    }

    private String getString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(index);
    }

    private void animatePhoto(CellFeedViewHolder viewHolder) {

        if (!lockedAnimations) {
            // Trace for 3 rows: binding 0, 1 and 2 animates each and raises lastAnimatedItem to 2.
            // The next bind sees 2 == itemCount - 1, locks, and still animates once. Binds after
            // that do not animate.
            if (lastAnimatedItem == itemCount - 1) {
                setLockedAnimations(true);
            }

            // Starting from zero scale, each thumbnail grows to full size over 200 ms after a 500
            // ms delay.
            viewHolder.ivVideoThumb.setScaleY(0);
            viewHolder.ivVideoThumb.setScaleX(0);
            viewHolder.ivVideoThumb.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(INTERPOLATOR)
                    .setStartDelay(500)
                    .start();
        }
    }

    /**
     * Public so callers can stop the entrance animation or re-enable it, for example after loading
     * a new cursor.
     */
    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }

    /**
     * The constructor only stores the root view; onCreateViewHolder fills every field.
     */
    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivVideoThumb;
        AFPCustomTextView tvVideoTitle;
        ImageView ivBtnDelete;
        ImageView ivBtnShare;
        CardView cardView;

        public CellFeedViewHolder(View view) {
            super(view);
        }


    }


}
