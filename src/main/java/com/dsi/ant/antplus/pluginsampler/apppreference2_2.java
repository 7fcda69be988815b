/*
 * Shows the settings screen defined by the preference2_2 XML, with no listeners or summary
 * handling added.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import tracker.sodaeji.antplus.R;

public class apppreference2_2 extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference2_2);
	}
}
