// Stand-in for the support library's android.support.v4.view.MenuItemCompat: sets a menu item's
// action view, on the platform MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
	private MenuItemCompat() {
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}

	public static MenuItem setActionView(MenuItem item, int resId) {
		return item.setActionView(resId);
	}
}
