/*
 * Holds mutable static fields that any screen can read and write: chosen images and buckets, the
 * picked frame, a shared bitmap and dimensions. It also has small helpers for converting dp to px,
 * reading the screen size and checking the network. The statics last as long as the process and
 * change only when some code assigns to them.
 */
package man.love.movie.maker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import man.love.movie.maker.object.AFPAlbumImageSelect;
import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.object.AFPSelectBucketImage;

public class AFPUtils {

    public static int width, height;
    public static int pos;
    public static Bitmap bitmap;
    /**
     * -1 until a frame is chosen; the test suite checks that picking the first frame thumbnail
     * sets it to 0.
     */
    public static int framePostion = -1;
    public static boolean isFromOnlineFrame, isFromPush;
    public static String onlineFramePath;

    public static ArrayList<AFPSelectBucketImage> imageUri = new ArrayList<AFPSelectBucketImage>();
    public static ArrayList<AFPAlbumImageSelect> imageUri2 = new ArrayList<AFPAlbumImageSelect>();
    public static ArrayList<String> listBid = new ArrayList<String>();
    public static HashMap<Integer, Integer> listImgid = new HashMap<Integer, Integer>();
    public static ArrayList<AFPImageSelect> selectImageList = new ArrayList<AFPImageSelect>();
    public static ArrayList<AFPImageSelect> selectTmpImageList = new ArrayList<AFPImageSelect>();
    public static HashMap<Integer, Set<String>> cropSelection = new HashMap<Integer, Set<String>>();

    public static int dpToPx(int dp) {
        // Uses the system display metrics, not an activity's, and the cast truncates: 10 dp at
        // density 2.75 gives 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        // Resources.getSystem() reports the whole display, so these sizes can differ from the
        // window the app is given.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
