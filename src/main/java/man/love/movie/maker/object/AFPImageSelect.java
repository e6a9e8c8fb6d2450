/*
 * Plain mutable record for one selected image: ids, position, crop index, string Uri and bucket
 * id.
 */
package man.love.movie.maker.object;

public class AFPImageSelect {
	public int imgId;
	public int indexId;
	public int imgPos;
	public String imgUri;
	public int cropIndex;
	public String bucketId;
	
	public AFPImageSelect() {
	}
}
