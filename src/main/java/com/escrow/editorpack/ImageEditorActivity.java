/*
 * Loads the photo named by the "imguri" extra in the background, shows it, and on done crops the
 * centered square of that bitmap into the "output" path. Decoding samples the image with a factor
 * from AFPBitmapCompression, aimed at the screen width on both sides. For content uris it also
 * applies that class's orientation matrix. The decoded bitmap is the only state shared between the
 * load task and the done handler, and done does nothing until the task has set it. Back and a
 * failed write both end the screen through onBackPressed.
 */
package com.escrow.editorpack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sytevik.christmasvideoshowvideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import man.love.movie.maker.utils.AFPBitmapCompression;
import man.love.movie.maker.utils.AFPUtils;

// The app maker's photo editor (com.escrow.editorpack; no registry serves it), rebuilt from its caller
// AFPSelectImageActivity: extras "imguri" and "output"; done writes the middle square of the photo
// to "output" as a JPEG and returns RESULT_OK with "muri", that file's file:// uri; back cancels.
public class ImageEditorActivity extends Activity {

    ImageView ivEditorPhoto, ivEditorBack, ivEditorDone;
    String imgUri, outputPath;
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afpactivity_image_editor);

        imgUri = getIntent().getStringExtra("imguri");
        outputPath = getIntent().getStringExtra("output");

        ivEditorPhoto = (ImageView) findViewById(R.id.ivEditorPhoto);

        ivEditorBack = (ImageView) findViewById(R.id.ivEditorBack);
        ivEditorBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivEditorDone = (ImageView) findViewById(R.id.ivEditorDone);
        ivEditorDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap stays null until loadImage has finished, and also when decoding
                // failed, so taps before then are ignored rather than cropping nothing.
                if (bitmap != null)
                    saveCrop();
            }
        });

        // Decoding runs off the main thread; its result comes back on the main thread in
        // onPostExecute.
        new loadImage().execute();
    }

    class loadImage extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Uri uri = Uri.parse(imgUri);
                // The screen width is the target for both sides when the sample factor is chosen.
                int width = AFPUtils.getScreenWidth();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size into options, with no pixels, so the
                // sample factor can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();

                options.inSampleSize = AFPBitmapCompression.calculateInSampleSize(options, width, width);
                // Pixel decoding is switched back on. The first stream was consumed by the bounds
                // pass, so a new one is opened for this decode.
                options.inJustDecodeBounds = false;
                in = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();

                if (imgUri.indexOf("content://") != -1) {
                    Matrix m = AFPBitmapCompression.adjustImageOrientationMatrix(ImageEditorActivity.this, uri);
                    if (m != null)
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
                }
                return bmp;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The result is null when decoding threw; bitmap then stays null and the done button
            // stays inert.
            bitmap = result;
            ivEditorPhoto.setImageBitmap(result);
        }
    }

    void saveCrop() {
        // For a 1080x1440 bitmap, size is 1080, the x offset is (1080-1080)/2 = 0 and the y offset
        // is (1440-1080)/2 = 180, so rows 180 to 1259 are kept. Integer division drops the half
        // pixel when the difference is odd.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);

        File output = new File(outputPath);
        try (FileOutputStream fos = new FileOutputStream(output)) {
            // The square is written at JPEG quality 90, and try-with-resources closes the stream
            // after the flush.
            square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns as canceled, so the caller gets no "muri".
            onBackPressed();
            return;
        }

        Intent data = new Intent();
        data.putExtra("muri", Uri.fromFile(output).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
