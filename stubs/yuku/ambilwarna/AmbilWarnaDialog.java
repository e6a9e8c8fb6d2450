// Stand-in for yuku.ambilwarna.AmbilWarnaDialog (the AmbilWarna colour picker, not on Maven Central):
// an AlertDialog with SeekBars for hue, saturation and value (and alpha when supportsAlpha) over a preview
// swatch; OK hands the colour to onOk, Cancel (or backing out) calls onCancel.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    final AlertDialog dialog;
    final float[] hsv = new float[3];
    int alpha;
    final View preview;

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, final OnAmbilWarnaListener listener) {
        Color.colorToHSV(color, hsv);
        alpha = supportsAlpha ? Color.alpha(color) : 0xff;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));
        addBar(layout, "hue", 360, (int) hsv[0], 0);
        addBar(layout, "saturation", 100, Math.round(hsv[1] * 100), 1);
        addBar(layout, "value", 100, Math.round(hsv[2] * 100), 2);
        if (supportsAlpha) {
            addBar(layout, "alpha", 255, alpha, 3);
        }
        showColor();
        dialog = new AlertDialog.Builder(context).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(AmbilWarnaDialog.this, Color.HSVToColor(alpha, hsv));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                }).create();
    }

    private void addBar(LinearLayout layout, String name, int max, int progress, final int part) {
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setContentDescription(name);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (part == 3) {
                    alpha = value;
                } else {
                    hsv[part] = part == 0 ? value : value / 100f;
                }
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar);
    }

    private void showColor() {
        preview.setBackgroundColor(Color.HSVToColor(alpha, hsv));
    }

    /**
     * There is no getDialog() here, unlike the AmbilWarna library, which also hands out its
     * AlertDialog.
     */
    public void show() {
        dialog.show();
    }
}
