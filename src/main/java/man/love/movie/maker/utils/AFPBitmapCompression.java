/*
 * Static bitmap helpers that share no state. One reads a photo's MediaStore orientation into a
 * rotation matrix. One scales and crops a bitmap to fill a given size. One scales a bitmap to fit
 * inside a square the width of the screen. Two decode images from assets or from a file path in
 * two passes: the first reads only the dimensions, then calculateInSampleSize picks a power-of-two
 * reduction, then the second pass decodes the pixels.
 */
package man.love.movie.maker.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class AFPBitmapCompression {

    /**
     * Returns null when the query gives no cursor or no row, or the orientation is 0, so callers
     * must treat null as "no rotation".
     */
    public static Matrix adjustImageOrientationMatrix(Context context, Uri uri) {
        Matrix matrix = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int orientation = cursor.getInt(0);
                if (orientation != 0) {
                    matrix = new Matrix();
                    // The column holds degrees, for example 90, and the matrix rotates by that
                    // amount.
                    matrix.postRotate(orientation);
                }
            }
            cursor.close();
        }
        return matrix;
    }

    /**
     * Note the parameter order: height comes before width.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Taking the larger ratio makes the image cover the target in both directions. For
        // example, 400x200 into 100x100 gives scale max(0.25, 0.5) = 0.5, so the image becomes
        // 200x100 at left -50 and 50 px are cut from each side.
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rect draws the whole source; whatever falls outside dest is clipped, which
        // does the crop.
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    public static Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int size = AFPUtils.getScreenWidth();
        // The smaller ratio fits both sides inside a screen-width square, scaling down or up. For
        // example, on a 1080 px screen, 2160x1080 becomes 1080x540, and so does 540x270.
        float scale = Math.min((float) size / width, (float) size / height);
        // Keeps each side at least 1 px, because createScaledBitmap rejects zero sizes, which
        // rounding a very thin image could produce.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    public static Bitmap decodeSampledBitmapFromAssets(Context context, String assetPath, int reqWidth,
                                                       int reqHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this pass decodeStream only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream in = context.getAssets().open(assetPath);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = context.getAssets().open(assetPath);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromLocal(Context context, String filePath, int reqWidth,
                                                      int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Without clearing this flag the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles the sample size while both halved sides, divided by it, still meet the
            // request. The result is the largest power of two that keeps both decoded sides at
            // least the requested size. For example, 4000x3000 with a 1000x1000 request gives
            // halves of 2000x1500: size 1 passes and becomes 2, then 1500/2 = 750 fails, so the
            // result is 2 and the image decodes at 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
