/*
 * Drives the online theme screens end to end under Robolectric, against a local ThemeServer that
 * setUp starts and tearDown stops. Each test builds its screens through the helpers. maker()
 * prepares frame images and opens the video maker, themes() builds a theme list screen from an
 * intent, and download() clicks a row's Download button and waits for the screen to finish. The
 * assertions then read the list rows, the files stored under the app's files dir, the activity
 * results and started intents, and the latest toasts.
 */
package man.love.movie.maker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevik.christmasvideoshowvideomaker.AFPVideoMakerActivity;
import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import man.love.movie.maker.AppHost;
import man.love.movie.maker.utils.AFPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class AFPOnlineThemeTest {
    /**
     * Port returned by ThemeServer.start; it is kept after the server is stopped so the
     * interrupted-download test can still aim requests at it.
     */
    int port;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        port = ThemeServer.start();
    }

    /**
     * JUnit runs this after every test, failed ones included, so no server outlives its test.
     */
    @After
    public void tearDown() {
        ThemeServer.stop();
    }

    /** The video maker over two photos, as the photo picker leaves it. */
    private static AFPVideoMakerActivity maker() throws Exception {
        // FileOutputStream throws FileNotFoundException when the parent folder is missing, so the
        // tmp folder is made first; mkdirs just returns false if it already exists.
        File tmp = new File(AppHost.appFolder(), "tmp");
        tmp.mkdirs();
        // Writes three 320×320 JPEGs before the activity is built, so they exist when it starts: i
        // = 0, 1, 2 gives frame_00000.jpg (blue), frame_00001.jpg (red) and frame_00002.jpg
        // (blue), since %05d pads the index to five digits.
        for (int i = 0; i <= 2; i++) {
            Bitmap b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 1 ? Color.RED : Color.BLUE);
            FileOutputStream out = new FileOutputStream(new File(tmp, String.format("frame_%05d.jpg", i)));
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // setup() takes the activity through create, start and resume, and settle is called only
        // after that.
        AFPVideoMakerActivity maker = Robolectric.buildActivity(AFPVideoMakerActivity.class).setup().get();
        AppHost.settle();
        return maker;
    }

    /** The given theme screen, once the service's list has arrived. */
    private static <T extends Activity> T themes(Class<T> screen, Intent intent) {
        // The intent may be null, as in the last two tests, which open the list screen directly
        // rather than from the maker.
        T themes = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.settle();
        return themes;
    }

    private static ListView list(Activity themes) {
        return (ListView) themes.findViewById(R.id.listView1);
    }

    private static String title(Activity themes, int row) {
        // getChildAt indexes only the rows the ListView has laid out, counted from the first
        // visible one; the lists in these tests have at most two rows.
        return ((TextView) list(themes).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Clicks Download on the row titled so and waits until the screen closes. */
    private static void download(Activity themes, String title) {
        // Clicks every row whose title matches, and the wait below depends on that click leading
        // the screen to finish.
        for (int row = 0; row < list(themes).getChildCount(); row++)
            if (title(themes, row).equals(title))
                list(themes).getChildAt(row).findViewById(R.id.btndownload).performClick();
        AppHost.until(themes::isFinishing);
    }

    private static void assertStored(String theme, String k, String kind) throws Exception {
        // Worked example for the Wooden Frame test: theme n_thumb_wooodn_1, k "1" and kind
        // "wooodn" compare VideoFrame/n_thumb_wooodn_1/thumb.png with
        // stubs/themes/n_thumb_wooodn_1.png, frame.png with n_wooodn_1.png, and dimen.txt with
        // n_dimen_1.txt.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VideoFrame/" + theme);
        String[][] files = {{"thumb.png", theme + ".png"}, {"frame.png", "n_" + kind + "_" + k + ".png"},
                {"dimen.txt", "n_dimen_" + k + ".txt"}};
        // Each stored file must match its fixture byte for byte, and the stored name doubles as
        // the assertion message; a missing file fails the test with an IOException from
        // readAllBytes.
        for (String[] f : files)
            assertArrayEquals(f[0], Files.readAllBytes(new File("stubs/themes", f[1]).toPath()),
                    Files.readAllBytes(new File(dir, f[0]).toPath()));
    }

    @Test
    public void moreListsTheNotYetDownloadedThemesWithThumbnails() throws Exception {
        AFPVideoMakerActivity maker = maker();
        maker.findViewById(R.id.btnmore).performClick();
        // The maker launched the list for a result; the same intent builds the list screen here
        // and delivers the result below.
        Intent more = shadowOf(maker).getNextStartedActivityForResult().intent;
        Activity themes = themes(AFPOnlineListThemeActivity.class, more);
        assertEquals(AFPOnlineListThemeActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(2, list(themes).getChildCount());
        assertEquals("TV Frame", title(themes, 0));
        assertEquals("Wooden Frame", title(themes, 1));
        for (int row = 0; row < 2; row++) {
            ImageView icon = (ImageView) list(themes).getChildAt(row).findViewById(R.id.icon);
            AppHost.until(() -> {
                // Picasso hands decoded images over in batches every 200 ms of the (paused) clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return icon.getDrawable() instanceof BitmapDrawable;
            });
            assertEquals(96, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void downloadStoresTheThemeAndTheMakerShowsItsFrame() throws Exception {
        AFPVideoMakerActivity maker = maker();
        maker.findViewById(R.id.btnmore).performClick();
        Intent more = shadowOf(maker).getNextStartedActivityForResult().intent;
        Activity themes = themes(AFPOnlineListThemeActivity.class, more);
        download(themes, "Wooden Frame");
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        assertStored("n_thumb_wooodn_1", "1", "wooodn");

        // Hands RESULT_OK back to the maker with the original request intent and no data, as if
        // the list had closed; the maker is then expected to load the stored frame into
        // slide_frame.
        shadowOf(maker).receiveResult(more, Activity.RESULT_OK, null);
        ImageView frame = (ImageView) maker.findViewById(R.id.slide_frame);
        AppHost.until(() -> frame.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // The centre pixel must be fully transparent while the pixel at (1, 1) is the opaque
        // rgb(139, 90, 43), so the shown frame has a see-through middle.
        assertEquals(Color.TRANSPARENT, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(Color.rgb(139, 90, 43), shown.getPixel(1, 1));

        // the next visit offers only the theme not yet downloaded
        themes = themes(AFPOnlineListThemeActivity.class, more);
        assertEquals(1, list(themes).getChildCount());
        assertEquals("TV Frame", title(themes, 0));
    }

    @Test
    public void pushScreenDownloadsAndGoesOnToTheAlbums() throws Exception {
        // Built with the isPush extra set to true and opened directly, with no maker in front of
        // it.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), AFPOnlinePushListThemeActivity.class)
                .putExtra("isPush", true);
        Activity themes = themes(AFPOnlinePushListThemeActivity.class, push);
        download(themes, "TV Frame");
        assertStored("n_thumb_tv_2", "2", "tv");
        // After the download the push screen starts the album list; this test checks that started
        // intent rather than a result code.
        assertEquals(AFPAlbumListActivity.class.getName(),
                shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
        // isFromPush is a static field, so the flag is read straight off the class after the
        // download.
        assertTrue(AFPUtils.isFromPush);
    }

    @Test
    public void withoutAConnectionTheListSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity check sees no connection before the screen
        // is even created.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity themes = themes(AFPOnlineListThemeActivity.class, null);
        assertEquals("Connect to internet failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(themes.isFinishing());
    }

    @Test
    public void aDownloadFromAStoppedServiceSaysItWasInterrupted() {
        // The list loads while the server is still up, so its rows exist before the server is
        // stopped.
        Activity themes = themes(AFPOnlineListThemeActivity.class, null);
        ThemeServer.stop();
        System.setProperty("http.proxyHost", "127.0.0.1"); // the app's requests still go where the service was
        // The JDK's default proxy selector reads http.proxyHost and http.proxyPort for plain http
        // URLs, so requests that use it reach the stopped server's port and fail.
        System.setProperty("http.proxyPort", "" + port);
        download(themes, "Wooden Frame");
        assertTrue(ShadowToast.showedToast("Error, Download interrupted."));
    }
}
