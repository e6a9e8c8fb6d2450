/*
 * Lists frame themes the user can download or apply. onCreate shows a blocking progress dialog,
 * stores the screen size in AFPUtils, records every frame folder already under VideoFrame in list,
 * then starts AFPPrefetchData, which reports back through onlistLoaded or the internet callbacks.
 * onlistLoaded fills data, which backs SimpleAdapter, with remote thumbnails that have no matching
 * local folder. A row tap either starts AFPDownloadData, whose result arrives through the download
 * listener methods, or goes straight to onDownloadCompleted, which sets shared AFPUtils flags and
 * opens AFPAlbumListActivity.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevik.christmasvideoshowvideomaker.R;
import com.escrow.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import man.love.movie.maker.utils.AFPUtils;
import man.love.movie.maker.webservice.AFPDownloadData;
import man.love.movie.maker.webservice.AFPHsItem;
import man.love.movie.maker.webservice.AFPMyDownloadListener;
import man.love.movie.maker.webservice.AFPPrefetchData;
import man.love.movie.maker.webservice.AFPonDataLoad;

public class AFPOnlinePushListThemeActivity extends ActionBarActivity implements
		AFPonDataLoad, OnItemClickListener, AFPMyDownloadListener {
	/**
	 * Backs the adapter; only onlistLoaded adds to it, and every item it adds is marked not
	 * available.
	 */
	ArrayList<AFPHsItem> data = new ArrayList<AFPHsItem>();
	/**
	 * Frames already stored on the device; used only to filter the remote names in onlistLoaded.
	 */
	ArrayList<AFPHsItem> list = new ArrayList<AFPHsItem>();
	ProgressDialog pd;
	SimpleAdapter adapter;
	ImageButton ivBtnBack;
	Boolean isPush =false;
	@Override
	public void onBackPressed() {
		// After the default back handling, the main screen is started with CLEAR_TOP so activities
		// above an existing main instance are removed.
		super.onBackPressed();
		Intent in = new Intent(AFPOnlinePushListThemeActivity.this,
				AFPMainActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.afpactivity_online_list_theme);
		isPush =  getIntent().getBooleanExtra("isPush", false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is kept in static AFPUtils fields so other screens can read it.
		AFPUtils.width = dm.widthPixels;
		AFPUtils.height = dm.heightPixels;

		pd = new ProgressDialog(AFPOnlinePushListThemeActivity.this);
		pd.setMessage("Loading theme...");
		// Not cancelable, so the user waits until onlistLoaded or a failed connection check
		// dismisses it.
		pd.setCancelable(false);
		pd.show();
		ListView lv = (ListView) findViewById(R.id.listView1);
		ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		adapter = new SimpleAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		// The folder is created first so listFiles reads an existing directory.
		File root = new File(getFilesDir() + "/VideoFrame");
		if (!root.exists()) {
			root.mkdirs();
		}
		File[] localList = root.listFiles();
		for (File path : localList) {
			// Each subfolder becomes an available item pointing at its frame.png, named after the
			// folder.
			list.add(new AFPHsItem("file://" + path.getAbsolutePath()
					+ "/frame.png", path.getName(), true));
		}
		new AFPPrefetchData(AFPOnlinePushListThemeActivity.this, "n")
				.execute();
	}

	class SimpleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Rows are inflated once and then reused with their cached ViewHolder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.afpraw_online_theme,
						null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(com.escrow.cameraeffect.R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(com.escrow.cameraeffect.R.id.title);
				holder.tvDownload = (TextView) convertView
						.findViewById(R.id.tvDownload);
				holder.btndownload = (ImageButton) convertView
						.findViewById(R.id.btndownload);
				holder.ll_row = (LinearLayout) convertView
						.findViewById(R.id.ll_row);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position % 2 == 0) {
				holder.ll_row.setBackgroundResource(R.drawable.afpbg);
			} else {
				holder.ll_row.setBackgroundResource(R.drawable.afpbg);
			}
			AFPHsItem mItem = (AFPHsItem) getItem(position);
			Picasso.with(getApplicationContext()).load(mItem.path)
					.into(holder.imageView);
			// Titles come from the thumbnail name, which must still contain an underscore here:
			// "n_thumb_tv_3" becomes "tv_3", then "tv", then "TV Frame".
			String fileName = mItem.filename.replace("n_thumb_", "");
			fileName = fileName.substring(0, fileName.lastIndexOf("_"));
			if (fileName.contains("wooodn"))
				fileName = "Wooden Frame";
			else if (fileName.contains("tv"))
				fileName = "TV Frame";
			holder.tvTitle.setText("" + fileName);
			if (mItem.isAvailable)
				holder.tvDownload.setText("Apply");
			else
				holder.tvDownload.setText("Download");

			// The button and the whole row do the same thing; position is captured each time the
			// row is bound.
			holder.btndownload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					runOnGridItemClick(position);
				}
			});
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					runOnGridItemClick(position);
				}
			});
			return convertView;
		}

		private class ViewHolder {

			ImageView imageView;
			TextView tvTitle;
			TextView tvDownload;
			ImageButton btndownload;
			LinearLayout ll_row;
		}
	}

	@Override
	public void onlistLoaded(String[] paths) {
		// For each remote name the local items are scanned; a local folder with the same name sets
		// addItem false and stops the scan, otherwise it ends true.
		boolean addItem = false;
		for (String st : paths) {
			for (AFPHsItem localItem : list) {
				File f = new File(localItem.path);
				if (f.getParentFile().getName().equals(st)) {
					addItem = false;
					break;
				} else {
					addItem = true;
				}
			}
			// With no local frames the inner loop never runs, so the name is added.
			if (list.size() == 0)
				addItem = true;
			// Only names containing "thumb" are listed, each as a PNG under the themes URL.
			if (addItem && st.contains("thumb")) {
				String path = "http://themes.example/moviemaker/themes/" + st + ".png";
				data.add(new AFPHsItem(path, st, false));
			}
		}
		adapter.notifyDataSetChanged();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void isInternetAvailable(boolean isAvailble) {
		// Only when the dialog is still showing is the user told and the screen closed.
		if (!isAvailble) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				Utils.showToast(getApplicationContext(),
						"Connect to internet failed.");
				finish();
			}
		}
	}

	void runOnGridItemClick(final int pos) {
		AFPHsItem mItem = data.get(pos);
		if (!mItem.isAvailable) {
			// The base URL is the path minus "/<filename>.png", e.g. ".../themes/n_thumb_tv_3.png"
			// gives ".../themes".
			new AFPDownloadData(AFPOnlinePushListThemeActivity.this,
					mItem.path.replace("/" + mItem.filename + ".png", ""),
					mItem.filename).execute();
		} else {

			onDownloadCompleted(mItem.path);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onDownloadStarted(String srcLink) {
	}

	@Override
	public void onDownloadCompleted(String destPath) {
		AFPUtils.isFromOnlineFrame = true;
		AFPUtils.onlineFramePath = destPath.replace("file://", "").replace(
				"/frame.png", "");
		AFPUtils.isFromPush =true;
		// This screen is closed before the album list opens, with no transition animation.
		finish();
		Intent intent = new Intent(AFPOnlinePushListThemeActivity.this,AFPAlbumListActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void isInternetNotAvailable() {
		// On a failed connection the main screen is opened in place of this one.
		Utils.showToast(getApplicationContext(),
				"Internet connection failed.");
		finish();
		startActivity(new Intent(getApplicationContext(), AFPMainActivity.class));
	}

	@Override
	public void onDownloadInterrupted() {
		Utils.showToast(getApplicationContext(),
				"Error, Download interrupted.");
	}
}
