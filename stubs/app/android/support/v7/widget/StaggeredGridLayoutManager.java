// Stand-in for the support library's StaggeredGridLayoutManager: gives RecyclerView its column count.
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

	public static final int VERTICAL = 1;

	public static final int GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS = 2;

	private int spanCount;

	public StaggeredGridLayoutManager(int spanCount, int orientation) {
		this.spanCount = spanCount;
	}

	public void setGapStrategy(int gapStrategy) {
	}

	@Override
	int getColumnCount() {
		return spanCount;
	}
}
