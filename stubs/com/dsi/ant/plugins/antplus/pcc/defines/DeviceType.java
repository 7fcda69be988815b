// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: the kinds
// of ANT+ sensors the app searches for.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_SPDCAD,
    HEARTRATE,
    BIKE_CADENCE,
    BIKE_SPD
}
