/*
 * Exercises the settings screen, reached as a user would reach it: the main screen's toolbar
 * Settings item starts it, and openSettings builds that started intent. Tests pick a preset swatch
 * or a custom colour, then check that AFPPreferenceManager stores it and that the preview box's
 * ColorDrawable shows it. They also step through the help pager by its buttons and by a swipe. The
 * last test checks the toast shown, and that no screen is started, when there is no network.
 */
package man.love.movie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;

import java.util.ArrayList;

import man.love.movie.maker.AppHost;
import man.love.movie.maker.slider.AFPImagePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AFPSettingsTest {

    /** The main screen's menu item Settings, followed to the settings screen. */
    private static Activity openSettings() {
        // There is no @Before here, so each test's call to openSettings is what boots the app.
        AppHost.boot();
        Activity main = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.maintoolbar);
        // Fires the menu item as if it were tapped; the main screen should then start the settings
        // screen, whose intent is taken from the shadow to build it.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        return Robolectric.buildActivity(AFPSettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static int boxColor(Activity settings) {
        // The box must carry a ColorDrawable background, and any other drawable fails the cast.
        return ((ColorDrawable) settings.findViewById(R.id.ivSelectColor).getBackground()).getColor();
    }

    @Test
    public void swatchSetsTheColourAndTheBoxShowsIt() {
        Activity settings = openSettings();
        LinearLayout second = (LinearLayout) settings.findViewById(R.id.llSecond);
        // Clicks the third swatch (index 2) of the second row; its colour is expected both in the
        // preferences and in the box.
        second.getChildAt(2).findViewById(R.id.ivColor).performClick();
        assertEquals(Color.parseColor("#ff6f6f"), AFPPreferenceManager.getBackgroundColor());
        assertEquals(Color.parseColor("#ff6f6f"), boxColor(settings));
    }

    private static AlertDialog customDialog(Activity settings, int hue) {
        settings.findViewById(R.id.btnAddCustomColor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> bars = new ArrayList<>();
        // With this flag, findViewsWithText matches views whose content description contains
        // "hue", ignoring case; the first match is taken as the hue bar.
        dialog.getWindow().getDecorView().findViewsWithText(bars, "hue", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((SeekBar) bars.get(0)).setProgress(hue);
        return dialog;
    }

    @Test
    public void customColourOkSetsItAndCancelKeepsTheOld() {
        Activity settings = openSettings();
        // Hue 240 is expected to give Color.BLUE, which is HSV(240, 1, 1), that is rgb(0, 0, 255).
        customDialog(settings, 240).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the stored colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, AFPPreferenceManager.getBackgroundColor());
        assertEquals(Color.BLUE, boxColor(settings));

        // Hue 120 would be HSV green, but Cancel must leave both the stored colour and the box at
        // the blue chosen before.
        customDialog(settings, 120).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, AFPPreferenceManager.getBackgroundColor());
        assertEquals(Color.BLUE, boxColor(settings));
    }

    private static void assertPage(Activity pager, String page, int color) {
        // Lets the page load finish before its label and image are read.
        AppHost.settle();
        assertEquals(page, ((TextView) pager.findViewById(R.id.tvPage)).getText().toString());
        ImageView help = (ImageView) pager.findViewById(R.id.ivHelp);
        // Pages are told apart by the help image's pixel at (1, 1): red, green and blue for pages
        // one to three.
        assertEquals(color, ((BitmapDrawable) help.getDrawable()).getBitmap().getPixel(1, 1));
    }

    private static void swipeLeft(View view) {
        // One drag from x 400 to x 100 at y 100, in steps of 100 px and 10 ms, with every event
        // sharing down time t, so the view sees a leftward swipe of 300 px in 30 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void helpOpensThePagesAndStepsThroughThem() {
        Activity settings = openSettings();
        settings.findViewById(R.id.llHelp).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AFPImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        Activity pager = Robolectric.buildActivity(AFPImagePagerActivity.class, intent).setup().get();
        assertPage(pager, "1 / 3", Color.RED);
        // Next moves forward one page, the swipe moves on again, Previous goes back one, and the
        // back button finishes the pager.
        pager.findViewById(R.id.ivNext).performClick();
        assertPage(pager, "2 / 3", Color.GREEN);
        swipeLeft(pager.findViewById(R.id.ivHelp));
        assertPage(pager, "3 / 3", Color.BLUE);
        pager.findViewById(R.id.ivPrevious).performClick();
        assertPage(pager, "2 / 3", Color.GREEN);
        pager.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void helpWithoutConnectionSaysSo() {
        Activity settings = openSettings();
        // The network is cleared only after the settings screen is open, so just the Help click
        // sees no connection.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        settings.findViewById(R.id.llHelp).performClick();
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        // When offline, no pager is started.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
