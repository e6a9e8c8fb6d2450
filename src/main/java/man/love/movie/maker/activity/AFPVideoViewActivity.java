/*
 * A full-screen player for one saved video file whose path arrives in the "videourl" intent extra.
 * It shows the file's thumbnail until playback starts, and keeps a seek bar and two time labels in
 * step with playback using a self-reposting runnable on the main-thread handler. Toolbar actions
 * can share the file or delete it along with its MediaStore entry. Back navigation, finished
 * deletes and a rate prompt all return to AFPMainActivity with CLEAR_TOP. The rate prompt appears
 * only when arriving from "vmaker" after playback without errors, and it is throttled by counters
 * kept in AFPPreferenceManager.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

public class AFPVideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{


    ImageButton ivBtnBack;
    ImageView ivBtnPreview;
    FrameLayout rlScreenView;
    RelativeLayout sk;
    VideoView videoview;
    AFPCustomTextView tvSeekLeft,tvSeekRight;
    SeekBar seekVideo;
    InterstitialAd entryInterstitialAd;
    /**
     * Request code passed to startActivityForResult by the rate dialog's store link;
     * onActivityResult checks it to go to the main screen after the user returns.
     */
    private static final int RESULT_FROM_SHARE = 99;


    Context mContext;
    Toolbar mToolBar;
    Uri uri;
    BitmapDrawable bitmapDrawable;
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity;
     * both seekrunnable and the delete runnable run through it.
     */
    Handler handler = new Handler();
    ProgressDialog pd = null;
    String videoPath;
    /**
     * Video length in milliseconds, 0 until onPrepared fills it; it is the seek bar maximum and
     * the end value seekrunnable compares against.
     */
    int duration = 0;
    /**
     * Read straight from the intent in onCreate; onBackPressed calls equals on it, so the
     * "fromactivity" extra is expected to be present.
     */
    String fromActivity = "";
    /**
     * Cleared by the player's error listener; while false, back navigation skips the rate prompt
     * and goes straight to the main screen.
     */
    boolean isVgood = true;
    /**
     * Play state as tracked by the preview button, which flips it on every click; the screen tap,
     * toolbar actions and completion listener also set it.
     */
    boolean isPlay = false;
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath = getIntent().getStringExtra("videourl");
        fromActivity = getIntent().getStringExtra("fromactivity");

        setContentView(R.layout.afpactivity_view_share);

        // FindByID must run before initVideoView, because initVideoView uses videoview and its
        // listeners touch the seek bar, labels and preview button bound here.
        FindByID();
        initVideoView();

        // Assigned after initVideoView, but it is read only later, in the error toast and the
        // dialogs.
        mContext = this;

        mToolBar = (Toolbar) findViewById(R.id.maintoolbar);
        mToolBar.inflateMenu(R.menu.menu_share_video);

        entryInterstitialAd = new InterstitialAd(this);

        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);
        AdView banAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        banAdView.loadAd(adRequest1);
        
        // Both actions pause playback first, so the video does not keep running behind the chooser
        // or the confirmation dialog; each then shows the interstitial if it has finished loading.
        mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.action_share:

                        if (videoview != null){
                            if(videoview.isPlaying()){
                                videoview.pause();
                                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                            }
                            isPlay = false;
                        }
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        File file = new File(videoPath);
                        // Uri.fromFile yields a file-scheme URI pointing at the raw path, which is
                        // handed to receiving apps through EXTRA_STREAM.
                        uri = Uri.fromFile(file);
                        sharingIntent.setType("video/*");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(sharingIntent, "Share Video using"));
                        if(entryInterstitialAd.isLoaded()){
                            entryInterstitialAd.show();
                        }
                        break;
                    case R.id.action_delete:

                        if (videoview != null){
                            if (videoview.isPlaying()){
                                videoview.pause();
                            }
                            isPlay = false;
                            ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(AFPVideoViewActivity.this,R.style.AppDialogTheme);
                        builder.setMessage("Delete this Video?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // The file is removed from disk and its MediaStore row is removed
                                // by matching the DATA column against the same path; any exception
                                // is swallowed, so the flow continues to the progress dialog
                                // either way.
                                File videoFile = new File(videoPath);
                                if (videoFile.exists()) {
                                    try {
                                        videoFile.delete();
                                        Uri VideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                        getContentResolver().delete(VideoUri, MediaStore.MediaColumns.DATA + "=?", new String[]{videoPath});

                                    } catch (Exception e) {

                                    }

                                }

                                pd = new ProgressDialog(mContext,R.style.AppDialogTheme);
                                pd.setMessage("Deleting Video...");
                                pd.setCancelable(false);
                                pd.show();
                                // The non-cancelable progress dialog stays up for a fixed 2000 ms,
                                // after which runnable dismisses it, opens the main screen and
                                // finishes this activity.
                                handler.postDelayed(runnable, 2000);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                                dialog.dismiss();
                            }
                        });
                        Dialog alertDialog = builder.create();
                        alertDialog.show();
                        if(entryInterstitialAd.isLoaded()){
                            entryInterstitialAd.show();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void FindByID()
    {
        ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);
        sk = (RelativeLayout) findViewById(R.id.sk);
        rlScreenView = (FrameLayout) findViewById(R.id.rlScreenView);
        videoview = (VideoView) findViewById(R.id.vvScreen);
        ivBtnPreview = (ImageView) findViewById(R.id.ivBtnPreview);
        ivBtnPreview.setOnClickListener(onclickPreview);
        seekVideo = (SeekBar) findViewById(R.id.seekVideo);
        seekVideo.setOnSeekBarChangeListener(this);
        tvSeekLeft = (AFPCustomTextView) findViewById(R.id.tvSeekLeft);
        tvSeekRight = (AFPCustomTextView) findViewById(R.id.tvSeekRight);
        // Tapping the video area toggles playback by asking the VideoView whether it is playing,
        // rather than reading isPlay. Starting clears the thumbnail background so the video
        // surface shows, then polls the seek bar after 100 ms.
        rlScreenView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (videoview != null)
                {
                    if(videoview.isPlaying()){
                        videoview.pause();
                        ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                        handler.removeCallbacks(seekrunnable);
                        isPlay = false;
                    }else{
                        videoview.start();
                        ivBtnPreview.setImageResource(R.drawable.afpadd_music_pause );
                        videoview.setBackground(null);
                        handler.postDelayed(seekrunnable,100);
                        isPlay = true;
                    }
                }
            }
        });

        // Runs once after the first layout pass to set the frame's height equal to its width,
        // making the video area square.
        ViewTreeObserver observer = rlScreenView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.e("","width == "+rlScreenView.getWidth());
                rlScreenView.getLayoutParams().height = rlScreenView.getWidth();
                rlScreenView.requestLayout();
                // Removing the listener is needed because requestLayout triggers another global
                // layout; otherwise the callback would run again on every pass.
                rlScreenView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void initVideoView()
    {
        videoview.setVideoPath(videoPath);
        // The thumbnail is set as the VideoView background, so a still frame shows before
        // playback; every start path clears it with setBackground(null).
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        bitmapDrawable = new BitmapDrawable(thumb);
        videoview.setBackgroundDrawable(bitmapDrawable);
        // When the file is prepared, the seek bar range becomes 0..duration, and the right label
        // shows the total length via formatTimeUnit.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play );
                seekVideo.setProgress(0);
                tvSeekLeft.setText("00:00");
                duration = videoview.getDuration();
                seekVideo.setMax(duration);
                try {
                    tvSeekRight.setText(""+formatTimeUnit(duration));
                }catch (Exception e){

                }
                isVgood = true;
            }
        });
        // Returning true marks the error as handled, so the player does not go on to call the
        // completion listener. Polling stops and isVgood records the failure for onBackPressed.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isVgood = false;
                Toast.makeText(mContext,"Video Player Supporting issue.",Toast.LENGTH_SHORT).show();
                try {
                    handler.removeCallbacks(seekrunnable);
                }catch (Exception e){}
                return true;
            }
        });
        // At the end of playback the bar and left label reset to zero and polling stops, so the
        // next press of the preview button starts from position 0.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                seekVideo.setProgress(0);
                tvSeekLeft.setText("00:00");
                handler.removeCallbacks(seekrunnable);
                isPlay = false;
            }
        });
    }

    View.OnClickListener onclickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener onclickPreview = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Playback resumes from wherever the seek bar sits. For example, after dragging to
            // 30000 the video starts and jumps to 30 s, and the first poll follows 500 ms later.
            if (!isPlay){
                videoview.start();
                videoview.seekTo(seekVideo.getProgress());
                ivBtnPreview.setImageResource(R.drawable.afpadd_music_pause );
                videoview.setBackground(null);
                handler.postDelayed(seekrunnable,500);
            }else{
                videoview.pause();
                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);
                handler.removeCallbacks(seekrunnable);
            }
            isPlay = !isPlay;
        }
    };
    /**
     * Polls the player every 500 ms while it is playing, copying the current position into the bar
     * and left label. Polling stops when the position equals duration exactly; otherwise the
     * runnable reposts itself.
     */
    Runnable seekrunnable = new Runnable() {
        @Override
        public void run() {

            if(videoview.isPlaying()){
                Log.e("","===Play===");
                int curPos = videoview.getCurrentPosition();
                seekVideo.setProgress(curPos);
                try {
                    tvSeekLeft.setText(""+formatTimeUnit(curPos));
                }catch (ParseException e1)
                {
                    e1.printStackTrace();
                }
                if (curPos==duration){
                    seekVideo.setProgress(0);
                    tvSeekLeft.setText("00:00");
                    handler.removeCallbacks(seekrunnable);
                }else{
                    handler.postDelayed(seekrunnable,500);
                }
            }else{
                // When a tick finds the player not playing, the bar and left label are set to the
                // full duration and polling ends.
                Log.e("","===Play===");
                seekVideo.setProgress(duration);
                try {
                    tvSeekLeft.setText(""+formatTimeUnit(duration));
                }catch (ParseException e1)
                {
                    e1.printStackTrace();
                }
                handler.removeCallbacks(seekrunnable);
            }
        }
    };


    /**
     * Splits milliseconds into whole minutes and leftover seconds. For example, 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, which becomes "02:05". Minutes are zero-padded to two
     * digits but not capped, so 6000000 ms formats as "100:00".
     */
    public static String formatTimeUnit(long millis) throws ParseException {

        String formated =String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return formated;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the rate dialog starts an activity with this code, so returning from the store page
        // lands on the main screen.
        if (requestCode==RESULT_FROM_SHARE){
            Intent in = new Intent(AFPVideoViewActivity.this, AFPMainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }
    }

    @Override
    public void onBackPressed() {
        if (videoview != null){
            if(videoview.isPlaying()){
                videoview.pause();
                // suspend releases the player's resources after pausing, since the screen is being
                // left.
                videoview.suspend();
                ivBtnPreview.setImageResource(R.drawable.afpadd_music_play);

            }
        }
        try {
            handler.removeCallbacks(seekrunnable);
        }catch (Exception e){}
        // The rate prompt is considered only when the video came from "vmaker" and no player error
        // occurred; otherwise back goes straight to the main screen.
        if (fromActivity.equals("vmaker") && isVgood){
            openRateusDialog();
        }else{
            Intent in = new Intent(AFPVideoViewActivity.this, AFPMainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }
    }

    /**
     * Completes the delete flow started from the toolbar; it is posted with a 2000 ms delay so the
     * progress dialog is visible before navigation.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            handler.removeCallbacks(runnable);
            Intent in = new Intent(AFPVideoViewActivity.this, AFPMainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag that onCreate added to this window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Left empty, so dragging does not seek live; the seek happens once in onStopTrackingTouch
     * when the finger lifts.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar)
    {
        // The released position is in milliseconds, because onPrepared set the bar maximum to the
        // duration.
        int progress=seekbar.getProgress();
        videoview.seekTo(progress);
        try {
            tvSeekLeft.setText(""+formatTimeUnit(progress));
        }catch (ParseException pe){
            pe.printStackTrace();
        }

    }


    private void openRateusDialog() {

        // The stored counter is read first and the incremented value saved before the test, so the
        // decision uses the old value. Counts 0, 5 and 10 give rem 0 and reach the prompt checks,
        // while a count of 7 gives rem 2 and goes directly to the main screen.
        int countRate = AFPPreferenceManager.getVideoCounter();
        int rem = countRate % 5;
        AFPPreferenceManager.setVideoCounter(countRate + 1);
        if(rem == 0){
            // Once the user has chosen rate more than once, or declined more than twice, the
            // prompt is no longer shown and the activity just finishes.
            if (AFPPreferenceManager.getRateYesCounter() > 1){
                finish();
            }else if (AFPPreferenceManager.getRateNoCounter() > 2){
                finish();
            }else{

                        final Dialog dialog = new Dialog(mContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setContentView(R.layout.afpdialog_rate_us);
                        dialog.setCancelable(false);


                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                        lp.copyFrom(window.getAttributes());
                        // On screens at least 720 px wide the dialog is fixed at 320 dp; narrower
                        // screens get the full width.
                        if (AFPUtils.getScreenWidth()>=720)
                        {
                            lp.width =AFPUtils.dpToPx(320);
                        }else{
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER_HORIZONTAL;
                        window.setAttributes(lp);


                        AFPCustomTextView tvCancel = (AFPCustomTextView) dialog.findViewById(R.id.tvCancel);
                        AFPCustomTextView tvSave = (AFPCustomTextView) dialog.findViewById(R.id.tvSave);


                tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining bumps the stored "no" counter, which is checked
                                // against 2 on later visits, then returns to the main screen.
                                int countRate = AFPPreferenceManager.getRateNoCounter();
                                AFPPreferenceManager.setRateNoCounter(countRate + 1);

                                dialog.dismiss();
                                Intent in = new Intent(AFPVideoViewActivity.this, AFPMainActivity.class);
                                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(in);
                            }
                        });
                        tvSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Accepting bumps the "yes" counter and opens the rate link for a
                                // result, so onActivityResult takes the user to the main screen on
                                // return.
                                int countRate = AFPPreferenceManager.getRateYesCounter();
                                AFPPreferenceManager.setRateYesCounter(countRate + 1);

                                Uri uri = Uri.parse(getString(R.string.rate));
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                startActivityForResult(goToMarket, RESULT_FROM_SHARE);

                                dialog.dismiss();

                            }
                        });

                dialog.show();
            }
        }else{
            // Reached for any counter value that is not a multiple of 5.
            Intent in = new Intent(AFPVideoViewActivity.this, AFPMainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }



    }
}
