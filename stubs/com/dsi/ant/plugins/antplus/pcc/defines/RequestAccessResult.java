// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), not served here: how an
// access request or a device search ended.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS,
    /** No device of the wanted type (and number) was in range. */
    SEARCH_TIMEOUT,
    /** The user closed the search without picking a device. */
    USER_CANCELLED
}
