/*
 * Prepares storage and sensors for the rest of the app, then serves as its menu. onCreate creates
 * the gpx folder, makes sure every table exists in the database file in the app directory, starts
 * MyService, binds BleService and registers gattReceiver for two BleService broadcasts. onDestroy
 * undoes the registration and the bind. A heart-rate reading reaches the screen in three steps.
 * First, the sensors screen returns an address to onActivityResult, which connects BleService.
 * Next, the services-discovered broadcast turns on notification for the heart-rate measurement
 * characteristic. After that, each data broadcast updates the text view. Every menu button builds
 * its intent through screenIntent, so each screen gets the same settings extras.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import tracker.sodaeji.antplus.R;

/**
 * The start: makes the app folder and sodaeji.db, starts MyService, binds BleService for the BLE
 * heart-rate sensor picked on the sensors screen, and opens the other screens with their extras.
 */
public class Activity_main extends Activity {

    /**
     * Request code that lets onActivityResult tell the sensors screen's answer apart from any
     * other result.
     */
    static final int requestSensors = 1;

    private String appDir;
    private SharedPreferences prefs;
    /**
     * Stays null until the bind completes and is cleared again on disconnect, so onActivityResult
     * checks it before connecting.
     */
    private BleService bleService;
    private TextView heartRateView;

    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when BleService returns its LocalBinder from this process; it
            // gives direct method calls on the service.
            bleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /**
     * Registered in onCreate for the two BleService actions in the filter, and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BleService.servicesDiscoveredAction.equals(intent.getAction())) {
                // Walks every characteristic of every supported service and enables notification
                // on each one whose UUID matches the heart-rate measurement UUID, so the sensor
                // starts pushing readings.
                for (BluetoothGattService service : bleService.getSupportedGattServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // The match is on text, so heartRateMeasureUuid must use the same form as
                        // UUID.toString: lowercase hex with dashes.
                        if (GattUuids.heartRateMeasureUuid.equals(characteristic.getUuid().toString())) {
                            bleService.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
            } else if (BleService.dataAvailableAction.equals(intent.getAction())) {
                // The reading arrives as text in extraData and is shown with a suffix, e.g. "72"
                // becomes "72 bpm".
                heartRateView.setText(intent.getStringExtra(BleService.extraData) + " bpm");
            }
        }
    };

    /**
     * Creates every table of sodaeji.db that is missing. Column positions are the ones the screens
     * read by index.
     */
    static void createTables(SQLiteDatabase db) {
        // Every statement uses create table if not exists, so running this on each start leaves
        // existing tables and rows alone; a column added here later will not reach a table that
        // already exists. The zero defaults let a row be inserted with only a few columns and
        // still read back numbers.
        db.execSQL("create table if not exists log (_id integer primary key autoincrement, title text,"
                + " avgspd real default 0, maxspd real default 0, avgcad integer default 0, maxcad integer default 0,"
                + " avghr integer default 0, maxhr integer default 0, calories integer default 0,"
                + " col9 integer default 0, col10 integer default 0, distance real default 0, elevation integer default 0,"
                + " maxaltitude integer default 0, minaltitude integer default 0, ridetime integer default 0,"
                + " starttime integer default 0, endtime integer default 0, biketp integer default 1,"
                + " wheelrevolutions integer default 0, pedalingrevolutions integer default 0, pedalingtime integer default 0,"
                + " pedalingdistance real default 0, col23 integer default 0, mingrade integer default 0,"
                + " maxgrade integer default 0, descent integer default 0, col27 integer default 0,"
                + " grade5dist real default 0, grade5spd real default 0, grade10dist real default 0, grade10spd real default 0,"
                + " grade15dist real default 0, grade15spd real default 0, grade5cad integer default 0,"
                + " grade10cad integer default 0, grade15cad integer default 0, grade5hr integer default 0,"
                + " grade10hr integer default 0, grade15hr integer default 0, grade3dist real default 0,"
                + " grade3spd real default 0, grade3cad integer default 0, grade3hr integer default 0)");
        db.execSQL("create table if not exists slavelog (_id integer primary key autoincrement, _id2 integer,"
                + " hrzone1 integer default 0, hrzone2 integer default 0, hrzone3 integer default 0,"
                + " hrzone4 integer default 0, hrzone5 integer default 0, hrzone6 integer default 0,"
                + " cad60 integer default 0, cad70 integer default 0, cad80 integer default 0, cad90 integer default 0,"
                + " cad100 integer default 0, cad110 integer default 0, cad120 integer default 0, cad130 integer default 0,"
                + " cad140 integer default 0, cad150 integer default 0, hrzone7 integer default 0)");
        db.execSQL("create table if not exists laplog (_id integer primary key autoincrement, _id2 integer,"
                + " speed real default 0, cadence integer default 0, heartrate integer default 0, altitude integer default 0,"
                + " col6 integer default 0, gearratio real default 0, pace text default '', grade real default 0)");
        db.execSQL("create table if not exists segmentlog (_id integer primary key autoincrement, title text,"
                + " avgspd real default 0, avgcad integer default 0, avghr integer default 0, segment_id integer,"
                + " log_startdate integer)");
        db.execSQL("create table if not exists segment (_id integer primary key autoincrement, title text,"
                + " startlat real, startlon real, endlat real, endlon real)");
        // In gpxlog, cadence and heartrate default to -1, not 0, so a point written without them
        // can be told apart from a real zero reading.
        db.execSQL("create table if not exists gpxlog (_id integer primary key autoincrement, _id2 integer,"
                + " lat real, lon real, cadence integer default -1, heartrate integer default -1,"
                + " col6 integer default 0, elevation real default 0, time text default '')");
        // This table spells its key _ID; SQLite column names are case-insensitive, so it can still
        // be read as _id.
        db.execSQL("create table if not exists consumable (_ID integer primary key autoincrement, tp1 integer,"
                + " biketp1 integer, date1 integer)");
        db.execSQL("create table if not exists location (_id integer primary key autoincrement, title text,"
                + " lati real, long real)");
    }

