/*
 * Lets the user review the chosen photos in a draggable grid, where they can reorder, crop-edit,
 * delete or add photos and pick "fit" (CENTER_CROP) or "original" (CENTER_INSIDE) scaling. It then
 * renders every photo into square JPEG frames under the app folder's tmp directory and opens the
 * video maker. State is shared through static members of AFPUtils (selectImageList,
 * selectTmpImageList, cropSelection, listImgid, listBid, pos) and through the assets database,
 * which is kept in step with the list on every reorder, delete and crop. Export handles one image
 * at a time in a fixed chain: onclickNext → prepareImage → loader callback → saveImageBackground →
 * saveImage → callIntent, which loops back to prepareImage until SaveExtraBitmap finishes. The
 * idx, loopcount, frameNumber and bitmap fields carry the work from one step to the next.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.AFPVideoMakerActivity;
import com.sytevik.christmasvideoshowvideomaker.R;
import com.escrow.editorpack.ImageEditorActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import man.love.movie.maker.adapter.AFPCheeseDynamicAdapter;
import man.love.movie.maker.dbhelper.AFPAssetsDataBaseHelper;
import man.love.movie.maker.gridview.AFPDynamicGridView;
import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.utils.AFPBitmapCompression;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPSelectImageActivity extends Activity {

    /**
     * Grid that enters an edit mode on long press and reports drag moves, which are then applied
     * to AFPUtils.selectImageList.
     */
    private AFPDynamicGridView dragGridView;
    Context mContext;
    Toolbar mToolBar;
    /**
     * Request codes checked in onActivityResult: 98 marks the album picker started from
     * onclickAddPhoto and 99 marks the image editor started from editImageClick.
     */
    private static final int RESULT_FROM_ADD_ACTIVITY = 98, RESULT_FROM_MOVE_ACTIVITY = 99;
    /**
     * Static, so it can outlive the activity; onResume, saveImage and SaveExtraBitmap rebuild it
     * whenever it is null.
     */
    private static String folderPath = null;

    ImageView ivBtnNext, ivBtnBack;
    ImageButton ivBtnAddPhoto;
    AFPCustomTextView tvPicCounter;
    AFPCustomTextView tvOptionOriginal, tvOptionFit, toolbarTitle;

    AFPCheeseDynamicAdapter adapter;
    ProgressDialog pdProcess;
    /**
     * Loaded once in onCreate; it is shown after Next, after either scale option and at the end of
     * export, but only if it has finished loading by then.
     */
    InterstitialAd entryInterstitialAd;

    /**
     * Library singleton set up by initImageLoader; prepareImage depends on it for decoding during
     * export.
     */
    ImageLoader imageLoader = null;
    /**
     * Created lazily in onResume and used by reorder, delete and crop handling to keep stored
     * positions and crop records in step with the list.
     */
    AFPAssetsDataBaseHelper db = null;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during long exports; onDestroy clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.afpactivity_edit_photo);

        entryInterstitialAd = new InterstitialAd(this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        mContext = this;

        // Must run before any export, because prepareImage calls imageLoader without a null check.
        initImageLoader();

        folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        ivBtnAddPhoto = (ImageButton) findViewById(R.id.ivBtnAddPhoto);
        ivBtnAddPhoto.setOnClickListener(onclickAddPhoto);

        tvPicCounter = (AFPCustomTextView) findViewById(R.id.tvPicCount);

        // Must come before the lines below, which use tvOptionOriginal, tvOptionFit and
        // dragGridView.
        FindBYID();

        setPicCount(AFPUtils.selectImageList.size());
        // The adapter wraps the shared static list itself, so later list changes appear after
        // notifyDataSetChanged.
        adapter = new AFPCheeseDynamicAdapter(this, AFPUtils.selectImageList, 2);
        dragGridView.setAdapter(adapter);

        // Default highlight is "original" when no scaletype extra is given.
        tvOptionOriginal.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.pink));
        tvOptionFit.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.black));

        // When the intent has extras it must carry a "scaletype" string: "original" selects
        // CENTER_INSIDE, and any other value selects CENTER_CROP (fit).
        if (getIntent() != null && getIntent().getExtras() != null) {
            String scaletype = getIntent().getStringExtra("scaletype");

            if (adapter != null) {
                if (scaletype.equals("original")) {
                    adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    tvOptionOriginal.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.pink));
                    tvOptionFit.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.black));
                } else {
                    adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    tvOptionFit.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.pink));
                    tvOptionOriginal.setTextColor(getResources().getColor(com.escrow.cameraeffect.R.color.black));
                }
            }
        }

        dragGridView.setOnDragListener(new AFPDynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
            }

            // Leaves edit mode before the move is applied, so the grid and the list are not
            // changed at the same time.
            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {

                dragGridView.stopEditMode();
                draggableRearrangeAdapter(oldPosition, newPosition);
            }
        });

        dragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                dragGridView.startEditMode(position);
                return true;
            }
        });

        dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An IOException from the helper is only logged, which leaves db null for later reorder,
        // delete and crop calls.
        try {
            if (db == null)
                db = new AFPAssetsDataBaseHelper(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (folderPath == null)
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        // Runs on every resume and removes leftover .jpg files at the top level of the app folder.
        createimagesdir();
    }

    private void FindBYID() {
        dragGridView = (AFPDynamicGridView) findViewById(R.id.dragView);
        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.editphoto_title));

        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        ivBtnNext = (ImageView) findViewById(R.id.ivBtnNext);
        ivBtnNext.setOnClickListener(onclickNext);

        tvOptionOriginal = (AFPCustomTextView) findViewById(R.id.tvOptionOriginal);
        tvOptionOriginal.setOnClickListener(onclickOptionOriginal);

        tvOptionFit = (AFPCustomTextView) findViewById(R.id.tvOptionFit);
        tvOptionFit.setOnClickListener(onclickOptionFit);

    }

    private void setPicCount(int sz) {
        // Shows the count in brackets; for example, 5 becomes "(5)".
        tvPicCounter.setText("(" + sz + ")");
    }

    View.OnClickListener onclickBack = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * loopcount is the number of images to export and idx is the one being processed; callIntent
     * advances both through the chain.
     */
    int loopcount = 0, idx = 0;

    View.OnClickListener onclickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The size is taken once here, so the export covers exactly the images present when
            // Next was pressed.
            loopcount = AFPUtils.selectImageList.size();

            // With zero images the hint is shown and the code still reaches the ad check below;
            // with one image it returns before the ad check.
            if (loopcount == 0) {
                Toast.makeText(AFPSelectImageActivity.this.mContext,
                        "Select At Least 2 Images For Good Video Story..", Toast.LENGTH_SHORT)
                        .show();
            } else if (loopcount == 1) {
                Toast.makeText(AFPSelectImageActivity.this.mContext,
                        "Select At Least 2 Images For Good Video Story.", Toast.LENGTH_SHORT)
                        .show();
                return;
            } else {
                idx = 0;
                // Frames are numbered from 1 (frame_00001.jpg); SaveExtraBitmap later adds frame
                // 0.
                frameNumber = 1;
                pdProcess = new ProgressDialog(AFPSelectImageActivity.this.mContext,
                        R.style.AppDialogTheme);
                pdProcess.setMax(100);
                pdProcess.setProgress(0);
                pdProcess.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pdProcess.setCancelable(false);
                pdProcess.show();

                // The dialog height can only be set through its window after show(), here to 120dp
                // and centred.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = pdProcess.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.height = AFPUtils.dpToPx(120);
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);

                // Only the first image is started here; each later one is started from callIntent
                // after the previous frame is handled.
                prepareImage(idx);
            }

            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }

        }
    };

    View.OnClickListener onclickAddPhoto = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Backs up the current selection and empties the live list so the album picker starts
            // blank; onActivityResult restores the backup if the picker does not return RESULT_OK.
            if (AFPUtils.selectTmpImageList.size() > 0)
                AFPUtils.selectTmpImageList.clear();

            AFPUtils.selectTmpImageList.addAll(AFPUtils.selectImageList);

            if (AFPUtils.selectImageList.size() > 0)
                AFPUtils.selectImageList.clear();

            Intent addpic = new Intent(AFPSelectImageActivity.this, AFPAlbumListActivity.class);
            startActivityForResult(addpic, RESULT_FROM_ADD_ACTIVITY);
            overridePendingTransition(0, 0);
        }
    };

    /**
     * Remembers the chosen mode so deleteRefresh can apply it to the new adapter it builds.
     */
    boolean isOptionFit = false;

    View.OnClickListener onclickOptionFit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tvOptionOriginal.setTextColor(getResources().getColor(
                    com.escrow.cameraeffect.R.color.black));
            tvOptionFit.setTextColor(getResources().getColor(
                    com.escrow.cameraeffect.R.color.pink));

            // Fit mode also makes prepareImage crop each exported frame to a centred square.
            adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adapter.notifyDataSetChanged();
            isOptionFit = true;

            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }

        }
    };

    View.OnClickListener onclickOptionOriginal = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tvOptionOriginal.setTextColor(getResources().getColor(
                    com.escrow.cameraeffect.R.color.pink));
            tvOptionFit.setTextColor(getResources().getColor(
                    com.escrow.cameraeffect.R.color.black));

            // Original mode exports the whole image, letterboxed by saveImageBackground.
            adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            adapter.notifyDataSetChanged();
            isOptionFit = false;

            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }
        }
    };

    /**
     * Moves the item at from to to and shifts each item between them one slot. Every shifted item
     * gets its new index in imgPos and in the database row found by indexId. If from equals to,
     * nothing changes.
     */
    void draggableRearrangeAdapter(int from, int to) {
        if (from != to) {

            // Example with from 4 and to 1: the item at 4 is saved, then i = 4, 3, 2 copy items
            // 3→4, 2→3 and 1→2 with imgPos i, and the saved item goes to 1 with imgPos 1.
            if (from > to) {
                // The moved item is kept aside because the loop overwrites its slot.
                ArrayList<AFPImageSelect> temp = new ArrayList<AFPImageSelect>();
                temp.add(AFPUtils.selectImageList.get(from));
                for (int i = from; i > to; i--) {
                    AFPUtils.selectImageList.get(i - 1).imgPos = i;
                    db.updateImgPos(AFPUtils.selectImageList.get(i - 1).indexId, i);
                    AFPUtils.selectImageList.set(i, AFPUtils.selectImageList.get(i - 1));
                }
                temp.get(0).imgPos = to;
                db.updateImgPos(temp.get(0).indexId, to);
                AFPUtils.selectImageList.set(to, temp.get(0));

            } else {
                // Example with from 1 and to 3: i = 1, 2 copy items 2→1 and 3→2 with imgPos i,
                // then the saved item is placed at 3 with imgPos 3.
                ArrayList<AFPImageSelect> temp = new ArrayList<AFPImageSelect>();
                temp.add(AFPUtils.selectImageList.get(from));
                for (int i = from; i < to; i++) {
                    AFPUtils.selectImageList.get(i + 1).imgPos = i;
                    db.updateImgPos(AFPUtils.selectImageList.get(i + 1).indexId, i);
                    AFPUtils.selectImageList.set(i, AFPUtils.selectImageList.get(i + 1));
                }
                temp.get(0).imgPos = to;
                db.updateImgPos(temp.get(0).indexId, to);
                AFPUtils.selectImageList.set(to, temp.get(0));
            }

            adapter.notifyDataSetChanged();
        }
    }

    public void editImageClick(int position) {
        // Stores the position for onActivityResult, which uses it to attach the crop result to the
        // right item.
        AFPUtils.pos = position;

        Intent in = new Intent(this, ImageEditorActivity.class);
        String url = AFPUtils.selectImageList.get(position).imgUri;
        in.putExtra("imguri", url);

        // The editor writes into folder/tmp, which createimagesdir does not empty because it only
        // deletes .jpg files at the top level.
        File file = new File(folderPath, "/tmp");
        if (!file.exists()) {
            file.mkdirs();
        }

        // The output name carries a millisecond timestamp, for example crop_<millis>.jpg, so a
        // repeated edit gets a different file.
        in.putExtra("output",
                file.getAbsolutePath() + "/crop_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(in, RESULT_FROM_MOVE_ACTIVITY);
    }

    /**
     * Position picked in deleteImageClick and read by deletePerform once the user confirms.
     */
    int delPos = 0;

    public void deleteImageClick(int position) {

        AFPUtils.pos = position;
        delPos = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setMessage("Delete this Photo?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePerform();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.show();

        // Screens at least 720 pixels wide get a 320dp dialog; narrower ones get full width with a
        // margin.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        if (AFPUtils.getScreenWidth() >= 720) {
            lp.width = AFPUtils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AFPUtils.dpToPx(8);
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);
    }

    void deletePerform() {
        String removePath = "";
        // The crop index and stored position are read before the item is removed, since both are
        // needed for the database delete.
        int cropindex = AFPUtils.selectImageList.get(delPos).cropIndex;
        int ipos = AFPUtils.selectImageList.get(delPos).imgPos;

        // The photo's id and uri are also dropped from the selection maps so the picker no longer
        // treats it as selected.
        AFPUtils.listImgid.remove(Integer.valueOf(AFPUtils.selectImageList.get(delPos).imgId));
        AFPUtils.listBid.remove(AFPUtils.selectImageList.get(delPos).imgUri);

        AFPUtils.selectImageList.remove(delPos);

        // If the photo has a cropped copy, its crop set is removed and its string form goes to
        // deleteRefresh so the file is deleted, and the database row is removed by crop index.
        // Otherwise the row is removed by stored position and no file is deleted.
        if (AFPUtils.cropSelection.containsKey(cropindex)) {
            removePath += AFPUtils.cropSelection.remove(Integer.valueOf(cropindex));

            new deleteRefresh(removePath, true).execute();
            db.deleteSingleImage(cropindex);
        } else {
            db.deleteSingleImagePos(ipos);
            new deleteRefresh(removePath, false).execute();
        }
    }

    private void removeCropImage(String path) {
        // path is the string form of a one-element set, so the surrounding brackets are cut off
        File appimages = new File(Uri.parse(path.substring(1, path.length() - 1)).getPath());
        if (appimages.exists()) {
            appimages.delete();

            // Rescanning the deleted path updates the media store entry for that file.
            MediaScannerConnection.scanFile(mContext, new String[] {
                appimages.getAbsolutePath()
            }, new String[] {
                ".jpg"
            }, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == RESULT_FROM_MOVE_ACTIVITY) {

            // AFPUtils.pos was set by editImageClick before the editor was opened.
            int cropindex = AFPUtils.selectImageList.get(AFPUtils.pos).cropIndex;

            // A negative crop index means the item has never been cropped; it is then given the
            // next value of a counter kept in preferences (stored 7 gives the item 8, and 8 is
            // stored).
            if (cropindex < 0) {

                cropindex = AFPPreferenceManager.getCropIndex();
                cropindex += 1;

                AFPUtils.selectImageList.get(AFPUtils.pos).cropIndex = cropindex;
                AFPPreferenceManager.setCropIndex(cropindex);
                int index = AFPUtils.selectImageList.get(AFPUtils.pos).indexId;

                db.updateRecord(index, cropindex);
            }

            // Both branches store a set holding only the new editor output ("muri"), so a photo
            // keeps one cropped version; they differ only in updating or adding the database
            // record.
            if (AFPUtils.cropSelection.containsKey(cropindex)) {
                Set<String> values = new HashSet<String>();
                values.add(data.getStringExtra("muri"));

                AFPUtils.cropSelection.put(cropindex, values);
                db.updateCropDetail(cropindex, data.getStringExtra("muri"));
            } else {
                Set<String> values = new HashSet<String>();
                values.add(data.getStringExtra("muri"));
                AFPUtils.cropSelection.put(cropindex, values);
                db.addCropDetail(cropindex, data.getStringExtra("muri"));
            }

            // Cleared so a later result cannot be attached to a stale position.
            AFPUtils.pos = -1;
            adapter.notifyDataSetChanged();

        }

        // The album picker was left without RESULT_OK, so the selection backed up in
        // onclickAddPhoto becomes the live list again.
        if (resultCode != RESULT_OK && requestCode == RESULT_FROM_ADD_ACTIVITY) {

            if (AFPUtils.selectImageList.size() > 0)
                AFPUtils.selectImageList.clear();

            AFPUtils.selectImageList.addAll(AFPUtils.selectTmpImageList);

            if (AFPUtils.selectTmpImageList.size() > 0)
                AFPUtils.selectTmpImageList.clear();

            int length = AFPUtils.selectImageList.size();
            for (int i = 0; i < length; i++) {
                int imgId = AFPUtils.selectImageList.get(i).imgId;
                if (!AFPUtils.listImgid.containsKey(imgId)) {
                    AFPUtils.listImgid.remove(Integer.valueOf(imgId));
                }
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Ends any drag edit mode before the dialog covers the grid.
        dragGridView.stopEditMode();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setMessage("Do you want to cancel?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // YES returns to AFPMainActivity with CLEAR_TOP|NEW_TASK; super.onBackPressed is
                // never called, so pressing back alone does not close this screen.
                Intent in = new Intent(AFPSelectImageActivity.this, AFPMainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        if (AFPUtils.getScreenWidth() >= 720) {
            lp.width = AFPUtils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AFPUtils.dpToPx(8);
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {

        if (imageLoader != null) {
            // Clears both loader caches so decoded photos are not kept after the screen closes.
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (db != null) {
            // Errors on close are ignored.
            try {
                db.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Deletes every file or entry ending in .jpg directly inside the app folder, then creates the
     * folder if it is missing. Subfolders such as tmp are not searched.
     */
    private String createimagesdir() {
        String imgpath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        String jpgPattern = ".jpg";
        File appimages = new File(imgpath);
        if (appimages.exists()) {
            File[] files = appimages.listFiles();

            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(jpgPattern)) {
                        f.delete();
                    }
                }
            }
        }

        if (!appimages.exists()) {
            appimages.mkdirs();
        }
        return imgpath;
    }

    private void initImageLoader() {
        if (imageLoader == null) {
            // RGB_565 uses half the memory of ARGB_8888, and the weak memory cache lets decoded
            // images be freed under memory pressure.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400)).build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    getApplicationContext()).memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(defaultOptions).build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    /**
     * frameNumber is the number of the next frame file. bitmap passes the current image from the
     * load callback to saveImageBackground and then to saveImage.
     */
    int frameNumber = 1;
    Bitmap bitmap = null;
    private void prepareImage(int index) {

        String url;

        // A cropped photo is exported from its crop file, the single element stored in
        // cropSelection by onActivityResult.
        if (AFPUtils.selectImageList.get(index).cropIndex > 0) {
            int cropIndex = AFPUtils.selectImageList.get(index).cropIndex;
            url = AFPUtils.cropSelection.get(cropIndex).iterator().next();

        } else {
            url = AFPUtils.selectImageList.get(index).imgUri;
        }

        // The screen width is the side of every square output frame.
        final int width = AFPUtils.getScreenWidth();
        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.loadImage(url, imgoptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            // A failed or cancelled load skips the image without writing a frame and without
            // advancing frameNumber, so the frame files stay numbered without gaps.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callIntent();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                Matrix m = null;

                if (imageUri.indexOf("content://") != -1) {
                    m = AFPBitmapCompression.adjustImageOrientationMatrix(AFPSelectImageActivity.this,
                            Uri.parse(imageUri));
                }
                Bitmap res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                        Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(res);

                if (m != null) {
                    // The rotated bitmap is scaled back to the loaded width and height before it
                    // is drawn onto res.
                    canvas.drawBitmap(Bitmap.createScaledBitmap(
                            Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),m,false),
                            bmp.getWidth(), bmp.getHeight(), false), 0, 0, null);
                } else
                    canvas.drawBitmap(bmp, 0, 0, null);

                // In fit mode the frame is centre-cropped to width × width before the square
                // composition.
                if (adapter != null && adapter.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
                    bitmap = AFPBitmapCompression.scaleCenterCrop(res, width, width);
                } else {
                    bitmap = res;
                }
                // Composition runs in the background; its onPostExecute saves the frame and
                // continues the chain.
                new saveImageBackground().execute();

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callIntent();
            }
        });
    }

    /**
     * Called from onPostExecute, so the JPEG write happens on the UI thread. A write error is only
     * logged and the chain still moves to the next image.
     */
    private void saveImage() throws IOException {
        if (folderPath == null)
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);

        File f = new File(folderPath + "/tmp");
        if (!f.exists()) {
            f.mkdirs();
        }
        // Names are five-digit zero-padded, so frame 3 becomes frame_00003.jpg.
        File file = new File(f, "frame_" + String.format(Locale.US, "%05d", frameNumber) + ".jpg");
        frameNumber++;
        try {

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        callIntent();
    }

    class saveImageBackground extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Paint colorPaint = new Paint();
            colorPaint.setColor(AFPPreferenceManager.getBackgroundColor());

            int newwidth, newheight, imgwidth, imgheight, y = 0, x = 0;

            // Scales the image so that its longer side equals the screen width, keeping its aspect
            // ratio.
            imgwidth = bitmap.getWidth();
            imgheight = bitmap.getHeight();
            final int width = AFPUtils.getScreenWidth();

            // fit the image into a square of screen width, centred on the background colour
            if (imgwidth > imgheight) {
                newwidth = width;
                // With width 1080 and an 800×600 image: newheight = 600·1080/800 = 810 and y =
                // (1080−810)/2 = 135.
                newheight = imgheight * width / imgwidth;
                y = (width - newheight) / 2;
            } else {
                newheight = width;
                // A portrait 600×800 image gives newwidth 810 and x 135. A square image also takes
                // this branch, giving newwidth 1080 and x 0.
                newwidth = imgwidth * width / imgheight;
                x = (width - newwidth) / 2;
            }

            Bitmap overlay = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);

            // Fills the whole square with the background colour stored in preferences before the
            // image is drawn on top.
            canvas.drawRect(0, 0, width, width, colorPaint);
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false), x, y,
                    null);
            bitmap = overlay;

            // bitmap is now the overlay just created, so this returns true once the overlay
            // exists.
            return bitmap != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    saveImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                callIntent();
            }
        }

    }

    void callIntent() {
        // Progress is measured before idx is increased; for four images the dialog shows 0, 25, 50
        // and 75, and for three images integer division gives 0, 33 and 66.
        int dl_progress = (idx * 100) / loopcount;

        pdProcess.setProgress(dl_progress);

        idx++;

        // Each image is processed only after the previous one has finished, and the last one hands
        // over to SaveExtraBitmap.
        if (idx < loopcount)
            prepareImage(idx);
        else
            new SaveExtraBitmap().execute();

    }

    /**
     * Copies frame_00001.jpg to frame_00000.jpg so the frame sequence starts at 0. Errors while
     * writing the copy are logged and the task still reports success.
     */
    class SaveExtraBitmap extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                if (folderPath == null)
                    folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                            + getResources().getString(R.string.app_folder_name);

                File f = new File(folderPath + "/tmp");
                if (!f.exists()) {
                    f.mkdirs();
                }
                // the first saved frame is copied again as frame_00000
                File file = new File(f, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
                try {

                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap = BitmapFactory.decodeFile(folderPath + "/tmp/frame_00001.jpg");
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Resets idx so a later Next press starts again from the first image.
            idx = 0;
            if (pdProcess != null && pdProcess.isShowing())
                pdProcess.dismiss();

            try {
                // Frees the last bitmap used for export.
                if (bitmap != null)
                    bitmap.recycle();
            } catch (Exception e) {
            }

            if (imageLoader != null) {
                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();
            }

            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }

            Intent intent = new Intent(AFPSelectImageActivity.this, AFPVideoMakerActivity.class);

            // The extra is "fit" for CENTER_CROP and "original" otherwise, the same values
            // onCreate reads back.
            if (adapter != null && adapter.getScaleType() == ImageView.ScaleType.CENTER_CROP)
                intent.putExtra("scaletype", "fit");
            else
                intent.putExtra("scaletype", "original");

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            onDestroy();
        }

    }

    /**
     * Deletes a cropped file off the UI thread when isDelete is true, then rebuilds the grid
     * adapter from the updated list.
     */
    class deleteRefresh extends AsyncTask<Void, Void, String> {

        ProgressDialog pd = null;
        String removepath = "";
        boolean isDelete = false;

        public deleteRefresh(String path, boolean isdelete) {
            removepath = path;
            isDelete = isdelete;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(AFPSelectImageActivity.this.mContext);
            pd.setMessage("Delete Image...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (isDelete) {
                removeCropImage(removepath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd != null && pd.isShowing())
                pd.dismiss();

            adapter = new AFPCheeseDynamicAdapter(AFPSelectImageActivity.this.mContext,
                    AFPUtils.selectImageList, 2);

            // The new adapter needs the scale type set again, taken from isOptionFit, because it
            // is a new instance.
            if (isOptionFit)
                adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            dragGridView.setAdapter(adapter);
            // The counter shows the size of listBid, from which deletePerform has already removed
            // the deleted photo's uri.
            setPicCount(AFPUtils.listBid.size());
        }
    }

}
