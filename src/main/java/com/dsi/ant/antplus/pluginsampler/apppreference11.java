/*
 * Shows a settings screen built only from the preference11 XML, with no listeners or summary
 * formatting.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import tracker.sodaeji.antplus.R;

public class apppreference11 extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference11);
    }
}
