/*
 * Shows the settings from the preferences resource and keeps appSize stored as an int. On create,
 * the field is filled with the stored int as text. Each new entry is parsed and written back as an
 * int, or refused if it is not a whole number.
 */
package com.quavetor.istaskmanager;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen. Its values land in the default shared preferences, where
 * Globals.GetAppPreferences reads them; appSize is stored as an int, since it is read with getInt.
 */
public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		EditTextPreference appSize = (EditTextPreference) findPreference("appSize");
		// With nothing stored yet, the field shows 0.
		appSize.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getInt("appSize", 0)));
		appSize.setOnPreferenceChangeListener(this);
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A value that is not a whole number is refused and the old one stays.
		try {
			// For example, "50" becomes 50, while "" or "5.5" throws and ends up in the catch
			// below.
			int size = Integer.parseInt((String) newValue);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("appSize", size).commit();
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
