/*
 * Groups selected album images under one bucket id, with a count field beside the list.
 */
package man.love.movie.maker.object;

import java.util.ArrayList;

public class AFPSelectBucketImage {
	public String bucketId;
	public int count;
	public ArrayList<AFPAlbumImageSelect> imgUri;
}
