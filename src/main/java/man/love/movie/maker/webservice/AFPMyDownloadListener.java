/*
 * Callbacks for a download task: start, completion with destination path, interruption, and no
 * connectivity.
 */
package man.love.movie.maker.webservice;

public interface AFPMyDownloadListener {
	public void onDownloadStarted(String srcLink);
	public void onDownloadCompleted(String destPath);
	public void onDownloadInterrupted();
	public void isInternetNotAvailable();
}
