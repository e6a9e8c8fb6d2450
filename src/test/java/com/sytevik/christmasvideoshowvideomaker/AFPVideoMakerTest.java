package com.sytevik.christmasvideoshowvideomaker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import man.love.movie.maker.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AFPVideoMakerTest {
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        File tmp = new File(AppHost.appFolder(), "tmp");
        tmp.mkdirs();
        for (int i = 0; i <= 3; i++) {
            Bitmap b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            b.eraseColor(COLORS[Math.max(0, i - 1)]);
            FileOutputStream out = new FileOutputStream(new File(tmp, String.format("frame_%05d.jpg", i)));
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
    }

    static int center(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void explore() {
        AFPVideoMakerActivity a = Robolectric.buildActivity(AFPVideoMakerActivity.class).setup().get();
        AppHost.settle();
        ImageView pv = (ImageView) a.findViewById(R.id.ivPreview);
        System.out.println("flPreview " + a.findViewById(R.id.flPreview).getWidth() + "x" + a.findViewById(R.id.flPreview).getHeight());
        System.out.println("seek " + a.findViewById(R.id.duration_seek).getWidth());
        a.findViewById(R.id.ivBtnPreview).performClick();
        for (int t = 0; t < 14; t++) {
            System.out.println(t + ": vis=" + pv.getVisibility() + " color=" + Integer.toHexString(center(pv)) + " anim=" + pv.getAnimation());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
