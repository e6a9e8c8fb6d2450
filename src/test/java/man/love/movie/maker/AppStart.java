package man.love.movie.maker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;

import man.love.movie.maker.activity.AFPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ThemeServer;

/**
 * The start: Robolectric is the phone that launches the app. It mounts storage, registers the media store and the
 * theme service stand-ins, launches the launcher activity, prints what the screen shows and writes
 * target/screen.png. Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Boot comes before buildActivity: it mounts storage, registers the media provider and
        // resets the AFPUtils selection state, so the first load sees a fresh host.
        AppHost.boot();
        ThemeServer.start();
        AFPMainActivity activity = Robolectric.buildActivity(AFPMainActivity.class).setup().get();
        AppHost.settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(screen, "");
        // The bitmap takes the decor view's laid-out size, so this needs setup and settle to have
        // measured the window; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        ThemeServer.stop();
    }

    /**
     * Prints one line per visible view, depth first, indented two more spaces per level; a view
     * that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are looked up, since View.NO_ID (-1) has no resource entry to name.
        if (view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            // A toolbar with items A and B gets " menu: A, B" on its line; an empty menu adds
            // nothing.
            for (int i = 0; i < menu.size(); i++) {
                line.append(i == 0 ? " menu: " : ", ").append(menu.getItem(i).getTitle());
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
