package com.sytevik.christmasvideoshowvideomaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.stickers.AFPSingleFingerView;
import com.stickers.AFPStickerData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import man.love.movie.maker.activity.AFPOnlineListThemeActivity;
import man.love.movie.maker.activity.AFPSelectImageActivity;
import man.love.movie.maker.activity.AFPSelectMusicActivity;
import man.love.movie.maker.activity.AFPVideoViewActivity;
import man.love.movie.maker.rangebar.AFPBubbleSeekBar;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;
import man.love.movie.maker.view.AFPVideoPlayerState;
import man.love.movie.maker.view.AFPVideoSliceSeekBar;
import man.love.movie.maker.utils.AFPBitmapCompression;
import man.love.movie.maker.webservice.AFPFramePointSet;
import man.love.movie.maker.webservice.AFPHsItem;

public class AFPVideoMakerActivity extends ActionBarActivity {

    /**
     * Panels toggled by the bottom tabs: l2_visible holds the frame or sticker strip, l3_visible
     * the duration slider, and l1_visible is made visible once a music track comes back from the
     * picker.
     */
    LinearLayout l1_visible, l2_visible, l3_visible;
    FrameLayout flPreview;
    int frameWidth;
    LinearLayout llHsList, llSlideDetail, llMusicView;

    LinearLayout lnr_sticker, lnr_birthdayicon;
    ImageButton btnmore, btnbirthday_back, btnmore_birthdaysticker;
    HorizontalScrollView hsFilterList, sticker_list;
    ImageView ivBtnAddMusic, ivBtnTime, slide_frame, imgbtn_birthdayframe, none;
    ImageButton ivBtnMusicPlay, ivBtnMusicClear;
    LinearLayout openDialog;
    /**
     * 0 while the sticker strip shows categories, 1 while it shows the stickers of one category;
     * ClickBirthdayBack reads it to decide which level to go back to.
     */
    int stickerPanelLevel = 0;
    /**
     * Position of the tapped category thumbnail, taken from its tag; addFrame_Sticker2 maps 0 to 5
     * onto the balloon, cake, flower, heart, love and text folders.
     */
    int stickerCategory = 0;

    ImageButton imgbtn_birthdaysticker;
    Bitmap Stickerone_bimtap;

    AFPCustomTextView tvSeekLeft, tvSeekRight, toolbarTitle, tvNoofSlide, tvMusicTitle, tvSlideDuration;

    /**
     * Builds two display option sets: optsFull keeps images unscaled in ARGB_8888, and optsThumb
     * scales to the target view exactly and uses ARGB_4444, half the bytes per pixel, for strip
     * thumbnails. The singleton loader is initialised with optsThumb as default and a
     * weak-reference memory cache, so thumbnails can be collected under memory pressure.
     */
    private void initImageLoader() {

        optsFull = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        optsThumb = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_4444).build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(optsThumb)
                .memoryCache(new WeakMemoryCache());
        ImageLoaderConfiguration config = builder.build();

        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * picked music track from a downloaded frame theme.
     */
    private static final int RESULT_FROM_MUSIC = 91;

    private static final int RESULT_FROM_DOWNLOAD_THEME = 101;

    /**
     * Set to true just before frames are reloaded after a theme download, so that
     * addFrameThumbToHs.onPostExecute selects the last listed frame automatically and then clears
     * the flag.
     */
    static Boolean isResult = false;

    /**
     * Frame items in the same order as their thumbnails; the index into this list is what
     * AFPUtils.framePostion, selectedFrame and each thumbnail tag refer to.
     */
    ArrayList<AFPHsItem> list = new ArrayList<>();
    ArrayList<AFPHsItem> list_sticker = new ArrayList<>();
    ArrayList<LinearLayout> hsViewsList = new ArrayList<>();
    ArrayList<LinearLayout> hsViews_sticker = new ArrayList<>();
    /**
     * frameThumbs holds the clickable frame thumbnail containers in list order, so
     * onclickFrameApply can find a tapped view's index by identity; ivThumbSticker does the same
     * for sticker thumbnails.
     */
    ArrayList<LinearLayout> frameThumbs, ivThumbSticker;

    private ImageLoader imageLoader;
    String[] names;
    HorizontalScrollView HsList;
    DisplayImageOptions optsThumb, optsFull;
    /**
     * Stickers currently placed on the preview; static, so it is cleared in onCreate. The compose
     * methods draw every entry, and a non-empty list makes processVideoCreate read from temp
     * instead of tmp.
     */
    public static ArrayList<AFPStickerData> viewsList = new ArrayList<AFPStickerData>();
    public static int selectedPos;

    InterstitialAd entryInterstitialAd;
    Context mContext;
    Toolbar mToolBar;
    /**
     * backPage starts at 99, which makes onBackPressed leave the screen; lastImageIndex is the
     * index of the slide last shown, with -1 meaning playback has not started; selectedFrame is
     * the chosen frame index or -1; processCnt, i and length are reset by processVideoCreate.
     */
    int backPage = 99, lastImageIndex = -1, selectedFrame = -1, mDuration, processCnt, i = 1, length = 0;
    /**
     * Path of the chosen music file, set in onActivityResult and passed as the second input of the
     * render command when music is enabled.
     */
    private static String audioPath = null;
    Handler handler = new Handler();
    ImageView ivPreview;
    ImageButton ivBtnBack, ivBtnNext, ivBtnPreview, ivBtnCleraFilter;
    AFPVideoSliceSeekBar videoSliceSeekBar;
    private AFPVideoPlayerState videoPlayerState = new AFPVideoPlayerState();
    String folderPath = null, storyname = null;
    AFPBubbleSeekBar durationSeekBar;
    AFPCustomTextView tvSlideCountDesc, tvSlideCount;
    MediaPlayer mPlayer = null;
    /**
     * Preview slides decoded from tmp in file-name order; animate indexes into it, and
     * processVideoCreate clears and nulls it once rendering starts.
     */
    ArrayList<Bitmap> slideBitmaps = new ArrayList<>();
    /**
     * Stays null until processVideoCreate creates the progress dialog; onResume only reloads
     * slides while it is null.
     */
    ProgressDialog pd;
    ArrayList<String> fileList;
    /**
     * Seconds per slide as text, set by the duration slider; animate multiplies it by 1000 and the
     * render command uses it as the input rate 1/userSec.
     */
    String userSec = "2";
    int noofslide;
    String outputPath = "";
    Boolean isPlay = false;

