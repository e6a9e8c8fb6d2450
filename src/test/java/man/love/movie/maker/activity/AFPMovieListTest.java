/*
 * Covers the movie side of the app: the music picker that lists songs from external storage, the
 * main screen's list of finished movies with play, share and delete, its menu, and the movie
 * screen with seek, share, delete and a rate prompt. Songs come from AppHost.song; movies come
 * from movie(), where ffmpeg writes a four-second mpeg4 clip of one colour into the app folder and
 * Robolectric's media player is told its length. Each test boots the host itself, opens the
 * activity it needs and checks started intents, toasts, dialogs and popups through Robolectric
 * shadows. The local follow also asserts which class was reached.
 */
package man.love.movie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;

import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import man.love.movie.maker.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AFPMovieListTest {

    /** A 4 s mpeg4 movie in the app folder, as the maker writes it. */
    private static File movie(String name) throws Exception {
        return movie(name, "red");
    }

    /**
     * The clip is 64x64 and 4 s long, and the media player is told 4000 ms to match; a non-zero
     * ffmpeg exit fails the test.
     */
    private static File movie(String name, String color) throws Exception {
        File file = new File(AppHost.appFolder(), name + ".mp4");
        file.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "color=c=" + color + ":s=64x64:d=4", "-vcodec", "mpeg4", file.getPath()).start();
        assertEquals(0, p.waitFor());
        AppHost.media(file, 4000);
        return file;
    }

    private static Activity openMain() {
        Activity main = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        AppHost.settle();
        return main;
    }

    /**
     * Launches the last activity from started and asserts that it is an instance of cls.
     */
    private static Activity follow(Activity from, Class<? extends Activity> cls) {
        Activity a = AppHost.follow(from);
        assertEquals(cls, a.getClass());
        return a;
    }

    /**
     * Sharing goes through a chooser whose EXTRA_INTENT is the send intent; checking both actions
     * catches a plain send or a missing chooser.
     */
    private static Intent chooser(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * Runs the item's action as a tap would, without opening the overflow menu.
     */
    private static void menu(Activity a, int item) {
        ((Toolbar) a.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pickerListsSongsAndFilters() throws Exception {
        AppHost.boot();
        // Two tones of 2 s and 3 s give rows reading 00:02 and 00:03; the short low-bitrate bells
        // file shows "0.0" as its size.
        AppHost.song("bells.mp3", 2);
        AppHost.song("carol.mp3", 3);
        Activity picker = Robolectric.buildActivity(AFPSelectMusicActivity.class).setup().get();
        AppHost.settle();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("bells", text(list.getChildAt(0), R.id.txtsongname));
        assertEquals("00:02", text(list.getChildAt(0), R.id.txtsongTime));
        assertEquals("0.0", text(list.getChildAt(0), R.id.txtsongSize));
        assertEquals("00:03", text(list.getChildAt(1), R.id.txtsongTime));

        picker.findViewById(R.id.btnSearch).performClick();
        TextView filter = (TextView) picker.findViewById(R.id.search_filter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // Typing "car" leaves carol as the only row; closing the search brings both rows back.
        filter.setText("car");
        AppHost.settle();
        assertEquals(1, list.getChildCount());
        assertEquals("carol", text(list.getChildAt(0), R.id.txtsongname));
        picker.findViewById(R.id.ic_close).performClick();
        AppHost.settle();
        assertEquals(2, list.getChildCount());
    }

    /** A finger's tap on a row of the list. */
    private static void tap(ListView list, int i) {
        // Down and up share one down time 50 ms apart, so the list sees a tap; idling 300 ms lets
        // it run its delayed click.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getChildAt(i).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Taps row i, checks that the picker's player was given that song's file, and returns the
     * popup the tap opened.
     */
    private static PopupWindow click(AFPSelectMusicActivity picker, ListView list, int i, File song) {
        tap(list, i);
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(picker.mediaPlayer).getDataSource());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theClickedSongPlaysAndComesBack() throws Exception {
        AppHost.boot();
        File bells = AppHost.song("bells.mp3", 2);
        File carol = AppHost.song("carol.mp3", 3);
        AFPSelectMusicActivity picker = Robolectric.buildActivity(AFPSelectMusicActivity.class).setup().get();
        AppHost.settle();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        PopupWindow first = click(picker, list, 0, bells);
        first.getContentView().findViewById(R.id.play_music).performClick();
        // The bells player is kept because the next tap may replace picker.mediaPlayer, and the
        // assert below needs the old one to have stopped.
        MediaPlayer bellsPlayer = picker.mediaPlayer;
        first.dismiss(); // a touch outside
        View popup = click(picker, list, 1, carol).getContentView();
        assertFalse(bellsPlayer.isPlaying());
        popup.findViewById(R.id.play_music).performClick();
        assertTrue(picker.mediaPlayer.isPlaying());
        // The seek bar's maximum is the song's length in ms: 3 s gives 3000.
        assertEquals(3000, ((SeekBar) popup.findViewById(R.id.music_seekbar)).getMax());
        popup.findViewById(R.id.add_music).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Add closes the picker with RESULT_OK and the chosen file's path in the "audiopath"
        // extra.
        assertEquals(carol.getPath(), shadowOf(picker).getResultIntent().getStringExtra("audiopath"));
    }

    @Test
    public void aSongThePlayerCannotOpenIsNotOffered() throws Exception {
        AppHost.boot();
        File bells = AppHost.song("bells.mp3", 2);
        // The shadow player throws on this file, so tapping its row shows the support toast and
        // opens no popup.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bells.getPath()), new IOException("unsupported"));
        Activity picker = Robolectric.buildActivity(AFPSelectMusicActivity.class).setup().get();
        AppHost.settle();
        tap((ListView) picker.findViewById(android.R.id.list), 0);
        assertEquals("Music Player Supporting issue.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void pickerWithoutStorageSaysSoAndCloses() {
        AppHost.boot();
        // Storage is removed after boot, so the picker shows the no_sdcard alert on create, and
        // its positive button closes the picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity picker = Robolectric.buildActivity(AFPSelectMusicActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.no_sdcard), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void mainListPlaysSharesAndDeletesAMovie() throws Exception {
        AppHost.boot();
        File movie = movie("Holiday");
        Activity main = openMain();
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvAlubmPhotos);
        // One movie file in the app folder gives one card, titled by the file name without .mp4.
        assertEquals(1, rv.getChildCount());
        View card = rv.getChildAt(0);
        assertEquals("Holiday", text(card, R.id.tvVideoTitle));
        assertTrue(isRed(thumb(card))); // the movie's red picture

        card.findViewById(R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(AFPVideoViewActivity.class.getName(), play.getComponent().getClassName());
        // Tapping the thumbnail starts the player screen with the file path in "videourl".
        assertEquals(movie.getPath(), play.getStringExtra("videourl"));

        card.findViewById(R.id.ivBtnShare1).performClick();
        Intent send = chooser(main);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra(Intent.EXTRA_STREAM));

        card.findViewById(R.id.ivBtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Video Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(movie.exists());
        // Confirming delete removes the file, shows the toast and leaves the list empty.
        assertEquals(0, rv.getChildCount());
    }

    /**
     * Returns the centre pixel of a card's thumbnail; the drawable must be a BitmapDrawable.
     */
    private static int thumb(View card) {
        Bitmap thumb = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivVideoThumb)).getDrawable()).getBitmap();
        return thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
    }

    /**
     * The thresholds allow for codec drift: red decoded as (230, 20, 20) still counts.
     */
    private static boolean isRed(int px) {
        return Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60;
    }

    /**
     * Thumbnails load in the background; this checks that one finished for a row is not shown once
     * that row has been rebound to another movie. Blue is alone and gets its thumbnail on open,
     * Red is added as newer and takes row 0 while it waits, then Blue is moved ahead of it again.
     */
    @Test
    public void aLateThumbnailStaysOffARowThatNowShowsAnotherMovie() throws Exception {
        AppHost.boot();
        File blue = movie("Blue", "blue");
        blue.setLastModified(System.currentTimeMillis() - 10000);
        AFPMainActivity main = (AFPMainActivity) openMain(); // the blue thumbnail is loaded
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvAlubmPhotos);
        movie("Red"); // newer, so first: the first row waits for its thumbnail
        main.refreshCursor();
        // Idling only the main looper rebinds the rows without waiting for background loads, so
        // row 0 shows Red before its thumbnail exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Red", text(rv.getChildAt(0), R.id.tvVideoTitle));
        blue.setLastModified(System.currentTimeMillis() + 10000); // newest now: first again, before red's thumbnail comes
        main.refreshCursor();
        // Waits until both rows are bound and red's thumbnail is on row 1, where Red now is; row 0
        // must still show the blue thumbnail.
        AppHost.until(() -> rv.getChildCount() == 2 && isRed(thumb(rv.getChildAt(1))));
        assertEquals("Blue", text(rv.getChildAt(0), R.id.tvVideoTitle));
        assertTrue(Color.blue(thumb(rv.getChildAt(0))) > 200);
    }

    @Test
    public void mainMenuItemsDoWhatTheySay() {
        AppHost.boot();
        Activity main = openMain();
        // Each item starts one activity: settings, a chooser carrying the tellfriens text, and a
        // view of the temp string's URI.
        menu(main, R.id.action_settings);
        assertEquals(AFPSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main, R.id.action_tellasfriend);
        assertEquals(main.getString(R.string.tellfriens), chooser(main).getStringExtra(Intent.EXTRA_TEXT));
        menu(main, R.id.action_morebydev);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(main.getString(R.string.temp)), web.getData());
    }

    @Test
    public void movieScreenPlaysSeeksSharesAndDeletes() throws Exception {
        AppHost.boot();
        File movie = movie("Holiday");
        Activity main = openMain();
        ((RecyclerView) main.findViewById(R.id.rvAlubmPhotos)).getChildAt(0)
                .findViewById(R.id.ivVideoThumb).performClick();
        Activity screen = follow(main, AFPVideoViewActivity.class);
        VideoView vv = (VideoView) screen.findViewById(R.id.vvScreen);
        ShadowVideoView video = shadowOf(vv);
        assertEquals(movie.getPath(), video.getVideoPath());
        // The shadow VideoView does not prepare by itself; setting the duration and calling the
        // prepared listener by hand lets the screen show 00:04 as the total.
        video.setDuration(4000); // the host's player prepares the movie
        video.getOnPreparedListener().onPrepared(null);
        assertEquals("00:04", text(screen.getWindow().getDecorView(), R.id.tvSeekRight));

        screen.findViewById(R.id.ivBtnPreview).performClick();
        assertTrue(vv.isPlaying());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekVideo);
        long t = SystemClock.uptimeMillis();
        float x = seek.getWidth() / 2f, y = seek.getHeight() / 2f;
        // A tap at the seek bar's middle moves progress to about half of 4000, checked loosely
        // between 1000 and 3000; the video seeks to the same point and the left label shows whole
        // seconds, so 2000 reads "00:02".
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(seek.getProgress() > 1000 && seek.getProgress() < 3000);
        assertEquals(seek.getProgress(), vv.getCurrentPosition());
        assertEquals("00:0" + seek.getProgress() / 1000, text(screen.getWindow().getDecorView(), R.id.tvSeekLeft));
        // After 500 ms of main-looper time, the bar must still equal the video's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(vv.getCurrentPosition(), seek.getProgress());
        screen.findViewById(R.id.ivBtnPreview).performClick();
        assertFalse(vv.isPlaying());

        menu(screen, R.id.action_share);
        assertEquals(Uri.fromFile(movie), chooser(screen).getParcelableExtra(Intent.EXTRA_STREAM));

        menu(screen, R.id.action_delete);
        // Confirming delete removes the file; after 2 more seconds of looper time the screen has
        // finished and started the main activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(movie.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        follow(screen, AFPMainActivity.class);
    }

    private static Activity newMovieScreen() throws Exception {
        AppHost.boot();
        // The "fromactivity" extra set to "vmaker" makes the screen treat the movie as new, which
        // is what makes back show the rate dialog.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AFPVideoViewActivity.class)
                .putExtra("videourl", movie("Holiday").getPath()).putExtra("fromactivity", "vmaker");
        return Robolectric.buildActivity(AFPVideoViewActivity.class, in).setup().get();
    }

    /**
     * Returns the shown rate dialog and passes the screen back through screen[0].
     */
    private static Dialog backFromNewMovie(Activity[] screen) throws Exception {
        screen[0] = newMovieScreen();
        screen[0].findViewById(R.id.ivBtnBack).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        return rate;
    }

    @Test
    public void firstBackFromNewMovieAsksToRateAndRateOpensTheStore() throws Exception {
        Activity[] screen = new Activity[1];
        // Rate starts a view of the rate string's URI; after that result comes back, the screen
        // goes on to main.
        backFromNewMovie(screen).findViewById(R.id.tvSave).performClick();
        Intent market = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(screen[0].getString(R.string.rate)), market.getData());
        shadowOf(screen[0]).receiveResult(market, Activity.RESULT_CANCELED, null);
        follow(screen[0], AFPMainActivity.class);
    }

    @Test
    public void backFromANewMovieThePlayerCannotPlayGoesToMain() throws Exception {
        Activity screen = newMovieScreen();
        // After a playback error, back skips the rate prompt and goes straight to main.
        shadowOf((VideoView) screen.findViewById(R.id.vvScreen)).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        screen.findViewById(R.id.ivBtnBack).performClick();
        follow(screen, AFPMainActivity.class);
    }

    @Test
    public void cancelGoesToMainAndTheNextBackDoesNotAskAgain() throws Exception {
        Activity[] screen = new Activity[1];
        Dialog rate = backFromNewMovie(screen);
        // Cancel closes the dialog and starts main; a second back on the same screen shows no new
        // dialog and starts main again.
        rate.findViewById(R.id.tvCancel).performClick();
        assertFalse(rate.isShowing());
        follow(screen[0], AFPMainActivity.class);
        screen[0].findViewById(R.id.ivBtnBack).performClick();
        assertEquals(rate, ShadowDialog.getLatestDialog());
        assertEquals(AFPMainActivity.class.getName(),
                shadowOf(screen[0]).getNextStartedActivity().getComponent().getClassName());
    }
}
