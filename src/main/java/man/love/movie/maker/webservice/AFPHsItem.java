/*
 * Pairs a file name and path with an availability flag, all set by the constructor.
 */
package man.love.movie.maker.webservice;

public class AFPHsItem 
{
	public boolean isAvailable; 
	
	public String filename;
	public String path;
	
	public AFPHsItem(String path, String fname , boolean available){
		filename = fname;
		this.path = path;
		isAvailable = available;
	}
	
}
