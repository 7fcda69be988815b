// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: access to
// an ANT+ heart-rate sensor in range of AntRadio and the heart rates it sends.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public class AntPlusHeartRatePcc extends AntPluginPcc {

    public interface HeartRateDataReceiver {
        void onNewHeartRateData(int heartRate);
    }

    private HeartRateDataReceiver heartRateReceiver;

    private AntPlusHeartRatePcc() {
        super(DeviceType.HEARTRATE);
    }

    /**
     * Access to the heart-rate sensor with this device number. searchProximityThreshold 0 means
     * any distance; the stand-in's devices are all in range.
     */
    public static AntPlusHeartRatePcc requestAccess(Activity activity, int antDeviceNumber,
            int searchProximityThreshold, AccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            DeviceStateReceiver stateReceiver) {
        return requestAccess(new AntPlusHeartRatePcc(), antDeviceNumber, resultReceiver, stateReceiver);
    }

    /**
     * Access to a heart-rate sensor the user picks in the search dialog shown over the activity;
     * the context is the one the plugin works for (here the same activity).
     */
    public static AntPlusHeartRatePcc requestAccess(Activity activity, Context context,
            AccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, DeviceStateReceiver stateReceiver) {
        return requestAccessBySearch(activity, new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    /** Heart rates from now on go to this receiver, on the main thread. */
    public void subscribeHeartRateData(HeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    @Override
    protected void onDeviceData(int value) {
        if (heartRateReceiver != null) {
            heartRateReceiver.onNewHeartRateData(value);
        }
    }
}
