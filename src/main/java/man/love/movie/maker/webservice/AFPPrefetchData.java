/*
 * Fetches the theme URL list for one folder name off the main thread and hands it to the hosting
 * activity, which must implement AFPonDataLoad or the constructor cast throws. Connectivity is
 * checked at construction, and AFPURLsearch is queried only when online.
 */
package man.love.movie.maker.webservice;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

public class AFPPrefetchData extends AsyncTask<Void, Void, Void> {
	Activity activity;
	String[] imageUrls;
	AFPonDataLoad loadInterface;
	boolean available; // internet and the theme service available
	String folderName;

	public AFPPrefetchData(Activity context, String folderName) {
		activity = context;
		available = isNetworkAvailable();
		loadInterface = (AFPonDataLoad) activity;
		this.folderName = folderName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (available) {
			AFPURLsearch urlSearch = new AFPURLsearch();
			imageUrls = urlSearch.get_url_as_asked(folderName);
			// A null result means the service call itself failed, so it is handled like no
			// connection; an empty array still counts as loaded.
			available = imageUrls != null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (available)
			loadInterface.onlistLoaded(imageUrls);
		else
			loadInterface.isInternetAvailable(available);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
