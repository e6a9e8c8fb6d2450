package man.love.movie.maker.webservice;

public interface AFPMyDownloadListener {
	public void onDownloadStarted(String AdId);
	public void onDownloadCompleted(String AdId);
	public void onDownloadInterrupted();
	public void isInternetNotAvailable();
}
