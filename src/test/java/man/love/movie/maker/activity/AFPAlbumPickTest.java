/*
 * Walks the picker flow from the main screen's create button: the album list, one album's photo
 * grid, and the hand-off to the edit screen. Every test starts from the photos written in
 * photos(), three red in Winter and one blue in DCIM/Family, and checks both the views and the
 * selection kept in AFPUtils.selectImageList. The static helpers are shared with the edit test:
 * view finds the nth view of an id under a container, path turns a media-store URI back into a
 * file path, and album and next step from one screen to the next.
 */
package man.love.movie.maker.activity;

import static man.love.movie.maker.AppHost.follow;
import static man.love.movie.maker.AppHost.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import man.love.movie.maker.AppHost;
import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.utils.AFPBitmapCompression;
import man.love.movie.maker.utils.AFPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AFPAlbumPickTest {
    File[] winter = new File[3];
    File family;

    @Before
    public void photos() throws Exception {
        AppHost.boot();
        // The timestamps fix the grid order: with now = T, w0 gets T, w1 T-1000, w2 T-2000 and
        // f.jpg T-10000, the oldest.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) { // newest first in the grids: w0, w1, w2
            winter[i] = AppHost.photo("Winter", "w" + i + ".jpg", Color.RED, 40, 30);
            winter[i].setLastModified(now - 1000 * i);
        }
        family = AppHost.photo("DCIM/Family", "f.jpg", Color.BLUE, 40, 30);
        family.setLastModified(now - 10000);
    }

    Activity albumList() {
        Activity main = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        AppHost.settle();
        // Create only records the started intent; follow builds that activity, since Robolectric
        // does not launch it by itself.
        main.findViewById(R.id.ivBtnCreate).performClick();
        return follow(main);
    }

    /**
     * Returns the nth match of id in layout order under the container within; this throws
     * IndexOutOfBoundsException if fewer are laid out.
     */
    static View view(Activity a, int within, int id, int n) {
        return views(a.findViewById(within), id).get(n);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Reads the _data column of the URI through the content resolver; the result of moveToFirst is
     * not checked, so the URI must name a row.
     */
    static String path(String uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri),
                new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        String p = c.getString(0);
        c.close();
        return p;
    }

    /**
     * Gives the paths in selection order, so a test can compare the picks with the files written
     * in photos().
     */
    static List<String> picked() {
        List<String> out = new ArrayList<String>();
        for (AFPImageSelect s : AFPUtils.selectImageList) out.add(path(s.imgUri));
        return out;
    }

    static Activity album(Activity list, int n) {
        view(list, R.id.rvAlbumList, R.id.llGridParentCell, n).performClick();
        return follow(list);
    }

    static void next(Activity album) {
        album.findViewById(R.id.ivBtnNext).performClick();
        AppHost.settle();
    }

    @Test
    public void createShowsBothAlbumsWithNamesAndCounts() {
        Activity list = albumList();
        assertEquals("Winter", text(view(list, R.id.rvAlbumList, R.id.tvAlbumName, 0)));
        // Counts follow the folders, three in Winter and one in Family, and the all-photos grid
        // holds all four, with f.jpg fourth as the oldest.
        assertEquals(" ( 3 )", text(view(list, R.id.rvAlbumList, R.id.tvNoOfImg, 0)));
        assertEquals("Family", text(view(list, R.id.rvAlbumList, R.id.tvAlbumName, 1)));
        assertEquals(" ( 1 )", text(view(list, R.id.rvAlbumList, R.id.tvNoOfImg, 1)));
        assertEquals(4, views(list.findViewById(R.id.rvPhotoList), R.id.ivPhoto).size());
        assertTrue(((ImageView) view(list, R.id.rvPhotoList, R.id.ivPhoto, 3)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void albumPicksUnpicksAndNextOpensEditScreenInPickOrder() {
        Activity album = album(albumList(), 0);
        // Cell 0 is clicked twice, picked and then unpicked, so only w1 and w2 stay picked, in
        // click order.
        for (int n : new int[]{0, 1, 0, 2}) view(album, R.id.rvAlubmPhotos, R.id.ivSelection, n).performClick();
        assertEquals(View.GONE, view(album, R.id.rvAlubmPhotos, R.id.ivSelectionIcon, 0).getVisibility());
        assertEquals(View.VISIBLE, view(album, R.id.rvAlubmPhotos, R.id.ivSelectionIcon, 1).getVisibility());
        assertEquals(View.VISIBLE, view(album, R.id.rvAlubmPhotos, R.id.ivSelectionIcon, 2).getVisibility());
        next(album);
        assertEquals(AFPSelectImageActivity.class.getName(),
                shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(winter[1].getPath(), winter[2].getPath()), picked());
    }

    @Test
    public void nextWithNothingPickedAsksForOneThenNextWorks() {
        Activity album = album(albumList(), 1);
        next(album);
        // With nothing picked, Next only shows the toast and starts no activity.
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(album).getNextStartedActivity());
        view(album, R.id.rvAlubmPhotos, R.id.ivSelection, 0).performClick();
        next(album);
        assertEquals(List.of(family.getPath()), picked());
    }

    @Test
    public void allPhotosPickCountsAndJoinsTheAlbumSelection() {
        Activity list = albumList();
        // Index 3 of the all-photos grid is f.jpg; a pick made there joins the same selection the
        // album screen adds to, so f comes before w2.
        view(list, R.id.rvPhotoList, R.id.ivSelection, 3).performClick(); // f.jpg
        assertEquals("1", text(list.findViewById(R.id.tvPicCounter)));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ivPreview).getVisibility());
        Activity album = album(list, 0);
        view(album, R.id.rvAlubmPhotos, R.id.ivSelection, 2).performClick();
        next(album);
        assertEquals(List.of(family.getPath(), winter[2].getPath()), picked());
    }

    @Test
    public void addPhotoShowsThePicksAgainAndBackKeepsTheSelection() {
        Activity album = album(albumList(), 0);
        view(album, R.id.rvAlubmPhotos, R.id.ivSelection, 1).performClick();
        next(album);
        Activity edit = follow(album);
        edit.findViewById(R.id.ivBtnAddPhoto).performClick();
        Activity list = follow(edit); // the store is read anew: its ids still name the same files
        // Back on the list, the counter shows the one earlier pick, and its tick is on w1, index 1
        // of the newest-first grid.
        assertEquals("1", text(list.findViewById(R.id.tvPicCounter)));
        assertEquals(View.VISIBLE, view(list, R.id.rvPhotoList, R.id.ivSelectionIcon, 1).getVisibility());
        assertEquals(View.GONE, view(list, R.id.rvPhotoList, R.id.ivSelectionIcon, 0).getVisibility());
        list.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        // The list's cancelled result is handed back to the edit screen against its pending
        // request, which must leave the pick of w1 unchanged.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(List.of(winter[1].getPath()), picked());
    }

    @Test
    public void orientationComesFromExif() throws Exception {
        ExifInterface exif = new ExifInterface(winter[0].getPath());
        // Writes a rotate-90 orientation tag into w0; the test takes the first entry of imageUri2
        // after the list loads to be w0.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        albumList();
        float[] m = new float[9];
        AFPBitmapCompression.adjustImageOrientationMatrix(RuntimeEnvironment.getApplication(),
                AFPUtils.imageUri2.get(0).imgUri).getValues(m);
        // For a 90 degree rotation the matrix's second value (skew x) is -sin 90 = -1, so m[1] *
        // -1 equals 1.
        assertEquals(1f, m[1] * -1, 0.001f); // rotated by 90 degrees
    }
}
