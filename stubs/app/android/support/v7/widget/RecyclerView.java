// Stand-in for the support library's RecyclerView: a scrolling column of rows holding one bound holder per item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

	private LinearLayout rows;

	private Adapter adapter;

	private LayoutManager layoutManager;

	private List<ViewHolder> holders = new ArrayList<ViewHolder>();

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Ignored in this stub, unlike the real RecyclerView, which uses it to skip work when adapter
	 * changes cannot alter its size.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		refresh();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null && this.adapter.recyclerView == this) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		holders.clear();
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		refresh();
	}

	/**
	 * Lays the items out again in rows of the layout manager's column count, creating holders for
	 * new items and binding every one.
	 */
	@SuppressWarnings("unchecked")
	private void refresh() {
		// Unlike the real RecyclerView, which binds only the items on screen and recycles their
		// views, every item keeps its own holder and is bound again on each refresh.
		rows.removeAllViews();
		if (adapter == null || layoutManager == null) {
			return;
		}
		int count = adapter.getItemCount();
		int columns = Math.max(1, layoutManager.getColumnCount());
		LinearLayout row = null;
		for (int i = 0; i < count; i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				rows.addView(row);
			}
			ViewHolder holder;
			if (i < holders.size()) {
				holder = holders.get(i);
				ViewGroup parent = (ViewGroup) holder.itemView.getParent();
				if (parent != null) {
					parent.removeView(holder.itemView);
				}
			} else {
				// The view type is always 0 and the parent is the row, not the RecyclerView itself
				// as in the real library.
				holder = adapter.onCreateViewHolder(row, 0);
				holders.add(holder);
			}
			row.addView(holder.itemView);
			adapter.onBindViewHolder(holder, i);
		}
		while (holders.size() > count) {
			holders.remove(holders.size() - 1);
		}
	}

	public static abstract class Adapter<VH extends ViewHolder> {

		private RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.refresh();
			}
		}
	}

	public static abstract class ViewHolder {

		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class LayoutManager {

		abstract int getColumnCount();
	}
}
