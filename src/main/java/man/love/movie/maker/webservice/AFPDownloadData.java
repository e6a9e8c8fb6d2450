/*
 * Downloads three files for one thumbnail name (the thumbnail image, its frame image and a
 * dimension text file) into a per-thumbnail folder under the app's files directory, while a
 * non-cancelable progress dialog counts from 0 to 3. The constructor fixes network availability
 * and the listener up front. doInBackground builds the source URLs from folderPath and thumbName
 * and copies each stream to disk. onPostExecute reports either completion or a connectivity
 * failure to the hosting activity.
 */
package man.love.movie.maker.webservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AFPDownloadData extends AsyncTask<Void, Void, String> {
	Activity activity;
	ProgressDialog pd;
	String[] imageUrls;
	boolean available; // internet available
	AFPMyDownloadListener mListener;
	String folderPath , thumbName;
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

	public AFPDownloadData(Activity context, String folderPath, String thumbName) {
		StrictMode.setThreadPolicy(policy);
		activity = context;
		// Connectivity is sampled once here, not when the task runs; afterwards only a failed
		// download clears it.
		available = isNetworkAvailable();
		// The activity must implement AFPMyDownloadListener or this cast throws
		// ClassCastException.
		mListener = (AFPMyDownloadListener) activity;
		this.folderPath = folderPath;
		this.thumbName = thumbName;
	}

	@Override
	protected void onPreExecute() {
		// Showing progress dialog before starting the download
		pd = new ProgressDialog(activity);
		pd.setMessage("Downloading file(s)..");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A max of 3 matches the three files fetched below; progress moves up by one after each
		// file that succeeds.
		pd.setMax(3);
		pd.setCancelable(false);
		pd.show();

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		// Gives the worker thread a Looper only when it has none, because Looper.prepare throws if
		// called twice on one thread.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (available) {
			
			// Example: thumbName "thumb_rose_2" gives "/rose_2.png" here and "/n_dimen_2.txt"
			// below; thumbName needs an underscore, since a lastIndexOf of -1 makes substring
			// throw.
			String filename = "/"+thumbName.replace("thumb_", "")+".png";
			String dimenpath = "/n_dimen"+thumbName.substring(thumbName.lastIndexOf("_")) + ".txt";
						
			imageUrls = new String[] {
					folderPath+"/" + thumbName + ".png",
					folderPath+filename,
					folderPath+dimenpath };

			
			// Files go to filesDir/VideoFrame/thumbName, created with parents when missing; this
			// path is returned even if some downloads failed.
			String dstPath = activity.getFilesDir() + "/VideoFrame/" + thumbName;
			File dir = new File(dstPath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// Output names line up by index with imageUrls, so entry i in both arrays is the same
			// file.
			String opPaths[] = {dstPath + "/thumb.png",dstPath + "/frame.png",dstPath + "/dimen.txt"};
			int count;
			long total = imageUrls.length;
			for (int i = 0; i < total; i++) {
				try {
					Log.d("main", "input url: " + imageUrls[i]);
					URL url = new URL(imageUrls[i]);
					URLConnection connection = url.openConnection();
					connection.connect();

					// download the file
					InputStream input = new BufferedInputStream(url.openStream(), 8192);
					Log.d("main", "output url: " + opPaths[i]);
					OutputStream output = new FileOutputStream(opPaths[i]);

					byte data[] = new byte[1024];

					// Copies in 1 KB chunks until read returns -1 at end of stream.
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
					pd.setProgress(i + 1);
				} catch (Exception e) {
					// A failure on one file notifies the listener from the background thread and
					// clears available, but the loop still tries the remaining files;
					// onPostExecute then reports no internet instead of completion.
					mListener.onDownloadInterrupted();
					available = false;
				}
			}
			return dstPath;
		}
		// Without connectivity at construction nothing is downloaded and the result is null.
		return null;
	}

	@Override
	protected void onPostExecute(String dstPath) {
		super.onPostExecute(dstPath);
		// One callback is chosen by available, and the dialog is dismissed afterwards in both
		// cases.
		if (available)
			mListener.onDownloadCompleted(dstPath);
			else
				mListener.isInternetNotAvailable();
		pd.dismiss();
	}

	/**
	 * True only when an active network exists and reports connected; null network info counts as
	 * offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
