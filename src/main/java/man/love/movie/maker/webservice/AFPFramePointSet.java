/*
 * Plain rectangle record: left and top offsets plus width and height as ints.
 */
package man.love.movie.maker.webservice;

public class AFPFramePointSet 
{
	public int left;
	public int top;
	public int width;
	public int height;
}
