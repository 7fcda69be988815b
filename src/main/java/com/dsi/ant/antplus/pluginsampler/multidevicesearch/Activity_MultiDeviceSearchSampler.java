/*
 * Runs one MultiDeviceSearch for the life of the screen: it is created in onCreate and closed in
 * onDestroy. Results are kept in two lists that stay in step: found holds the raw results and the
 * adapter holds their display strings, so one list position indexes both. A tap looks up the raw
 * result by position, saves it and hands it on, then finishes the screen whatever the type.
 */
package com.dsi.ant.antplus.pluginsampler.multidevicesearch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.Activity_SearchUiHeartRateSampler;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import java.util.ArrayList;
import java.util.EnumSet;

import tracker.sodaeji.antplus.R;

/**
 * Searches ANT+ speed/cadence, heart-rate, cadence and speed sensors and lists each one found. A
 * pick stores its device number (decimal string) under the key Activity_sensors reads for its
 * type; a heart-rate pick also opens the heart-rate screen for that sensor.
 */
public class Activity_MultiDeviceSearchSampler extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Extra key under which a heart-rate pick passes its whole search result to
     * Activity_SearchUiHeartRateSampler.
     */
    public static final String EXTRA_KEY_MULTIDEVICE_SEARCH_RESULT =
            "com.dsi.ant.antplus.pluginsampler.multidevicesearch.result";

    private MultiDeviceSearch search;
    /**
     * Kept in the same order as the adapter's strings; onItemClick relies on that match.
     */
    private final ArrayList<MultiDeviceSearch.MultiDeviceSearchResult> found =
            new ArrayList<MultiDeviceSearch.MultiDeviceSearchResult>();
    private ArrayAdapter<String> adapter;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multidevicesearch);
        statusText = (TextView) findViewById(R.id.textView_searchStatus);
        ListView listView = (ListView) findViewById(R.id.listView_foundDevices);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        search = new MultiDeviceSearch(this, EnumSet.of(DeviceType.BIKE_SPDCAD, DeviceType.HEARTRATE,
                DeviceType.BIKE_CADENCE, DeviceType.BIKE_SPD), new MultiDeviceSearch.SearchCallbacks() {
            @Override
            public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult device) {
                // The raw result is added before its label, so found is never shorter than the
                // shown list. The label is the type title, the display name and the device number
                // in parentheses, e.g. "<title>: <name> (12345)".
                found.add(device);
                adapter.add(getString(typeTitle(device.getAntDeviceType())) + ": "
                        + device.getDeviceDisplayName() + " (" + device.getAntDeviceNumber() + ")");
            }

            @Override
            public void onSearchStopped(RequestAccessResult reason) {
                // The reason is only shown. The devices already listed stay there and can still be
                // tapped.
                statusText.setText(getString(R.string.mds_stopped, reason.toString()));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MultiDeviceSearch.MultiDeviceSearchResult device = found.get(position);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Stored as a decimal string, e.g. device number 12345 becomes "12345". commit writes
        // synchronously, so the value is saved before this screen finishes.
        editor.putString(settingKey(device.getAntDeviceType()), String.valueOf(device.getAntDeviceNumber()));
        editor.commit();
        // A heart-rate pick also opens the heart-rate screen with the full result; other types
        // only save the setting.
        if (device.getAntDeviceType() == DeviceType.HEARTRATE) {
            Intent intent = new Intent(this, Activity_SearchUiHeartRateSampler.class);
            intent.putExtra(EXTRA_KEY_MULTIDEVICE_SEARCH_RESULT, device);
            startActivity(intent);
        }
        // Finishes in every case, so one tap picks one sensor.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the search that has been running since onCreate.
        search.close();
        super.onDestroy();
    }

    /** The setting Activity_sensors reads for a sensor of this type. */
    private static String settingKey(DeviceType type) {
        // Any type other than the three named cases maps to spdsensor; among the searched types,
        // that can only be BIKE_SPD.
        switch (type) {
            case BIKE_SPDCAD:
                return "spdcadsensor";
            case HEARTRATE:
                return "hrsensor";
            case BIKE_CADENCE:
                return "cadsensor";
            default:
                return "spdsensor";
        }
    }

    private static int typeTitle(DeviceType type) {
        // Falls through the same way as settingKey, so BIKE_SPD takes the default title. Both
        // switches must stay in step with the EnumSet in onCreate.
        switch (type) {
            case BIKE_SPDCAD:
                return R.string.MultiDeviceSearchResult_devicenumber_title;
            case HEARTRATE:
                return R.string.MultiDeviceSearchResult_devicenumber2_title;
            case BIKE_CADENCE:
                return R.string.MultiDeviceSearchResult_devicenumber5_title;
            default:
                return R.string.MultiDeviceSearchResult_devicenumber6_title;
        }
    }
}
