/*
 * Checks the launcher's start-up work and its links to other screens under Robolectric: the app
 * folder, database tables and columns, the foreground service, the intent each button sends and
 * the extras derived from settings. Two tests drive the BLE heart-rate path through the sensors
 * screen's result and shadow GATT callbacks, from the stored pick to the bpm text on the main
 * screen. They also check that a new pick closes the previous connection. Every test starts from
 * AppTestSupport.startApp().
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tracker.sodaeji.antplus.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesFolderDatabaseAndForegroundService() {
        Activity_main main = AppTestSupport.startApp();

        assertTrue(new File(AppTestSupport.appDir(), "gpx").isDirectory());
        List<String> tables = new ArrayList<String>();
        SQLiteDatabase db = AppTestSupport.openDb();
        // sqlite_master lists every table in the database; the collected names are checked after
        // the column asserts below.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // columns the screens read by position
        c = db.rawQuery("select * from log", null);
        // Screens read log rows by column index, so these asserts fix starttime at index 16 and
        // grade3hr at 43; a schema change that shifts them would break those screens.
        assertEquals("starttime", c.getColumnName(16));
        assertEquals("grade3hr", c.getColumnName(43));
        c.close();
        db.close();
        for (String t : new String[] {"log", "slavelog", "laplog", "segmentlog", "segment", "gpxlog", "consumable", "location"}) {
            assertTrue(t, tables.contains(t));
        }

        // Start-up must have started MyService; the service is then created and given one start
        // command (flags 0, start id 1) to see it enter the foreground with this notification id.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        MyService running = Robolectric.buildService(MyService.class, service).create().startCommand(0, 1).get();
        assertEquals(234590, shadowOf(running).getLastForegroundNotificationId());
    }

    @Test
    public void eachButtonOpensItsScreenWithTheExtrasItReads() throws Exception {
        Activity_main main = AppTestSupport.startApp();
        ShadowActivity shadow = shadowOf(main);

        // Handlers are called with a null view; each one queues its intent on the shadow, and
        // getNextStartedActivity reads them back in order.
        main.openLogbook(null);
        Intent logbook = shadow.getNextStartedActivity();
        assertEquals(Activity_slavelog.class.getName(), logbook.getComponent().getClassName());
        assertEquals(AppTestSupport.appDir().getPath(), logbook.getStringExtra("sodaejiFullPath"));
        assertEquals(3, logbook.getIntExtra("dateformat_type", 0));
        assertEquals("km", logbook.getStringExtra("unitdistancekillometer"));
        // The third bike name sent is entry 2 of the logpopupselectbike resource array.
        assertEquals(main.getResources().getStringArray(R.array.logpopupselectbike)[2], logbook.getStringExtra("bike3name"));
        // A fresh app dir has no map file, so the flag must be false; the default of true makes a
        // missing extra fail.
        assertFalse(logbook.getBooleanExtra("MAPFILEexists", true));

        // the Strava button opens the log book on its Strava tab, showing the stored account
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("st_email", "rider@example.com").commit();
        // The Strava intent must carry every log-book extra unchanged; the loop below compares key
        // by key, with openPage the only key allowed to differ.
        main.openStrava(null);
        Intent strava = shadow.getNextStartedActivity();
        assertEquals(Activity_slavelog.class.getName(), strava.getComponent().getClassName());
        for (String key : logbook.getExtras().keySet()) {
            if (!key.equals("openPage")) assertEquals(key, logbook.getExtras().get(key), strava.getExtras().get(key));
        }
        Activity_slavelog stravaTab = Robolectric.buildActivity(Activity_slavelog.class, strava).setup().get();
        // Tab index 3 is the Strava tab, and it shows the email stored above once the activity is
        // set up.
        assertEquals(3, ((TabHost) stravaTab.findViewById(R.id.tabhost)).getCurrentTab());
        assertEquals("rider@example.com", ((TextView) stravaTab.findViewById(R.id.textView_st_email)).getText().toString());

        main.openSettings(null);
        assertEquals(Activity_config.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.openConsumables(null);
        assertEquals(BikeConsumable.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.openAddLocation(null);
        assertEquals(Activity_addlocation.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.openSensors(null);
        // Only the sensors screen is opened for a result, with the requestSensors code that
        // onActivityResult later matches.
        ShadowActivity.IntentForResult sensors = shadow.getNextStartedActivityForResult();
        assertEquals(Activity_sensors.class.getName(), sensors.intent.getComponent().getClassName());
        assertEquals(Activity_main.requestSensors, sensors.requestCode);

        // the settings decide the units, the date format and whether the map file is there
        File map = new File(AppTestSupport.appDir(), "seoul.map");
        // defaultunit 2 selects miles: the next intent must say miles, unittype 2 and km_to_miles
        // 0.621371.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defaultunit", "2")
                .putString("dateformat_type", "1").putString("mapfilepath", map.getPath()).commit();
        // The map path is set but the file does not exist yet, so the flag stays false; after
        // createNewFile the next intent says true, so screenIntent checks the file each time it is
        // called.
        assertFalse(main.screenIntent(Activity_slavelog.class).getBooleanExtra("MAPFILEexists", true));
        assertTrue(map.createNewFile());
        Intent miles = main.screenIntent(Activity_slavelog.class);
        assertTrue(miles.getBooleanExtra("MAPFILEexists", false));
        assertEquals(2, miles.getIntExtra("unittype", 0));
        assertEquals(1, miles.getIntExtra("dateformat_type", 0));
        assertEquals("miles", miles.getStringExtra("unitdistancekillometer"));
        assertEquals(0.621371, miles.getDoubleExtra("km_to_miles", 0), 1e-9);
    }

    @Test
    public void pickedBleHeartRateSensorConnectsAndShowsBpm() {
        Activity_main main = AppTestSupport.startApp();
        AppTestSupport.idle();
        // The main activity's BleService is read from its private field so its connection can be
        // inspected later.
        BleService bleService = ReflectionHelpers.getField(main, "bleService");

        // what a pick on the BLE search screen stores; back on the sensors screen returns it
        String address = "00:11:22:33:44:55";
        // The sensors screen reads this stored address and returns it when closed; receiveResult
        // then hands that result to the main activity, as the system would.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("blehrsensor", address)
                .putString("blehrsensorGetTime", String.valueOf(System.currentTimeMillis())).commit();
        main.openSensors(null);
        Intent toSensors = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity sensors = Robolectric.buildActivity(Activity_sensors.class, toSensors).setup().get();
        ((Activity_sensors) sensors).exitloglist(null);
        assertTrue(sensors.isFinishing());
        shadowOf(main).receiveResult(toSensors, shadowOf(sensors).getResultCode(), shadowOf(sensors).getResultIntent());

        // The returned address made BleService open a GATT connection to that device.
        BluetoothGatt gatt = ReflectionHelpers.getField(bleService, "bluetoothGatt");
        assertEquals(address, gatt.getDevice().getAddress());
        // 0x180D is the standard Bluetooth Heart Rate service; the measurement characteristic and
        // its client configuration descriptor are added so discovery finds them.
        BluetoothGattService hrService = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.heartRateMeasureUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString(GattUuids.clientConfigUuid), 0);
        measurement.addDescriptor(config);
        hrService.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(hrService);

        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Connection and discovery are reported in that order, and after discovery the app must
        // write the enable-notification value to the descriptor.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        AppTestSupport.idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // In the Heart Rate Measurement format, flags byte 0 means an 8-bit rate follows, so the
        // second byte, 72, must show as 72 bpm.
        measurement.setValue(new byte[] {0, 72});
        callback.onCharacteristicChanged(gatt, measurement);
        AppTestSupport.idle();
        assertEquals("72 bpm", ((TextView) main.findViewById(R.id.textView_hr)).getText().toString());
    }

    @Test
    public void pickingAnotherBleSensorClosesTheOldConnection() {
        Activity_main main = AppTestSupport.startApp();
        AppTestSupport.idle();
        BleService bleService = ReflectionHelpers.getField(main, "bleService");
        // Two results in a row with different bleHR addresses: the first GATT must be closed and
        // the field replaced by a connection to the second address.
        main.onActivityResult(Activity_main.requestSensors, Activity.RESULT_OK, new Intent().putExtra("bleHR", "00:11:22:33:44:55"));
        BluetoothGatt first = ReflectionHelpers.getField(bleService, "bluetoothGatt");
        main.onActivityResult(Activity_main.requestSensors, Activity.RESULT_OK, new Intent().putExtra("bleHR", "66:77:88:99:AA:BB"));
        assertTrue(shadowOf(first).isClosed());
        BluetoothGatt second = ReflectionHelpers.getField(bleService, "bluetoothGatt");
        assertEquals("66:77:88:99:AA:BB", second.getDevice().getAddress());
    }
}
