/*
 * Grid adapter contract: column count, per-position reorder permission, and moving items.
 */
package man.love.movie.maker.gridview;

public interface AFPDynamicGridAdapterInterface {
	void reorderItems(int originalPosition, int newPosition);
	
	boolean canReorder(int position);
	
	int getColumnCount();
}
