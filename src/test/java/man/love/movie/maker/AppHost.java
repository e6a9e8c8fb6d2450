package man.love.movie.maker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import man.love.movie.maker.utils.AFPUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreProvider;

/** The host's part that a phone does for the app: mounted storage, its media store, and a main loop to wait on. */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Call first in every test. It mounts storage, registers the media store provider under the
     * "media" authority, and resets AFPUtils's static lists and flags. Those are statics, so
     * building a fresh activity does not clear them.
     */
    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AFPUtils.imageUri.clear();
        AFPUtils.imageUri2.clear();
        AFPUtils.listBid.clear();
        AFPUtils.listImgid.clear();
        AFPUtils.selectImageList.clear();
        AFPUtils.selectTmpImageList.clear();
        AFPUtils.cropSelection.clear();
        AFPUtils.framePostion = -1;
        AFPUtils.isFromOnlineFrame = false;
        AFPUtils.isFromPush = false;
        AFPUtils.onlineFramePath = null;
        AFPUtils.bitmap = null;
    }

    /**
     * The app writes its temporary frames and crops (tmp/frame_, tmp/crop_) and its movies under
     * this folder.
     */
    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "ChristmasVideoShow");
    }

    /** A real JPEG of one colour in a folder (an album) of external storage. */
    public static File photo(String folder, String name, int color, int width, int height) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 90 is lossy, so colours come back only approximately. Colour checks
        // therefore allow a tolerance per channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** An mp3 tone in external storage's Music folder, which the host's media player is told of. */
    public static File song(String name, int seconds) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        // Needs ffmpeg on the PATH. It writes a mono 440 Hz tone at 32 kbit/s. Output is discarded
        // so an unread pipe cannot fill up and block waitFor.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-ac", "1", "-b:a", "32k", file.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + file);
        }
        // Robolectric's player does not decode files, so the duration has to be registered. For
        // example, 2 s becomes 2000 ms.
        media(file, seconds * 1000);
        return file;
    }

    /** Tells Robolectric's media player (and so VideoView) that this file plays for durationMs. */
    public static void media(File file, int durationMs) {
        // The second argument is the preparation delay, so 0 means prepare completes without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Launches the activity that this one started last, as Android would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        // This takes the intent off the shadow's queue, so a second call sees the following one.
        // If nothing was started it is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next;
        try {
            // setup() runs create, start, postCreate, resume and makes the activity visible, as a
            // launch would.
            next = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        return next;
    }

    /** The views with this id under root, in layout order. */
    public static List<View> views(View root, int id) {
        List<View> out = new ArrayList<View>();
        // Depth-first, parent before children, children in index order. The root itself counts.
        if (root.getId() == id) out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /** Runs the main looper until it and the background work it waits for stay quiet (at most 20 s). */
    public static void settle() {
        // The condition is never true, so this returns after 400 ms with no main-looper work, or
        // after 20 s. The result is ignored, so a timeout does not fail.
        until(() -> false, 400);
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void until(BooleanSupplier condition) {
        if (!until(condition, -1)) {
            throw new AssertionError("condition not reached in time");
        }
    }

    private static boolean until(BooleanSupplier condition, long quietMillis) {
        // quietMillis -1 means no quiet stop and a 30 s deadline. Any value of 0 or more gives a
        // 20 s deadline.
        long end = System.currentTimeMillis() + (quietMillis < 0 ? 30000 : 20000);
        // Reset whenever the looper had work. Background threads post results later, so stopping
        // at the first idle moment would return too early.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (quietMillis >= 0 && System.currentTimeMillis() - quietSince >= quietMillis) {
                return false;
            }
            try {
                // A real sleep lets background threads run and post. This loop measures wall-clock
                // time, not the looper's paused clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restore the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
