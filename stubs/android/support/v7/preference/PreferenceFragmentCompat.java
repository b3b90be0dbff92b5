// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat (the
// preference-v7 artifact is not served here): a platform Fragment that asks its subclass for its
// preferences when it is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		onCreatePreferences(savedInstanceState, args == null ? null : args.getString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT"));
	}
}
