package com.miritix.kennyrogers;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose overridden method a does nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {

	}
}
