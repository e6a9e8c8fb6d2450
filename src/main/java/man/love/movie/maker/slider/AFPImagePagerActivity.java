/*
 * Shows the images listed under the "help" assets folder one at a time, with a page counter and
 * previous/next arrows. onCreate sets up the image loader, binds the views and their listeners,
 * lists the asset names into pages, then shows page 0. The back button calls onBackPressed. The
 * arrow buttons and a horizontal fling on the image all go through showPage, which is the only
 * place position changes. It ignores any index outside pages, so no caller has to check bounds.
 * The loader and views must exist before the first showPage call, which is why onCreate runs in
 * that order.
 */
package man.love.movie.maker.slider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.IOException;

import man.love.movie.maker.view.AFPCustomTextView;

public class AFPImagePagerActivity extends Activity {

    Context mContext;
    ImageLoader imageLoader;

    AFPCustomTextView toolbarTitle, tvPage;
    ImageView ivBtnBack, ivHelp, ivPrevious, ivNext;

    /**
     * Starts empty so that, if listing the assets fails, showPage rejects every index instead of
     * reading a null array.
     */
    String[] pages = new String[0];
    /**
     * Zero-based index of the page on screen; it stays valid because showPage assigns it only
     * after its bounds check.
     */
    int position = 0;

    View.OnClickListener onclickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    View.OnClickListener onclickPrevious = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On the first page this asks for -1, which showPage rejects, so the tap does nothing.
            showPage(position - 1);
        }
    };

    View.OnClickListener onclickNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPage(position + 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afpactivity_image_pager);

        mContext = this;
        // Must come before showPage, which calls displayImage on this loader.
        initImageLoader();
        FindByID();

        try {
            // Page order is the order in which the asset manager returns the names.
            pages = getAssets().list("help");
        } catch (IOException e) {
            // pages keeps its empty default here, so the showPage(0) below returns at once.
            e.printStackTrace();
        }
        // With no help images nothing is loaded and the counter and arrows stay as the layout
        // defines them.
        showPage(0);
    }

    private void FindByID() {
        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.help_title));

        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        tvPage = (AFPCustomTextView) findViewById(R.id.tvPage);

        ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
        ivPrevious.setOnClickListener(onclickPrevious);

        ivNext = (ImageView) findViewById(R.id.ivNext);
        ivNext.setOnClickListener(onclickNext);

        ivHelp = (ImageView) findViewById(R.id.ivHelp);
        final GestureDetector detector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes the touch listener claim the gesture, so
                // later move and up events arrive and onFling can fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are not handled and return false.
                if (Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocityX) moves forward. For example, velocityX
                // -1500 on page 2 asks for page 3, and showPage ignores it if page 3 does not
                // exist.
                showPage(velocityX < 0 ? position + 1 : position - 1);
                return true;
            }
        });
        ivHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    private void showPage(int pos) {
        // This also rejects every index when pages is empty.
        if (pos < 0 || pos >= pages.length) {
            return;
        }
        position = pos;
        imageLoader.displayImage("assets://help/" + pages[pos], ivHelp);
        // The counter is one-based: index 0 of 5 pages reads "1 / 5".
        tvPage.setText((pos + 1) + " / " + pages.length);
        // INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift at the
        // first or last page.
        ivPrevious.setVisibility(pos > 0 ? View.VISIBLE : View.INVISIBLE);
        ivNext.setVisibility(pos < pages.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }
}
