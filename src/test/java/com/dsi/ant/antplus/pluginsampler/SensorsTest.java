/*
 * Tests of the sensors screen and the searches it opens. Each test starts the app, clears
 * AntRadio's devices, and turns on the BLE feature and the Bluetooth adapter; some tests switch
 * these off again. BLE devices reach a scan through hear, which feeds a ScanResult to every
 * registered scan callback. ANT+ devices are registered with AntRadio.deviceInRange before a
 * search is opened. Picks are checked in the default SharedPreferences; the sensors screen reads
 * them back on resume and returns addresses in its result intent when the user leaves.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.multidevicesearch.Activity_MultiDeviceSearchSampler;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntRadio;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import tracker.sodaeji.antplus.R;

/** Sensors screen, BLE search, ANT+ search and ANT+ heart rate, run from the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * The launcher activity; screen intents and string lookups come from it.
     */
    private Activity_main main;
    /**
     * The app's default preferences, where the sensor screens keep sensor addresses, names and
     * pick times.
     */
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        main = AppTestSupport.startApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // AntRadio is cleared before each test, so an ANT+ search finds only the devices that test
        // registers.
        AntRadio.clear();
        // BLE support and an enabled adapter are the baseline; the permission test turns each off
        // itself.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * A controller rather than the activity is returned, so tests can pause and resume the screen
     * to make it re-read preferences.
     */
    private ActivityController<Activity_sensors> sensors() {
        return Robolectric.buildActivity(Activity_sensors.class, AppTestSupport.screenIntent(main, Activity_sensors.class))
                .setup();
    }

    /** Presses a button and returns the intent of the screen it opened. */
    private static Intent press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, and gives null when the click
        // started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Looking up from the decor view finds views anywhere in the screen's window.
        return text(screen.getWindow().getDecorView(), id);
    }

    private String str(int id) {
        return main.getString(id);
    }

    private static ShadowBluetoothLeScanner scanner() {
        // The shadow of the default adapter's LE scanner exposes the active scans and their
        // callbacks.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static ScanResult advert(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A result with RSSI -60, no scan record and timestamp 0. A null name is allowed and shows
        // as an unnamed device.
        return new ScanResult(device, null, -60, 0);
    }

    /** The radio hears the advertisement: it goes to every running scan's callback. */
    private static void hear(ScanResult result) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Callback type 1 is the all-matches type, the one a plain scan reports.
            callback.onScanResult(1, result);
        }
    }

    @Test
    public void bleSearchListsEachDeviceOnceAndPickedHeartRateSensorIsReturned() {
        ActivityController<Activity_sensors> sensors = sensors();
        // The sensors screen only starts the scan screen, so the test builds it from the intent it
        // started.
        Intent scan = press(sensors.get(), R.id.btn_searchBleSensors);
        DeviceScanActivity scanScreen = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
        assertEquals(str(R.string.act_sensors_title2), text(scanScreen, R.id.textView_title));
        // The heart-rate search scans with no filters, unlike the cycling searches below.
        assertTrue(scanner().getActiveScans().get(0).scanFilters().isEmpty());

        ScanResult hrm = advert("00:11:22:33:44:55", "HRM-Pro");
        hear(hrm);
        // The same device heard twice stays one row; the nameless device makes the second row,
        // shown as "unknown_device".
        hear(hrm);
        hear(advert("66:77:88:99:AA:BB", null));
        ListView list = scanScreen.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HRM-Pro", text(row, R.id.device_name));
        assertEquals("00:11:22:33:44:55", text(row, R.id.device_address));
        assertEquals("unknown_device", text(list.getAdapter().getView(1, null, list), R.id.device_name));

        // The pick time is stored as a string of milliseconds, so it is bracketed between before
        // and after the pick.
        long before = System.currentTimeMillis();
        list.performItemClick(null, 0, 0);
        assertEquals("00:11:22:33:44:55", prefs.getString("blehrsensor", ""));
        assertEquals("HRM-Pro", prefs.getString("blehrsensorname", ""));
        long picked = Long.parseLong(prefs.getString("blehrsensorGetTime", "0"));
        assertTrue(picked >= before && picked <= System.currentTimeMillis());
        // Picking a device ends the search screen and stops its scan.
        assertTrue(scanScreen.isFinishing());
        assertTrue(scanner().getActiveScans().isEmpty());

        // back on the sensors screen: slot 4 shows the sensor, and back hands its address to the start
        sensors.pause().resume();
        assertEquals("HRM-Pro", text(sensors.get(), R.id.sensor4_name));
        assertEquals("00:11:22:33:44:55", text(sensors.get(), R.id.sensor4_number));
        // Leaving the sensors screen returns RESULT_OK with the picked heart-rate address under
        // "bleHR".
        press(sensors.get(), R.id.exitloglist);
        ShadowActivity shadow = shadowOf(sensors.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:11:22:33:44:55", shadow.getResultIntent().getStringExtra("bleHR"));
        assertTrue(sensors.get().isFinishing());
    }

    @Test
    public void eachBleSearchFiltersCyclingSensorsAndSavesItsOwnSlot() {
        // The four arrays are parallel by index: button, expected title, preferences key and slot
        // views. Each button's scansensortype is its index plus 2.
        int[] buttons = {R.id.btn_searchBleSensors2, R.id.btn_searchBleSensors3, R.id.btn_searchBleSensors4};
        int[] titles = {R.string.act_sensors_title3, R.string.act_sensors_title4, R.string.act_sensors_title5};
        String[] keys = {"blespdcadsensor", "blecadsensor", "blespdsensor"};
        int[][] slots = {{R.id.sensor3_name, R.id.sensor3_number}, {R.id.sensor5_name, R.id.sensor5_number},
                {R.id.sensor6_name, R.id.sensor6_number}};
        ActivityController<Activity_sensors> sensors = sensors();
        for (int i = 0; i < 3; i++) {
            Intent scan = press(sensors.get(), buttons[i]);
            assertEquals(i + 2, scan.getIntExtra("scansensortype", 0));
            DeviceScanActivity scanScreen = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
            assertEquals(str(titles[i]), text(scanScreen, R.id.textView_title));
            // Each cycling search filters on the cycling speed service UUID.
            assertEquals(new ParcelUuid(DeviceScanActivity.CYCLING_SPEED_SERVICE_UUID),
                    scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
            // The address ends in the loop index, so each pick can be traced to its own key.
            hear(advert("00:00:00:00:00:0" + i, "Bike " + i));
            ((ListView) scanScreen.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
            assertEquals("00:00:00:00:00:0" + i, prefs.getString(keys[i], ""));
            assertEquals("Bike " + i, prefs.getString(keys[i] + "name", ""));
            // Each key gets its own name under key + "name" and pick time under key + "GetTime".
            assertTrue(Long.parseLong(prefs.getString(keys[i] + "GetTime", "0")) > 0);
        }
        // None of these searches writes the heart-rate key.
        assertEquals("", prefs.getString("blehrsensor", ""));
        sensors.pause().resume();
        for (int i = 0; i < 3; i++) {
            assertEquals("Bike " + i, text(sensors.get(), slots[i][0]));
            assertEquals("00:00:00:00:00:0" + i, text(sensors.get(), slots[i][1]));
        }
    }

    @Test
    public void bleSearchNeedsBleAsksToEnableBluetoothAndCloseStopsTheScan() {
        Intent scan = press(sensors().get(), R.id.btn_searchBleSensors);
        // The feature is turned off after the intent is taken, so only the scan screen sees the
        // missing BLE support.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // create() alone is enough for the scan screen to finish and toast.
        assertTrue(Robolectric.buildActivity(DeviceScanActivity.class, scan).create().get().isFinishing());
        assertEquals("BLE Not Supported", ShadowToast.getTextOfLatestToast());
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Bluetooth off: the user is asked to turn it on; once on, the scan starts
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<DeviceScanActivity> accepted = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup();
        // With Bluetooth off the screen asks for it with ACTION_REQUEST_ENABLE and starts no scan.
        ShadowActivity.IntentForResult ask = shadowOf(accepted.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertTrue(scanner().getActiveScans().isEmpty());
        // The screen is paused, gets RESULT_OK and is resumed, as when returning from the system
        // dialog; the scan starts on resume.
        accepted.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(accepted.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        accepted.resume();
        assertEquals(1, scanner().getActiveScans().size());
        // The close button stops the scan and ends the screen.
        accepted.get().findViewById(R.id.closeThisPage2).performClick();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue(accepted.get().isFinishing());

        // declined: the search closes
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity declined = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
        ask = shadowOf(declined).getNextStartedActivityForResult();
        // Declining the enable request ends the search.
        shadowOf(declined).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
    }

    @Test
    public void sensorsScreenShowsSlotsClearsThemAndReturnsIdsOfLastTenMinutes() {
        long now = System.currentTimeMillis();
        // Heart-rate and cycling BLE picks are 9 and 11 minutes old. blecadsensor has no pick
        // time, and the ANT+ numbers are plain strings.
        prefs.edit().putString("hrsensor", "12345").putString("cadsensor", "333")
                .putString("blehrsensor", "00:11:22:33:44:55").putString("blehrsensorname", "HRM")
                .putString("blehrsensorGetTime", String.valueOf(now - 9 * 60 * 1000))
                .putString("blespdcadsensor", "66:77:88:99:AA:BB").putString("blespdcadsensorname", "CSC")
                .putString("blespdcadsensorGetTime", String.valueOf(now - 11 * 60 * 1000))
                .putString("blecadsensor", "AA:BB:CC:DD:EE:FF").putString("blecadsensorname", "CAD").commit();
        Activity_sensors screen = sensors().get();
        // ANT+ slots show a fixed title and "ANT+ : " with the number; a slot with nothing stored
        // shows the not-connected string.
        assertEquals(str(R.string.MultiDeviceSearchResult_devicenumber2_title), text(screen, R.id.sensor2_name));
        assertEquals("ANT+ : 12345", text(screen, R.id.sensor2_number));
        assertEquals("ANT+ : 333", text(screen, R.id.sensor7_number));
        assertEquals(str(R.string.sl_notconnected), text(screen, R.id.sensor_number));
        assertEquals("CSC", text(screen, R.id.sensor3_name));
        assertEquals(str(R.string.sl_notconnected), text(screen, R.id.sensor6_name));

        // an empty slot has nothing to delete
        screen.findViewById(R.id.sensor8_delete).performClick();
        // No dialog opens when the slot is empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // clearing an ANT+ slot writes "0", a BLE slot ""
        screen.findViewById(R.id.sensor2_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is "ANT+: " with the number, without the space the slot text has.
        assertEquals("ANT+: 12345", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("0", prefs.getString("hrsensor", ""));
        assertEquals(str(R.string.sl_notconnected), text(screen, R.id.sensor2_number));
        screen.findViewById(R.id.sensor2_delete).performClick();
        // Once cleared, the slot's delete button opens no new dialog, so the latest dialog is
        // still the old one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        screen.findViewById(R.id.sensor5_delete).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CAD", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        // The default "x" shows that the keys were set to "", not removed.
        assertEquals("", prefs.getString("blecadsensor", "x"));
        assertEquals("", prefs.getString("blecadsensorname", "x"));
        assertEquals(str(R.string.sl_notconnected), text(screen, R.id.sensor5_name));
        // the second item leaves the slot
        screen.findViewById(R.id.sensor7_delete).performClick();
        // Item 1 closes the dialog and keeps the stored number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("333", prefs.getString("cadsensor", ""));

        // back: the heart-rate sensor picked 9 minutes ago goes back, the one of 11 minutes ago not
        press(screen, R.id.exitloglist);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra("bleHR"));
        // A BLE pick is returned only within ten minutes, so the 11-minute-old cycling pick comes
        // back empty.
        assertEquals("", result.getStringExtra("bleCS"));
    }

    /** Opens the ANT+ search from the sensors screen and lets the radio answer. */
    private static Activity_MultiDeviceSearchSampler antSearch(Activity_sensors sensors) {
        // Each call opens a new search from the sensors screen's button.
        Intent open = press(sensors, R.id.btn_searchAntSensors);
        Activity_MultiDeviceSearchSampler search =
                Robolectric.buildActivity(Activity_MultiDeviceSearchSampler.class, open).setup().get();
        // Idling runs the radio's answers, which are posted to the main looper.
        AppTestSupport.idle();
        return search;
    }

    @Test
    public void antSearchListsSensorsAndPickStoresItsNumberUnderItsTypeKey() {
        // The four devices list in registration order, and keys follows that order. Their numbers
        // are 111 × (i + 1), so row i must store 111 × (i + 1) under keys[i].
        AntRadio.deviceInRange(DeviceType.BIKE_SPDCAD, 111, "SC");
        AntRadio.deviceInRange(DeviceType.HEARTRATE, 222, "HRM");
        AntRadio.deviceInRange(DeviceType.BIKE_CADENCE, 333, "CAD");
        AntRadio.deviceInRange(DeviceType.BIKE_SPD, 444, "SPD");
        String[] keys = {"spdcadsensor", "hrsensor", "cadsensor", "spdsensor"};
        ActivityController<Activity_sensors> sensors = sensors();
        for (int i = 0; i < 4; i++) {
            Activity_MultiDeviceSearchSampler search = antSearch(sensors.get());
            ListView list = search.findViewById(R.id.listView_foundDevices);
            assertEquals(4, list.getAdapter().getCount());
            // A row is the device type's title, ": ", the name, then the number in brackets.
            assertEquals(str(R.string.MultiDeviceSearchResult_devicenumber2_title) + ": HRM (222)",
                    list.getAdapter().getItem(1));
            list.performItemClick(null, i, i);
            assertEquals(String.valueOf(111 * (i + 1)), prefs.getString(keys[i], ""));
            assertTrue(search.isFinishing());
            Intent opened = shadowOf(search).getNextStartedActivity();
            // Only the heart-rate pick opens another screen, handing it the picked search result.
            if (i == 1) {
                assertEquals(Activity_SearchUiHeartRateSampler.class.getName(), opened.getComponent().getClassName());
                MultiDeviceSearch.MultiDeviceSearchResult picked = opened.getParcelableExtra(
                        "com.dsi.ant.antplus.pluginsampler.multidevicesearch.result");
                assertEquals(222, picked.getAntDeviceNumber());
            } else {
                assertNull(opened);
            }
        }
        sensors.pause().resume();
        // The slot numbers map to types: sensor_number is speed-cadence, sensor2 heart rate,
        // sensor7 cadence, sensor8 speed.
        assertEquals("ANT+ : 111", text(sensors.get(), R.id.sensor_number));
        assertEquals("ANT+ : 222", text(sensors.get(), R.id.sensor2_number));
        assertEquals("ANT+ : 333", text(sensors.get(), R.id.sensor7_number));
        assertEquals("ANT+ : 444", text(sensors.get(), R.id.sensor8_number));
    }

    @Test
    public void heartRateScreenShowsLiveHeartRateOfPickedOrSearchedSensorUntilClosed() {
        AntRadio.deviceInRange(DeviceType.HEARTRATE, 222, "HRM");
        Activity_MultiDeviceSearchSampler search = antSearch(sensors().get());
        ((ListView) search.findViewById(R.id.listView_foundDevices)).performItemClick(null, 0, 0);
        ActivityController<Activity_SearchUiHeartRateSampler> heartRate = Robolectric
                .buildActivity(Activity_SearchUiHeartRateSampler.class, shadowOf(search).getNextStartedActivity())
                .setup();
        AppTestSupport.idle();
        // The status shows the name, "(ANT+ : number)" and the tracking state.
        assertEquals("HRM (ANT+ : 222): TRACKING", text(heartRate.get(), R.id.textView_status));
        AntRadio.sendHeartRate(222, 142);
        AppTestSupport.idle();
        assertEquals("142 bpm", text(heartRate.get(), R.id.textView_heartRate));
        // After the screen is destroyed, new readings must not reach its views; the text stays at
        // 142.
        heartRate.pause().stop().destroy();
        AntRadio.sendHeartRate(222, 150);
        AppTestSupport.idle();
        assertEquals("142 bpm", text(heartRate.get(), R.id.textView_heartRate));

        // opened without a pick, the screen searches itself and the user picks the sensor
        Activity_SearchUiHeartRateSampler searching = Robolectric.buildActivity(Activity_SearchUiHeartRateSampler.class,
                AppTestSupport.screenIntent(main, Activity_SearchUiHeartRateSampler.class)).setup().get();
        AppTestSupport.idle();
        // Item 0 is the one device in range, and its readings then show as they arrive.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AntRadio.sendHeartRate(222, 97);
        AppTestSupport.idle();
        assertEquals("HRM (ANT+ : 222): TRACKING", text(searching, R.id.textView_status));
        assertEquals("97 bpm", text(searching, R.id.textView_heartRate));
    }

    @Test
    public void searchesWithNoSensorInRangeReportFailure() {
        Activity_MultiDeviceSearchSampler search = antSearch(sensors().get());
        // With no device in range the search stops with SEARCH_TIMEOUT and lists nothing.
        assertEquals(main.getString(R.string.mds_stopped, "SEARCH_TIMEOUT"), text(search, R.id.textView_searchStatus));
        assertEquals(0, ((ListView) search.findViewById(R.id.listView_foundDevices)).getAdapter().getCount());

        ActivityController<Activity_SearchUiHeartRateSampler> heartRate = Robolectric.buildActivity(
                Activity_SearchUiHeartRateSampler.class,
                AppTestSupport.screenIntent(main, Activity_SearchUiHeartRateSampler.class)).create();
        // Right after create the status reads "Connecting..."; the failure appears only after
        // start, resume and idling.
        assertEquals("Connecting...", text(heartRate.get(), R.id.textView_status));
        heartRate.start().resume();
        AppTestSupport.idle();
        assertEquals("SEARCH_TIMEOUT", text(heartRate.get(), R.id.textView_status));
        // With no sensor the heart-rate text shows the no-heart-rate string.
        assertEquals(str(R.string.main_nohr), text(heartRate.get(), R.id.textView_heartRate));
    }
}