    /**
     * Accepts files whose lower-cased name starts with frame_00, so FRAME_00012.JPG passes but
     * frame_01000.jpg does not; every slide lookup in this class uses it.
     */
    public static class MyFileNameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.toLowerCase().startsWith("frame_00");
        }
    }

    private String[] getNames(String path) {
        String[] names = null;
        try {
            AssetManager assetManager = getAssets();
            names = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = path + "/" + names[i];
        }
        return names;
    }

    /**** Get Frames File List ****/
    private void getFileList(String tmppath) {
        // Rebuilds fileList from the given folder, sorted by name; the name it skips is
        // slide_00000.jpg, which the frame_00 filter already leaves out, so unlike getFileList()
        // this version keeps frame_00000.jpg.
        fileList = new ArrayList<>();
        File appimages = new File(tmppath);
        if (appimages.exists()) {
            File[] files = appimages.listFiles(new MyFileNameFilter());
            if (files != null) {
                Arrays.sort(files);
                int fileslength = files.length;
                if (fileslength > 0) {
                    for (int i = 0; i < fileslength; i++) {
                        if (!files[i].getName().equals("slide_00000.jpg")) {
                            fileList.add(files[i].getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes one asset into a bitmap; on an IOException the error is swallowed and null is
     * returned, so callers must handle null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        InputStream istr;
        Bitmap bitmap = null;
        AssetManager assetManager = context.getAssets();
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {

        }
        return bitmap;
    }

    /**** Save Image to Device ****/
    private void saveImage(int pos, boolean isoutputpath) {
        // Writes the shared AFPUtils.bitmap as a quality-100 JPEG, but only when the app folder
        // already exists; with isoutputpath true the target is its temp subfolder, created if
        // absent, otherwise the app folder itself.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File f = new File(path);
        if (f.exists()) {
            String outputpath;
            if (isoutputpath) {
                outputpath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/temp";
            } else {
                outputpath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            File file = new File(outputpath);
            if (!file.exists())
                file.mkdir();
            // The index is zero-padded to five digits, so pos 7 becomes frame_00007.jpg, which
            // matches the frame_%5d.jpg input pattern used by ProcessVideoAsync.
            File file1 = new File(outputpath, "frame_" + String.format(Locale.US, "%05d", pos) + ".jpg");
            // A file with the same name in the app folder root is deleted before writing,
            // whichever folder the new file goes to.
            File f1 = new File(path, "frame_" + String.format(Locale.US, "%05d", pos) + ".jpg");
            if (f1.exists()) {
                f1.delete();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file1);
                AFPUtils.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes where a downloaded frame's photo window sits: it starts with the full
     * AFPUtils.width square at 0,0, then reads dimen.txt beside the frame image and replaces the
     * defaults; if that file cannot be opened the defaults are returned.
     */
    private AFPFramePointSet getOfflineFramePoint(AFPHsItem item) {
        File frameFile = new File(item.path);
        File parent = frameFile.getParentFile();
        String textFilePath = parent.getPath() + "/dimen.txt";
        textFilePath = textFilePath.replace("file:", "");

        AFPFramePointSet point = new AFPFramePointSet();
        point.left = 0;
        point.top = 0;
        point.width = AFPUtils.width;
        point.height = AFPUtils.width;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFilePath)));
            String line = br.readLine();

            int[] values = toIntArray(line);
            // The four values are left, top, right and bottom insets as percentages of the width.
            // With width 1080 and 10 20 10 20: left 108, top 216, right 108, bottom 216, so width
            // 1080-216=864 and height 1080-432=648.
            point.left = (AFPUtils.width * values[0]) / 100;
            point.top = (AFPUtils.width * values[1]) / 100;
            int right = (AFPUtils.width * values[2]) / 100;
            int bottom = (AFPUtils.width * values[3]) / 100;
            point.width = AFPUtils.width - (point.left + right);
            point.height = AFPUtils.width - (point.top + bottom);
            br.close();
        } catch (FileNotFoundException e4) {
            e4.printStackTrace();
        } catch (IOException e5) {
            e5.printStackTrace();
        }
        return point;
    }

    /**
     * Splits on each single whitespace character and parses every token; tokens that are not
     * integers, including the empty ones that two adjacent spaces produce, become -1, so 10 20 x 5
     * yields [10, 20, -1, 5].
     */
    public int[] toIntArray(String stringFromFile) {
        String[] allStrings = stringFromFile.split("\\s");
        int[] intArray = new int[allStrings.length];
        for (int i = 0; i < allStrings.length; i++) {
            try {
                intArray[i] = Integer.parseInt(allStrings[i]);
            } catch (NumberFormatException ex) {
                intArray[i] = -1;
            }
        }
        return intArray;
    }

    /**** Create Bitmap with Frame ****/
    private Bitmap createScaledImage(boolean isframe, boolean isfilter) {
        // Composes the current AFPUtils.bitmap onto a white square as wide as the screen; with
        // isframe it adds the selected frame overlay and then every sticker on top, otherwise only
        // the centred photo. The isfilter flag is not read.
        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.WHITE);

        int screenwidth = AFPUtils.getScreenWidth();
        Bitmap overlay = Bitmap.createBitmap(screenwidth, screenwidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawRect(0, 0, screenwidth, screenwidth, colorPaint);

        AFPHsItem item = null;
        AFPFramePointSet point = null;
        boolean isoffline = false;
        if (isframe) {
            Log.e("", "=== not frame ===");
            // The frame item comes from list at AFPUtils.framePostion, so this must only run while
            // that index is valid for list.
            item = list.get(AFPUtils.framePostion);
            if (item.path.contains(getPackageName())) {
                isoffline = false;
                point = null;
            } else {
                isoffline = false;
                point = null;
            }
        }

        if (isframe) {
            if (!isoffline) {
                // With isoffline left false by both branches above, the photo is scaled by
                // getResizedBitmap and centred: on a 1080 canvas a 1080x810 result gives x=0 and
                // y=(1080-810)/2=135.
                Bitmap resizedPhoto = AFPBitmapCompression.getResizedBitmap(AFPUtils.bitmap);
                int x = canvas.getWidth() / 2 - resizedPhoto.getWidth() / 2;
                int y = canvas.getHeight() / 2 - resizedPhoto.getHeight() / 2;
                canvas.drawBitmap(resizedPhoto, x, y, null);
            } else {
                canvas.drawBitmap(Bitmap.createScaledBitmap(AFPUtils.bitmap, point.width, point.height, false), point.left, point.top, null);
            }

            try {
                // Frames whose path contains the package name live under the app's files directory
                // and are decoded from the local path; the others are assets. Either is stretched
                // to the full square and drawn at 0,0 over the photo, and an IOException just
                // leaves the overlay out.
                if (!item.path.contains(getPackageName())) {
                    canvas.drawBitmap(Bitmap.createScaledBitmap(AFPBitmapCompression.decodeSampledBitmapFromAssets(mContext, item.path.replace("assets://", ""),
                            AFPUtils.width, AFPUtils.width), screenwidth, screenwidth, false), 0, 0, null);
                } else {
                    String path = item.path.replace("file://", "");
                    canvas.drawBitmap(Bitmap.createScaledBitmap(AFPBitmapCompression.decodeSampledBitmapFromLocal(mContext, path, AFPUtils.width, AFPUtils.width), screenwidth, screenwidth, false), 0, 0, null);
                }

            } catch (IOException e) {
            }
            // Each sticker is redrawn from its view's current image position, size and rotation;
            // Sticker() scales then rotates the bitmap, and it is drawn with its top-left at the
            // view's image X and Y.
            if (viewsList.size() != 0) {
                for (int i = 0; i < viewsList.size(); i++) {
                    AFPSingleFingerView sfv = viewsList.get(i).singlefview;
                    int x = (int) sfv.getImageX();
                    int y = (int) sfv.getImageY();
                    int width = sfv.getImageWidth();
                    int height = sfv.getImageHeight();
                    int rotation = (int) sfv.getRotation();
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) sfv.getBitmapDrawable();
                    if (bitmapDrawable.getBitmap() != null) {
                        Bitmap bmp = bitmapDrawable.getBitmap();
                        Bitmap rotate = Sticker(bmp, rotation, width, height);
                        canvas.drawBitmap(rotate, x, y, null);
                    }
                }
            }
        } else {
            // Without a frame only the centred photo is drawn, so stickers are not added in this
            // branch.
            Bitmap resizedPhoto = AFPBitmapCompression.getResizedBitmap(AFPUtils.bitmap);
            int x = canvas.getWidth() / 2 - resizedPhoto.getWidth() / 2;
            int y = canvas.getHeight() / 2 - resizedPhoto.getHeight() / 2;
            canvas.drawBitmap(resizedPhoto, x, y, null);
        }

        return overlay;
    }

    /**** Create Bitmap with Stickers ****/
    private Bitmap createScaledImage_Sticker(boolean isframe, boolean isfilter) {
        // Same white square and centred photo as createScaledImage without a frame, followed by
        // every sticker in viewsList; both flags are ignored. ProcessImage_AddSticker uses it when
        // stickers are placed but no frame is chosen.
        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.WHITE);

        int screenwidth = AFPUtils.getScreenWidth();
        Bitmap overlay = Bitmap.createBitmap(screenwidth, screenwidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawRect(0, 0, screenwidth, screenwidth, colorPaint);

        Bitmap resizedPhoto = AFPBitmapCompression.getResizedBitmap(AFPUtils.bitmap);
        int x = canvas.getWidth() / 2 - resizedPhoto.getWidth() / 2;
        int y = canvas.getHeight() / 2 - resizedPhoto.getHeight() / 2;
        canvas.drawBitmap(resizedPhoto, x, y, null);

        if (viewsList.size() != 0) {
            for (int i = 0; i < viewsList.size(); i++) {
                AFPSingleFingerView sfv = viewsList.get(i).singlefview;
                int x1 = (int) sfv.getImageX();
                int y1 = (int) sfv.getImageY();
                int width = sfv.getImageWidth();
                int height = sfv.getImageHeight();
                int rotation = (int) sfv.getRotation();
                BitmapDrawable bitmapDrawable = (BitmapDrawable) sfv.getBitmapDrawable();
                if (bitmapDrawable.getBitmap() != null) {
                    Bitmap bmp = bitmapDrawable.getBitmap();
                    Bitmap rotate = Sticker(bmp, rotation, width, height);
                    canvas.drawBitmap(rotate, x1, y1, null);
                }
            }
        }
        return overlay;
    }

    /**** Set Offline Frame ****/
    private void setOfflineFrame() {
        // Shows the frame at AFPUtils.framePostion as a local file and fits the preview photo into
        // the window given by its dimen.txt. View updates go through runOnUiThread so the method
        // can be called from any thread; on the UI thread they run immediately.
        AFPHsItem item = list.get(AFPUtils.framePostion);
        final String path = item.path.replace("file://", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                slide_frame.setImageBitmap(AFPBitmapCompression.decodeSampledBitmapFromLocal(mContext, path, AFPUtils.width, AFPUtils.width));
            }
        });
        File frameFile = new File(item.path);
        File parent = frameFile.getParentFile();
        String textFilePath = parent.getPath() + "/dimen.txt";
        textFilePath = textFilePath.replace("file:", "");


        AFPFramePointSet fps = new AFPFramePointSet();
        fps.left = 0;
        fps.top = 0;
        fps.width = AFPUtils.width;
        // Defaults used when dimen.txt cannot be read: no margin and AFPUtils.width by
        // AFPUtils.height.
        fps.height = AFPUtils.height;

        mapFrame(fps.width, fps.height);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFilePath)));
            String line = br.readLine();

            int[] values = toIntArray(line);
            // Insets here are percentages of frameWidth, the preview width: with frameWidth 1047
            // and 10 20 10 20, left 104, top 209, right 104, bottom 209, width 1047-208=839 and
            // height 1047-418=629.
            fps.left = (frameWidth * values[0]) / 100;
            fps.top = (frameWidth * values[1]) / 100;
            int right = (frameWidth * values[2]) / 100;
            int bottom = (frameWidth * values[3]) / 100;
            fps.width = frameWidth - (fps.left + right);
            fps.height = frameWidth - (fps.top + bottom);

            br.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The preview photo is shrunk to the window and offset by the left and top margins inside
        // flPreview, so it shows through the frame's transparent area.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fps.width, fps.height);
        params.setMargins(fps.left, fps.top, 0, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivPreview.setLayoutParams(params);
                ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

    }

    /**** Set Offline Frame ****/
    private void setOfflineFrame(String destPath) {
        // Points the current frame item at frame.png inside the downloaded folder, marks it
        // available, shows it, and resets the preview photo to a full AFPUtils.width square with
        // no margin.
        String s = destPath.replace("/file:", "");
        String framePath = s + "/" + "frame.png";

        AFPHsItem item = list.get(AFPUtils.framePostion);
        item.isAvailable = true;
        item.path = framePath;

        slide_frame.setImageBitmap(AFPBitmapCompression.decodeSampledBitmapFromLocal(mContext, framePath, AFPUtils.width, AFPUtils.width));
        AFPFramePointSet fps = new AFPFramePointSet();
        fps.left = 0;
        fps.top = 0;
        fps.width = AFPUtils.width;
        fps.height = AFPUtils.width;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fps.width, fps.height);
        params.setMargins(fps.left, fps.top, 0, 0);
        ivPreview.setLayoutParams(params);
        ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**** Set Frame Coordinates ****/
    private AFPFramePointSet mapFrame(int swidth, int shieght) {
        AFPFramePointSet point = new AFPFramePointSet();
        switch (AFPUtils.framePostion) {
            case 0:
                // Example for frame 0 on a 1000x1000 area: left 300, top 190, right 220, bottom
                // 500, giving a 480 by 310 window.
                point.left = (swidth * 30) / 100;
                point.top = (shieght * 19) / 100;
                int right = (swidth * 22) / 100;
                int bottom = (shieght * 50) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 1:
                point.left = (swidth * 3) / 100;
                point.top = (shieght * 22) / 100;
                right = (swidth * 20) / 100;
                bottom = (shieght * 22) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 2:
                point.left = (swidth * 10) / 100;
                point.top = (shieght * 17) / 100;
                right = (swidth * 10) / 100;
                bottom = (shieght * 25) / 100;

                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 3:
                point.left = (swidth * 2) / 100;
                point.top = (shieght * 12) / 100;
                right = (swidth * 2) / 100;
                bottom = (shieght * 15) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 4:
                point.left = (swidth * 20) / 100;
                right = (swidth * 5) / 100;
                point.top = (shieght * 30) / 100;
                bottom = (shieght * 28) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 5:
                point.left = (swidth * 16) / 100;
                right = (swidth * 16) / 100;
                point.top = (shieght * 13) / 100;
                bottom = (shieght * 41) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 6:
                point.left = (swidth * 3) / 100;
                point.top = (shieght * 22) / 100;
                right = (swidth * 3) / 100;
                bottom = (shieght * 13) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 7:
                point.left = (swidth * 1) / 100;
                point.top = (shieght * 1) / 100;
                right = (swidth * 1) / 100;
                bottom = (shieght * 1) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 8:
                point.left = 0;
                point.top = (shieght * 10) / 100;
                right = 0;
                bottom = (shieght * 10) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 9:
                point.left = (swidth * 20) / 100;
                point.top = (shieght * 25) / 100;
                right = (swidth * 17) / 100;
                bottom = (shieght * 38) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 10:
                point.left = (swidth * 20) / 100;
                point.top = (shieght * 11) / 100;
                right = (swidth * 11) / 100;
                bottom = (shieght * 47) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 11:
                point.left = (swidth * 2) / 100;
                point.top = (shieght * 13) / 100;
                right = 0;
                bottom = (shieght * 23) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 12:
                point.left = (swidth * 8) / 100;
                point.top = (shieght * 28) / 100;
                right = (swidth * 8) / 100;
                bottom = (shieght * 20) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 13:
                point.left = (swidth * 10) / 100;
                point.top = (shieght * 13) / 100;
                right = (swidth * 10) / 100;
                bottom = (shieght * 13) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 14:
                point.left = (swidth * 10) / 100;
                point.top = (shieght * 10) / 100;
                right = (swidth * 10) / 100;
                bottom = (shieght * 13) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 15:
                point.left = (swidth * 25) / 100;
                point.top = (shieght * 12) / 100;
                right = (swidth * 7) / 100;
                bottom = (shieght * 11) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 16:
                point.left = (swidth * 9) / 100;
                point.top = (shieght * 14) / 100;
                right = (swidth * 9) / 100;
                bottom = (shieght * 14) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 17:
                point.left = (swidth * 10) / 100;
                point.top = (shieght * 14) / 100;
                right = (swidth * 10) / 100;
                bottom = (shieght * 14) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 18:
                point.top = (shieght * 20) / 100;
                point.left = (swidth * 4) / 100;
                right = (swidth * 4) / 100;
                bottom = (shieght * 14) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 19:
                point.top = (shieght * 23) / 100;
                point.left = (swidth * 3) / 100;
                right = (swidth * 3) / 100;
                bottom = (shieght * 27) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 20:
                point.top = (shieght * 14) / 100;
                point.left = (swidth * 4) / 100;
                right = (swidth * 15) / 100;
                bottom = (shieght * 22) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 21:
                point.top = (shieght * 26) / 100;
                point.left = (swidth * 9) / 100;
                right = (swidth * 22) / 100;
                bottom = (shieght * 16) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 22:
                point.top = (shieght * 23) / 100;
                point.left = (swidth * 10) / 100;
                right = (swidth * 10) / 100;
                bottom = (shieght * 23) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 23:
                point.top = (shieght * 21) / 100;
                point.left = (swidth * 7) / 100;
                right = (swidth * 6) / 100;
                bottom = (shieght * 43) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 24:
                point.top = (shieght * 24) / 100;
                point.left = (swidth * 14) / 100;
                right = (swidth * 22) / 100;
                bottom = (shieght * 40) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 25:
                point.top = (shieght * 2) / 100;
                point.left = (swidth * 2) / 100;
                right = (swidth * 2) / 100;
                bottom = (shieght * 28) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            case 26:
                point.top = (shieght * 8) / 100;
                point.left = (swidth * 8) / 100;
                right = (swidth * 5) / 100;
                bottom = (shieght * 26) / 100;
                point.width = swidth - (point.left + right);
                point.height = shieght - (point.top + bottom);
                break;
            // Positions beyond the built-in frames, such as downloaded ones appended after them,
            // get null.
            default:
                point = null;
                break;
        }
        return point;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, loads an interstitial ad, takes the scaletype extra so it can be
        // passed back on exit, and loads the slides from tmp.
        super.onCreate(savedInstanceState);
        // Keeps the display on while editing or rendering; onDestroy clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.afpactivity_create_movie);

        entryInterstitialAd = new InterstitialAd(this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        if (getIntent() != null && getIntent().getExtras() != null) {
            scaletype = getIntent().getStringExtra("scaletype");
        }

        // Later frame and bitmap sizing reads AFPUtils.width, so it is set to the screen width
        // before anything else uses it.
        AFPUtils.width = AFPUtils.getScreenWidth();
        mContext = this;
        initImageLoader();
        // viewsList is static, so stickers from an earlier instance of this screen would otherwise
        // still be drawn and rendered.
        viewsList.clear();
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        FindByID();

        folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // The first photo is shown right away; if it is absent the preview stays empty until
        // playback sets a bitmap.
        File firstSlide = new File(folderPath + "/tmp/frame_00001.jpg");
        if (firstSlide.exists()) {
            ivPreview.setImageBitmap(BitmapFactory.decodeFile(firstSlide.getAbsolutePath()));
        }
        // frameWidth subtracts 15/480 of the screen width: on a 1080 screen 1080*15/480 = 33 after
        // integer division, so frameWidth is 1047.
        frameWidth = AFPUtils.width - ((AFPUtils.width * 15) / 480);


        if (slideBitmaps != null) {
            if (slideBitmaps.size() > 0) {
                slideBitmaps.clear();
            }
        } else {
            slideBitmaps = new ArrayList<>();
        }
        getSelectionListtoDisplay();
        // The slide count is taken after getSelectionListtoDisplay so it reflects the decoded
        // bitmaps.
        noofslide = slideBitmaps.size();

        // The duration tab highlights itself, swaps the strip for the duration panel and shows the
        // interstitial if one is ready.
        ivBtnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                imgbtn_birthdayframe.setBackgroundResource(R.drawable.afpframeunpress);
                ivBtnAddMusic.setBackgroundResource(R.drawable.afpmusicunpress);
                ivBtnTime.setBackgroundResource(R.drawable.afpdurationpresed);
                l2_visible.setVisibility(View.GONE);
                l3_visible.setVisibility(View.VISIBLE);

                if (entryInterstitialAd.isLoaded()) {
                    entryInterstitialAd.show();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (folderPath == null || folderPath.equals("")) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        if (pd == null) {
            if (slideBitmaps != null) {
                if (slideBitmaps.size() <= 0) {
                    getSelectionListtoDisplay();
                }
            }
        }
    }

    /**
     * Binds the views and wires their listeners; it must run after setContentView, and before
     * anything touches these fields.
     */
    private void FindByID() {
        l1_visible = (LinearLayout) findViewById(R.id.l1_visible);
        l2_visible = (LinearLayout) findViewById(R.id.l2_visible);
        l3_visible = (LinearLayout) findViewById(R.id.l3_visible);
        durationSeekBar = (AFPBubbleSeekBar) findViewById(R.id.duration_seek);
        durationSeekBar.setOnProgressChangedListener(new AFPBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                // The slider's integer value becomes the seconds-per-slide text, so progress 3
                // makes each slide stay 3000 ms in animate and sets the render input rate to 1/3.
                userSec = "" + progress;
            }

            @Override
            public void getProgressOnActionUp(int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(int progress, float progressFloat) {

            }


        });


        lnr_sticker = (LinearLayout) findViewById(R.id.lnr_sticker);
        sticker_list = (HorizontalScrollView) findViewById(R.id.sticker_list);


        ivBtnTime = (ImageView) findViewById(R.id.imgbtn_time);

        imgbtn_birthdayframe = (ImageView) findViewById(R.id.imgbtn_birthdayframe);
        imgbtn_birthdayframe.setOnClickListener(ClickBirthdayFrame);
        none = (ImageView) findViewById(R.id.none);
        none.setOnClickListener(onclickFrameCancel);

        imgbtn_birthdaysticker = (ImageButton) findViewById(R.id.imgbtn_birthdaysticker);
        // Sticker tab: shows the strip panel and loads the category thumbnails from the sticker
        // asset folder.
        imgbtn_birthdaysticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                l2_visible.setVisibility(View.VISIBLE);
                l3_visible.setVisibility(View.GONE);
                frames_sticker = new addFrame_Sticker();
                frames_sticker.execute();
            }
        });
        btnbirthday_back = (ImageButton) findViewById(R.id.btnbirthday_back);
        btnbirthday_back.setOnClickListener(ClickBirthdayBack);
        btnmore_birthdaysticker = (ImageButton) findViewById(R.id.btnmore_birthdaysticker);
        btnmore = (ImageButton) findViewById(R.id.btnmore);
        btnmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivityForResult(new Intent(AFPVideoMakerActivity.this, AFPOnlineListThemeActivity.class), RESULT_FROM_DOWNLOAD_THEME);
            }
        });
        ivBtnCleraFilter = (ImageButton) findViewById(R.id.ivBtnCleraFilter);
        hsFilterList = (HorizontalScrollView) findViewById(R.id.hsFilterList);
        lnr_birthdayicon = (LinearLayout) findViewById(R.id.lnr_birthdayicon);
        flPreview = (FrameLayout) findViewById(R.id.flPreview);
        slide_frame = (ImageView) findViewById(R.id.slide_frame);

        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.create_movie_title));
        ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);
        ivBtnNext = (ImageButton) findViewById(R.id.ivBtnNext);
        ivBtnNext.setOnClickListener(onclickNext);


        // Runs once after the first layout to make flPreview square by setting its height to its
        // width, then unregisters itself so the resize does not trigger it again.
        ViewTreeObserver observer = flPreview.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Log.e("", "width == " + flPreview.getWidth());
                flPreview.getLayoutParams().height = flPreview.getWidth();
                flPreview.requestLayout();
                flPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        ivPreview = (ImageView) findViewById(R.id.ivPreview);
        ivBtnPreview = (ImageButton) findViewById(R.id.ivBtnPreview);
        ivBtnPreview.setOnClickListener(onclickPreview);
        tvNoofSlide = (AFPCustomTextView) findViewById(R.id.tvNoofSlide);
        tvSlideDuration = (AFPCustomTextView) findViewById(R.id.tvSlideDuration);

        ivBtnAddMusic = (ImageView) findViewById(R.id.ivBtnAddMusic);

        ivBtnAddMusic.setOnClickListener(onclickAddMusic);

        ivBtnMusicPlay = (ImageButton) findViewById(R.id.ivBtnPlayVideo);
        ivBtnMusicPlay.setOnClickListener(onclickPreview);

        videoSliceSeekBar = (AFPVideoSliceSeekBar) findViewById(R.id.seek_bar);
        tvSeekLeft = (AFPCustomTextView) findViewById(R.id.tvSeekLeft);
        tvSeekRight = (AFPCustomTextView) findViewById(R.id.tvSeekRight);

        // Tapping the preview toggles playback: a running slideshow is stopped by animate with
        // index -1 and music is paused back at the left trim point; otherwise the show starts from
        // the slide after lastImageIndex.
        flPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isPlay) {
                    lastImageIndex = -1;
                    animate(ivPreview, lastImageIndex, false);
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                    isPlay = false;
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                            videoSliceSeekBar.setSliceBlocked(false);
                            videoSliceSeekBar.removeVideoStatusThumb();
                        }
                    }
                } else {
                    animate(ivPreview, lastImageIndex + 1, false);
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_pause);
                    isPlay = true;
                }
                // With music loaded this second block syncs the player: stopping also cancels
                // seekrunnable, while starting seeks to the left trim point, begins the 100 ms
                // label updates and calls animate again, which replaces the animation just set on
                // the same slide.
                if (mPlayer != null) {
                    if (!isPlay) {
                        mPlayer.pause();
                        ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                        handler.removeCallbacks(seekrunnable);
                        videoSliceSeekBar.setSliceBlocked(false);
                        videoSliceSeekBar.removeVideoStatusThumb();

                    } else {
                        mPlayer.start();
                        handler.postDelayed(seekrunnable, 100);
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                        tvSeekLeft.setText("" + videoSliceSeekBar.getLeftProgress());

                        animate(ivPreview, lastImageIndex + 1, false);
                        ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_pause);
                        videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
                        videoSliceSeekBar.setLeftProgress(mPlayer.getCurrentPosition());

                        videoStateObserver.startVideoProgressObserving();
                    }
                }
            }
        });
    }

    /**
     * Decodes every tmp photo except frame_00000.jpg into slideBitmaps in name order, downsampled
     * to fit the screen. Any exception ends the loading silently and keeps the bitmaps decoded so
     * far.
     */
    private void getSelectionListtoDisplay() {
        try {
            int screenheight = AFPUtils.getScreenHeight();
            int screenwidth = AFPUtils.getScreenWidth();

            String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            if (slideBitmaps != null) {
                if (slideBitmaps.size() > 0)
                    slideBitmaps.clear();
            }
            File appimages = new File(tmppath);
            if (appimages.exists()) {
                File[] files = appimages.listFiles(new MyFileNameFilter());
                if (files != null) {
                    Arrays.sort(files);
                    int fileslength = files.length;
                    if (fileslength > 0) {
                        for (int i = 0; i < fileslength; i++) {
                            if (!files[i].getName().equals("frame_00000.jpg")) {
                                // First pass reads only the image bounds so the sample size can be
                                // chosen before any pixels are decoded.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(files[i].getAbsolutePath(), options);

                                options.inSampleSize = calculateInSampleSize(options, screenwidth, screenheight);
                                options.inJustDecodeBounds = false;


                                slideBitmaps.add(BitmapFactory.decodeFile(files[i].getAbsolutePath(), options));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays one slide and chains to the next: the bitmap appears at once, a 1 ms fade-out starts
     * after userSec seconds, and its end callback calls animate with the next index. Stop paths
     * call it with imageIndex equal to lastImageIndex (-1), which shows slide 0 and ends without
     * chaining.
     */
    private void animate(final ImageView imageView, final int imageIndex, final boolean forever) {
        int fadeInDuration = 0; // Configure time values here
        // Fade-in takes 0 ms, so the slide is fully visible at once, and the fade-out starts after
        // userSec*1000 ms: with userSec 2 each slide holds for about 2 seconds.
        int timeBetween = Integer.parseInt(userSec) * 1000;
        int fadeOutDuration = 1;
        imageView.setVisibility(View.INVISIBLE);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
        // Normal advance shows slideBitmaps at imageIndex; when imageIndex equals lastImageIndex,
        // the stop case, it shows the following slide instead, so -1 shows slide 0.
        if (lastImageIndex != imageIndex) {
            if (slideBitmaps.size() > 0) {
                imageView.setImageBitmap(slideBitmaps.get(imageIndex));
            }
        } else {
            if (slideBitmaps.size() > 0) {
                imageView.setImageBitmap(slideBitmaps.get(imageIndex + 1));
            }
        }
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(fadeInDuration + timeBetween);
        fadeOut.setDuration(fadeOutDuration);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        // Runs the set twice before onAnimationEnd fires, so each slide lasts about two rounds of
        // the hold time.
        animation.setRepeatCount(1);
        imageView.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Example with 3 slides: start at 0, then the end callback sets last to 0 and
                // animates 1, then last 1 and animates 2; at 2, size-1 > 2 fails, so music pauses
                // at the trim point, lastImageIndex returns to -1 and slide 0 is shown again.
                if (lastImageIndex != imageIndex) {
                    if (slideBitmaps != null && slideBitmaps.size() - 1 > imageIndex) {

                        lastImageIndex = imageIndex;
                        animate(imageView, imageIndex + 1, forever);//Calls itself until it gets to the end of the array

                    } else {
                        // With forever true the show restarts from slide 0; every caller here
                        // passes false.
                        if (forever) {
                            animate(imageView, 0, forever);//Calls itself to start the animation all over again in a loop if forever = true
                        }
                        if (mPlayer != null) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.pause();
                                mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                            }
                        }
                        lastImageIndex = -1;
                        isPlay = false;
                        ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);

                        ivPreview.setVisibility(View.VISIBLE);

                        if (slideBitmaps != null) {
                            if (slideBitmaps.size() > 0)
                                ivPreview.setImageBitmap(slideBitmaps.get(0));
                        }
                        ivPreview.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Stop case: the preview is made visible again on the slide after
                    // lastImageIndex, which is slide 0 once callers have reset it to -1.
                    ivPreview.setVisibility(View.VISIBLE);
                    if (slideBitmaps != null) {
                        if (slideBitmaps.size() > 0)
                            ivPreview.setImageBitmap(slideBitmaps.get(lastImageIndex + 1));
                    }
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds: 125000 ms is 2 minutes and 125-120
     * = 5 seconds, so 02:05.
     */
    private String formatTimeUnit(long millis) throws ParseException {
        String formatted = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

        return formatted;
    }

    @Override
    public void onBackPressed() {
        if (isPlay) {
            lastImageIndex = -1;
            animate(ivPreview, lastImageIndex, false);
            isPlay = false;
        }
        if (backPage == 99) {
            if (mPlayer != null) {
                ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            removeFrameImageNoCrop(folderPath);

            Intent in = new Intent(AFPVideoMakerActivity.this, AFPSelectImageActivity.class);
            in.putExtra("scaletype", scaletype);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        } else {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                }
            }
            backPage = 99;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_FROM_MUSIC:
                    l1_visible.setVisibility(View.VISIBLE);

                    // The previous player is released before a new one is built from the returned
                    // audiopath extra; prepare() runs synchronously, and its failures are only
                    // logged.
                    audioPath = data.getStringExtra("audiopath");
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                    mPlayer = new MediaPlayer();
                    try {
                        mPlayer.setDataSource(audioPath);
                        mPlayer.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Trim bar callback: moving the left thumb (selected thumb 1) seeks
                            // the music there and stops any running preview, and both thumbs then
                            // update videoPlayerState and the mm:ss labels.
                            videoSliceSeekBar.setSeekBarChangeListener(new AFPVideoSliceSeekBar.SeekBarChangeListener() {
                                @Override
                                public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                                    if (videoSliceSeekBar.getSelectedThumb() == 1) {
                                        if (mPlayer != null) {
                                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                                        }
                                        if (isPlay) {
                                            lastImageIndex = -1;
                                            animate(ivPreview, lastImageIndex, false);
                                            isPlay = false;
                                        }
                                        if (mPlayer != null) {
                                            if (mPlayer.isPlaying()) {
                                                mPlayer.pause();
                                                ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                                                videoSliceSeekBar.setSliceBlocked(false);
                                                videoSliceSeekBar.removeVideoStatusThumb();
                                                mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                                            }
                                        }
                                    }
                                    videoPlayerState.setStart(leftThumb);
                                    videoPlayerState.setStop(rightThumb);
                                    try {
                                        tvSeekLeft.setText("" + formatTimeUnit(leftThumb));
                                        tvSeekRight.setText("" + formatTimeUnit(rightThumb));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The trim range spans the whole track, from 0 to the player's
                            // duration in milliseconds.
                            videoSliceSeekBar.setMaxValue(mp.getDuration());
                            videoSliceSeekBar.setLeftProgress(0);
                            videoSliceSeekBar.setRightProgress(mp.getDuration());
                        }
                    });

                    // At the end of the track the player is rewound to the left trim point and the
                    // status thumb is cleared so the next start plays the trimmed part.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                            videoSliceSeekBar.setSliceBlocked(false);
                            videoSliceSeekBar.removeVideoStatusThumb();

                            ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                        }
                    });
                    try {
                        tvSeekRight.setText("" + formatTimeUnit(mPlayer.getDuration()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The music flag makes ProcessVideoAsync build the command with the audio
                    // input and the trim offset.
                    AFPPreferenceManager.setisMusic(true);
                    break;

                case RESULT_FROM_DOWNLOAD_THEME:
                    // isResult is set before the reload so the finished task selects the last
                    // listed frame.
                    isResult = true;
                    framesHsTask = new addFrameThumbToHs();
                    framesHsTask.execute();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player so its native resources are freed when the screen goes away.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request, and never
     * returns less than 2. For an 8000x6000 photo on a 1080x1920 screen: halves 4000 and 3000; at
     * 2 they give 2000 > 1920 and 1500 > 1080, so 4; at 4 they give 1000, so 4 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**** Get Frames File List ****/
    private void getFileList() {
        // Lists the tmp photos in name order, skipping frame_00000.jpg, the same selection
        // getSelectionListtoDisplay decodes for the preview.
        fileList = new ArrayList<>();
        String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
        File appimages = new File(tmppath);
        if (appimages.exists()) {
            File[] files = appimages.listFiles(new MyFileNameFilter());
            if (files != null) {
                Arrays.sort(files);
                int fileslength = files.length;
                if (fileslength > 0) {
                    for (int i = 0; i < fileslength; i++) {
                        if (!files[i].getName().equals("frame_00000.jpg")) {
                            fileList.add(files[i].getAbsolutePath());
                        }
                    }
                }
            }
        }
    }


    /**
     * Deletes every file in tmp whose name starts with the given prefix.
     */
    private void deleteCoverImage(String name) {
        String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
        File file = new File(tmppath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(name)) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Renders each tmp photo with the placed stickers and no frame into temp, then calls
     * processVideoCreate on the UI thread. The shared AFPUtils.bitmap carries each decoded photo
     * into createScaledImage_Sticker and the result into saveImage.
     */
    private class ProcessImage_AddSticker extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            getFileList(tmppath);

            int length = fileList.size();
            int screenwidth = AFPUtils.getScreenWidth();
            for (int i = 0; i < length; i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileList.get(i), options);
                // Decodes each photo near screen width, so the centred photo fits the square
                // canvas.
                options.inSampleSize = AFPBitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
                options.inJustDecodeBounds = false;
                AFPUtils.bitmap = BitmapFactory.decodeFile(fileList.get(i), options);


                AFPUtils.bitmap = createScaledImage_Sticker(false, false);


                // The photo at list index i is saved as frame_ with index i, so output names
                // follow the sorted order of the inputs.
                saveImage(i, true);
            }

            // Renders the first listed photo again and writes index 0 once more; fileList.get(0)
            // requires at least one listed photo, and an empty list throws inside the task.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileList.get(0), options);
            options.inSampleSize = AFPBitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
            options.inJustDecodeBounds = false;
            AFPUtils.bitmap = BitmapFactory.decodeFile(fileList.get(0), options);
            AFPUtils.bitmap = createScaledImage_Sticker(false, false);

            saveImage(0, true);


            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            processVideoCreate(storyname);
            Log.e("", "== onprocess image add frame ==");
        }
    }

    /**
     * Like ProcessImage_AddSticker but composes through createScaledImage, adding the selected
     * frame overlay and the stickers whenever AFPUtils.framePostion is set.
     */
    class ProcessImage extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The list is rebuilt from tmp only when selectedFrame is set; otherwise the fileList
            // already held is used.
            if (selectedFrame > -1) {
                String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
                getFileList(tmppath);
            }

            int length = fileList.size();
            int screenwidth = AFPUtils.getScreenWidth();
            for (int i = 0; i < length; i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileList.get(i), options);
                options.inSampleSize = AFPBitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
                options.inJustDecodeBounds = false;
                AFPUtils.bitmap = BitmapFactory.decodeFile(fileList.get(i), options);

                //****** Apply Frame *****//
                if (AFPUtils.framePostion > -1) {
                    AFPUtils.bitmap = createScaledImage(true, false);
                } else {
                    AFPUtils.bitmap = createScaledImage(false, false);
                }

                saveImage(i, true);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileList.get(0), options);
            options.inSampleSize = AFPBitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
            options.inJustDecodeBounds = false;
            AFPUtils.bitmap = BitmapFactory.decodeFile(fileList.get(0), options);
            if (AFPUtils.framePostion > -1) {
                AFPUtils.bitmap = createScaledImage(true, false);
            } else {
                AFPUtils.bitmap = createScaledImage(false, false);
            }
            saveImage(0, true);

            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            processVideoCreate(storyname);
        }
    }

    /**
     * Deletes every .jpg and .png directly inside the folder; subfolders and other files are kept.
     */
    private void removeFrameImage(String path) {
        File appimages = new File(path);
        if (appimages.exists()) {
            File[] files = appimages.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
        }
    }

    /**
     * Same as removeFrameImage but keeps images whose names start with crop, so they survive
     * leaving this screen.
     */
    private void removeFrameImageNoCrop(String path) {
        File appimages = new File(path);
        if (appimages.exists()) {
            File[] files = appimages.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        if (!f.getName().startsWith("crop")) {
                            f.delete();
                        }
                    }
                }
        }
    }

    /**
     * Handler that coalesces progress-observing requests: startVideoProgressObserving queues one
     * empty message unless one is already pending, and handling it clears the flag so the next
     * call can queue again.
     */
    @SuppressLint("HandlerLeak")
    private class StateObserver extends Handler {

        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;
        }
    }

    private StateObserver videoStateObserver = new StateObserver();

    /**
     * Dialog asking for a per-slide time; on save a value from 1 to 100 is written to tvSlideCount
     * and the slide and total-duration labels are recomputed.
     */
    private void openSlideTime() {
        final Dialog dialog = new Dialog(mContext, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.afpdialog_get_slide_time);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        // Screens 720 px or wider get a fixed 320 dp dialog; narrower ones use the full width with
        // an 8 dp horizontal margin.
        if (AFPUtils.getScreenWidth() >= 720)
            lp.width = AFPUtils.dpToPx(320);
        else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AFPUtils.dpToPx(8);
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final EditText time = (EditText) dialog.findViewById(R.id.edtTime);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        String filefolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
        ImageView ivStory = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        try {
            File file = new File(filefolder, "frame_00001.jpg");
            if (!file.exists()) {
                // Without the first tmp photo the screen is left through onBackPressed; the code
                // still goes on to try the thumbnail.
                onBackPressed();
            }
            ivStory.setImageBitmap(BitmapFactory.decodeFile(filefolder + "/frame_00001.jpg"));
        } catch (Exception e) {
        }

        AFPCustomTextView tvCancel = (AFPCustomTextView) dialog.findViewById(R.id.tvCancel);
        AFPCustomTextView tvSave = (AFPCustomTextView) dialog.findViewById(R.id.tvSave);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (time.getText().length() == 0) {
                    Toast.makeText(mContext, "Please enter slide time.", Toast.LENGTH_SHORT).show();
                } else {
                    int times = Integer.parseInt(time.getText() + "");
                    // Totals are seconds per slide times slide count: 5 seconds with 12 slides
                    // shows 12 Slides, 60 Seconds and 60 Sec.
                    if (times > 0 && times <= 100) {
                        tvSlideCount.setText(time.getText());
                        if (slideBitmaps != null) {
                            int noofslide = slideBitmaps.size();
                            int duration = Integer.parseInt(tvSlideCount.getText().toString());
                            tvNoofSlide.setText(noofslide + " Slides");
                            tvSlideDuration.setText((duration * noofslide) + " Seconds");
                            tvSlideCountDesc.setText((duration * noofslide) + " Sec");
                        }
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Slide time should be between 1 and 100.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Starts the final render: shows a non-cancelable progress dialog, releases the music player,
     * fixes the output file in the current folderPath, frees the preview bitmaps, and then points
     * folderPath at the folder holding the images to encode before starting ProcessVideoAsync.
     */
    private void processVideoCreate(String storyname) {
        pd = new ProgressDialog(mContext, R.style.AppDialogTheme);
        pd.setMessage("Creating your Love Movie.. ");
        pd.setCancelable(false);
        pd.show();

        if (mPlayer != null) {
            // Only the duration is kept; the player is released so the audio file is read only by
            // the encoder.
            mDuration = mPlayer.getDuration();
            mPlayer.release();
            mPlayer = null;
        }

        outputPath = folderPath;
        File file = new File(outputPath);
        if (!file.exists())
            file.mkdirs();

        // The movie is named after the story in the folder that openStoryNameDialog checked, so a
        // story My Trip becomes My Trip.mp4.
        outputPath = file.getAbsolutePath() + "/" + storyname + ".mp4";

        length = 0;
        processCnt = 0;
        i = 1;
        // Bitmaps held for the preview are dropped to free memory; only when none are held is the
        // tmp list rebuilt instead.
        if (slideBitmaps != null && slideBitmaps.size() > 0) {
            slideBitmaps.clear();
            slideBitmaps = null;
        } else {
            getFileList();
            length = fileList.size();
        }

        // Composed images live in temp whenever a frame or stickers were applied; plain photos are
        // encoded straight from tmp.
        if (AFPUtils.framePostion != -1) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/temp";
        } else {
            if (viewsList.size() != 0) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/temp";
            } else {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            }
        }

        new ProcessVideoAsync().execute();
    }

    /**
     * Dialog that asks for the movie name, defaulting to the app folder name plus the current
     * time, and starts rendering once the name is non-empty and no movie with that name exists.
     */
    private void openStoryNameDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.afpdialog_story_caption);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        if (AFPUtils.getScreenWidth() >= 720)
            lp.width = AFPUtils.dpToPx(320);
        else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AFPUtils.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final EditText edName = (EditText) dialog.findViewById(R.id.edStoryName);

        long timeInMillis = System.currentTimeMillis();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timeInMillis);
        // Time format with spaces instead of colons, giving something like Dec 24 2020 18 30 05
        // that can be used in a file name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH mm ss");
        String formattedDate = dateFormat.format(cal1.getTime());
        edName.setText(getString(R.string.app_folder_name) + " " + formattedDate);
        edName.selectAll();
        edName.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        String filefolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
        ImageView ivStory = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        try {
            File file = new File(filefolder, "frame_00001.jpg");
            if (!file.exists()) {
                onBackPressed();
            }
            ivStory.setImageBitmap(BitmapFactory.decodeFile(filefolder + "/frame_00001.jpg"));
        } catch (Exception e) {
        }

        AFPCustomTextView tvCancel = (AFPCustomTextView) dialog.findViewById(R.id.tvCancel);
        AFPCustomTextView tvSave = (AFPCustomTextView) dialog.findViewById(R.id.tvSave);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isContinue = true;
                storyname = "" + edName.getText();
                if (storyname.equals("")) {
                    Toast.makeText(mContext, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    edName.setFocusable(true);
                    edName.setSelected(true);
                    isContinue = false;
                } else {
                    // The duplicate check looks in folderPath, the folder processVideoCreate later
                    // writes the movie to.
                    File file = new File(folderPath);
                    File movieFile = new File(file, storyname + ".mp4");
                    if (movieFile.exists()) {
                        Toast.makeText(mContext, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                        edName.setFocusable(true);
                        edName.setSelected(true);
                        isContinue = false;
                    }
                }

                if (isContinue) {
                    dialog.dismiss();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    // Chooses the path: a selected frame composes through ProcessImage, stickers
                    // alone through ProcessImage_AddSticker, and plain photos go straight to
                    // processVideoCreate; both tasks call processVideoCreate when done.
                    if (AFPUtils.framePostion != -1) {
                        Log.e("", " === process image ===");
                        new ProcessImage().execute();
                    } else {
                        if (viewsList.size() != 0) {
                            Log.e("", " === video create ===");
                            new ProcessImage_AddSticker().execute();

                        } else {
                            processVideoCreate(storyname);
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds an ffmpeg-style argument list and runs it through FFmpegcmd.ecchristmas in the
     * background, then cleans up the image folder, registers the movie with the media scanner and
     * schedules the jump to the player screen.
     */
    private class ProcessVideoAsync extends AsyncTask<Void, Void, Boolean> {
        String args[] = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (AFPPreferenceManager.getisMusic()) {
                // With music: images are read at one every userSec seconds, the audio input starts
                // at the offset shown in tvSeekLeft, the first video and audio streams are mapped,
                // and -shortest ends the file with the shorter stream. With userSec 3 and 10
                // images the video part lasts 30 seconds.
                args = new String[]{"ve", "-y", "-r", "1/" + userSec, "-i", folderPath + "/frame_%5d.jpg", "-ss", "" + tvSeekLeft.getText().toString(), "-i", audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "mpeg4", "-acodec", "aac", "-r", "2", "-pix_fmt", "yuv420p", "-strict", "experimental", "-shortest", "-preset", "ultrafast", outputPath};

            } else {
                // Without music only the image sequence is encoded, still at one image every
                // userSec seconds and written out at 2 frames per second.
                args = new String[]{"ve", "-y", "-r", "1/" + userSec, "-i", folderPath + "/frame_%5d.jpg", "-vcodec", "mpeg4", "-r", "2", "-pix_fmt", "yuv420p", "-preset", "ultrafast", outputPath};

            }

            FFmpegcmd.ecchristmas(args);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Deletes the encoded images from the folder used as input once the command returns,
            // and also clears images in a temp subfolder of it.
            removeFrameImage(folderPath);
            AFPPreferenceManager.setCounter(0);
            MediaScannerConnection.scanFile(AFPVideoMakerActivity.this, new String[]{outputPath}, new String[]{"mp4"}, null);
            handler.postDelayed(runnable, 2000);
            removeFrameImage(folderPath + "/temp");

        }
    }

    /**
     * Runs 2 seconds after rendering: dismisses the progress dialog, opens the player screen with
     * the movie path, then ends the whole process with System.exit(0).
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
            handler.removeCallbacks(runnable);


            Intent in = new Intent(AFPVideoMakerActivity.this, AFPVideoViewActivity.class);
            in.putExtra("videourl", outputPath);
            in.putExtra("fromactivity", "vmaker");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            System.exit(0);
        }
    };

    View.OnClickListener onclickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Next button: stops the preview and pauses music, keeping its duration, before asking for the
     * movie name.
     */
    View.OnClickListener onclickNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
            }
            if (mPlayer != null) {
                mDuration = mPlayer.getDuration();
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }

            openStoryNameDialog();
        }
    };

    /**
     * Play button: toggles the slideshow and the music together; a player sitting at position 0 is
     * first moved to the left trim point so playback starts within the trimmed range.
     */
    View.OnClickListener onclickPreview = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                    if (lastImageIndex == -1) {
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                    }
                }
            }

            if (isPlay) {
                isPlay = false;
                // The toggle only acts when slides are loaded; with none, pressing play changes
                // nothing beyond the icon update above.
                if (slideBitmaps.size() > 0) {
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                    animate(ivPreview, lastImageIndex, false);
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                        }
                    }
                }
            } else {
                if (slideBitmaps.size() > 0) {
                    isPlay = true;
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_pause);
                    animate(ivPreview, lastImageIndex + 1, false);
                    if (mPlayer != null) {
                        if (mPlayer.getCurrentPosition() == 0) {
                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                        }
                        mPlayer.start();
                        videoSliceSeekBar.videoPlayingProgress(mPlayer.getCurrentPosition());
                        videoStateObserver.startVideoProgressObserving();
                    }
                }
            }
        }
    };

    /**
     * Any playing preview is stopped and the player released before the picker opens, since
     * onActivityResult creates a fresh player for the chosen track.
     */
    View.OnClickListener onclickAddMusic = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                isPlay = false;
            }
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }

            Intent intentmusic = new Intent(AFPVideoMakerActivity.this, AFPSelectMusicActivity.class);
            startActivityForResult(intentmusic, RESULT_FROM_MUSIC);
            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }
        }
    };

    /**
     * Toggles only the music, starting from the left trim point, after stopping any running
     * slideshow.
     */
    View.OnClickListener onclickMusicPlay = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                isPlay = false;
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                        videoSliceSeekBar.setSliceBlocked(false);
                        videoSliceSeekBar.removeVideoStatusThumb();
                    }
                }
            }
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                    videoSliceSeekBar.setSliceBlocked(false);
                    videoSliceSeekBar.removeVideoStatusThumb();
                } else {
                    mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                    mPlayer.start();
                    videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
                    videoStateObserver.startVideoProgressObserving();
                    ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_pause);
                }
            }
        }
    };

    /**
     * Removes the music: releases the player, hides the music view, shows the add button again and
     * clears the flag so the render command omits audio.
     */
    View.OnClickListener onclickMusicClear = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                isPlay = false;
            }
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mPlayer.release();
                mPlayer = null;
            }
            ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
            llMusicView.setVisibility(View.GONE);
            ivBtnAddMusic.setVisibility(View.VISIBLE);
            AFPPreferenceManager.setisMusic(false);
        }
    };

    /**
     * While music plays, shows its position in tvSeekLeft every 100 ms; once it is paused or
     * released the chain stops posting itself.
     */
    Runnable seekrunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    int curPos = mPlayer.getCurrentPosition();
                    try {
                        tvSeekLeft.setText("" + formatTimeUnit(curPos));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    handler.postDelayed(seekrunnable, 100);
                }
            }
        }
    };

    /**
     * Fills the strip with frame thumbnails: built-in frames from the frames asset folder first,
     * then one per subfolder of VideoFrame in the app's files directory, each expected to hold
     * frame.png. List building runs in the background; each view is posted to the UI thread.
     */
    private class addFrameThumbToHs extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lnr_sticker.getChildCount() > 0) {
                lnr_sticker.removeAllViews();
            }
            hsViewsList.clear();
            frameThumbs = new ArrayList<>();
            list.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            names = getNames("frames");

            for (String path : names) {
                list.add(new AFPHsItem("assets://" + path, path, true));
            }

            // Downloaded frames live in one subfolder each; the folder is created on first use so
            // listFiles has a directory to read.
            final File root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/VideoFrame");
            if (!root.exists()) {
                root.mkdirs();
            }

            final File[] localList = root.listFiles();
            for (File path : localList) {
                list.add(new AFPHsItem("file://" + path.getPath() + "/frame.png", path.getName(), true));
            }

            final int len = list.size();
            for (int listIdx = 0; listIdx < len; listIdx++) {
                // runOnUiThread posts the runnables in loop order, so frameThumbs and hsViewsList
                // end up in the same order as list.
                if (!framesHsTask.isCancelled()) {
                    final int pos = listIdx;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            // Thumbnails are sized from the none button plus 20 by 25 px, so they
                            // line up with it in the strip.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(none.getWidth() + 20, none.getHeight() + 25);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            layout.setPadding(5, 5, 5, 5);

                            View child = getLayoutInflater().inflate(R.layout.afplay_thumb, null);

                            final LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);
                            final ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);

                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);

                            iv.setLayoutParams(ivlp);

                            final AFPHsItem item = list.get(pos);
                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag("" + pos);
                            fl.setOnClickListener(onclickFrameApply);

                            frameThumbs.add(fl);

                            layout.addView(child);
                            lnr_sticker.addView(layout);

                            // The parent of the thumbnail image is stored so its background can be
                            // switched between pressed and normal when a frame is chosen.
                            hsViewsList.add((LinearLayout) iv.getParent());
                        }
                    });
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // After a download or a push-triggered open, the last listed frame, the last
            // downloaded folder when there is one, is selected and shown through setOfflineFrame.
            if (isResult || AFPUtils.isFromPush) {
                AFPUtils.framePostion = list.size() - 1;
                selectedFrame = AFPUtils.framePostion;
                setOfflineFrame();
                isResult = false;
                AFPUtils.isFromPush = false;
            }
        }
    }

    private addFrameThumbToHs framesHsTask;

    /**** Apply Frame on Images ****/
    View.OnClickListener onclickFrameApply = new View.OnClickListener() {

        // Applies the tapped frame: stops playback, highlights the chosen thumbnail, stores its
        // index in AFPUtils.framePostion and shows the overlay above the preview.
        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
            }
            if (mPlayer != null) {
                mDuration = mPlayer.getDuration();
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
            // The tapped view is matched by identity against frameThumbs, so its position there is
            // the frame index into list.
            for (int i = 0; i < frameThumbs.size(); i++) {
                if (arg0 == frameThumbs.get(i)) {
                    selectedFrame = i;
                    for (int j = 0; j < hsViewsList.size(); j++) {
                        if (j == selectedFrame) {
                            hsViewsList.get(j).setBackgroundResource(R.drawable.afpframepress);
                        } else {
                            hsViewsList.get(j).setBackgroundResource(R.drawable.afpframe_bg);
                        }
                    }

                    if (mPlayer != null) {
                        mPlayer.pause();
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());

                    }
                    lastImageIndex = -1;
                    isPlay = false;

                    AFPUtils.framePostion = i;
                    AFPHsItem item = list.get(i);
                    if (item.isAvailable) {
                        int layoutwidth = flPreview.getWidth();
                        int layoutheight = flPreview.getHeight();
                        // mapFrame's result does not change the outcome: both branches stretch the
                        // preview photo to fill flPreview.
                        AFPFramePointSet point = mapFrame(layoutwidth, layoutheight);
                        if (point == null) {
                            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            ivPreview.setLayoutParams(params);
                            ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            ivPreview.setLayoutParams(params);
                            ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        try {
                            slide_frame.setImageBitmap(AFPBitmapCompression.decodeSampledBitmapFromAssets(mContext, item.path.replace("assets://", ""),
                                    AFPUtils.width, AFPUtils.width));
                        } catch (IOException ee) {
                            setOfflineFrame();
                        }
                    }
                    return;
                }
            }
        }
    };

    /**
     * Scales the sticker to the given size with filtering, then rotates it by the angle in
     * degrees; createBitmap with a rotation matrix sizes the result to the rotated bounds, so a 45
     * degree sticker comes out larger than width by height.
     */
    public Bitmap Sticker(Bitmap bitmap, int angle, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    String scaletype = "";
    /**
     * Clears the frame overlay image without changing the frame selection.
     */
    View.OnClickListener ClickBirthdaySticker = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            slide_frame.setImageBitmap(null);
        }
    };


    /**
     * Fills the strip with sticker category thumbnails from the sticker asset folder; tapping one
     * opens that category through onClickSticker.
     */
    private class addFrame_Sticker extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lnr_sticker.getChildCount() > 0) {
                lnr_sticker.removeAllViews();
            }
            hsViews_sticker.clear();
            ivThumbSticker = new ArrayList<>();
            list_sticker.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            names = getNames("sticker");

            for (String path : names) {
                list_sticker.add(new AFPHsItem("assets://" + path, path, true));
            }

            final int len = list_sticker.size();
            for (int listIdx = 0; listIdx < len; listIdx++) {
                if (!frames_sticker.isCancelled()) {
                    final int pos = listIdx;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            // Sticker thumbnails are sized from the more-stickers button plus 20
                            // px in each direction.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btnmore_birthdaysticker.getWidth() + 20, btnmore_birthdaysticker.getHeight() + 20);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            layout.setPadding(5, 5, 5, 5);

                            View child = getLayoutInflater().inflate(R.layout.afplay_thumb, null);

                            final LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);
                            final ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);

                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);

                            iv.setLayoutParams(ivlp);

                            final AFPHsItem item = list_sticker.get(pos);
                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag("" + pos);
                            fl.setOnClickListener(onClickSticker);

                            ivThumbSticker.add(fl);

                            layout.addView(child);
                            lnr_sticker.addView(layout);

                            hsViews_sticker.add((LinearLayout) iv.getParent());
                        }
                    });
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }


    private addFrame_Sticker frames_sticker;

    /**** Open Sticker Category ****/
    View.OnClickListener onClickSticker = new View.OnClickListener() {

        // The tag holds the thumbnail's position, so the category chosen depends on the order of
        // the sticker asset listing matching the folder order in addFrame_Sticker2.
        @Override
        public void onClick(View arg0) {
            stickerPanelLevel = 1;
            stickerCategory = Integer.parseInt(arg0.getTag().toString());
            frames_sticker2 = new addFrame_Sticker2();
            frames_sticker2.execute();
        }
    };


    /**
     * Lists the stickers of the chosen category: its asset folder first, then subfolders of the
     * same name in the files directory, each expected to hold frame.png; tapping one places it on
     * the preview.
     */
    private class addFrame_Sticker2 extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lnr_sticker.getChildCount() > 0) {
                lnr_sticker.removeAllViews();
            }
            hsViews_sticker.clear();
            ivThumbSticker = new ArrayList<>();
            list_sticker.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Only categories 0 to 5 are mapped; names keeps its previous value for any other
            // index.
            if (stickerCategory == 0) {
                names = getNames("balloon");
            } else if (stickerCategory == 1) {
                names = getNames("cake");
            } else if (stickerCategory == 2) {
                names = getNames("flower");
            } else if (stickerCategory == 3) {
                names = getNames("heart");
            } else if (stickerCategory == 4) {
                names = getNames("love");
            } else if (stickerCategory == 5) {
                names = getNames("text");
            }

            for (String path : names) {
                list_sticker.add(new AFPHsItem("assets://" + path, path, true));
            }

            File root = null;
            if (stickerCategory == 0) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/balloon");
            } else if (stickerCategory == 1) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/cake");
            } else if (stickerCategory == 2) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/flower");
            } else if (stickerCategory == 3) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/heart");
            } else if (stickerCategory == 4) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/love");
            } else if (stickerCategory == 5) {
                root = new File(AFPVideoMakerActivity.this.getFilesDir() + "/text");
            }
            // The local folder is created on first use so listFiles returns a directory listing.
            if (!root.exists()) {
                root.mkdirs();
            }

            final File[] localList = root.listFiles();
            for (File path : localList) {
                list_sticker.add(new AFPHsItem("file://" + path.getPath() + "/frame.png", path.getName(), true));
            }

            final int len = list_sticker.size();
            for (int listIdx = 0; listIdx < len; listIdx++) {
                if (!frames_sticker.isCancelled()) {
                    final int pos = listIdx;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btnmore_birthdaysticker.getWidth() + 20, btnmore_birthdaysticker.getHeight() + 20);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            layout.setPadding(5, 5, 5, 5);

                            View child = getLayoutInflater().inflate(R.layout.afplay_thumb, null);

                            final LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);
                            final ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);

                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);

                            iv.setLayoutParams(ivlp);

                            final AFPHsItem item = list_sticker.get(pos);
                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag("" + pos);
                            fl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    try {
                                        // Local stickers are read from the file path and built-in
                                        // ones from assets, chosen by the scheme prefix; failures
                                        // are only logged.
                                        InputStream in = item.path.startsWith("file://") ? new FileInputStream(item.path.replace("file://", ""))
                                                : getAssets().open(item.path.replace("assets://", ""));
                                        Bitmap bmp = BitmapFactory.decodeStream(in);
                                        in.close();
                                        LayoutInflater inflater = LayoutInflater.from(AFPVideoMakerActivity.this);
                                        // Inflating with flPreview as root attaches the sticker
                                        // layout to it and returns flPreview, so its last child is
                                        // the sticker view just added.
                                        final FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.afpraw_image_sticker, flPreview);
                                        final AFPSingleFingerView sfv = (AFPSingleFingerView) frame.getChildAt(frame.getChildCount() - 1);
                                        // The tag and the AFPStickerData index both equal the
                                        // sticker's position in viewsList, and selectedPos points
                                        // at the newest one.
                                        sfv.setTag(String.valueOf(viewsList.size()));
                                        viewsList.add(new AFPStickerData(sfv, viewsList.size()));
                                        selectedPos = viewsList.size() - 1;
                                        Stickerone_bimtap = bmp;
                                        sfv.setDrawable(new BitmapDrawable(bmp));

                                        // Only the newest sticker keeps its push control visible;
                                        // all earlier ones are hidden.
                                        for (int i = 0; i < viewsList.size(); i++) {
                                            viewsList.get(i).singlefview.hidePushView();
                                        }
                                        sfv.showPushView();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            ivThumbSticker.add(fl);

                            layout.addView(child);
                            lnr_sticker.addView(layout);

                            hsViews_sticker.add((LinearLayout) iv.getParent());
                        }
                    });
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    private addFrame_Sticker2 frames_sticker2;

    /**
     * Back in the strip: at category level it hides the strip controls and shows the main frame
     * and sticker icons; inside a category it returns to the category list.
     */
    View.OnClickListener ClickBirthdayBack = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (stickerPanelLevel == 0) {
                btnbirthday_back.setVisibility(View.GONE);
                btnmore.setVisibility(View.GONE);
                ivBtnCleraFilter.setVisibility(View.GONE);
                hsFilterList.setVisibility(View.GONE);

                lnr_birthdayicon.setVisibility(View.VISIBLE);
                imgbtn_birthdayframe.setVisibility(View.VISIBLE);
                imgbtn_birthdaysticker.setVisibility(View.VISIBLE);
                btnmore_birthdaysticker.setVisibility(View.GONE);
            } else if (stickerPanelLevel == 1) {
                stickerPanelLevel = 0;
                frames_sticker = new addFrame_Sticker();
                frames_sticker.execute();
            }
        }
    };
    /**
     * Frame tab: highlights itself, shows the strip, reloads the frame thumbnails and shows the
     * interstitial if one is ready.
     */
    View.OnClickListener ClickBirthdayFrame = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            imgbtn_birthdayframe.setBackgroundResource(R.drawable.afpframepress);
            ivBtnAddMusic.setBackgroundResource(R.drawable.afpmusicunpress);
            ivBtnTime.setBackgroundResource(R.drawable.afpdurationunpresed);
            l2_visible.setVisibility(View.VISIBLE);
            l3_visible.setVisibility(View.GONE);
            framesHsTask = new addFrameThumbToHs();
            framesHsTask.execute();


            if (entryInterstitialAd.isLoaded()) {
                entryInterstitialAd.show();
            }
        }
    };


    /**** Cancel Frame Adjustments ****/
    View.OnClickListener onclickFrameCancel = new View.OnClickListener() {

        // Removes the frame: stops playback, resets the frame index to -1 so rendering skips
        // ProcessImage, clears every highlight, and restores the full-size preview with no
        // overlay.
        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
            }
            if (mPlayer != null) {
                mDuration = mPlayer.getDuration();
                ivBtnMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }

            AFPUtils.framePostion = -1;
            selectedFrame = -1;
            for (int j = 0; j < hsViewsList.size(); j++) {
                hsViewsList.get(j).setBackgroundResource(R.drawable.afpframe_bg);
            }

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ivPreview.setLayoutParams(params);
            ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);

            slide_frame.setImageBitmap(null);
        }
    };


}
