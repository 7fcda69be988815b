/*
 * Shows the settings screen defined by the preference3 XML and keeps the summaries of three
 * message entries matched to their saved values. onCreate inflates the XML and binds each key
 * through bindPreferenceSummary. That method attaches summaryUpdater and calls it once with the
 * value from the default SharedPreferences, so the summary is set before any edit and refreshed on
 * each change.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import tracker.sodaeji.antplus.R;

public class apppreference3 extends PreferenceActivity {
	Context appContext;

	/**
	 * The listener is attached before the initial call. An unsaved key reads as an empty string,
	 * so an unset messagelifetime shows " sec".
	 */
	private void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryUpdater);
		summaryUpdater.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	/**
	 * Builds the summary text. messagelifetime gets " sec" and messagefontsize gets " dp", so "14"
	 * shows "14 dp". Lists show the label whose entry value matches, and other types keep their
	 * summary. Returning true lets the change be saved.
	 */
	private OnPreferenceChangeListener summaryUpdater = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String strValue = value.toString();
			CharSequence sum = strValue;
			if (preference instanceof EditTextPreference) {
				if (preference.getKey().equals("messagelifetime")) {
					sum = strValue + " sec";
				} else if (preference.getKey().equals("messagefontsize")) {
					sum = strValue + " dp";
				}
			} else if (preference instanceof PreferenceScreen) {
				return true;
			} else if (preference instanceof ListPreference) {
				ListPreference listpref = (ListPreference) preference;
				// A value not found among the entry values gives -1, which sets a null summary.
				int ind = listpref.findIndexOfValue(strValue);
				if (ind >= 0)
					sum = listpref.getEntries()[ind];
				else
					sum = null;
			} else {
				return true;
			}
			preference.setSummary(sum);
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference3);
		appContext = getApplicationContext();
		// Reads this package's own PackageInfo. A NameNotFoundException is caught and ignored, so
		// the screen still loads.
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
			String VersionNumber = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		// Each key must be present in the inflated XML, since bindPreferenceSummary uses the
		// result of findPreference directly.
		bindPreferenceSummary(findPreference("messagelifetime"));
		bindPreferenceSummary(findPreference("messagefontsize"));
		bindPreferenceSummary(findPreference("messageposition"));
	}
}
