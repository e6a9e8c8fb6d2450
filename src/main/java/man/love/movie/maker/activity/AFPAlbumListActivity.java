/*
 * Lists the device's photo albums and all its photos in two three-column grids, and slides in from
 * the left when opened. Every resume queries the media store in a background task. While the
 * shared AFPUtils.imageUri list is empty, that task fills it with the albums and fills
 * AFPUtils.imageUri2 with every photo; later runs show the albums already stored there. Each query
 * rebuilds both adapters and refreshes the selected-count label from AFPUtils.listBid.
 * callBucketDisplay opens one album, and selectImage places a preview over the grid.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytevik.christmasvideoshowvideomaker.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

import man.love.movie.maker.adapter.AFPAlbumListAdapter;
import man.love.movie.maker.adapter.AFPPhotoListAdapter;
import man.love.movie.maker.object.AFPAlbumImageSelect;
import man.love.movie.maker.object.AFPGallaryAlbum;
import man.love.movie.maker.object.AFPSelectBucketImage;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPAlbumListActivity extends ActionBarActivity {
    private static final int ANIM_DURATION_ACTIVITY = 300;
    /**
     * This is static so setPicCounter can be called without an instance. onResume sets it, so
     * setPicCounter relies on a resume having happened first.
     */
    static AFPCustomTextView tvPicCounter;
    AFPCustomTextView toolbarTitle;
    LinearLayout llParentView;
    ImageView ivBtnBack, ivPreview;
    RecyclerView rvAlbumList, rvPhotoList;
    Context mContext;

    public static void startAlubmListFromLocation(int[] startingLocation, Activity startingActivity) {
        Intent intent = new Intent(startingActivity, AFPAlbumListActivity.class);
        startingActivity.startActivity(intent);
    }

    public static void setPicCounter(int count) {
        // Concatenating with an empty string turns the count into text.
        tvPicCounter.setText("" + count);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afpactivity_album_list);
        mContext = this;
        initImageLoader();
        llParentView = (LinearLayout) findViewById(R.id.llParentView);

        startIntroAnimation();
        FindBYID();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is looked up on every resume, so the static field refers to this screen's
        // view.
        tvPicCounter = (AFPCustomTextView) findViewById(R.id.tvPicCounter);
        setPicCounter(AFPUtils.listBid.size());
        // Each resume starts a new task, and each task records whether AFPUtils.imageUri was empty
        // when it was created.
        new getAlbums().execute();
    }

    private void FindBYID() {
        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.selectphoto_title));

        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        ivPreview = (ImageView) findViewById(R.id.ivPreview);
        rvAlbumList = (RecyclerView) findViewById(R.id.rvAlbumList);
        rvAlbumList.setLayoutManager(new GridLayoutManager(this, 3));
        rvPhotoList = (RecyclerView) findViewById(R.id.rvPhotoList);
        rvPhotoList.setLayoutManager(new GridLayoutManager(this, 3));
    }

    View.OnClickListener onclickBack = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    // opens the photos of the album at this position of AFPUtils.imageUri
    public void callBucketDisplay(int position) {
        Intent intent = new Intent(mContext, AFPDisplayAlbumActivity.class);
        intent.putExtra("bucketid", position);
        startActivity(intent);
        // Zero animation resources turn off the window transition.
        overridePendingTransition(0, 0);
    }

    // shows the photo just picked in the all-photos grid in the small preview
    public void selectImage(Uri uri, float x, float y, int count) {
        // x and y are truncated to whole dp and converted to pixels through AFPUtils.dpToPx for
        // the translation.
        ivPreview.setTranslationX(AFPUtils.dpToPx((int) x));
        ivPreview.setTranslationY(AFPUtils.dpToPx((int) y));
        ivPreview.setVisibility(View.VISIBLE);
        imageLoader.displayImage(uri.toString(), ivPreview);
    }

    private void startIntroAnimation() {
        // The slide distance is the screen width, so the layout starts fully off the left edge and
        // slides in over 300 ms after a 300 ms delay.
        int actionbarSize = AFPUtils.getScreenWidth();
        llParentView.setTranslationX(-actionbarSize);
        llParentView.animate().translationX(0).setDuration(ANIM_DURATION_ACTIVITY).setStartDelay(300);
    }

    ImageLoader imageLoader;

    private void initImageLoader() {
        // RGB_565 uses two bytes per pixel and has no alpha. Images are cached in memory and on
        // disk and fade in over 400 ms.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(400)).build();
        // The weak memory cache holds bitmaps through weak references, so the garbage collector
        // can free them under memory pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(defaultOptions).build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton.
        imageLoader.init(config);
    }

    // reads the albums of the media store; fills AFPUtils.imageUri and imageUri2 when they are empty
    private class getAlbums extends AsyncTask<Void, Void, ArrayList<AFPGallaryAlbum>> {
        ArrayList<AFPSelectBucketImage> buckets = new ArrayList<AFPSelectBucketImage>();
        ArrayList<AFPAlbumImageSelect> photos = new ArrayList<AFPAlbumImageSelect>();
        /**
         * The flag is read when the task is created on the main thread, so doInBackground and
         * onPostExecute agree on whether this run fills the shared lists.
         */
        boolean isEmpty = AFPUtils.imageUri.isEmpty();

        @Override
        protected ArrayList<AFPGallaryAlbum> doInBackground(Void... params) {
            HashMap<String, String> names = new HashMap<String, String>();
            HashMap<String, AFPSelectBucketImage> byId = new HashMap<String, AFPSelectBucketImage>();
            // Rows come newest first by date taken, so each album's first photo is its newest and
            // the flat photo list runs newest first.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, "datetaken DESC");
            // byId groups rows by bucket id, while buckets keeps albums in the order of their
            // newest photo; names keeps the last display name seen for each id.
            while (cursor.moveToNext()) {
                String bId = cursor.getString(1);
                names.put(bId, cursor.getString(2));
                AFPSelectBucketImage bucket = byId.get(bId);
                if (bucket == null) {
                    bucket = new AFPSelectBucketImage();
                    bucket.bucketId = bId;
                    bucket.imgUri = new ArrayList<AFPAlbumImageSelect>();
                    byId.put(bId, bucket);
                    buckets.add(bucket);
                }
                AFPAlbumImageSelect photo = new AFPAlbumImageSelect();
                photo.imgId = cursor.getInt(0);
                // A photo's uri is the media store images uri with the row id appended.
                photo.imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + photo.imgId);
                photo.bucketId = bId;
                bucket.imgUri.add(photo);
                bucket.count++;
                photos.add(photo);
            }
            cursor.close();

            // Only the first run shows the fresh query. Later runs show the albums stored in
            // AFPUtils.imageUri, read here off the main thread, with names taken from this query,
            // so an album missing from the query gets a null name.
            ArrayList<AFPSelectBucketImage> shown = isEmpty ? buckets : AFPUtils.imageUri;
            ArrayList<AFPGallaryAlbum> albums = new ArrayList<AFPGallaryAlbum>();
            for (AFPSelectBucketImage bucket : shown) {
                AFPGallaryAlbum album = new AFPGallaryAlbum();
                album.bucketId = bucket.bucketId;
                album.bucketName = names.get(bucket.bucketId);
                album.count = bucket.count;
                // Each bucket built here holds at least one photo, since it is created for a row,
                // so index 0 is its newest photo.
                album.imgUri = bucket.imgUri.get(0).imgUri;
                album.imgId = bucket.imgUri.get(0).imgId;
                albums.add(album);
            }
            return albums;
        }

        @Override
        protected void onPostExecute(ArrayList<AFPGallaryAlbum> albums) {
            if (isEmpty) {
                // The shared lists are replaced on the main thread after the background work, and
                // only on a run that found them empty.
                AFPUtils.imageUri.clear();
                AFPUtils.imageUri.addAll(buckets);
                AFPUtils.imageUri2.clear();
                AFPUtils.imageUri2.addAll(photos);
            }
            rvAlbumList.setAdapter(new AFPAlbumListAdapter(mContext, imageLoader, albums));
            rvPhotoList.setAdapter(new AFPPhotoListAdapter(mContext, imageLoader));
            setPicCounter(AFPUtils.listBid.size());
        }
    }
}
