/*
 * Holds a start and a stop integer, written through its two setters.
 */
package man.love.movie.maker.view;

public class AFPVideoPlayerState {

    private int start;
    private int stop;

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }
}
