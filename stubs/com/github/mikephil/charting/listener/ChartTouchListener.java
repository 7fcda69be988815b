// Stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// ChartTouchListener, here only its ChartGesture kinds; LineChart handles touches itself.
package com.github.mikephil.charting.listener;

public final class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }

    private ChartTouchListener() {
    }
}
