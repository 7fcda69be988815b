package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import tracker.sodaeji.antplus.R;

/**
 * Base of the ANT+ heart-rate screen: asks for access to a sensor when the screen opens (the
 * subclass's requestDeviceAccess), then shows the device and its live heart rate, or the result
 * of the request as status when there is no access. Access is released when the screen closes.
 */
public abstract class BaseSearchActivity extends Activity {

    protected AntPlusHeartRatePcc mHeartRatePcc;

    private TextView statusText;
    private TextView heartRateText;
    /** Shown once the view exists; showStatus may be called before onCreate. */
    private String status = "";
    private String deviceLabel;

    protected final AntPluginPcc.AccessResultReceiver<AntPlusHeartRatePcc> mResultReceiver =
            new AntPluginPcc.AccessResultReceiver<AntPlusHeartRatePcc>() {
                @Override
                public void onAccessResult(AntPlusHeartRatePcc pcc, RequestAccessResult result) {
                    if (result != RequestAccessResult.SUCCESS) {
                        showStatus(result.toString());
                        return;
                    }
                    deviceLabel = pcc.getDeviceName() + " (ANT+ : " + pcc.getAntDeviceNumber() + ")";
                    showStatus(deviceLabel);
                    pcc.subscribeHeartRateData(new AntPlusHeartRatePcc.HeartRateDataReceiver() {
                        @Override
                        public void onNewHeartRateData(int heartRate) {
                            heartRateText.setText(heartRate + " bpm");
                        }
                    });
                }
            };

    protected final AntPluginPcc.DeviceStateReceiver mStateReceiver = new AntPluginPcc.DeviceStateReceiver() {
        @Override
        public void onDeviceStateChange(DeviceState newState) {
            showStatus(deviceLabel == null ? newState.toString() : deviceLabel + ": " + newState);
        }
    };

    protected abstract void requestDeviceAccess();

    protected void showStatus(String text) {
        status = text;
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartrate);
        statusText = (TextView) findViewById(R.id.textView_status);
        heartRateText = (TextView) findViewById(R.id.textView_heartRate);
        statusText.setText(status);
        requestDeviceAccess();
    }

    @Override
    protected void onDestroy() {
        if (mHeartRatePcc != null) {
            mHeartRatePcc.releaseAccess();
        }
        super.onDestroy();
    }
}
