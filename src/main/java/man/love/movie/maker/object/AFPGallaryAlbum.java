/*
 * Plain holder for one album: bucket name and id, an image id and Uri, and a count.
 */
package man.love.movie.maker.object;

import android.net.Uri;

public class AFPGallaryAlbum {
	public int imgId;
	public Uri imgUri;
	public String bucketName;
	public String bucketId;
	public int count;
}
