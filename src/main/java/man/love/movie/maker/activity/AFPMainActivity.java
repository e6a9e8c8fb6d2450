/*
 * Serves as the home screen: it lists the app's saved videos and starts the create flow. On
 * creation it loads a banner and an interstitial ad, prepares the list and a global image loader,
 * and records the screen size in AFPUtils. It then clears leftover images and temp folders under
 * external storage, queries MediaStore for videos whose path contains the app folder name, and
 * copies bundled music out of assets on a background task. Each resume clears the shared selection
 * lists in AFPUtils and resets AFPPreferenceManager counters before replaying the intro animation.
 * The create button and callCreate open the album list from the button's screen position.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sytevik.christmasvideoshowvideomaker.AFPPreferenceManager;
import com.sytevik.christmasvideoshowvideomaker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import man.love.movie.maker.adapter.AFPVideoListAdapter;
import man.love.movie.maker.utils.AFPUtils;

public class AFPMainActivity extends ActionBarActivity {

	/**
	 * Loaded once in onCreate, and shown if ready after any toolbar menu choice or a tap on the
	 * create button.
	 */
	InterstitialAd entryInterstitialAd;

	private static final int ANIM_DURATION_TOOLBAR = 300;
	/**
	 * Milliseconds; ANIM_DURATION_FAB also sets the length of the image fade-in in
	 * initImageLoader.
	 */
	private static final int ANIM_DURATION_FAB = 400;
	ImageView ivBtnCreate;
	Toolbar mToolBar;

	ProgressDialog pd;

	int Numboftabs = 2;

	Context mContext;

	/**
	 * Root of the app folder on external storage. Whichever of createimagesdir, checkMusicExist or
	 * loadFromAsstes runs first builds it, and every resume rebuilds it; the asset-copy task reads
	 * it from a background thread.
	 */
	String folderPath = null;

	static ImageLoader imageLoder;

	RecyclerView rvVideoList;

	AFPVideoListAdapter videoListAdapter;

	/**
	 * Global singleton set up by initImageLoader and handed to the video list adapter.
	 */
	ImageLoader imageLoader;

	ImageButton ivBtnMyMovie;
	LinearLayout llCreateStory;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle saveInstanceBundle) {
		super.onCreate(saveInstanceBundle);
		// Kept on for the life of the activity and cleared in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.afpactivity_main_view);

		entryInterstitialAd = new InterstitialAd(this);
		 entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);

		  AdView banAdView = (AdView)findViewById(R.id.adView);
		     AdRequest bannerAdRequest = new AdRequest.Builder().build();
		     banAdView.loadAd(bannerAdRequest);

		mContext = this;
		// These two must run before the query below, which builds the adapter with imageLoader and
		// attaches it to rvVideoList; FindByID must run before onResume animates ivBtnCreate.
		setupRecyclerFeed();
		initImageLoader();
		FindByID();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored in static fields so other screens can size content without measuring again.
		AFPUtils.width = dm.widthPixels;
		AFPUtils.height = dm.heightPixels;

		// Creates the app folder if it is missing, or else deletes its .jpg files;
		// removeFrameImage then removes the .png files left there, and the two delete calls clear
		// the tmp folder inside the app folder and the temp folder at the storage root.
		createimagesdir();
		removeFrameImage();
		deleteTmpFile();

		deleteTempFile();

		// LIKE pattern that matches any path containing the app folder name, e.g. a folder name X
		// becomes %X%.
		String[] whereData = new String[] { "%"
				+ getResources().getString(R.string.app_folder_name) + "%" };

		String[] parameters = new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };

		// Any exception from the query or the adapter setup is ignored, so the rest of onCreate
		// still runs.
		try {
			// Newest first by date taken; the list is hidden when no video matches.
			Cursor ecursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, parameters,
					"_data like ? ", whereData, "datetaken DESC");
			videoListAdapter = new AFPVideoListAdapter(AFPMainActivity.this,
					imageLoader, AFPMainActivity.this);
			rvVideoList.setAdapter(videoListAdapter);
			videoListAdapter.changeCursor(ecursor);
			videoListAdapter.notifyDataSetChanged();
			if (ecursor.getCount() == 0) {
				rvVideoList.setVisibility(View.GONE);
			} else {
				rvVideoList.setVisibility(View.VISIBLE);

			}
		} catch (Exception e) {
		}

		mToolBar = (Toolbar) findViewById(R.id.maintoolbar);
		mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();
				if (id == R.id.action_settings) {
					Intent intent = new Intent(AFPMainActivity.this,
							AFPSettingsActivity.class);
					startActivity(intent);
				}

				else if (id == R.id.action_tellasfriend) {
					try {
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_SUBJECT, "Movie Maker App");

						String link = getString(R.string.tellfriens);
						i.putExtra(Intent.EXTRA_TEXT, link);
						startActivity(Intent.createChooser(i, "Share Application"));
					} catch (Exception e) {

					}

				}

				else if (id == R.id.action_morebydev) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.temp)));
					startActivity(browserIntent);

				}
				// Runs after every menu choice, including ids not handled above, and the click is
				// always reported as consumed.
				if (entryInterstitialAd.isLoaded()) {
					entryInterstitialAd.show();
				}
				return true;
			}
		});

		mToolBar.inflateMenu(R.menu.select_album);
		
		// Copy the bundled music from assets
				new loadFromAssetTask().execute();
	}

	
	
	/**
	 * Runs loadFromAsstes off the main thread so copying assets does not block startup; its result
	 * is not used.
	 */
	private class loadFromAssetTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			loadFromAsstes();
			return null;

		}


		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
	}
	
	/**
	 * Returns true only when the music folder already exists and holds exactly one entry; a
	 * missing folder is created and reported as false. With 0 or 2 entries it also returns false
	 * and the copy runs again, but createFileFromInputStream skips files already present.
	 */
	private Boolean checkMusicExist() {
		   if (folderPath == null) {
			   folderPath = Environment.getExternalStorageDirectory()
						+ "/"
						+ getResources().getString(
								R.string.app_folder_name);
		   }
		String FolderPath = folderPath + "/music";
		File musicfile = new File(FolderPath);
		Boolean result = false;
		if (!musicfile.exists()) {
			musicfile.mkdirs();
			result = false;
		} else if (musicfile.exists()) {
			String[] musicfiles = musicfile.list();
			int filelength = musicfiles == null ? 0 : musicfiles.length;
			if (filelength == 1)
				result = true;
			else
				result = false;
		}

		return result;
	}
	
	/**
	 * Copies every file listed under the assets music folder into the music subfolder of the app
	 * folder, unless checkMusicExist reports it already filled.
	 */
	private void loadFromAsstes() {
		if (!checkMusicExist()) {
			if (folderPath == null) {
				folderPath = Environment.getExternalStorageDirectory()
						+ "/"
						+ getResources().getString(
								R.string.app_folder_name);
			}

			String StorePath = folderPath + "/music";

			String[] Musicfiles = null;
			try {
				Musicfiles = getAssets().list("music");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			for (String filename : Musicfiles) {
				createFileFromInputStream(filename, StorePath);
			}
		}

	}

	/**
	 * Streams one asset to StorePath in 1 KB chunks; an existing destination file is left
	 * untouched, so repeated calls only fill in missing files.
	 */
	private void createFileFromInputStream(String selectedmusic, String StorePath) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			AssetManager am = getAssets();
			String seletedfile = "music/" + selectedmusic;
			inputStream = am.open(seletedfile);
			File f = new File(StorePath + "/" + selectedmusic);
			if (!f.exists()) {
				outputStream = new FileOutputStream(StorePath
						+ "/" + selectedmusic);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.close();
				// Clearing the reference after a full copy keeps finally from closing the stream a
				// second time.
				outputStream = null;
			}

		} catch (IOException e) {
			// a partial copy would count as the bundled music: remove it so that the next start copies again
			if (outputStream != null)
				new File(StorePath + "/" + selectedmusic).delete();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
			}
		}

	}

	private void setupRecyclerFeed() {
		rvVideoList = (RecyclerView) findViewById(R.id.rvAlubmPhotos);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				// Lays out 300 extra pixels beyond the visible area, so rows just off screen are
				// ready before scrolling reaches them.
				return 300;
			}
		};
		rvVideoList.setLayoutManager(linearLayoutManager);
	}

	/**
	 * Re-runs the same MediaStore query as onCreate and swaps the new cursor into the adapter,
	 * with a progress dialog while it queries; the dialog and toast text report a video deletion.
	 */
	public void refreshCursor() {
		pd = new ProgressDialog(this, R.style.AppDialogTheme);
		pd.setMessage("Deleting Video....");
		pd.setCancelable(false);
		pd.show();

		String[] whereData = new String[] { "%"
				+ getResources().getString(R.string.app_folder_name) + "%" };

		String[] parameters = new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };
		Cursor ecursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, parameters,
				"_data like ? ", whereData, "datetaken DESC");

		videoListAdapter.changeCursor(ecursor);
		videoListAdapter.notifyDataSetChanged();
		if (AFPMainActivity.this != null) {
			Toast.makeText(AFPMainActivity.this, "Video Deleted Successfully",
					Toast.LENGTH_SHORT).show();
		}

		if (pd != null && pd.isShowing())
			pd.dismiss();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on each resume, so folderPath points at the app folder while the activity is
		// visible.
		folderPath = Environment.getExternalStorageDirectory() + "/"
				+ getResources().getString(R.string.app_folder_name);

		// Empties the shared selection state left by a previous creation, so the next one starts
		// from nothing.
		if (AFPUtils.imageUri.size() > 0)
			AFPUtils.imageUri.clear();

		if (AFPUtils.imageUri2.size() > 0)
			AFPUtils.imageUri2.clear();

		if (AFPUtils.listBid.size() > 0)
			AFPUtils.listBid.clear();

		if (AFPUtils.listImgid.size() > 0)
			AFPUtils.listImgid.clear();

		if (AFPUtils.selectImageList.size() > 0)
			AFPUtils.selectImageList.clear();

		if (AFPUtils.selectTmpImageList.size() > 0)
			AFPUtils.selectTmpImageList.clear();

		if (AFPUtils.cropSelection.size() > 0)
			AFPUtils.cropSelection.clear();

		// Counters and the music flag go back to their starting values for the same reason.
		AFPPreferenceManager.setCounter(0);
		AFPPreferenceManager.setCropIndex(0);
		AFPPreferenceManager.setIndexId(0);
		AFPPreferenceManager.setisMusic(false);

		startIntroAnimation();

	}

	private void FindByID() {
		ivBtnCreate = (ImageView) findViewById(R.id.ivBtnCreate);
		ivBtnCreate.setOnClickListener(onclickCreate);

	}

	private void startIntroAnimation() {
		// Starts the button two button sizes below its place and the toolbar one 56 dp bar height
		// above the top; after a 300 ms delay both slide back to 0, and the button overshoots
		// slightly.
		ivBtnCreate.setTranslationY(2 * getResources().getDimensionPixelOffset(
				R.dimen.btn_fab_size));

		int actionbarSize = AFPUtils.dpToPx(56);
		mToolBar.setTranslationY(-actionbarSize);

		mToolBar.animate().translationY(0).setDuration(ANIM_DURATION_TOOLBAR)
				.setStartDelay(300);
		ivBtnCreate.animate().translationY(0)
				.setInterpolator(new OvershootInterpolator(1.f)).setStartDelay(300)
				.setDuration(ANIM_DURATION_FAB).start();
	}

	private void deleteTmpFile() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ getResources().getString(R.string.app_folder_name) + "/tmp";

		File f = new File(path);
		deleteTmpDir(f);
	}

	/**
	 * Deletes depth first and returns false at the first entry it cannot remove; a path that does
	 * not exist also gives false, because delete fails.
	 */
	public static boolean deleteTmpDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteTmpDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Removes only the files directly in the temp folder at the storage root, then the folder
	 * itself; the folder stays if it still holds a subfolder.
	 */
	private void deleteTempFile() {
		final File tempDir = new File(Environment.getExternalStorageDirectory()
				+ "/temp");
		if (tempDir.exists()) {
			File[] files = tempDir.listFiles();
			if (files != null) {
				for (File f : files) {

					f.delete();
				}
			}
			tempDir.delete();
		}

	}

	/**
	 * Deletes .jpg and .png files that sit directly in the app folder; it does not enter
	 * subfolders such as music and tmp.
	 */
	private void removeFrameImage() {
		String imgpath = Environment.getExternalStorageDirectory().getPath() + "/"
				+ getResources().getString(R.string.app_folder_name);

		File appimages = new File(imgpath);
		if (appimages.exists()) {
			File[] files = appimages.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png"))
						f.delete();
				}
			}
		}
	}

	private void createimagesdir() {
		if (folderPath == null) {
			folderPath = Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.app_folder_name);
		}

		File folderfile = new File(folderPath);

		if (!folderfile.exists()) {
			folderfile.mkdirs();
		} else if (folderfile.exists()) {
			String jpgPattern = ".jpg";

			File[] files = folderfile.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(jpgPattern))
						f.delete();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(ANIM_DURATION_FAB)).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		imageLoader = ImageLoader.getInstance();
		// Initialises the process-wide ImageLoader singleton with this configuration.
		imageLoader.init(config);
	}

	/**
	 * Same launch steps as onclickCreate, but without the interstitial ad.
	 */
	public void callCreate() {
		deleteTempFile();
		int[] startingLocation = new int[2];
		ivBtnCreate.getLocationOnScreen(startingLocation);
		// Moves x to the horizontal centre of the button, e.g. a left edge of 600 with width 112
		// gives 656; y stays at the top edge.
		startingLocation[0] += ivBtnCreate.getWidth() / 2;
		AFPAlbumListActivity.startAlubmListFromLocation(startingLocation,
				AFPMainActivity.this);
		// Zero resource ids turn off the default window transition for this launch.
		overridePendingTransition(0, 0);
	}

	View.OnClickListener onclickCreate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clears the temp folder before each new creation.
			deleteTempFile();
			int[] startingLocation = new int[2];
			ivBtnCreate.getLocationOnScreen(startingLocation);
			startingLocation[0] += ivBtnCreate.getWidth() / 2;
			AFPAlbumListActivity.startAlubmListFromLocation(startingLocation,
					AFPMainActivity.this);
			overridePendingTransition(0, 0);

			if (entryInterstitialAd.isLoaded()) {
				entryInterstitialAd.show();
			}

		}
	};

}
