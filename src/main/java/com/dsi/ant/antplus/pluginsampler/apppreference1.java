/*
 * Shows a smaller settings screen from its own preference XML and keeps each bound setting's
 * summary showing its current value. The listener adds "kg" to the weight and "mm" to the wheel
 * diameter, shows the chosen entry label for list fields, and leaves every other kind of
 * preference alone. bindPreference attaches the listener and runs it once with the stored string
 * so summaries appear when the screen opens.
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

public class apppreference1 extends PreferenceActivity {
    Context appContext;
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Other text fields keep the raw value as their summary, with no unit.
            CharSequence labelCharSequence = value.toString();
            if (preference instanceof EditTextPreference) {
                String labelString;
                if (preference.getKey().equals("defaultweight")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " kg";
                } else if (preference.getKey().equals("wheeldiameter")) {
                    labelString = value.toString();
                    labelCharSequence = labelString + " mm";
                }
            } else if (preference instanceof PreferenceScreen) {
                // Every PreferenceScreen is left as it is here, including any version row.
                return true;
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(value.toString());
                labelCharSequence =
                        (index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                return true;
            }
            preference.setSummary(labelCharSequence);
            return true;
        }
    };
    private void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        // The stored value, or "" when unset, goes through the listener right away; for example a
        // stored defaultweight of "70" shows "70 kg".
        changeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "")
        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference1);
        appContext = getApplicationContext();
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Each of these keys must be present in preference1 and stored as a string, since
        // bindPreference reads it with getString.
        bindPreference(findPreference("defaultweight"));
        bindPreference(findPreference("wheeldiameter"));
        bindPreference(findPreference("defaultbike"));
        bindPreference(findPreference("defaultsensors"));
        bindPreference(findPreference("defaultunit"));
        bindPreference(findPreference("dateformat_type"));
    }
}
