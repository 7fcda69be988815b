/*
 * Lets the user pick a Bluetooth LE sensor from a scan list and saves the chosen device in the
 * default shared preferences. onCreate reads the sensor type from the launching intent, shows a
 * "Searching..." dialog and builds the Lollipop scan callback. onResume makes a fresh list adapter
 * and starts a scan, or asks the user to turn Bluetooth on. Scan results go through addDevice into
 * DeviceListAdapter. A row tap writes the device's address, name and pick time under keys chosen
 * by the type, then stops the scan and closes the screen.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tracker.sodaeji.antplus.R;

/**
 * Marks the class for API 21 so lint accepts the BluetoothLeScanner calls; each scan start and
 * stop still checks SDK_INT at runtime and uses BluetoothAdapter's older LE scan methods below API
 * 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceScanActivity extends Activity
        implements AdapterView.OnItemClickListener {
    /**
     * Used only as the service filter for sensor types 2, 3 and 4 in onResume; type 1 scans
     * without it.
     */
    public static final UUID CYCLING_SPEED_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private String logTag = "*sd_DeviceScanActivity";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from the start of a scan until the timeout or a stop; stopScanAndFinish checks it to
     * decide how to stop.
     */
    private boolean scanning;
    private Handler handler;

    /**
     * Replaced on every onResume, so each resume starts with an empty device list.
     */
    private DeviceListAdapter adapter;
    /**
     * Stays null unless the sensor type is 2, 3 or 4.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private BluetoothLeScanner bleScanner;
    private ListView listView;
    private static final int REQUEST_ENABLE_BLE = 1;
    /**
     * Compared in onActivityResult to recognise the answer to the enable-Bluetooth request.
     */
    private int requestEnableCode = REQUEST_ENABLE_BLE;
    /**
     * Expected to be 1 to 4; it picks the title, the scan filter and the preference keys a pick is
     * saved under.
     */
    private int scanSensorType=1;
    private ScanCallback scanCallback;
    /**
     * Reloaded from the "battery_log_title" preference on each resume; it gates most of the log
     * calls in this class.
     */
    Boolean debugLogEnabled=false;
    private SharedPreferences preferences;
    /**
     * Shown once in onCreate and closed when a scan stops or times out.
     */
    ProgressDialog progressDialog;

    /**
     * Takes a View, the signature a layout onClick handler needs.
     */
    public void closeThisPage2(View view) {
        stopScanAndFinish();
    }

    /**
     * The close button, the back key and a list pick end here, so the scan is stopped before
     * finish(). When a scan is running, scanLeDevice(false) also closes the progress dialog.
     */
    public void stopScanAndFinish() {
        if (scanning) {
            if(debugLogEnabled) Log.i("closeThispage-true","finish()");
            scanLeDevice(false);
        } else {
            if(debugLogEnabled) Log.i("closeThispage-false","finish()");
            // With no scan running, the stop call for the current platform is still issued before
            // the activity finishes.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }else{
                bleScanner.stopScan(scanCallback);
            }
        }
        if(debugLogEnabled) Log.i("=======================","finish()");
        finish();
    }

    /**
     * Starting posts a 40000 ms timeout that clears the flag, closes the dialog and stops the
     * scan. A later stop removes the posted runnable.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if(debugLogEnabled)Log.i("scanLeDevice-true","exec");
            // The timeout repeats the stop steps itself because it runs when no stop call was
            // made.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(debugLogEnabled)Log.i("scanLeDevice-true","postDelayed");
                    scanning = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }else{
                        bleScanner.stopScan(scanCallback);
                    }
                }
            }, 40000);
            // Set before the scan starts, so a result that arrives at once already sees the scan
            // as running.
            scanning = true;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            }else{
                // On API 21+ this uses the filters and low-latency settings built in onResume; a
                // null filter list for type 1 means every advertising device is reported.
                bleScanner.startScan(scanFilters,
                        scanSettings, scanCallback);
            }
        } else {
            if(debugLogEnabled)Log.i("scanLeDevice-false","exec");
            // Passing null clears every pending callback on this handler, which here is only the
            // 40000 ms timeout.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }else{
                bleScanner.stopScan(scanCallback);
            }
        }
    }

    public void addDevice(final BluetoothDevice device) {
        if(debugLogEnabled) Log.d(logTag, "addDevice(device) getAddress: " + device.getAddress());
        if(debugLogEnabled) Log.d(logTag, "addDevice(device) getName: " + device.getName());
        // A device seen again in later advertisements is skipped by addDevice, so each device
        // gets at most one row.
        adapter.addDevice(device);
        // Called even when the device was a duplicate; the list then just redraws with unchanged
        // rows.
        adapter.notifyDataSetChanged();
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The device goes to the UI thread before the adapter's list is changed and the
            // ListView is told.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(debugLogEnabled) Log.d(logTag, "onLeScan: "+device.toString());
                    addDevice(device);
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the user refuses to enable Bluetooth the screen closes; if they accept, onResume runs
        // again and starts the scan.
        if (requestCode == requestEnableCode && resultCode == Activity.RESULT_CANCELED){
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.devicescanactivity);
        // The launching intent must carry extras; if the "scansensortype" int is absent it reads
        // as 0, so the layout's title stays and no preference is written on a pick.
        scanSensorType = getIntent().getExtras().getInt("scansensortype");
        TextView textView_title = (TextView)findViewById(R.id.textView_title);
        if (scanSensorType == 1) {
            textView_title.setText(R.string.act_sensors_title2);
        }
        if (scanSensorType == 2) {
            textView_title.setText(R.string.act_sensors_title3);
        }
        if (scanSensorType == 3) {
            textView_title.setText(R.string.act_sensors_title4);
        }
        if (scanSensorType == 4) {
            textView_title.setText(R.string.act_sensors_title5);
        }
        // The user can cancel the dialog; that only hides it, and the scan runs on until the
        // timeout or a stop.
        progressDialog = ProgressDialog.show(DeviceScanActivity.this, "",
                "Searching...", true);
        progressDialog.setCancelable(true);
        listView = (ListView) this.findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);
        handler = new Handler();

        // finish() does not return here, so the code below still runs on a device without BLE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Only API 21+ needs this callback; older platforms report through leScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Each batched result goes through addDevice just like a single result, so
                    // duplicates are dropped the same way.
                    for(ScanResult result: results) {
                        if(debugLogEnabled) Log.d(logTag, "BatchScan-getDevice: "+result.getDevice());
                        BluetoothDevice device = result.getDevice();
                        addDevice(device);
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    // A failed scan is only logged; the dialog stays until the timeout closes it.
                    if(debugLogEnabled) Log.d(logTag, "Scan Failed Error Code: " + errorCode);
                }

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    if(debugLogEnabled) Log.d(logTag, "callbackType: " + String.valueOf(callbackType));
                    if(debugLogEnabled) Log.d(logTag, "onScan: "+result.toString());
                    final BluetoothDevice device = result.getDevice();
                    if(debugLogEnabled) Log.d(logTag, "device2: "+result.getDevice());
                    addDevice(device);
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog made in onCreate is dismissed so it does not outlive the activity's window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the list row, so it indexes the same devices list the row was
        // drawn from.
        final BluetoothDevice device = adapter.getDevice(position);
        if (device == null) {
            return;
        }
        // Each type has its own key prefix; for example type 2 writes "blespdcadsensor",
        // "blespdcadsensorname" and "blespdcadsensorGetTime", the last being
        // System.currentTimeMillis() as a string such as "1700000000000".
        if(scanSensorType==1) {
            Editor ed = preferences.edit();
            ed.putString("blehrsensor", device.getAddress());
            ed.putString("blehrsensorname", device.getName());
            String systemGetTime = String.valueOf(System.currentTimeMillis());
            ed.putString("blehrsensorGetTime", systemGetTime);
            // commit() writes synchronously, so the choice is stored before the activity finishes.
            ed.commit();
        }else if(scanSensorType==2) {
            Editor ed = preferences.edit();
            ed.putString("blespdcadsensor", device.getAddress());
            ed.putString("blespdcadsensorname", device.getName());
            String systemGetTime = String.valueOf(System.currentTimeMillis());
            ed.putString("blespdcadsensorGetTime", systemGetTime);
            ed.commit();
        }else if(scanSensorType==3) {
            Editor ed = preferences.edit();
            ed.putString("blecadsensor", device.getAddress());
            ed.putString("blecadsensorname", device.getName());
            String systemGetTime = String.valueOf(System.currentTimeMillis());
            ed.putString("blecadsensorGetTime", systemGetTime);
            ed.commit();
        }else if(scanSensorType==4) {
            Editor ed = preferences.edit();
            ed.putString("blespdsensor", device.getAddress());
            ed.putString("blespdsensorname", device.getName());
            String systemGetTime = String.valueOf(System.currentTimeMillis());
            ed.putString("blespdsensorGetTime", systemGetTime);
            ed.commit();
        }
        // Scanning stops and the screen closes right after a pick, whatever the type.
        stopScanAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed (true) so the default back handling does not also run;
            // stopScanAndFinish does the finish itself.
            case KeyEvent.KEYCODE_BACK:
                stopScanAndFinish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping only when the adapter is on matches onResume, which only starts a scan in that
        // case.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded here rather than in onCreate, and onItemClick relies on it being set by the time
        // a row can be tapped.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        debugLogEnabled = preferences.getBoolean("battery_log_title",false);

        Log.i("=======================","exec");
        // With Bluetooth off the scan is not started here; the enable request's result brings the
        // activity back through onResume.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode scans most aggressively, which suits the short, user-visible
                // search.
                scanSettings = new ScanSettings.Builder().setScanMode
                        (ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // Types 2 to 4 limit results to devices advertising the cycling speed service;
                // type 1 gets no filter.
                if(scanSensorType==2 || scanSensorType==3 || scanSensorType==4) {
                    ScanFilter scanFilterCycling = new ScanFilter.Builder().setServiceUuid(
                            new ParcelUuid(CYCLING_SPEED_SERVICE_UUID)).build();
                    scanFilters = new ArrayList<ScanFilter>();
                    scanFilters.add(scanFilterCycling);
                }
            }
            // A new adapter per resume drops rows from any earlier scan before the new one starts.
            adapter = new DeviceListAdapter();
            listView.setAdapter(adapter);
            if(debugLogEnabled)Log.i("onResume","execute");
            scanLeDevice(true);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives in onActivityResult with requestEnableCode.
            startActivityForResult(enableIntent, requestEnableCode);
        }
    }

    /**
     * Holds the scanned devices in discovery order; row positions are list indexes, so getItemId
     * is simply the position.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            devices = new ArrayList<BluetoothDevice>();
            inflater = DeviceScanActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            // contains() uses BluetoothDevice equality, which compares hardware addresses, so one
            // address gives at most one row.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable id of their own, so the position serves as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
                viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            BluetoothDevice device = devices.get(i);
            final String deviceName = device.getName();
            // A null or empty name shows "unknown_device"; the address is always shown beneath.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.nameView.setText(deviceName);
            else
                viewHolder.nameView.setText("unknown_device");
            viewHolder.addressView.setText(device.getAddress());
            return view;
        }
    }

    /**
     * Caches a row's two TextViews in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    /**
     * Handles a GATT connection in steps: connecting asks for service discovery, discovery asks to
     * read a characteristic, and the read result disconnects.
     */
    private BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if(debugLogEnabled)Log.d(logTag, "onConnectionStateChange Status: " + status);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            if(debugLogEnabled)Log.d(logTag, "gattCallback - STATE_CONNECTED");
                            // discoverServices() only starts discovery; the services arrive later
                            // in onServicesDiscovered.
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    //get proper service and characteristic
                    List<BluetoothGattService> services;
                    //check services
                    services = gatt.getServices();
                    if(debugLogEnabled) Log.i("onServicesDiscovered", services.toString());
                    // Reads the first characteristic of the service at index 1 in discovery order;
                    // the value comes back through onCharacteristicRead.
                    gatt.readCharacteristic(services.get(1).getCharacteristics().get(0));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if(debugLogEnabled)Log.i("onCharacteristicRead", characteristic.toString());
                    // After one read the connection is dropped, so this callback serves a single
                    // read per connection.
                    gatt.disconnect();
                }
            };

}
