/*
 * Shows the app's main settings screen from the preference XML and keeps each listed setting's
 * summary showing its current value. One listener formats the summary: text fields get a unit
 * suffix by key, list fields show the label of the chosen entry, and the "version_number" screen
 * shows the installed version name. bindPreference attaches that listener and runs it once with
 * the stored value, so summaries are filled as soon as the screen opens and updated on each
 * change.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import tracker.sodaeji.antplus.R;

public class apppreference extends PreferenceActivity {
    /**
     * Stays empty if the package lookup in onCreate fails, and the version row's summary is then
     * blank.
     */
    private String versionName = "";
    Context appContext;
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Defaults to the raw value, so an EditTextPreference whose key has no unit case shows
            // the bare text.
            CharSequence labelCharSequence = value.toString();
            if (preference instanceof EditTextPreference) {
                String labelString;
                if (preference.getKey().equals("defaultweight")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " kg";
                } else if (preference.getKey().equals("wheeldiameter")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " mm";
                } else if (preference.getKey().equals("messagelifetime")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " sec";
                } else if (preference.getKey().equals("graphbarwidth")) {
                    // shown without a unit
                } else if (preference.getKey().equals("graph_delay_time")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " sec";
                } else if (preference.getKey().equals("accuracy1")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " m";
                } else if (preference.getKey().equals("minTime1")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " msec";
                } else if (preference.getKey().equals("minDistance1")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " m";
                } else if (preference.getKey().equals("messagefontsize")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " dp";
                }
            } else if (preference instanceof PreferenceScreen) {
                // Only the version row gets a summary; any other PreferenceScreen returns true
                // with its summary untouched.
                if (preference.getKey().equals("version_number")) {
                    labelCharSequence = versionName;
                } else {
                    return true;
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue maps the stored value to its entry label; no match gives -1,
                // and the null summary then clears the text.
                int index = listPreference.findIndexOfValue(value.toString());
                labelCharSequence =
                        (index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                return true;
            }
            preference.setSummary(labelCharSequence);
            // Returning true lets the new value be saved; the listener never vetoes a change.
            return true;
        }
    };
    /**
     * Each key bound here must exist in the preference XML, since findPreference would give null,
     * and must be stored as a string, since the first run reads it with getString.
     */
    private void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        // The stored value, or "" if none is saved yet, fills the summary once without waiting for
        // a change; for example a stored wheeldiameter of "2096" shows "2096 mm".
        changeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "")
        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        appContext = getApplicationContext();
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // Read before the bindPreference calls below so the version row's summary shows it.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        bindPreference(findPreference("defaultweight"));
        bindPreference(findPreference("wheeldiameter"));
        bindPreference(findPreference("defaultbike"));
        bindPreference(findPreference("dateformat_type"));
        bindPreference(findPreference("defaultunit"));
        bindPreference(findPreference("messagelifetime"));
        bindPreference(findPreference("graphbarwidth"));
        bindPreference(findPreference("graph_delay_time"));
        bindPreference(findPreference("graphbarmargin"));
        bindPreference(findPreference("version_number"));
        bindPreference(findPreference("accuracy1"));
        bindPreference(findPreference("messagefontsize"));
        bindPreference(findPreference("messageposition"));
        bindPreference(findPreference("gpxfilewrite2"));
        bindPreference(findPreference("minTime1"));
        bindPreference(findPreference("minDistance1"));
    }
}
