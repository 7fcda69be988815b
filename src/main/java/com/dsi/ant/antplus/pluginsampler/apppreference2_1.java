/*
 * Shows the settings screen defined by the preference2_1 XML and keeps four entries' summaries
 * showing their current values. onCreate inflates the XML, then passes each key to
 * bindPreferenceSummary. That method installs the shared summaryUpdater listener and runs it once
 * with the value saved in the default SharedPreferences, so summaries are right on first display
 * and after every edit.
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

public class apppreference2_1 extends PreferenceActivity {
	Context appContext;
	
	/**
	 * The listener is set before the first call so that later edits keep updating the summary. A
	 * key with nothing saved reads as an empty string, so an unset accuracy1 shows just " m".
	 */
	private void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryUpdater);
		summaryUpdater.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	/**
	 * Turns a new value into a summary. Text fields get a unit suffix chosen by key, so "500" for
	 * minTime1 becomes "500 msec". Lists show the label at the value's index, and other types are
	 * left alone. Returning true lets the new value be saved.
	 */
	private OnPreferenceChangeListener summaryUpdater = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String strValue = value.toString();
			CharSequence sum = strValue;
			if (preference instanceof EditTextPreference) {
				if (preference.getKey().equals("accuracy1")) {
					sum = strValue+" m";
				}else if (preference.getKey().equals("minTime1")) {
					sum = strValue+" msec";
				}else if (preference.getKey().equals("minDistance1")) {
					sum = strValue+" m";
				}
			}else if (preference instanceof PreferenceScreen) {
				return true;
			} else if (preference instanceof ListPreference) {
				ListPreference listpref = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value that is not among the entry values, and
				// the summary is then cleared to null.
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

		addPreferencesFromResource(R.xml.preference2_1);
		appContext = getApplicationContext();
		// Looks up this package's own PackageInfo. A NameNotFoundException is caught and ignored,
		// so the screen still opens.
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
			String VersionNumber = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		// Each key must exist in the loaded XML, because bindPreferenceSummary calls methods on
		// whatever findPreference returns.
		bindPreferenceSummary(findPreference("accuracy1"));
		bindPreferenceSummary(findPreference("gpxfilewrite2"));
		bindPreferenceSummary(findPreference("minTime1"));
		bindPreferenceSummary(findPreference("minDistance1"));

	}
}
