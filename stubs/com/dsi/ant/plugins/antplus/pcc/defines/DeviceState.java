// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: the state
// of the link to a device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    SEARCHING,
    TRACKING,
    CLOSED
}
