// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
// RecyclerView stand-in to a row and tells which row is the first one fully in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(final int position) {
		final RecyclerView list = recyclerView;
		if (list == null) {
			return;
		}
		// rows have their positions only after layout
		list.post(new Runnable() {
			public void run() {
				View row = list.rowAt(position);
				if (row != null) {
					list.scrollTo(0, row.getTop());
				}
			}
		});
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return -1;
		}
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for (int position = 0; position < recyclerView.rowCount(); position++) {
			View row = recyclerView.rowAt(position);
			if (row.getTop() >= top && row.getBottom() <= bottom) {
				return position;
			}
		}
		return -1;
	}
}
