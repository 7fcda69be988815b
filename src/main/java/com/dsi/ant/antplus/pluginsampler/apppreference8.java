/*
 * Shows the settings screen defined by the preference8 XML. No listeners are attached, so edits
 * are handled by the preference framework alone.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import tracker.sodaeji.antplus.R;

public class apppreference8 extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference8);
		Context appContext = getApplicationContext();
	}
}
