/*
 * Shows a settings screen where the user sets the stored background color, either from fifteen
 * preset swatches or from a color picker dialog, and can open a help pager when online. onCreate
 * sets the layout, then FindByID wires the header and buttons, and then addColorBox fills three
 * rows of five swatches. Each choice goes through AFPPreferenceManager.setBackgroundColor, and the
 * preview ivSelectColor is then repainted from getBackgroundColor, so it always shows the stored
 * value.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;

import java.util.ArrayList;

import man.love.movie.maker.slider.AFPImagePagerActivity;
import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPCustomTextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class AFPSettingsActivity extends Activity {

    Context mContext;
    Toolbar mToolbar;

    AFPCustomTextView toolbarTitle;
    ImageView ivBtnBack;
    ImageView ivBtnNext;

    LinearLayout llFirst, llSecond, llThird;
    ImageView ivSelectColor, btnAddCustomColor;
    /**
     * Holds the fifteen swatch views and is rebuilt by addColorBox.
     */
    ArrayList<ImageView> ivList = new ArrayList<>();

    /**
     * Fifteen hex colors. A swatch's tag is its index into this array, so this order is the
     * on-screen order, five per row.
     */
    String[] colors = {"#000000",
            "#FFFFFF", "#8bcdfe", "#f458a9", "#f2d23f",
            "#46cf73", "#ff9c2b", "#ff6f6f",
            "#c589fd", "#9998fe", "#00aa5f",
            "#f01800", "#ffc91e", "#3f00dd", "#fe0b6b"};

    View.OnClickListener onclickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };


    View.OnClickListener onclickAddCustomColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openDialog(false);
        }
    };

    View.OnClickListener onclickllHelp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The pager opens only when AFPUtils reports a connection; otherwise a toast is shown
            // and nothing starts.
            if (AFPUtils.isInternetConnected(AFPSettingsActivity.this)) {
                Intent intent = new Intent(AFPSettingsActivity.this, AFPImagePagerActivity.class);

                startActivity(intent);

            } else {
                Toast.makeText(getApplicationContext(),
                        "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
            }

        }
    };

    View.OnClickListener onclickIvColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag was stored as a string such as "7", so it is parsed back to the index, here
            // selecting colors[7].
            int position = Integer.parseInt("" + view.getTag());
            AFPPreferenceManager.setBackgroundColor(Color.parseColor(colors[position]));
            ivSelectColor.setBackgroundColor(AFPPreferenceManager.getBackgroundColor());
        }
    };

    /**
     * Starting color passed to the picker dialog. The onOk parameter of the same name shadows this
     * field, so a pick never changes it.
     */
    int color = 0xffffff00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while settings are open; back and onDestroy clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.afpactivity_settings);

        mContext = this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        FindByID();
        addColorBox();
    }

    private void FindByID() {
        toolbarTitle = (AFPCustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("" + getResources().getString(R.string.action_settings));

        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        ivBtnNext = (ImageView) findViewById(R.id.ivBtnNext);
        ivBtnNext.setVisibility(View.GONE);

        llFirst = (LinearLayout) findViewById(R.id.llFirst);
        llSecond = (LinearLayout) findViewById(R.id.llSecond);
        llThird = (LinearLayout) findViewById(R.id.llThird);

        ivSelectColor = (ImageView) findViewById(R.id.ivSelectColor);
        ivSelectColor.setBackgroundColor(AFPPreferenceManager.getBackgroundColor());

        btnAddCustomColor = (ImageView) findViewById(R.id.btnAddCustomColor);
        btnAddCustomColor.setOnClickListener(onclickAddCustomColor);
        findViewById(R.id.llHelp).setOnClickListener(onclickllHelp);


    }

    private void addColorBox() {
        ivList = new ArrayList<>();
        // Existing children are removed first, so a second call does not duplicate the swatches.
        if (llFirst.getChildCount() > 0) {
            llFirst.removeAllViews();
        }
        if (llSecond.getChildCount() > 0) {
            llSecond.removeAllViews();
        }
        if (llThird.getChildCount() > 0) {
            llThird.removeAllViews();
        }
        for (int i = 0; i < 15; i++) {
            View view = getLayoutInflater().inflate(R.layout.afpview_color_box, null);
            ImageView iv = (ImageView) view.findViewById(R.id.ivColor);
            iv.setTag("" + i);
            ColorDrawable cd = new ColorDrawable(Color.parseColor(colors[i]));
            iv.setImageDrawable(cd);
            iv.setBackgroundResource(com.escrow.cameraeffect.R.drawable.btn_viewrect_light);
            // Each swatch is a 42 dp square with 8 dp padding on every side. The color fill covers
            // the inner 26 dp, and the background frame shows in the padding.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AFPUtils.dpToPx(42), AFPUtils.dpToPx(42));

            int padding = AFPUtils.dpToPx(8);
            iv.setPadding(padding, padding, padding, padding);

            iv.setLayoutParams(params);

            iv.setOnClickListener(onclickIvColor);
            ivList.add(iv);

            // Indices 0 to 4 go in the first row, 5 to 9 in the second and 10 to 14 in the third;
            // for example, index 7 lands in llSecond.
            if (i < 5) {
                llFirst.addView(view);
            } else if (i < 10) {
                llSecond.addView(view);
            } else if (i < 15) {
                llThird.addView(view);
            }

        }
    }

    /**
     * The add-color button passes false for supportsAlpha. OK saves the picked color the same way
     * a preset swatch does, and cancel leaves the stored color unchanged.
     */
    void openDialog(boolean supportsAlpha) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                AFPPreferenceManager.setBackgroundColor(color);
                ivSelectColor.setBackgroundColor(AFPPreferenceManager.getBackgroundColor());
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Clears the keep-screen-on flag before the default back handling closes the screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


}
