package com.dsi.ant.antplus.pluginsampler;

import org.mapsforge.core.model.LatLong;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints of the GPX track shown on the map. The list is static and shared by
 * Activity_slavelog and Activity_slavelog_map; each clears it before filling it again.
 */
public class MarkerData {
    public static final List<MarkerItem> markers = new ArrayList<MarkerItem>();

    public static class MarkerItem {
        public final String number;
        public final String name;
        public final LatLong latLong;
        public final String label;

        public MarkerItem(String number, String name, LatLong latLong, String label) {
            this.number = number;
            this.name = name;
            this.latLong = latLong;
            this.label = label;
        }
    }
}
