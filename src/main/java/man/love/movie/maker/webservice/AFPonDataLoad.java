/*
 * Callbacks for a theme list fetch: the loaded URLs, or a connectivity state.
 */
package man.love.movie.maker.webservice;

public interface AFPonDataLoad {
	void onlistLoaded(String[] response);

	void isInternetAvailable(boolean state);
}
