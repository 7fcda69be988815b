/*
 * Shows the settings screen defined by the preference6 XML, without summary listeners, so entries
 * display whatever summaries their XML gives.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import tracker.sodaeji.antplus.R;

public class apppreference6 extends PreferenceActivity{
	Context appContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference6);
		appContext = getApplicationContext();
		// Fetches this package's own PackageInfo. A NameNotFoundException is caught and ignored,
		// so the screen still opens.
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
			String VersionNumber = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
	}	
}
