// Stand-in for the support library's android.support.v4.app.ActivityCompat: the runtime
// permission calls, on the platform API (API 23 and up; granted at install before that).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/** Before API 23 permissions are granted at install, so there is nothing to ask. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Below 23 no result callback follows, unlike the library's.
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
