/*
 * A bound service that owns one Bluetooth LE GATT connection and reports its events as broadcast
 * intents. A client binds, gets the instance through LocalBinder, calls initialize to get the
 * adapter and then calls connect. gattCallback records the connection state, starts service
 * discovery once connected, and turns characteristic reads and notifications into
 * dataAvailableAction broadcasts with a string extra. Heart-rate measurements are decoded to a
 * number; any other characteristic is sent as text plus hex. Unbinding closes the GATT handle.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BleService extends Service {
    private final static String logTag = "*sd_" + BleService.class.getSimpleName();
    /**
     * Prefix for the action and extra names, so they carry this package's name.
     */
    private static final String packageName = BleService.class.getPackage().getName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The address of the last new connection, used to reuse bluetoothGatt when the same address is
     * requested again.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Written by gattCallback on connect and disconnect events.
     */
    private int connectionState;
    private final IBinder binder = new LocalBinder();

    public final static String gattConnectedAction = packageName + ".ACTION_GATT_CONNECTED";
    public final static String gattDisconnectedAction = packageName + ".ACTION_GATT_DISCONNECTED";

    public final static String servicesDiscoveredAction = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
    public final static String dataAvailableAction = packageName + ".ACTION_DATA_AVAILABLE";

    public final static String extraData = packageName + ".EXTRA_DATA";

    public final static UUID heartRateMeasurementUuid = UUID.fromString(GattUuids.heartRateMeasureUuid);
    

    /**
     * getService returns this service instance itself.
     */
    public class LocalBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            
            // Intermediate states such as connecting or disconnecting send no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = gattConnectedAction;
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction(intentAction);
                Log.i(logTag, "Connected to GATT server.");
                
                // Discovery starts right after connecting; its result arrives in
                // onServicesDiscovered.
                Log.i(logTag, "Attempting to start service discovery:" + 
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = gattDisconnectedAction;
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(logTag, "Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so clients get no broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(servicesDiscoveredAction);
            } else {
                Log.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(dataAvailableAction, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications arrive here once setCharacteristicNotification has enabled them.
            broadcastCharacteristic(dataAvailableAction, characteristic);
        }
    };

    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
            // Bit 0 of the flags byte at offset 0 selects the width of the value at offset 1. For
            // example, bytes 00 48 decode as UINT8 = 72, and bytes 01 2C 01 decode as a
            // little-endian UINT16 = 300.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format;
            
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(logTag, "Heart rate format UINT16.");
                
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(logTag, "Heart rate format UINT8.");
                
            }
            
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d(logTag, String.format("Received heart rate: %d", heartRate));
            intent.putExtra(extraData, String.valueOf(heartRate));
            
        } else {
            // Other characteristics are sent as the bytes decoded with the default charset, then a
            // newline, then each byte as two hex digits and a space; for example, 41 42 becomes
            // "AB\n41 42 ".
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                intent.putExtra(extraData, new String(data) + "\n" + stringBuilder.toString());
                
            }
            
        }
        // Sent even when a null or empty value left the intent without an extra.
        sendBroadcast(intent);
    }

    /**
     * Releases the GATT handle and clears it so the next connect builds a new one; a second call
     * returns at once.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns false without an adapter or an address. For the same address with a live handle, it
     * asks that handle to reconnect. Otherwise it closes any old handle and opens a new connection
     * with autoConnect false. True only means the request started; the outcome comes later as a
     * broadcast.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.d(logTag, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
                
            } else {
                return false;
                
            }
            
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }
        
        // The previous handle is closed before it is replaced, so only one connection is held.
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(logTag, "Trying to create a new connection.");
        deviceAddress = address;
        return true;
    }

    /**
     * The handle is kept, so a later connect to the same address can reuse it; the disconnected
     * broadcast comes from the callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
            
        }
        
        bluetoothGatt.disconnect();
    }

    /**
     * Returns null before any connect; the list is complete only after servicesDiscoveredAction
     * has been broadcast.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
            
        }

        return bluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clients that unbind leave no open GATT handle behind.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, read or notify calls do anything; the manager is fetched once
     * and kept, while the adapter is fetched again on every call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Asynchronous; the value comes back through onCharacteristicRead as a dataAvailableAction
     * broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        
        bluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
            
        }
        
        // This only changes local delivery; the remote device sends notifications only after its
        // client configuration descriptor is written.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        
        // Only the heart-rate characteristic gets that descriptor write, which turns notifications
        // on or off on the device.
        if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(GattUuids.clientConfigUuid));
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
            
        }
    }
}
