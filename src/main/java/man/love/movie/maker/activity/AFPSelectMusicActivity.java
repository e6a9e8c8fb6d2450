/*
 * Lets the user pick an audio file from the device media store and returns its path and title to
 * the calling activity as the result. onCreate first checks that external storage is mounted, then
 * fills the list from createCursor, which merges matching external and internal media rows. Typing
 * in the search field rebuilds that cursor through afterTextChanged. Tapping a row loads the file
 * into a shared MediaPlayer and opens a popup with play, seek and add controls, and the add button
 * reads the same cursor position again in startRingdroidEditor to build the result intent. Back
 * cancels the result and shows an interstitial ad if one has loaded.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sytevik.christmasvideoshowvideomaker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.view.AFPVideoPlayerState;

public class AFPSelectMusicActivity extends ListActivity implements TextWatcher {
    /**
     * Duration in milliseconds of the row the view binder last bound, passed from there to
     * formatTimeUnit through this static field.
     */
    public static int mills;
    /**
     * Size of the row the view binder last bound, first held in bytes and then rewritten in place
     * as megabytes rounded to one decimal.
     */
    public static float mb;
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * The first eleven entries fix the column order the view binder relies on: index 2 is TITLE,
     * index 5 is SIZE and index 6 is DURATION. The twelfth entry is the content URI wrapped in
     * double quotes, selected as an extra column.
     */
    private static final String[] INTERNAL_COLUMNS = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};
    /**
     * Same order as INTERNAL_COLUMNS, so both halves of the MergeCursor share column indices; only
     * the quoted URI at the end differs.
     */
    private static final String[] EXTERNAL_COLUMNS = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};

    ImageView btnBack, btnSearch, ic_close, ic_search;
    private SimpleCursorAdapter mAdapter;
    /**
     * Stays false in this code, so createCursor always takes the extension-filtered branch.
     */
    private boolean mShowAll;
    private TextView mFilter;
    Typeface typefaceTitle;
    TextView textViewTitle;
    /**
     * Loaded once in onCreate and shown only from onBackPressed, and only if loading has finished
     * by then.
     */
    InterstitialAd entryInterstitialAd;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mShowAll = false;

        // Any state other than fully mounted ends setup here: the dialog finishes the activity, no
        // layout is set and none of the views below are looked up.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
            return;
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
            return;
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showFinalAlert(getResources().getText(R.string.no_sdcard));
            return;
        }

        // Keeps the screen on while the list is open; onBackPressed and onDestroy clear the flag
        // again.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.afpactivity_music_select);

        entryInterstitialAd = new InterstitialAd(AFPSelectMusicActivity.this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        AdView banAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        banAdView.loadAd(adRequest1);

        typefaceTitle = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "RALEWAY-LIGHT_0.TTF");

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        ic_close = (ImageView) findViewById(R.id.ic_close);
        ic_search = (ImageView) findViewById(R.id.ic_search);
        textViewTitle.setTypeface(typefaceTitle);

        // Switches the header into search mode. mFilter is assigned further down in onCreate, but
        // this listener only reads it at click time, after onCreate has finished.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(btnSearch);
                AFPSelectMusicActivity.this.
                        getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mFilter.setVisibility(View.VISIBLE);
                ic_search.setVisibility(View.VISIBLE);
                ic_close.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                textViewTitle.setVisibility(View.GONE);
                btnSearch.setVisibility(View.GONE);
            }
        });

        // Clearing the text fires afterTextChanged, which rebuilds the cursor with an empty filter
        // and so restores the full list before the header returns to its normal state.
        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                mFilter.setText("");
                mFilter.setVisibility(View.GONE);
                ic_search.setVisibility(View.GONE);
                ic_close.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                textViewTitle.setVisibility(View.VISIBLE);
                btnSearch.setVisibility(View.VISIBLE);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {


            // The three bound columns map in order to the three row text views. The view binder
            // below overrides how DURATION and SIZE are shown, while TITLE uses the default text
            // binding.
            mAdapter = new SimpleCursorAdapter(this, R.layout.afplist_music,
                    createCursor(""), new String[]{MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE},
                    new int[]{R.id.txtsongname, R.id.txtsongTime, R.id.txtsongSize});

            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

                    // column 6 is the duration, column 5 the file size
                    if (aColumnIndex == 6) {

                        if (aCursor.getString(aColumnIndex) != null) {
                            // The cursor holds milliseconds as a string, for example 125000, which
                            // formatTimeUnit turns into 02:05.
                            mills = Integer.parseInt(aCursor.getString(aColumnIndex));
                        }
                        TextView textView = (TextView) aView;

                        try {
                            textView.setText(formatTimeUnit(mills));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return true;

                    } else if (aColumnIndex == 5) {
                        if (aCursor.getString(aColumnIndex) != null) {
                            mb = Integer.parseInt(aCursor.getString(aColumnIndex));
                        }
                        TextView textView = (TextView) aView;

                        // bytes to megabytes, one decimal place
                        mb = (float) Math.round((mb / 1048576) * 10) / 10;
                        try {
                            // Worked through: 5,000,000 bytes / 1,048,576 ≈ 4.768, times 10 is
                            // 47.68, rounded to 48, divided by 10 gives 4.8, which is the text
                            // shown.
                            textView.setText(String.valueOf(mb));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    // Returning false for any other column, here TITLE, lets the adapter apply its
                    // default text binding.
                    return false;
                }

            });
            setListAdapter(mAdapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The list position indexes the merged cursor, with external rows first and
                    // internal rows after them.
                    Cursor c = mAdapter.getCursor();
                    c.moveToPosition(position);
                    int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    filename = c.getString(dataIndex);
                    // Kept so the popup's add button can read the same row again.
                    musicPosition = position;

                    try {
                        // One MediaPlayer serves every tapped row. An existing one is reset first
                        // so it accepts a new data source, and playbtn is set back to true so the
                        // popup's first tap starts playback.
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(filename);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepare runs synchronously on the UI thread and must finish before
                            // start is called from the popup.
                            mediaPlayer.prepare();
                        } else {
                            mediaPlayer.reset();
                            playbtn = true;
                            mediaPlayer.setDataSource(filename);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.prepare();
                        }

                    } catch (Exception e) {
                        // Any failure while loading the file ends here with a toast, so no popup
                        // opens for a file that could not be prepared.
                        Toast.makeText(AFPSelectMusicActivity.this, "Music Player Supporting issue.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    initiatePopupWindow(view);


                }
            });
        } catch (SecurityException e) {

        } catch (IllegalArgumentException e) {
        }


        // Each text change calls afterTextChanged, which queries the media store again with the
        // current text.
        mFilter = (TextView) findViewById(R.id.search_filter);
        if (mFilter != null) {
            mFilter.addTextChangedListener(this);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed on entry; the search button opens it explicitly.
        imm.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);

    }


    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent dataIntent) {

        // Only REQUEST_CODE_EDIT results are handled; any other request code is ignored.
        if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode != RESULT_OK) {

                setResult(RESULT_CANCELED);
                finish();

            }
            setResult(RESULT_OK, dataIntent);
            finish();
        }
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out, and it finishes the activity.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle("Select Music")
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    PopupWindow pw;
    /**
     * True when the next tap on the play button should start playback, false when it should pause.
     */
    boolean playbtn = true;
    ImageView imgMusicPlay;
    /**
     * Created on the first row tap and reused after that; all of the popup's controls act on it.
     */
    MediaPlayer mediaPlayer;
    SeekBar musicSliceSeekBar;
    String filename;
    /**
     * List position of the last tapped row, read back in startRingdroidEditor.
     */
    int musicPosition;

    private void initiatePopupWindow(View v) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.afpadd_music_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            // Width is the full screen width from AFPUtils and height a fixed 400 pixels. Passing
            // true makes the popup focusable, so it takes touch and key input while shown.
            pw = new PopupWindow(layout, AFPUtils.getScreenWidth(), 400, true);
            pw.showAtLocation(v, Gravity.CENTER, 0, 0);

            LinearLayout l_addmusic = (LinearLayout) layout.findViewById(R.id.add_music);

            imgMusicPlay = (ImageView) layout.findViewById(R.id.play_music);
            musicSliceSeekBar = (SeekBar) layout.findViewById(R.id.music_seekbar);


            imgMusicPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (playbtn) {
                        mediaPlayer.start();
                        imgMusicPlay.setImageResource(R.drawable.afpadd_music_pause);
                        playbtn = false;
                        // The seek bar range is set to the track length in milliseconds each time
                        // playback starts, so a progress value maps directly to a player position.
                        musicSliceSeekBar.setMax(mediaPlayer.getDuration());
                        int curPos = mediaPlayer.getCurrentPosition();
                        musicSliceSeekBar.setProgress(curPos);
                    } else {
                        mediaPlayer.pause();
                        imgMusicPlay.setImageResource(R.drawable.afpadd_music_play);
                        playbtn = true;

                    }

                }
            });


            musicSliceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    int x = (seekBar.getWidth() - 2 * seekBar.getThumbOffset()) * progress / seekBar.getMax();
                    // Every progress change, including setProgress calls made from code, seeks the
                    // player to that millisecond position.
                    mediaPlayer.seekTo(progress);

                }
            });

            l_addmusic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Playback is stopped and the popup dismissed before the result is sent and
                    // the activity finishes.
                    mediaPlayer.stop();
                    pw.dismiss();
                    startRingdroidEditor();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the result from the row at musicPosition. The file path goes into both the intent
     * data and the audiopath extra, and cursor column 2, TITLE, goes into audioname.
     */
    private void startRingdroidEditor() {
        Cursor c = mAdapter.getCursor();
        // Reads the row again instead of using the filename field, so it follows whatever cursor
        // the adapter holds at this moment.
        c.moveToPosition(musicPosition);
        int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filename = c.getString(dataIndex);
        try {
            Intent i = new Intent();
            i.setData(Uri.parse(filename));
            i.putExtra("audiopath", filename);
            i.putExtra("audioname", "" + c.getString(2));
            setResult(RESULT_OK, i);
            finish();
        } catch (Exception e) {
        }
    }

    private Cursor getInternalAudioCursor(String selection,
                                          String[] selectionArgs) {
        // managedQuery ties the cursor to the activity lifecycle; rows come back sorted by
        // TITLE_KEY within this source only.
        return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                INTERNAL_COLUMNS, selection,
                selectionArgs,
                MediaStore.Audio.Media.TITLE_KEY);
    }

    private Cursor getExternalAudioCursor(String selection,
                                          String[] selectionArgs) {
        return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                EXTERNAL_COLUMNS, selection,
                selectionArgs,
                MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Builds one SQL selection and argument list shared by both media-store queries. With the
     * default extensions, the OR of two _DATA LIKE clauses is joined by AND to a _DATA NOT LIKE
     * clause, with the arguments %.mp3, %.m4a and the excluded scratch path. A filter such as ab
     * adds an AND over TITLE, ARTIST or ALBUM, plus three copies of %ab%.
     */
    Cursor createCursor(String filter) {

        ArrayList<String> args = new ArrayList<String>();
        String selection;

        if (!mShowAll) {

            selection = "(";
            for (String extension : this.getSupportedExtensions()) {
                args.add("%." + extension);
                // The opening parenthesis alone has length 1, so OR is inserted only before the
                // second and later clauses.
                if (selection.length() > 1) {
                    selection += " OR ";
                }
                selection += "(_DATA LIKE ?)";
            }
            selection += ")";

            selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
            // Placeholders and arguments are appended in the same order, which is how each ? gets
            // bound to the right value.
            args.add("%espeak-data/scratch%");

        } else {
            selection = "(_DATA LIKE ?)";
            args.add("%");
        }

        // A null or empty filter leaves the selection unchanged, so every supported file is
        // listed.
        if (filter != null && filter.length() > 0) {
            String filterWild = "%" + filter + "%";
            selection = "(" + selection + " AND ("
                    + "(" + MediaStore.Audio.Media.TITLE + " LIKE ?)"
                    + " OR ("
                    + MediaStore.Audio.Media.ARTIST + " LIKE ?)"
                    + " OR ("
                    + MediaStore.Audio.Media.ALBUM + " LIKE ?)"
                    + "))";
            args.add(filterWild);
            args.add(filterWild);
            args.add(filterWild);
        }

        String[] argsArray = args.toArray(new String[args.size()]);

        // External rows come first and internal rows after. Each part keeps only its own title
        // order, and list positions refer to this combined order.
        MergeCursor c = new MergeCursor(new Cursor[]{
                getExternalAudioCursor(selection, argsArray),
                getInternalAudioCursor(selection, argsArray), });

        startManagingCursor(c);

        return c;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, so each keystroke issues two new media-store queries.
        refreshListView();
    }

    private void refreshListView() {
        String filterStr = mFilter.getText().toString();
        // changeCursor swaps in the new cursor and closes the old one.
        mAdapter.changeCursor(createCursor(filterStr));
    }


    @Override
    public void onBackPressed() {
        // The result is set to cancelled before finishing, and the interstitial, if loaded, is
        // shown after finish has been requested.
        setResult(RESULT_CANCELED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
        if (entryInterstitialAd.isLoaded()) {
            entryInterstitialAd.show();
        }
    }

    /**
     * Handler whose observerWork runnable calls startVideoProgressObserving. That method sends a
     * single empty message the first time only, because alreadyStarted blocks any repeat.
     */
    private class StateObserver extends Handler {

        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {

            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

    }


    AFPVideoPlayerState videoPlayerState;
    private StateObserver videoStateObserver = new StateObserver();

    /**
     * Formats milliseconds as minutes:seconds, each padded to two digits. For 125000 ms, minutes
     * is 2 and seconds is 125 - 120 = 5, giving 02:05. Values of 100 minutes or more print with
     * extra digits and are not folded into hours.
     */
    public static String formatTimeUnit(long millis) throws ParseException {
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return hms;
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    public String[] getSupportedExtensions() {
        // Rebuilds sSupportedExtensions on every call and returns it as an array; createCursor
        // turns each entry into a LIKE pattern.
        sSupportedExtensions = new ArrayList<String>();
        sSupportedExtensions.add("mp3");
        sSupportedExtensions.add("m4a");

        return sSupportedExtensions.toArray(new String[sSupportedExtensions.size()]);
    }

    ArrayList<String> sSupportedExtensions = new ArrayList<String>();

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focus is requested first so the keyboard has a target view.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }


}
