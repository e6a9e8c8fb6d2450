/*
 * Holds one picked album image; imgPos starts at -1 until a position is set.
 */
package man.love.movie.maker.object;

import android.net.Uri;

public class AFPAlbumImageSelect {
	public int imgPos;
	public Uri imgUri;
	public Integer imgId;
	public String bucketId;
	
	public AFPAlbumImageSelect() {
		imgPos = -1;
	}
}
