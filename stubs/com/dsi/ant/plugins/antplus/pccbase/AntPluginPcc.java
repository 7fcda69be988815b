// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: access to
// one ANT+ device through the radio of AntRadio, requested for a device number or picked in a
// search dialog, and released when the app is done with it.
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.List;

public abstract class AntPluginPcc {

    /** Told once how an access request ended; the pcc has access only on SUCCESS. */
    public interface AccessResultReceiver<T extends AntPluginPcc> {
        void onAccessResult(T pcc, RequestAccessResult result);
    }

    /** Told each time the link to the device changes state. */
    public interface DeviceStateReceiver {
        void onDeviceStateChange(DeviceState newState);
    }

    private final DeviceType deviceType;
    private int deviceNumber;
    private String deviceName;
    private DeviceState state = DeviceState.SEARCHING;
    private DeviceStateReceiver stateReceiver;

    protected AntPluginPcc(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getAntDeviceNumber() {
        return deviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** Ends the access (or the pending request); no more data or states arrive. */
    public void releaseAccess() {
        state = DeviceState.CLOSED;
        AntRadio.disconnect(this);
    }

    /** Data sent by the device this pcc has access to. */
    protected abstract void onDeviceData(int value);

    /** Asks for the device of this type with this number; fails when it is not in range. */
    protected static <T extends AntPluginPcc> T requestAccess(final T pcc, final int deviceNumber,
            final AccessResultReceiver<T> resultReceiver, DeviceStateReceiver stateReceiver) {
        final AntPluginPcc base = pcc;
        base.stateReceiver = stateReceiver;
        AntRadio.post(new Runnable() {
            @Override
            public void run() {
                base.answer(AntRadio.find(base.deviceType, deviceNumber), RequestAccessResult.SEARCH_TIMEOUT,
                        resultReceiver);
            }
        });
        return pcc;
    }

    /** Shows the devices of this type in range over the activity for the user to pick one. */
    protected static <T extends AntPluginPcc> T requestAccessBySearch(final Activity activity, final T pcc,
            final AccessResultReceiver<T> resultReceiver, DeviceStateReceiver stateReceiver) {
        final AntPluginPcc base = pcc;
        base.stateReceiver = stateReceiver;
        AntRadio.post(new Runnable() {
            @Override
            public void run() {
                final List<AntRadio.Device> devices = AntRadio.devicesInRange(base.deviceType);
                if (devices.isEmpty() || base.state == DeviceState.CLOSED) {
                    base.answer(null, RequestAccessResult.SEARCH_TIMEOUT, resultReceiver);
                    return;
                }
                String[] names = new String[devices.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = devices.get(i).name + " (" + devices.get(i).number + ")";
                }
                new AlertDialog.Builder(activity)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                base.answer(devices.get(which), RequestAccessResult.USER_CANCELLED, resultReceiver);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                base.answer(null, RequestAccessResult.USER_CANCELLED, resultReceiver);
                            }
                        })
                        .show();
            }
        });
        return pcc;
    }

    /** Connects to the device, or reports the failure when there is none. */
    private <T extends AntPluginPcc> void answer(AntRadio.Device device, RequestAccessResult failure,
            AccessResultReceiver<T> resultReceiver) {
        if (state == DeviceState.CLOSED) {
            return;
        }
        @SuppressWarnings("unchecked")
        T self = (T) this;
        if (device == null) {
            state = DeviceState.CLOSED;
            resultReceiver.onAccessResult(self, failure);
            return;
        }
        deviceNumber = device.number;
        deviceName = device.name;
        state = DeviceState.TRACKING;
        AntRadio.connect(this);
        resultReceiver.onAccessResult(self, RequestAccessResult.SUCCESS);
        if (stateReceiver != null) {
            stateReceiver.onDeviceStateChange(state);
        }
    }
}