    /**
     * An intent for one of the screens, with the extras their onCreate reads, taken from the
     * settings.
     */
    Intent screenIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // When the setting is unset, the map file defaults to sd.map in the app directory;
        // MAPFILEexists tells the screen whether that path exists at this moment.
        String mapFilePath = prefs.getString("mapfilepath", appDir + File.separator + "sd.map");
        // defaultunit is stored as a string: "2" selects miles, and anything else, including the
        // default "1", selects kilometres. All unit extras below switch on this one flag, e.g.
        // with miles km_to_miles is 0.621371 and m_to_feet is 3.28084.
        boolean miles = prefs.getString("defaultunit", "1").equals("2");
        // The array must hold at least three names, or bikes[2] throws.
        String[] bikes = getResources().getStringArray(R.array.logpopupselectbike);
        intent.putExtra("scr_density", (double) getResources().getDisplayMetrics().density);
        intent.putExtra("sodaejiFullPath", appDir);
        intent.putExtra("sodaejiMapPath", appDir);
        intent.putExtra("mapfilepath", mapFilePath);
        intent.putExtra("MAPFILEexists", new File(mapFilePath).exists());
        // parseInt throws NumberFormatException if the stored dateformat_type is not a whole
        // number.
        intent.putExtra("dateformat_type", Integer.parseInt(prefs.getString("dateformat_type", "3")));
        intent.putExtra("unittype", miles ? 2 : 1);
        intent.putExtra("km_to_miles", miles ? 0.621371 : 1.0);
        intent.putExtra("m_to_feet", miles ? 3.28084f : 1.0f);
        intent.putExtra("unitspeed", miles ? "mph" : "km/h");
        intent.putExtra("unitdistancemeter", miles ? "ft" : "m");
        intent.putExtra("unitdistancekillometer", miles ? "miles" : "km");
        intent.putExtra("bike1name", bikes[0]);
        intent.putExtra("bike2name", bikes[1]);
        intent.putExtra("bike3name", bikes[2]);
        intent.putExtra("isexec", 0);
        // Callers may override openPage after this returns, as openStrava does with 3.
        intent.putExtra("openPage", 0);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        heartRateView = (TextView) findViewById(R.id.textView_hr);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The app directory is on shared external storage, and the database below is opened there
        // by full path.
        appDir = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "data" + File.separator + "com.tracker.sodaejiantplus";
        // mkdirs also creates the app directory itself, which the database file needs as its
        // parent.
        new File(appDir, "gpx").mkdirs();
        SQLiteDatabase db = openOrCreateDatabase(appDir + File.separator + "sodaeji.db", MODE_PRIVATE, null);
        createTables(db);
        db.close();

        // A started MyService keeps running apart from this activity; the BleService bind lasts
        // only until onDestroy unbinds it.
        startService(new Intent(this, MyService.class));
        bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(BleService.servicesDiscoveredAction);
        filter.addAction(BleService.dataAvailableAction);
        // The flag form of registerReceiver exists from API 33; RECEIVER_NOT_EXPORTED keeps other
        // apps from sending these actions to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gattReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gattReceiver, filter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sensors screen returns the BLE heart-rate sensor picked in the last 10 minutes.
        if (requestCode == requestSensors && resultCode == RESULT_OK && data != null && bleService != null) {
            String address = data.getStringExtra("bleHR");
            // initialize must succeed before connect. A null or empty address means no sensor was
            // picked, and nothing is connected.
            if (address != null && address.length() > 0 && bleService.initialize()) {
                bleService.connect(address);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding mirror onCreate; skipping either leaks the receiver or the
        // service connection.
        unregisterReceiver(gattReceiver);
        unbindService(bleConnection);
        super.onDestroy();
    }

    public void openLogbook(View view) {
        startActivity(screenIntent(Activity_slavelog.class));
    }

    public void openStrava(View view) {
        // Opens the same screen as the log book, on page 3, by overriding the openPage extra that
        // screenIntent sets to 0.
        startActivity(screenIntent(Activity_slavelog.class).putExtra("openPage", 3));
    }

    public void openSettings(View view) {
        startActivity(screenIntent(Activity_config.class));
    }

    public void openSensors(View view) {
        // Started for a result, so onActivityResult receives the picked BLE sensor under
        // requestSensors.
        startActivityForResult(screenIntent(Activity_sensors.class), requestSensors);
    }

    public void openConsumables(View view) {
        startActivity(screenIntent(BikeConsumable.class));
    }

    public void openAddLocation(View view) {
        startActivity(screenIntent(Activity_addlocation.class));
    }
}
