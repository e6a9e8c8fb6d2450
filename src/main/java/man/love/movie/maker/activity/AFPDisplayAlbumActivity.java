/*
 * Shows the photos of one album in a three-column grid and, when the user taps Next, turns every
 * picked photo across all albums into a list of selection records for the next screen. The album
 * is chosen by the "bucketid" intent extra, which indexes the shared AFPUtils.imageUri list of
 * albums. Tapping Next runs two background tasks in a row: getSelection empties the asset
 * database, then rebuilds the database rows and AFPUtils.selectImageList from the albums'
 * per-image marks; sortSelection then orders that list by position and opens
 * AFPSelectImageActivity. A single Universal Image Loader instance is shared with the grid
 * adapter, and its caches are cleared when the screen is left or destroyed.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import man.love.movie.maker.adapter.AFPDisplayAllListAdapter;
import man.love.movie.maker.dbhelper.AFPAssetsDataBaseHelper;
import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPDisplayAlbumActivity extends ActionBarActivity {
    /**
     * Length in milliseconds of the slide-in of the parent layout; the same number is also used as
     * the start delay.
     */
    private static final int ANIM_DURATION_ACTIVITY = 300;
    AFPCustomTextView toolbarTitle;
    LinearLayout llParentView;
    ImageView ivBtnBack,ivBtnNext;
    int Numboftabs = 2;
    RecyclerView rvAlubmPhotos;
    /**
     * Index into AFPUtils.imageUri, not an album id; it defaults to 0 when the extra is missing.
     */
    int bucketid = 0;

    Context mContext;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while this activity is shown; the flag is removed again in
        // onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.afpactivity_display_album);
        mContext = this;
        initImageLoader();
        bucketid = getIntent().getIntExtra("bucketid", 0);
        llParentView = (LinearLayout) findViewById(R.id.llParentView);

        // Must come after llParentView is found, since the animation moves that view.
        startIntroAnimation();
        FindBYID();
        setupRecyclerFeed();
    }

    private void setupRecyclerFeed() {
        rvAlubmPhotos = (RecyclerView) findViewById(R.id.rvAlubmPhotos);
        GridLayoutManager recyclerLayout = new GridLayoutManager(this, 3);
        recyclerLayout.setSmoothScrollbarEnabled(true);
        rvAlubmPhotos.setLayoutManager(recyclerLayout);
        // The adapter receives the same loader instance so grid cells use the options set in
        // initImageLoader.
        allPhotoAdapter = new AFPDisplayAllListAdapter(this, imageLoader, bucketid);

        rvAlubmPhotos.setAdapter(allPhotoAdapter);
        allPhotoAdapter.notifyDataSetChanged();

    }

    AFPDisplayAllListAdapter allPhotoAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        // If the album list is gone, go back to the album list screen
        try {
            String bId = AFPUtils.imageUri.get(bucketid).bucketId;
            if (imageLoader == null) {
                initImageLoader();
            }
        } catch (Exception e) {
            // Reached when the stored album index no longer resolves, for example when imageUri
            // was cleared after a finished selection; CLEAR_TOP drops the screens above the album
            // list.
            Intent in = new Intent(mContext, AFPAlbumListActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        }

    }

    private void FindBYID() {
        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.selectphoto_title));

        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        ivBtnNext = (ImageView) findViewById(R.id.ivBtnNext);
        ivBtnNext.setOnClickListener(onclickNext);
    }

    View.OnClickListener onclickBack = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BackPressed();
        }
    };

    private void BackPressed() {
        // Both caches are emptied before leaving so the album's decoded thumbnails do not stay in
        // memory or on disk.
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }

    @Override
    public void onBackPressed() {
        BackPressed();
    }

    /**
     * Guards against repeated taps on Next starting several selection runs; it is set back to true
     * only when the run finds nothing selected.
     */
    Boolean isNext = true;
    View.OnClickListener onclickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isNext){
                pdSelection = new ProgressDialog(mContext, R.style.AppDialogTheme);
                pdSelection.setMessage("Preparing...");
                pdSelection.setCancelable(false);
                pdSelection.show();
                // The dialog is not cancelable, so the user stays on this screen until
                // getSelection or sortSelection dismisses it.
                new getSelection().execute();
                isNext = false;
            }

        }
    };

    private void startIntroAnimation() {
        // The parent layout starts one full screen width to the left and slides back to 0 over
        // ANIM_DURATION_ACTIVITY after a 300 ms delay.
        int actionbarSize = AFPUtils.getScreenWidth();
        llParentView.setTranslationX(-actionbarSize);
        llParentView.animate().translationX(0).setDuration(ANIM_DURATION_ACTIVITY).setStartDelay(300);
    }

    ImageLoader imageLoader;

    private void initImageLoader() {
        // RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory; images fade
        // in over 400 ms and are cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(400)).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(defaultOptions).build();
        // The loader is a process-wide singleton, so clearing its caches here also affects any
        // other screen using it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    ProgressDialog pdSelection = null;

    private class getSelection extends AsyncTask<Void, Void, String> {
        AFPAssetsDataBaseHelper db = null;
        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before doInBackground, so the database is emptied before
                // any new rows are written.
                db = new AFPAssetsDataBaseHelper(getApplicationContext());
                db.deleteAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // Walks every album, not only the one shown, so marks made in other albums are
                // kept as well.
                int len = AFPUtils.imageUri.size();

                for (int i = 0; i < len; i++) {
                    int k = AFPUtils.imageUri.get(i).imgUri.size();

                    for (int j = 0; j < k; j++) {
                        int imgPos = AFPUtils.imageUri.get(i).imgUri.get(j).imgPos;
                        int imgid = AFPUtils.imageUri.get(i).imgUri.get(j).imgId;
                        // A non-negative imgPos marks a photo picked in the grid; otherwise the
                        // photo counts only if listImgid already maps its id to a position.
                        if (imgPos >= 0) {
                            int tmplen = AFPUtils.selectTmpImageList.size();
                            boolean isPos = false;
                            int acc = 0;
                            // The search stops at the first match, so acc ends as that match's
                            // index; when nothing matches acc equals tmplen and is not read.
                            for (int p = 0; p < tmplen; p++) {
                                if (AFPUtils.selectTmpImageList.get(p).imgId == imgid) {
                                    isPos = true;
                                    break;
                                }
                                acc++;
                            }

                            AFPImageSelect selval = new AFPImageSelect();
                            // Each record takes the next value of a persisted counter: with the
                            // counter at 10 and three photos picked, they get 10, 11 and 12, and
                            // 13 is stored.
                            int indxId = AFPPreferenceManager.getIndexId();
                            selval.indexId = indxId;
                            AFPPreferenceManager.setIndexId(indxId + 1);
                            selval.imgId = imgid;
                            selval.bucketId = AFPUtils.imageUri.get(i).bucketId;
                            selval.imgUri = AFPUtils.imageUri.get(i).imgUri.get(j).imgUri.toString();
                            // A matching earlier entry supplies its cropIndex for both cropIndex
                            // and imgPos; without one, cropIndex is -1 and the grid position is
                            // kept.
                            if (isPos){
                                selval.cropIndex = AFPUtils.selectTmpImageList.get(acc).cropIndex;
                                selval.imgPos = AFPUtils.selectTmpImageList.get(acc).cropIndex;
                            }else{
                                selval.cropIndex = -1;
                                selval.imgPos = imgPos;
                            }

                            db.addImageDetail(selval);
                            AFPUtils.selectImageList.add(selval);
                        } else {
                            if (AFPUtils.listImgid.containsKey(imgid)) {
                                int tmplen = AFPUtils.selectTmpImageList.size();
                                boolean isPos = false;
                                int acc = 0;
                                for (int p = 0; p < tmplen; p++) {
                                    if (AFPUtils.selectTmpImageList.get(p).imgId == imgid) {
                                        isPos = true;
                                        break;
                                    }
                                    acc++;
                                }

                                AFPImageSelect selval = new AFPImageSelect();
                                int indxId = AFPPreferenceManager.getIndexId();
                                selval.indexId = indxId;
                                AFPPreferenceManager.setIndexId(indxId + 1);
                                selval.imgId = imgid;
                                selval.bucketId = AFPUtils.imageUri.get(i).bucketId;
                                selval.imgUri = AFPUtils.imageUri.get(i).imgUri.get(j).imgUri.toString();
                                if (isPos){
                                    selval.cropIndex = AFPUtils.selectTmpImageList.get(acc).cropIndex;
                                    selval.imgPos = AFPUtils.selectTmpImageList.get(acc).cropIndex;
                                }else{
                                    selval.cropIndex = -1;
                                    // Example: listImgid maps this id to 5 and no earlier entry
                                    // matches, so the record gets cropIndex -1 and imgPos 5.
                                    selval.imgPos = AFPUtils.listImgid.get(imgid);
                                }
                                db.addImageDetail(selval);
                                AFPUtils.selectImageList.add(selval);
                            }
                        }

                    }

                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty list means no photo was marked in any album, so the user stays here with a
            // message.
            if (AFPUtils.selectImageList.size() > 0) {

                if (AFPUtils.imageUri.size() > 0) {
                    // Clearing the album lists makes onResume send the user back to the album list
                    // if this screen returns.
                    AFPUtils.imageUri.clear();
                }

                if (AFPUtils.imageUri2.size() > 0) {
                    AFPUtils.imageUri2.clear();
                }

                // The sort runs as a second task started from here, so it sees the finished
                // selection list.
                new sortSelection().execute();

            } else {
                if (pdSelection != null){
                    if (pdSelection.isShowing()){
                        pdSelection.dismiss();
                    }
                }
                // Allows Next to be tapped again after nothing was selected.
                isNext = true;
                Toast.makeText(mContext, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }

        }
    }

    class sortSelection extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Comparator<AFPImageSelect> lvComparator = new Comparator<AFPImageSelect>() {
                public int compare(AFPImageSelect s1, AFPImageSelect s2) {
                    // Sorts ascending by imgPos: records with positions 2, 0 and 1 end in order 0,
                    // 1, 2; equal positions keep their relative order.
                    return Integer.valueOf(s1.imgPos).compareTo(s2.imgPos);
                }
            };
            Collections.sort(AFPUtils.selectImageList, lvComparator);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pdSelection != null){
                if (pdSelection.isShowing()){
                    pdSelection.dismiss();
                }
            }
            Intent intent = new Intent(AFPDisplayAlbumActivity.this, AFPSelectImageActivity.class);
            // CLEAR_TOP removes screens above an existing AFPSelectImageActivity so only one copy
            // is on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
