// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: the ANT+
// radio and the devices in its range. A test or a try puts devices in range and sends their heart
// rates; searches and access requests find only what is in range. Answers reach the app on the main
// looper, as the plugin's do.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.List;

public final class AntRadio {

    static final class Device {
        final DeviceType type;
        final int number;
        final String name;

        Device(DeviceType type, int number, String name) {
            this.type = type;
            this.number = number;
            this.name = name;
        }
    }

    private static final List<Device> inRange = new ArrayList<Device>();
    private static final List<AntPluginPcc> connected = new ArrayList<AntPluginPcc>();

    private AntRadio() {
    }

    /** Puts a device in range of the radio. */
    public static synchronized void deviceInRange(DeviceType type, int deviceNumber, String name) {
        inRange.add(new Device(type, deviceNumber, name));
    }

    /** Takes every device out of range and drops every connection. */
    public static synchronized void clear() {
        inRange.clear();
        connected.clear();
    }

    /** The heart-rate sensor with this device number sends a heart rate to whoever has access. */
    public static void sendHeartRate(final int deviceNumber, final int heartRate) {
        post(new Runnable() {
            @Override
            public void run() {
                for (AntPluginPcc pcc : connectedTo(DeviceType.HEARTRATE, deviceNumber)) {
                    pcc.onDeviceData(heartRate);
                }
            }
        });
    }

    static synchronized List<Device> devicesInRange(DeviceType type) {
        List<Device> devices = new ArrayList<Device>();
        for (Device device : inRange) {
            if (device.type == type) {
                devices.add(device);
            }
        }
        return devices;
    }

    static Device find(DeviceType type, int deviceNumber) {
        for (Device device : devicesInRange(type)) {
            if (device.number == deviceNumber) {
                return device;
            }
        }
        return null;
    }

    static synchronized void connect(AntPluginPcc pcc) {
        connected.add(pcc);
    }

    static synchronized void disconnect(AntPluginPcc pcc) {
        connected.remove(pcc);
    }

    private static synchronized List<AntPluginPcc> connectedTo(DeviceType type, int deviceNumber) {
        List<AntPluginPcc> pccs = new ArrayList<AntPluginPcc>();
        for (AntPluginPcc pcc : connected) {
            if (pcc.getDeviceType() == type && pcc.getAntDeviceNumber() == deviceNumber) {
                pccs.add(pcc);
            }
        }
        return pccs;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
