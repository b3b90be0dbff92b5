// Stand-in for the support library's android.support.v7.widget.RecyclerView (not served whole
// here): a plain vertical, scrolling list that creates and binds one row per adapter item and
// rebuilds its rows when the adapter reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
	private final LinearLayout rows;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// every row is bound eagerly, so there is no layout pass to skip
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		bindRows();
	}

	/**
	 * The flag is ignored here, whereas in the support library it decides whether the current
	 * views are recycled.
	 */
	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	void bindRows() {
		rows.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int position = 0; position < adapter.getItemCount(); position++) {
			// Every item gets a freshly created holder with view type 0 each time rows are
			// rebound, whereas the support library asks getItemViewType and reuses holders for
			// just the rows in view.
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			rows.addView(holder.itemView);
		}
	}

	View rowAt(int position) {
		return rows.getChildAt(position);
	}

	int rowCount() {
		return rows.getChildCount();
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.bindRows();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
