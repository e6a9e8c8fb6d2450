/*
 * Robolectric tests that drive the movie-maker screen and check what it shows and the movie it
 * writes. Each test starts from AppHost.boot. Most tests start from maker(), which writes the
 * frame files the edit screen would have left. One test reaches the screen from the main activity
 * through album and photo picking. The helpers click, thumb and drag perform an action and then
 * let pending work run. make saves the movie and waits for it to be written. The movie file is
 * then checked with the ffprobe and ffmpeg command-line tools started as separate processes, so
 * both must be on the path.
 */
package com.sytevik.christmasvideoshowvideomaker;

import static man.love.movie.maker.AppHost.follow;
import static man.love.movie.maker.AppHost.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.stickers.AFPSingleFingerView;

import java.io.File;
import java.io.FileOutputStream;

import man.love.movie.maker.AppHost;
import man.love.movie.maker.activity.AFPMainActivity;
import man.love.movie.maker.activity.AFPOnlineListThemeActivity;
import man.love.movie.maker.utils.AFPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AFPVideoMakerTest {
    /**
     * The photo colours, in the order their frames follow the cover.
     */
    static final int[] PHOTOS = {Color.RED, Color.GREEN, Color.BLUE};
    static final int GOLD = Color.rgb(255, 200, 0), LOVE = Color.MAGENTA; // frames/frame_01_gold, love/love_1

    @Before
    public void boot() {
        // A fresh app state for each test.
        AppHost.boot();
    }

    /** The maker over what the edit screen writes: tmp/frame_00000 (the cover: the first photo), one per photo. */
    AFPVideoMakerActivity maker() throws Exception {
        new File(AppHost.appFolder(), "tmp").mkdirs();
        for (int i = 3; i >= 0; i--) { // written last first
            Bitmap b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            // Frame 0, the cover, and frame 1 are both red; frames 2 and 3 are green and blue.
            b.eraseColor(PHOTOS[Math.max(0, i - 1)]);
            FileOutputStream out = new FileOutputStream(new File(AppHost.appFolder(), String.format("tmp/frame_%05d.jpg", i)));
            // JPEG changes the colours slightly, which is why the checks use near() with a
            // tolerance.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // setup() takes the activity through create, start and resume.
        AFPVideoMakerActivity a = Robolectric.buildActivity(AFPVideoMakerActivity.class).setup().get();
        AppHost.settle();
        return a;
    }

    /** From the start: an album's three photos picked in order, then the edit screen's Next. */
    AFPVideoMakerActivity makerFromStart() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
            AppHost.photo("Xmas", "p" + i + ".jpg", PHOTOS[i], 40, 30).setLastModified(now - 1000 * i);
        Activity main = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        AppHost.settle();
        main.findViewById(R.id.ivBtnCreate).performClick();
        Activity list = follow(main);
        // Opens the first album in the list.
        views(list.findViewById(R.id.rvAlbumList), R.id.llGridParentCell).get(0).performClick();
        Activity album = follow(list);
        // Selects the photos by clicking each selection view in list order.
        for (View v : views(album.findViewById(R.id.rvAlubmPhotos), R.id.ivSelection))
            v.performClick();
        click(album, R.id.ivBtnNext);
        Activity edit = follow(album);
        click(edit, R.id.ivBtnNext);
        return (AFPVideoMakerActivity) follow(edit);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.settle();
    }

    static void thumb(Activity a, int n) {
        // The n-th thumbnail in the bottom panel, counted from 0.
        views(a.findViewById(R.id.lnr_sticker), R.id.llThumb).get(n).performClick();
        AppHost.settle();
    }

    /** A finger down at (x0, y0) of v, moved to (x1, y1), up. */
    static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2], acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        v.getLocationOnScreen(at);
        // The move and the up both land on the end point, so the finger ends where it moved.
        float[] xs = {x0, x1, x1}, ys = {y0, y1, y1};
        for (int i = 0; i < 3; i++)
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, acts[i], at[0] + xs[i], at[1] + ys[i], 0));
    }

    static void seconds(Activity a, int sec) {
        click(a, R.id.imgbtn_time);
        View bar = a.findViewById(R.id.duration_seek);
        float r = 10 * bar.getResources().getDisplayMetrics().density; // the track: r to width - r
        // Treats the bar as 1 to 10 seconds in nine equal steps. For example, width 300 and r 10
        // put 3 seconds at 10 + 280 * 2 / 9, about 72.
        float x = r + (bar.getWidth() - 2 * r) * (sec - 1) / 9f;
        // Start and end at the same point: a tap on that spot of the bar.
        drag(a, bar, x, 10, x, 10);
    }

    static void frame(Activity a) {
        click(a, R.id.imgbtn_birthdayframe);
        thumb(a, 0);
    }

    /** The stickers panel, the "love" category, its sticker, dragged from the middle to (80, 80). */
    static AFPSingleFingerView sticker(Activity a) {
        click(a, R.id.imgbtn_birthdaysticker);
        thumb(a, 4);
        thumb(a, 0);
        ViewGroup fl = (ViewGroup) a.findViewById(R.id.flPreview);
        // Drags from the middle of the 320x320 preview up and left by 80 in both directions.
        drag(a, fl, 160, 160, 80, 80);
        // The sticker just added is the last child of the preview.
        return (AFPSingleFingerView) fl.getChildAt(fl.getChildCount() - 1);
    }

    static Dialog next(Activity a, String name) {
        a.findViewById(R.id.ivBtnNext).performClick();
        // The naming dialog is the dialog shown most recently.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edStoryName)).setText(name);
        return d;
    }

    /** Next, a name, Save; waits for ffmpeg, then stops the app's exit 2 s later (idling keeps the clock short of it). */
    static File make(AFPVideoMakerActivity a, String name) {
        Dialog d = next(a, name);
        d.findViewById(R.id.tvSave).performClick();
        AppHost.until(() -> a.handler.hasCallbacks(a.runnable));
        a.handler.removeCallbacks(a.runnable);
        return new File(AppHost.appFolder(), name + ".mp4");
    }

    static String run(String... cmd) throws Exception {
        // stderr is discarded; stdout is read to the end, which waits for the tool to close it.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // ISO-8859-1 turns each byte into one char with the same value, so near() can read raw RGB
        // bytes back with charAt.
        return new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    static String probe(File movie, String stream, String entry) throws Exception {
        // csv=p=0 prints just the value, and nothing when the movie has no such stream.
        return run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=" + entry,
                "-of", "csv=p=0", movie.getPath()).trim();
    }

    /** The movie's picture at t seconds (320x320 RGB). */
    static String picture(File movie, double t) throws Exception {
        // The output is 320 * 320 * 3 = 307200 bytes: one rgb24 picture taken at or after t.
        return run("ffmpeg", "-v", "error", "-ss", "" + t, "-i", movie.getPath(), "-frames:v", "1", "-f", "rawvideo",
                "-pix_fmt", "rgb24", "-");
    }

    static void near(int color, int c) {
        // The sum of the channel differences must be under 100. For example, ff0000 against f80a05
        // gives 7 + 10 + 5 = 22, which passes.
        int d = Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color));
        assertTrue(Integer.toHexString(c) + " not " + Integer.toHexString(color), d + Math.abs(Color.blue(c) - Color.blue(color)) < 100);
    }

    static void near(int color, String pic, int x, int y) {
        // Row-major, 3 bytes per pixel: (160, 160) starts at (160 * 320 + 160) * 3 = 154080.
        int i = (y * 320 + x) * 3;
        near(color, Color.rgb(pic.charAt(i), pic.charAt(i + 1), pic.charAt(i + 2)));
    }

    static Bitmap bitmap(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Time passes until the shown slide's animation ends (what the next frames would do). */
    static Animation slideEnds(Activity a) {
        Animation an = a.findViewById(R.id.ivPreview).getAnimation();
        // The first call starts the animation at time 0, the second jumps far past its end, so its
        // end handling runs as if the frames had played.
        an.getTransformation(0, new Transformation());
        an.getTransformation(1L << 50, new Transformation());
        return an;
    }

    static void shows(Activity a, int color) {
        near(color, bitmap(a, R.id.ivPreview).getPixel(50, 50));
    }

    @Test
    public void previewPlaysAndPausesTheSlidesInOrder() throws Exception {
        AFPVideoMakerActivity a = maker();
        // With the choreographer paused, the slide animations advance only through slideEnds.
        ShadowChoreographer.setPaused(true); // the slides' time passes only in slideEnds
        click(a, R.id.ivBtnPreview);
        shows(a, Color.RED);
        slideEnds(a);
        shows(a, Color.GREEN);
        click(a, R.id.ivBtnPreview); // pause: the slide stays, no next one starts
        // Getting back the same animation object shows that no new slide started while paused.
        assertSame(slideEnds(a), a.findViewById(R.id.ivPreview).getAnimation());
        shows(a, Color.GREEN);
        click(a, R.id.ivBtnPreview); // play on
        slideEnds(a);
        shows(a, Color.BLUE);
        assertSame(slideEnds(a), a.findViewById(R.id.ivPreview).getAnimation()); // the end: the first slide again
        shows(a, Color.RED);
    }

    @Test
    public void durationThreeShowsEachPictureThreeSecondsInTheFramesOrder() throws Exception {
        AFPVideoMakerActivity a = maker();
        seconds(a, 3);
        File movie = make(a, "Three");
        // Four pictures at 3 s each make 12 s, give or take 0.6.
        assertEquals(12.0, Double.parseDouble(probe(movie, "v", "duration")), 0.6);
        // Samples the middle of each 3 s slot (1.5, 4.5, 7.5, 10.5) at the centre pixel.
        for (int i = 0; i < 4; i++) near(PHOTOS[Math.max(0, i - 1)], picture(movie, 1.5 + 3 * i), 160, 160);
        // Without a song the movie has no audio stream, so ffprobe prints nothing.
        assertEquals("", probe(movie, "a", "codec_name"));
    }

    @Test
    public void frameIsAppliedToThePreview() throws Exception {
        AFPVideoMakerActivity a = maker();
        frame(a);
        Bitmap f = bitmap(a, R.id.slide_frame);
        // The frame is opaque gold at its left edge and transparent in the middle, so the photo
        // shows through.
        assertEquals(GOLD, f.getPixel(1, f.getHeight() / 2));
        assertEquals(0, Color.alpha(f.getPixel(f.getWidth() / 2, f.getHeight() / 2)));
        assertEquals(0, AFPUtils.framePostion);
    }

    @Test
    public void stickerIsPlacedDraggedAndItsHandleTurnsAndScalesIt() throws Exception {
        AFPVideoMakerActivity a = maker();
        AFPSingleFingerView s = sticker(a);
        // The middle pixel of the 64x64 sticker bitmap.
        assertEquals(LOVE, ((BitmapDrawable) s.getBitmapDrawable()).getBitmap().getPixel(32, 32));
        assertEquals(1, AFPVideoMakerActivity.viewsList.size());
        assertEquals(48, s.getImageX(), 0.5); // 64 x 64 placed at the middle (128, 128), dragged by -80
        assertEquals(48, s.getImageY(), 0.5);
        drag(a, a.findViewById(R.id.flPreview), 110, 110, 35, 125); // its corner: a quarter turn, 1.5 times as far
        assertEquals(90, s.getRotation(), 1);
        assertEquals(96, s.getImageWidth(), 1);
        assertEquals(32, s.getImageX(), 1); // the centre stays
    }

    @Test
    public void nextChecksTheStoryName() throws Exception {
        AFPVideoMakerActivity a = maker();
        // An empty name must be refused.
        Dialog d = next(a, "");
        d.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        // A file of that name already exists, so "Old" must be refused too.
        assertTrue(new File(AppHost.appFolder(), "Old.mp4").createNewFile());
        ((EditText) d.findViewById(R.id.edStoryName)).setText("Old");
        d.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open.
        assertTrue(d.isShowing());
    }

    @Test
    public void newMovieFromTheStartHasCoverPhotosFrameStickerAndSong() throws Exception {
        AFPVideoMakerActivity a = makerFromStart();
        // A 20 s song; the slice test reads its length as 00:20.
        File song = AppHost.song("carol.mp3", 20);
        seconds(a, 3);
        frame(a);
        sticker(a);
        a.findViewById(R.id.ivBtnAddMusic).performClick();
        var picker = shadowOf(a).getNextStartedActivityForResult();
        // Returns the song path under the "audiopath" extra, as the music picker would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("audiopath", song.getPath()));
        File movie = make(a, "Merry");
        assertEquals("mpeg4", probe(movie, "v", "codec_name"));
        assertEquals("aac", probe(movie, "a", "codec_name"));
        assertEquals(12.0, Double.parseDouble(probe(movie, "v", "duration")), 0.6);
        for (int i = 0; i < 4; i++) { // the cover, then the photos in the picked order
            String pic = picture(movie, 1.5 + 3 * i);
            // x = 250 is clear of both the frame border and the sticker, so it shows the photo.
            near(PHOTOS[Math.max(0, i - 1)], pic, 250, 160);
            // x = 4 lies in the gold border.
            near(GOLD, pic, 4, 160);
            // The sticker stays where it was dragged to in the preview.
            near(LOVE, pic, 80, 80);
        }
    }

    @Test
    public void musicSliceStartMovesWithItsLeftThumb() throws Exception {
        AFPVideoMakerActivity a = maker();
        File song = AppHost.song("carol.mp3", 20);
        a.findViewById(R.id.ivBtnAddMusic).performClick();
        var picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("audiopath", song.getPath()));
        AppHost.settle();
        TextView left = (TextView) a.findViewById(R.id.tvSeekLeft);
        // The right label starts at the song's full length as mm:ss.
        assertEquals("00:20", ((TextView) a.findViewById(R.id.tvSeekRight)).getText().toString());
        View bar = a.findViewById(R.id.seek_bar);
        float r = 10 * bar.getResources().getDisplayMetrics().density; // the track: r to width - r
        // Drags the left thumb from the track start to a quarter of the track: 20 s / 4 = 5 s.
        drag(a, bar, r, bar.getHeight() / 2f, r + (bar.getWidth() - 2 * r) / 4, bar.getHeight() / 2f);
        assertEquals("00:05", left.getText().toString()); // the movie's song starts there (-ss)
        AppHost.settle();
        // The player seeks to the new start, within 100 ms.
        assertEquals(5000, a.mPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void tapOnThePreviewPlaysAndASecondTapPausesTheSong() throws Exception {
        AFPVideoMakerActivity a = maker();
        a.findViewById(R.id.ivBtnAddMusic).performClick();
        var picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("audiopath", AppHost.song("carol.mp3", 20).getPath()));
        ShadowChoreographer.setPaused(true); // the slides' time stands still: the show does not end by itself
        // Each tap on the preview switches playback.
        click(a, R.id.flPreview);
        assertTrue(a.mPlayer.isPlaying());
        click(a, R.id.flPreview);
        assertFalse(a.mPlayer.isPlaying());
    }

    @Test
    public void afterNoneTheMovieHasNoFrameButKeepsItsSticker() throws Exception {
        AFPVideoMakerActivity a = maker();
        frame(a);
        sticker(a);
        click(a, R.id.none);
        // Choosing none clears the frame image from the preview.
        assertNull(bitmap(a, R.id.slide_frame));
        File movie = make(a, "Plain");
        for (int i = 0; i < 4; i++) {
            // No duration was chosen, so each slot is taken to be 2 s long and sampled at its
            // middle: 1, 3, 5 and 7 s.
            String pic = picture(movie, 1 + 2 * i);
            // Where the gold border was, the photo now shows.
            near(PHOTOS[Math.max(0, i - 1)], pic, 4, 160);
            near(LOVE, pic, 80, 80);
        }
    }

    @Test
    public void stickerBackReturnsToTheCategoriesAndMoreOpensOnlineFrames() throws Exception {
        AFPVideoMakerActivity a = maker();
        click(a, R.id.imgbtn_birthdaysticker);
        thumb(a, 0);
        // Inside a category the panel holds a single child.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.lnr_sticker)).getChildCount());
        click(a, R.id.btnbirthday_back);
        // Back shows the six category thumbnails again.
        assertEquals(6, ((ViewGroup) a.findViewById(R.id.lnr_sticker)).getChildCount());
        click(a, R.id.btnmore);
        var more = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AFPOnlineListThemeActivity.class.getName(), more.intent.getComponent().getClassName());
        // Online frames are started for a result with request code 101.
        assertEquals(101, more.requestCode);
    }
}
