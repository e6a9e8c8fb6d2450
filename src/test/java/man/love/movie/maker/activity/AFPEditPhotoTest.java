/*
 * Drives the edit screen that receives the picked photos: its draggable grid, the fit and original
 * scaling, the editor's crop, delete, and Next, which writes movie frames into the app folder's
 * tmp directory. Each test writes three 40x20 photos in red, green and blue to a Trip album, then
 * pick() walks main, album list and album to this screen and keeps the screen and its grid in
 * fields. Results are read from the AFPUtils lists, from the colours the cells show and from the
 * frame JPEGs, compared with a tolerance because JPEG shifts colours slightly.
 */
package man.love.movie.maker.activity;

import static man.love.movie.maker.AppHost.follow;
import static man.love.movie.maker.activity.AFPAlbumPickTest.picked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.escrow.editorpack.ImageEditorActivity;
import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.AFPVideoMakerActivity;
import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.File;
import java.util.List;
import java.util.Set;

import man.love.movie.maker.AppHost;
import man.love.movie.maker.dbhelper.AFPAssetsDataBaseHelper;
import man.love.movie.maker.gridview.AFPDynamicGridView;
import man.love.movie.maker.utils.AFPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AFPEditPhotoTest {
    /**
     * Photo i is written in COLOR[i], so cells and frames can be checked by colour alone.
     */
    static final int[] COLOR = {Color.RED, Color.GREEN, Color.BLUE};
    File[] p = new File[3];
    Activity edit;
    AFPDynamicGridView grid;

    @Before
    public void photos() throws Exception {
        AppHost.boot();
        for (int i = 0; i < 3; i++) { // landscape 2:1, newest first in the album: p0, p1, p2
            p[i] = AppHost.photo("Trip", "p" + i + ".jpg", COLOR[i], 40, 20);
            p[i].setLastModified(System.currentTimeMillis() - 1000 * i);
        }
    }

    void pick(int... n) {
        Activity main = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        AppHost.settle();
        main.findViewById(R.id.ivBtnCreate).performClick();
        // Trip is the only album, hence index 0; the numbers in n are grid positions, newest
        // first, and clicking them in turn sets the pick order.
        Activity album = AFPAlbumPickTest.album(follow(main), 0);
        for (int i : n) AFPAlbumPickTest.view(album, R.id.rvAlubmPhotos, R.id.ivSelection, i).performClick();
        AFPAlbumPickTest.next(album);
        edit = follow(album);
        grid = (AFPDynamicGridView) edit.findViewById(R.id.dragView);
    }

    List<String> paths(int... n) {
        String[] s = new String[n.length];
        for (int i = 0; i < n.length; i++) s[i] = p[n[i]].getPath();
        return List.of(s);
    }

    ImageView cell(int i) {
        return (ImageView) grid.getChildAt(i).findViewById(R.id.ivEditPhoto);
    }

    /**
     * Passes when every channel is within 23 of the expected value, reporting the pixel in hex on
     * failure; for red 0xFFFF0000 a decoded pixel of (240, 10, 5) passes.
     */
    static void assertColor(int expected, Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(expected)) < 24
                && Math.abs(Color.green(c) - Color.green(expected)) < 24
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 24);
    }

    void assertCells(int... colors) { // what the grid's cells show
        assertEquals(colors.length, grid.getChildCount());
        for (int i = 0; i < colors.length; i++) {
            // Each cell's centre pixel is sampled, so each cell's drawable must be a
            // BitmapDrawable.
            Bitmap b = ((BitmapDrawable) cell(i).getDrawable()).getBitmap();
            assertColor(colors[i], b, b.getWidth() / 2, b.getHeight() / 2);
        }
    }

    /**
     * Sends a single event of the given action at the centre of a grid child; all events carry
     * time 0.
     */
    void touch(int action, int cell) {
        View v = grid.getChildAt(cell);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getLeft() + v.getWidth() / 2f,
                v.getTop() + v.getHeight() / 2f, 0));
    }

    /**
     * The drag starts by calling the grid's long-click listener directly, then a down on the
     * source cell, a move onto the target and an up, and settling lets the reorder reach both the
     * list and the cells.
     */
    void drag(int from, int to) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(from), from, from);
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        AppHost.settle();
    }

    Intent crop(int cell) { // edit -> done in the photo editor; its result goes back to the screen
        grid.getChildAt(cell).findViewById(R.id.ivBtnEditPhoto).performClick();
        // The edit button starts the editor for a result; building the editor from that same
        // intent makes it work on the photo the intent names.
        Intent in = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ImageEditorActivity.class, in).setup().get();
        AppHost.settle();
        editor.findViewById(R.id.ivEditorDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result is handed back with the original request, then settled so the cell
        // shows the crop.
        shadowOf(edit).receiveResult(in, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppHost.settle();
        return in;
    }

    /**
     * Frame names have a fixed five-digit form, so this reads frames 0 to 9 only; n = 1 gives
     * frame_00001.jpg.
     */
    Bitmap frame(int n) {
        return BitmapFactory.decodeFile(new File(AppHost.appFolder(), "tmp/frame_0000" + n + ".jpg").getPath());
    }

    @Test
    public void gridShowsThePicksAndTheirCount() {
        pick(0, 1, 2);
        // The count is the number of picks in parentheses.
        assertEquals("(3)", ((TextView) edit.findViewById(R.id.tvPicCount)).getText().toString());
        assertCells(Color.RED, Color.GREEN, Color.BLUE);
    }

    @Test
    public void dragFirstOntoThirdPutsItThird() {
        pick(0, 1, 2);
        // Dropping cell 0 onto cell 2 moves p0 to the end and shifts the others up: 0, 1, 2
        // becomes 1, 2, 0, in the selection and in the cells.
        drag(0, 2);
        assertEquals(paths(1, 2, 0), picked());
        assertCells(Color.GREEN, Color.BLUE, Color.RED);
    }

    @Test
    public void dragThirdOntoFirstPutsItFirst() {
        pick(0, 1, 2);
        // Dropping the last cell onto the first gives 2, 0, 1.
        drag(2, 0);
        assertEquals(paths(2, 0, 1), picked());
        assertCells(Color.BLUE, Color.RED, Color.GREEN);
    }

    @Test
    public void fitAndOriginalChangeHowCellsShowPhotos() {
        pick(0, 1);
        // Cells start as CENTER_INSIDE; Fit turns them to CENTER_CROP and Original back, checked
        // here on the second cell.
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, cell(0).getScaleType());
        edit.findViewById(R.id.tvOptionFit).performClick();
        AppHost.settle();
        assertEquals(ImageView.ScaleType.CENTER_CROP, cell(1).getScaleType());
        edit.findViewById(R.id.tvOptionOriginal).performClick();
        AppHost.settle();
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, cell(1).getScaleType());
    }

    @Test
    public void editDoneShowsTheCropAndTheMovieFrameUsesIt() {
        pick(0, 1);
        Intent in = crop(0);
        // The editor is asked to write its crop under the app folder's tmp directory with a crop_
        // prefix.
        assertTrue(in.getStringExtra("output").startsWith(new File(AppHost.appFolder(), "tmp/crop_").getPath()));
        Bitmap shown = ((BitmapDrawable) cell(0).getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight()); // the square, not the 2:1 photo
        // Next writes frame 0 as a repeat of the first photo and then one frame per photo from 1
        // on, so frame 1 is the cropped p0 and frame 2 the plain p1.
        edit.findViewById(R.id.ivBtnNext).performClick();
        AppHost.settle();
        assertColor(Color.RED, frame(1), 3, 3); // the crop fills its frame
        assertColor(Color.BLACK, frame(2), 3, 3); // the uncropped photo lies on the background
    }

    @Test
    public void cropAndDragAreSavedToTheRecordOfTheirPhoto() throws Exception {
        pick(0, 1, 2);
        // Crops the middle photo, p1, and then moves p0 to the end, so p1 becomes first and
        // carries its crop with it.
        crop(1);
        drag(0, 2);
        // Emptying the list and reloading it from the database makes the asserts read the saved
        // records rather than the list in memory.
        AFPUtils.selectImageList.clear();
        new AFPAssetsDataBaseHelper(edit).getAllImageDetail(); // the saved records, in their order
        assertEquals(paths(1, 2, 0), picked());
        // The first reloaded record is p1, the cropped one, so its cropIndex is 1.
        assertEquals(1, AFPUtils.selectImageList.get(0).cropIndex);
    }

    @Test
    public void editorBackCancelsAndKeepsThePhoto() {
        pick(0, 1);
        grid.getChildAt(0).findViewById(R.id.ivBtnEditPhoto).performClick();
        Activity editor = Robolectric.buildActivity(ImageEditorActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        // Back in the editor returns RESULT_CANCELED and leaves no crop recorded.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(AFPUtils.cropSelection.isEmpty());
    }

    @Test
    public void deleteOkRemovesThePhotoAndCountShowsTwo() {
        pick(0, 1, 2);
        grid.getChildAt(1).findViewById(R.id.ivBtnDeletePhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("(2)", ((TextView) edit.findViewById(R.id.tvPicCount)).getText().toString());
        assertEquals(paths(0, 2), picked());
        assertCells(Color.RED, Color.BLUE);
    }

    @Test
    public void deletingAReCroppedPhotoDeletesItsCrop() throws Exception {
        pick(0, 1);
        crop(1);
        Thread.sleep(5); // the second crop gets another file name
        File cropFile = new File(crop(1).getStringExtra("output")); // cropped again: the new crop replaces the old
        assertEquals(1, AFPUtils.selectImageList.get(1).cropIndex);
        // After the second crop, entry 1 of cropSelection holds only the new crop's file URI.
        assertEquals(Set.of(Uri.fromFile(cropFile).toString()), AFPUtils.cropSelection.get(1));
        assertTrue(cropFile.exists());
        grid.getChildAt(1).findViewById(R.id.ivBtnDeletePhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Deleting the photo also deletes its crop file and empties cropSelection.
        assertFalse(cropFile.exists());
        assertTrue(AFPUtils.cropSelection.isEmpty());
    }

    @Test
    public void nextWithOnePhotoAsksForTwo() {
        pick(1);
        // One pick is too few for Next: it shows the toast and starts nothing.
        edit.findViewById(R.id.ivBtnNext).performClick();
        assertEquals("Select At Least 2 Images For Good Video Story.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void nextWritesFramesInTheChosenOrderAndOpensTheMaker() {
        pick(0, 1, 2);
        drag(0, 2);
        // A white background makes each frame's top edge checkable: the 2:1 photos fill the square
        // only across its middle, leaving background above and below.
        AFPPreferenceManager.setBackgroundColor(Color.WHITE);
        edit.findViewById(R.id.ivBtnNext).performClick();
        AppHost.settle();
        // Every frame is a square with the screen's width as its side.
        int w = AFPUtils.getScreenWidth();
        // With the order p1, p2, p0 after the drag, frame 0 repeats the first photo and frames 1
        // to 3 follow the order: green, green, blue, red, and no fifth frame exists.
        int[] colors = {Color.GREEN, Color.GREEN, Color.BLUE, Color.RED};
        for (int n = 0; n < 4; n++) {
            Bitmap f = frame(n);
            assertEquals(w, f.getWidth());
            assertEquals(w, f.getHeight());
            assertColor(colors[n], f, w / 2, w / 2);
            assertColor(Color.WHITE, f, w / 2, 3);
        }
        assertFalse(new File(AppHost.appFolder(), "tmp/frame_00004.jpg").exists());
        assertEquals(AFPVideoMakerActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        edit.findViewById(R.id.ivBtnNext).performClick(); // back on this screen, Next again: the same frames
        AppHost.settle();
        // A second Next rewrites the same four frames and adds no fifth.
        assertFalse(new File(AppHost.appFolder(), "tmp/frame_00004.jpg").exists());
    }
}
