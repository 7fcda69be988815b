// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: a search
// for ANT+ devices of several types at once, reporting each device of those types in range of
// AntRadio; with none in range the search stops and says so.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Looks once, on the main looper, for the devices of the wanted types in range of AntRadio and
 * ignores the context. It reports each device found. It calls onSearchStopped with SEARCH_TIMEOUT
 * only when none were found, so a search that found devices never stops on its own.
 */
public class MultiDeviceSearch {

    public interface SearchCallbacks {
        void onDeviceFound(MultiDeviceSearchResult device);

        void onSearchStopped(RequestAccessResult reason);
    }

    /** One device found by the search. */
    public static class MultiDeviceSearchResult implements Parcelable {
        private final DeviceType deviceType;
        private final int deviceNumber;
        private final String deviceName;

        MultiDeviceSearchResult(DeviceType deviceType, int deviceNumber, String deviceName) {
            this.deviceType = deviceType;
            this.deviceNumber = deviceNumber;
            this.deviceName = deviceName;
        }

        public DeviceType getAntDeviceType() {
            return deviceType;
        }

        public int getAntDeviceNumber() {
            return deviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(deviceType.name());
            out.writeInt(deviceNumber);
            out.writeString(deviceName);
        }

        public static final Parcelable.Creator<MultiDeviceSearchResult> CREATOR =
                new Parcelable.Creator<MultiDeviceSearchResult>() {
                    @Override
                    public MultiDeviceSearchResult createFromParcel(Parcel in) {
                        return new MultiDeviceSearchResult(DeviceType.valueOf(in.readString()), in.readInt(),
                                in.readString());
                    }

                    @Override
                    public MultiDeviceSearchResult[] newArray(int size) {
                        return new MultiDeviceSearchResult[size];
                    }
                };
    }

    private boolean closed;

    /** Starts searching; the callbacks are called on the main thread. */
    public MultiDeviceSearch(Context context, final EnumSet<DeviceType> deviceTypes, final SearchCallbacks callbacks) {
        AntRadio.post(new Runnable() {
            @Override
            public void run() {
                List<AntRadio.Device> found = new ArrayList<AntRadio.Device>();
                for (DeviceType type : deviceTypes) {
                    found.addAll(AntRadio.devicesInRange(type));
                }
                for (AntRadio.Device device : found) {
                    if (!closed) {
                        callbacks.onDeviceFound(new MultiDeviceSearchResult(device.type, device.number, device.name));
                    }
                }
                if (found.isEmpty() && !closed) {
                    closed = true;
                    callbacks.onSearchStopped(RequestAccessResult.SEARCH_TIMEOUT);
                }
            }
        });
    }

    /** Stops the search; nothing more is reported. */
    public void close() {
        closed = true;
    }
}
