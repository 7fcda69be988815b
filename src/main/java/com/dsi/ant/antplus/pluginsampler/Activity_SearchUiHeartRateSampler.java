/*
 * Requests access to an ANT+ heart-rate sensor through the plugin. It uses either a device number
 * picked earlier in a multi-device search or the plugin's own search UI. Results and state changes
 * go to the receivers inherited from BaseSearchActivity.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Intent;
import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

/**
 * Sample utilizing the SearchUi service to search for Heart Rate sensors.
 */
public class Activity_SearchUiHeartRateSampler extends BaseSearchActivity {

    @Override
    protected void requestDeviceAccess() {
        Intent intent = getIntent();
        if(intent.hasExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result")) {
            // The device number from the passed search result is used directly, with a search
            // proximity threshold of 0.
            mHeartRatePcc = AntPlusHeartRatePcc.requestAccess(this,
                    ((MultiDeviceSearch.MultiDeviceSearchResult)intent.getParcelableExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result")).getAntDeviceNumber(), 0,
                    mResultReceiver, mStateReceiver);
        }
        else {
            // With no stored result, this form lets the plugin show its own device search dialog
            // on this activity.
            mHeartRatePcc = AntPlusHeartRatePcc.requestAccess(this, this, mResultReceiver, mStateReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        showStatus("Connecting...");
        super.onCreate(savedInstanceState);
    }
}
