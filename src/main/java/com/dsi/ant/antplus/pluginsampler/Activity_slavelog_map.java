/*
 * Shows one recorded GPX ride on a mapsforge map and a line chart. onCreate reads the ride, map
 * and view-type settings from the launching intent. It sets up the chart and, when a map file is
 * present, the map view, then starts a worker thread that runs loadGpx. loadGpx parses the track
 * points and picks the subset that belongs to the requested lap, segment, heart-rate or cadence
 * view, along with their elevation, cadence and heart-rate readings and cumulative distances.
 * Progress passes through the shared int field state, which a main-thread Handler polls every
 * second to draw the route, fit the map, plot the chart and close the progress dialog. Selecting a
 * chart entry uses its x index to place an info marker on the matching selected point.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.MapWorkerPool;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tracker.sodaeji.antplus.R;

/**
 * Serves as the render-theme menu callback and as the chart's value-selection and gesture
 * listener; onCreate registers it with the chart, and createRenderTheme passes it to the theme.
 */
public class Activity_slavelog_map extends Activity implements XmlRenderThemeMenuCallback, LogAdapter.OnItemActionListener, OnChartValueSelectedListener, OnChartGestureListener {

    private ProgressDialog progressDialog;
    private Handler handler;
    private TextView titleView;
    private LineChart chart;
    private MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    protected XmlRenderThemeStyleMenu styleMenu;
    private Marker infoMarker;
    private Marker startMarker;
    private Marker endMarker;
    private Bitmap labelBitmap;
    /**
     * Polyline of the selected points built by drawSegmentRoute; lapPolyline holds the full track
     * drawn by drawLapRoute.
     */
    Polyline trackPolyline;
    Polyline lapPolyline;
    private SharedPreferences prefs;
    /**
     * Path of the offline map file; loadMap opens it only if the file exists.
     */
    private String mapFilePath = "";
    private boolean mapFileExists = false;
    /**
     * One of laps, segment, hr or cad, read from the intent; it decides which points loadGpx
     * selects and which series drawChart keeps.
     */
    private String slaveViewType = "";
    /**
     * Centres of the segment start and end boxes used by loadGpx in segment mode, also passed to
     * computeBearing.
     */
    private double startLat = 0;
    private double startLon = 0;
    private double endLat = 0;
    private double endLon = 0;
    /**
     * Initial map centre, applied by loadMap before tiles are loaded.
     */
    private double mapLatitude;
    private double mapLongitude;

    /**
     * Lat and lon attribute text of every track point in file order, index-aligned with trackLons.
     */
    List<String> trackLats;
    List<String> trackLons;
    /**
     * Points chosen for the current view; their indices must line up with altitudes and with the
     * chart's x values, which the Handler checks before drawing the chart.
     */
    List<String> selectedLats;
    List<String> selectedLons;
    /**
     * Waypoint lists read by drawEndpointsAndFit; loadGpx clears them before parsing.
     */
    List<String> waypointLats;
    List<String> waypointLons;
    List<String> waypointNames;

    /**
     * Readings collected only while addData is true; altitudes hold rounded whole numbers as
     * strings, and cadences and heartRates hold the raw element text.
     */
    List<String> altitudes;
    List<String> cadences;
    List<String> heartRates;
    /**
     * Cumulative distance in kilometres from the first selected point, one entry per selected
     * point; drawChart formats these as x-axis labels.
     */
    List<Double> distances;
    MapDataStore mapDataStore;

    /**
     * Progress flag shared by the worker thread and the Handler: 0 idle, 1 parsed, 3 full track
     * drawn, 4 ready to chart, 99 too few points. Any value above 3 makes the Handler close the
     * dialog and reset the flag to 0.
     */
    int state;
    String gpxFileName;
    /**
     * Bounding box of the drawn segment, grown by drawSegmentRoute and then used and reset by
     * drawEndpointsAndFit.
     */
    double minLat;
    double maxLat;
    double minLon;
    double maxLon;
    String dbPath;

    /**
     * Lap number from the intent; in laps mode lap n covers accumulated distance above (n-1)*1000
     * and up to n*1000.
     */
    private int lapPosition;
    /**
     * Screen density from the intent, used to scale route stroke widths.
     */
    private double density;
    /**
     * Factor applied to each track-point spacing before it is added to totalDistance.
     */
    private double kmToMiles;
    private BigDecimal segmentDistance;
    /**
     * Running sum over the whole track, built up point by point in loadGpx.
     */
    private BigDecimal totalDistance;


    /**
     * Sets every list to empty and the bounds to sentinels; onCreate later overwrites the fields
     * that come from the intent.
     */
    public Activity_slavelog_map() {
        super();
        mapLatitude = 0.0;
        mapLongitude = 0.0;
        trackLats = new ArrayList<String>();
        trackLons = new ArrayList<String>();
        selectedLats = new ArrayList<String>();
        selectedLons = new ArrayList<String>();
        distances = new ArrayList<Double>();
        waypointLats = new ArrayList<String>();
        waypointLons = new ArrayList<String>();
        waypointNames = new ArrayList<String>();

        altitudes = new ArrayList<String>();
        cadences = new ArrayList<String>();
        heartRates = new ArrayList<String>();

        state = 0;
        gpxFileName = "";
        // 4000 and -4000 lie outside any valid coordinate, so the first point compared in
        // drawSegmentRoute always replaces both extremes.
        minLat = 4000.000000;
        maxLat = -4000.000000;
        minLon = 4000.000000;
        maxLon = -4000.000000;
        dbPath = "";

        lapPosition = -1;
        density = 1.0;
        kmToMiles = 0.0;

        segmentDistance = new BigDecimal("0");
        totalDistance = new BigDecimal("0");

    }


    /**
     * Needs initMapView to have created mapView and tileCache first; onCreate calls the two in
     * that order, and only when the intent says a map file exists.
     */
    private void loadMap() {
        File mapFileRead = new File(mapFilePath);
        if (mapFileRead.exists()){
            // Any failure while building the data store or theme is swallowed, which leaves the
            // map without tiles; routes and markers can still be added.
            try {
                LatLong mp = new LatLong(mapLatitude, mapLongitude);
                this.mapView.getModel().mapViewPosition.setCenter(mp);
                // Positions the view before the tile layer is added, so the first tiles rendered
                // are around the intent's centre at zoom 13.
                this.mapView.getModel().mapViewPosition.setZoomLevel((byte) 13);

                mapDataStore = new MapFile(this.toFile(mapFilePath));
                // The overridden long-press returns true, so this layer consumes long presses on
                // the map and they go no further.
                tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tap, Point layerXY, Point tapXY) {
                        return true;
                    }
                };
                this.tileRendererLayer.setXmlRenderTheme(this.createRenderTheme());
                this.tileRendererLayer.setTextScale(0.9f);

                // Adding the layer to the layer manager is what makes the tiles render.
                this.mapView.getLayerManager().getLayers().add(tileRendererLayer);

            } catch (Exception e) {

            }
        }

    }

    /**
     * Wraps the path in a File for the MapFile constructor.
     */
    private File toFile(String filePath) {
        return new File(filePath);
    }


    // initial bearing in degrees from the source point to the destination point
    private Integer computeBearing(double srcLat, double srcLon, double dstLat, double dstLon) {
        // Each coordinate is scaled by the same factor before the trigonometry, and the result is
        // scaled back to degrees by the matching factor below.
        double lat1 = srcLat * 0.01745328888888889;
        double lon1 = srcLon * 0.01745328888888889;
        double lat2 = dstLat * 0.01745328888888889;
        double lon2 = dstLon * 0.01745328888888889;
        // c is the central angle between the two points, from the spherical law of cosines. When
        // the points coincide it is 0, the next division yields NaN, and the int cast turns that
        // into 0.
        double c = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));
        // acos only returns angles from 0 to 180 degrees, so by itself it cannot tell east from
        // west.
        double bearing = Math.acos((Math.sin(lat2) - Math.sin(lat1) * Math.cos(c)) / (Math.cos(lat1) * Math.sin(c)));
        // When the sine of the longitude difference is negative, the angle is mirrored to 360
        // minus itself; for example, 90 becomes 270.
        bearing = Math.sin(lon2 - lon1) < 0.0 ? (360.0 - (bearing * 57.29579143313326)) : bearing * 57.29579143313326;
        // The cast truncates, so 45.9 becomes 45.
        return (int) bearing;
    }


    /**
     * Builds one chart entry per reading, with x equal to the list index, which onValueSelected
     * later uses to index selectedLats. Altitude always gets a series; cadence and heart rate get
     * one only when non-empty. The lists passed in are the activity's own fields, so clearing one
     * here also clears the field that showMarkerAt reads.
     */
    private void drawChart(List<String> gpsaltarray, List<String> gpscadarray, List<String> gpshrarray) {
        Log.d("*sd_slavelog_map", "gpsaltarray0.size():" + gpsaltarray.size());
        Log.d("*sd_slavelog_map", "gpscadarray0.size():" + gpscadarray.size());
        Log.d("*sd_slavelog_map", "gpshrarray0.size():" + gpshrarray.size());
        Log.d("*sd_slavelog_map", "gpsaltarray0:" + gpsaltarray.toString());

        List<String> labels = new ArrayList<String>();
        ArrayList<Entry> values1 = new ArrayList<Entry>();
        ArrayList<Entry> values2 = new ArrayList<Entry>();
        ArrayList<Entry> values3 = new ArrayList<Entry>();

        // The hr view hides cadence and the cad view hides heart rate, by emptying the other list
        // before the series are built.
        if (slaveViewType.equals("hr")) {
            gpscadarray.clear();
        }
        if (slaveViewType.equals("cad")) {
            gpshrarray.clear();
        }
        try {
            //altitude is required
            for (int i = 0; i < gpsaltarray.size(); i++) {
                float tempVal = 0;
                // A reading of -- is plotted as 0 instead of being parsed.
                if (gpsaltarray.get(i).equals("--")) tempVal = 0;
                else tempVal = Float.parseFloat(gpsaltarray.get(i));
                values1.add(new Entry(i, tempVal));
                // Labels come from distances at the same index with one decimal, so 1.234 km shows
                // as 1.2. Any exception ends the loop, and the entries added so far stay.
                labels.add(String.format("%.1f", distances.get(i)));
            }
        } catch (Exception e) {
        }

        // cadence can be empty
        if (gpscadarray.size() > 0) {
            // A value that fails to parse stops this series at that point; earlier entries stay.
            try {
                for (int i = 0; i < gpscadarray.size(); i++) {
                    float tempVal = Float.parseFloat(gpscadarray.get(i));
                    values2.add(new Entry(i, tempVal));
                }
            } catch (Exception e) {
            }
        }
        // hr can be empty
        if (gpshrarray.size() > 0) {
            try {
                for (int i = 0; i < gpshrarray.size(); i++) {
                    float tempVal = Float.parseFloat(gpshrarray.get(i));
                    values3.add(new Entry(i, tempVal));
                }
            } catch (Exception e) {
            }
        }

        Log.d("*sd_slavelog_map", "values1:" + values1.toString());
        Log.d("*sd_slavelog_map", "values2:" + values2.toString());
        Log.d("*sd_slavelog_map", "values3:" + values3.toString());
        // Altitude is drawn on the left axis with a gradient fill; cadence and heart rate share
        // the right axis, whose labels onCreate hides.
        LineDataSet set1 = new LineDataSet(values1, "고도(Altitude)");
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.parseColor("#00aa00"));
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(1.0F);
        set1.setCircleRadius(3.0F);
        set1.setHighLightColor(Color.rgb(255, 255, 255));
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setDrawVerticalHighlightIndicator(true);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        // create a drawable and add it to the dataset
        if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Drawable fills need Jelly Bean MR2 or later; older versions get a solid fill colour.
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_green2);
            set1.setFillDrawable(drawable);
        } else {
            set1.setFillColor(Color.BLACK);
        }


        LineDataSet set2 = new LineDataSet(values2, "케이던스(CAD)");
        set2.setDrawCircles(false);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.parseColor("#bbbb00"));
        set2.setCircleColor(Color.WHITE);
        set2.setLineWidth(1.0F);
        set2.setCircleRadius(3.0F);
        set2.setDrawCircleHole(false);


        set2.setHighLightColor(Color.rgb(255, 255, 255));
        set2.setDrawHorizontalHighlightIndicator(false);
        set2.setDrawVerticalHighlightIndicator(true);


        LineDataSet set3 = new LineDataSet(values3, "심장박동수(HRM)");
        set3.setDrawCircles(false);
        set3.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set3.setColor(Color.parseColor("#0099ff"));
        set3.setCircleColor(Color.WHITE);
        set3.setLineWidth(1.0F);
        set3.setCircleRadius(3.0F);
        set3.setDrawCircleHole(false);
        set3.setHighLightColor(Color.rgb(255, 255, 255));
        set3.setDrawHorizontalHighlightIndicator(false);
        set3.setDrawVerticalHighlightIndicator(true);


        LineData data = null;


        // Only non-empty series are passed to LineData; for example, no cadence and 120 heart-rate
        // readings give altitude plus heart rate.
        if (gpscadarray.size() > 0 && gpshrarray.size() > 0) {
            data = new LineData(set1, set2, set3);
        } else if (gpscadarray.size() > 0 && gpshrarray.size() < 1) {
            data = new LineData(set1, set2);
        } else if (gpscadarray.size() < 1 && gpshrarray.size() > 0) {
            data = new LineData(set1, set3);
        } else {
            data = new LineData(set1);
        }

        data.setValueTextColor(Color.WHITE);


        data.setValueTextSize(9);

        chart.setData(data);
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // IndexAxisValueFormatter maps each integer x to the label at that index, so the axis
        // shows distance rather than point numbers.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));


    }

    /**
     * dataNo must be a valid index into selectedLats, selectedLons and altitudes, and into
     * cadences and heartRates when those are non-empty. The Handler only charts when altitudes and
     * selectedLats have equal sizes.
     */
    private void showMarkerAt(int dataNo) {
        Double latitude = Double.parseDouble(selectedLats.get(dataNo));
        Double longitude = Double.parseDouble(selectedLons.get(dataNo));

        LatLong position = new LatLong(latitude, longitude);

        TextView markerView = new TextView(this);
        MapUtils.setBackground(markerView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ContextCompat.getDrawable(this, R.drawable.wpt) : getResources().getDrawable(R.drawable.wpt));
        markerView.setGravity(Gravity.CENTER);
        markerView.setMaxEms(2);

        markerView.setTextSize(10);
        markerView.setTextColor(Color.BLACK);

        // An empty cadence or heart-rate list, such as one cleared by drawChart, leaves that
        // line's value blank.
        markerView.setText("고도:" + altitudes.get(dataNo)
                        + "\nCAD:" + (cadences.size() > 0 ? cadences.get(dataNo) : "")
                        + "\nHRM:" + (heartRates.size() > 0 ? heartRates.get(dataNo) : "")
        );

        Bitmap markerBitmap = MapUtils.viewToBitmap(this, markerView);
        // Mapsforge bitmaps are reference-counted; the extra count keeps this one alive while the
        // marker uses it.
        markerBitmap.incrementRefCount();
        // Only one info marker is shown at a time, so the previous one is taken off the map first.
        if (infoMarker != null) this.mapView.getLayerManager().getLayers().remove(infoMarker);
        // The negative vertical offset of half the bitmap height lifts the label so its bottom
        // edge sits on the point; the centre passed here is replaced by setLatLong below.
        infoMarker = new Marker(this.mapView.getModel().mapViewPosition.getCenter(), markerBitmap, 0, -markerBitmap.getHeight() / 2) {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                // Tapping the label removes it from the map and reports the tap as handled.
                if (infoMarker != null) {
                    mapView.getLayerManager().getLayers().remove(infoMarker);
                }
                return true;
            }
        };
        infoMarker.setLatLong(position);

        // Recentres the map on the selected point so the label is in view.
        this.mapView.getModel().mapViewPosition.setCenter(position);
        this.mapView.getLayerManager().getLayers().add(infoMarker);
    }


    /**
     * Loads the theme from app assets with this activity as the menu callback, so getCategories
     * picks the style layers; an IOException yields null.
     */
    protected XmlRenderTheme createRenderTheme() {
        try {
            return new AssetsRenderTheme(this, this.getRenderThemePrefix(), this.getRenderThemePath(), this);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The path here and the empty prefix below are passed straight to AssetsRenderTheme.
     */
    protected String getRenderThemePath() {
        return "renderthemes/rendertheme-v4.xml";
    }

    protected String getRenderThemePrefix() {
        return "";
    }

    /**
     * Runs on a worker thread. It clears every per-load list, streams the GPX with a pull parser
     * and records every track point. It picks points for the view type and collects elevation,
     * cadence and heart rate for the picked ones. It then derives cumulative distances and sets
     * state so the Handler can draw.
     */
    public void loadGpx(String filename, int selectedLap) {
        // for Calculate Execute time
        long startTime = System.currentTimeMillis();

        trackLats.clear();
        trackLons.clear();

        selectedLats.clear();
        selectedLons.clear();

        distances.clear();

        waypointLats.clear();
        waypointLons.clear();
        waypointNames.clear();

        altitudes.clear();
        cadences.clear();
        heartRates.clear();


        // In segment mode the start-to-end bearing is computed and only logged.
        if (slaveViewType.equals("segment")) {
            Integer segBear = computeBearing(startLat, startLon, endLat, endLon);
            Log.d("*sd_slavelog_map", "seg_bear00:" + segBear);
        }


        try {


            FileInputStream mFileInputStream = new FileInputStream(filename);


            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            xpp.setInput(mFileInputStream, null);

            int eventType = xpp.getEventType();


            // Set on an ele, gpxtpx:cad or gpxtpx:hr start tag and cleared by the next text event,
            // so only that element's text is stored.
            boolean loadingEle = false;
            boolean loadingCad = false;
            boolean loadingHR = false;

            // Decided at each trkpt start tag and kept until the next one, so it governs the
            // elevation, cadence and heart-rate children of that point.
            boolean addData = false;
            // Coordinates of the previous track point, updated after each point is processed; they
            // start at 0 but are not used for distance until a second point exists.
            double first_lat = 0;
            double first_lon = 0;
            // set once the segment end has been reached, so the segment is not restarted
            boolean segmentEnded = false;

            // Location.distanceBetween writes the distance in metres to element 0 and bearings to
            // later elements.
            float[] latresults = new float[5];
            // Half-width, in degrees of lat and lon, of the square boxes around the segment start
            // and end. A point matches only when strictly inside; a start at 37.5000 accepts
            // latitudes between 37.4997 and 37.5003.
            double distance = 0.0003;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tspname = xpp.getName();

                    // Each trkpt is recorded in full before the mode-specific selection runs.
                    if (tspname.equals("trkpt")) {
                        String lat = xpp.getAttributeValue(null, "lat");
                        String lon = xpp.getAttributeValue(null, "lon");
                        trackLats.add(lat);
                        trackLons.add(lon);

                        /* calculate distance */
                        if (trackLats.size() > 1) {
                            // Spacing to the previous point in metres. Converting it to a string
                            // first makes the BigDecimal equal to the printed float rather than
                            // its binary expansion.
                            Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon), first_lat, first_lon, latresults);

                            segmentDistance = new BigDecimal(String.valueOf(latresults[0]));
                            // Each spacing is scaled by kmToMiles before it is summed; a factor of
                            // 0, the default for a missing extra, keeps the total at 0.
                            segmentDistance = segmentDistance.multiply(new BigDecimal(kmToMiles));
                            totalDistance = totalDistance.add(segmentDistance);
                        }

                        if (slaveViewType.equals("laps")) {
                            // Lap n selects points whose running total lies in ((n-1)*1000,
                            // n*1000], so lap 2 takes totals from just above 1000 up to 2000. The
                            // point added is the previous one, held in first_lat and first_lon.
                            if (totalDistance.doubleValue() > (selectedLap - 1) * 1000 && totalDistance.doubleValue() <= (selectedLap) * 1000) {
                                addData = true;
                                selectedLats.add(String.valueOf(first_lat));
                                selectedLons.add(String.valueOf(first_lon));
                            } else {
                                addData = false;
                            }
                        }

                        if (slaveViewType.equals("segment")) {

                            // start_compare
                            Double lata1 = startLat - distance;
                            Double lata2 = startLat + distance;
                            Double lona1 = startLon - distance;
                            Double lona2 = startLon + distance;
                            // A point inside the start box, before the segment has ended, restarts
                            // collection and drops all selected data so far. The last pass through
                            // the start box before reaching the end therefore wins.
                            if (!segmentEnded && Double.parseDouble(lat) > lata1 && Double.parseDouble(lat) < lata2 && Double.parseDouble(lon) > lona1 && Double.parseDouble(lon) < lona2) {
                                selectedLats.clear();
                                selectedLons.clear();

                                distances.clear();
                                altitudes.clear();
                                cadences.clear();
                                heartRates.clear();
                                addData = true;
                                Log.d("*sd_slavelog_map", " distOK = " + true + ":" + addData);
                            }

                            // end_compare
                            if (addData) {
                                // The end box is only checked while collecting, so passing the end
                                // before the start does nothing.
                                Double lata1end = endLat - distance;
                                Double lata2end = endLat + distance;
                                Double lona1end = endLon - distance;
                                Double lona2end = endLon + distance;

                                // The point inside the end box is not added, and segmentEnded
                                // stops any later start-box match from reopening the segment. A
                                // point inside both boxes opens and closes the segment at once.
                                if (Double.parseDouble(lat) > lata1end && Double.parseDouble(lat) < lata2end && Double.parseDouble(lon) > lona1end && Double.parseDouble(lon) < lona2end) {
                                    addData = false;
                                    segmentEnded = true;
                                    Log.d("*sd_slavelog_map", " distOK = " + false + ":" + addData);
                                }
                            }

                            if (addData) {
                                selectedLats.add(lat);
                                selectedLons.add(lon);
                            }
                        }


                        // The hr and cad views select every track point, so their chart spans the
                        // whole ride.
                        if (slaveViewType.equals("hr")) {
                            Log.d("*sd_slavelog_map", "slaveviewtype:" + slaveViewType);
                            addData = true;
                            selectedLats.add(lat);
                            selectedLons.add(lon);
                        }
                        if (slaveViewType.equals("cad")) {
                            Log.d("*sd_slavelog_map", "slaveviewtype:" + slaveViewType);
                            addData = true;
                            selectedLats.add(lat);
                            selectedLons.add(lon);
                        }

                        // Updated last so that the distance and lap checks above see the previous
                        // point.
                        first_lat = Double.parseDouble(lat);
                        first_lon = Double.parseDouble(lon);
                    }


                    // Child readings are only tracked for selected points, so their counts match
                    // the selected points only when each selected trkpt carries that element.
                    if (addData) {
                        if (tspname.equals("ele")) {
                            loadingEle = true;
                        }
                        if (tspname.equals("gpxtpx:cad")) {
                            loadingCad = true;
                        }
                        if (tspname.equals("gpxtpx:hr")) {
                            loadingHR = true;
                        }
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    if (loadingEle) {
                        loadingEle = false;
                        String text = xpp.getText();
                        // Elevation text is rounded to a whole number; for example, 123.6 becomes
                        // 124.
                        altitudes.add(String.valueOf(Math.round(Double.parseDouble(text))));
                    }
                    if (loadingCad) {
                        loadingCad = false;
                        String text = xpp.getText();
                        cadences.add(text);
                    }
                    if (loadingHR) {
                        loadingHR = false;
                        String text = xpp.getText();
                        heartRates.add(text);
                    }


                }
                // Advances to the next event; the loop ends at END_DOCUMENT.
                eventType = xpp.next();
            }
            mFileInputStream.close();

            // Any distances collected during parsing are discarded and rebuilt from the final
            // selected points.
            distances.clear();

            // Fewer than two selected points leave distances empty.
            if (selectedLats.size() > 1) {
                double previousLat = 0;
                double previousLon = 0;

                float[] results = new float[5];
                double distanceSum = 0;
                for (int i = 0; i < selectedLats.size(); i++) {
                    if (i > 0) {
                        Location.distanceBetween(Double.parseDouble(selectedLats.get(i)), Double.parseDouble(selectedLons.get(i)), previousLat, previousLon, results);
                        distanceSum += results[0];
                        // Stored as cumulative kilometres; points 400 m apart give 0.0, 0.4, 0.8.
                        distances.add(distanceSum / 1000);
                    } else {
                        distances.add(0.0);
                    }
                    previousLat = Double.parseDouble(selectedLats.get(i));
                    previousLon = Double.parseDouble(selectedLons.get(i));
                }
            }


        } catch (XmlPullParserException e1) {

        } catch (IOException e) {

        }

        // More than 10 track points with equal lat/lon counts and a map file are required to draw
        // the full track; otherwise state 99 just closes the dialog.
        if (trackLats.size() > 10 && trackLats.size() == trackLons.size() && mapFileExists) {
            state = 1;
            // Called on the worker thread; it adds the full-track polyline and moves state to 3.
            drawLapRoute(trackLats, trackLons);
        } else {
            // 99 exceeds 3, so the Handler only closes the dialog and draws nothing.
            state = 99;
        }

        Log.d("*sd_slavelog_map", "gpslatarrayLap: " + selectedLats.size());
        Log.d("*sd_slavelog_map", "gpsdistarrayLap: " + distances.size());
        Log.d("*sd_slavelog_map", "gpsaltarray: " + altitudes.size());
        Log.d("*sd_slavelog_map", "gpshrarray: " + heartRates.size());
        long endTime = System.currentTimeMillis();
        double differTime = endTime - startTime;
        // Elapsed parse time in seconds, used only for the log line.
        double exeTime = differTime / 1000;
        Log.d("*sd_slavelog_map", "Execute time: " + exeTime);
    }

    /**
     * Required by LogAdapter.OnItemActionListener; nothing happens here.
     */
    @Override
    public void onItemAction(int viewid, String title, String main_Text) {

    }

    /**
     * Must run before loadMap and before any mapsforge bitmap or paint is made, since
     * AndroidGraphicFactory.createInstance sets up the factory they use.
     */
    protected void initMapView() {
        AndroidGraphicFactory.createInstance(this.getApplication());
        RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.mainView);
        this.mapView = new MapView(this);
        relativeLayout.addView(this.mapView);
        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.getMapZoomControls().setZoomLevelMin((byte) 8);
        this.mapView.getMapZoomControls().setZoomLevelMax((byte) 19);
        this.mapView.getModel().displayModel.setMaxTextWidthFactor(0.3f);
        this.mapView.setBuiltInZoomControls(true);
        AndroidUtil.setMapScaleBar(this.mapView, MetricUnitAdapter.INSTANCE, null);
        // These MapFile and MapWorkerPool settings are static, so they apply process-wide.
        MapFile.wayFilterEnabled = false;
        MapFile.wayFilterDistance = 20;
        MapWorkerPool.DEBUG_TIMING = false;
        // Creates a tile cache named mapcache, sized from the tile size with screen ratio 1 and
        // the frame buffer's overdraw factor; false asks for a non-persistent cache.
        this.tileCache = AndroidUtil.createTileCache(this, "mapcache", this.mapView.getModel().displayModel.getTileSize(), 1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
    }


    @Override
    public void onChartGestureStart(MotionEvent mE, ChartTouchListener.ChartGesture gesture) {
        Log.i("Gesture", "START, x: " + mE.getX() + ", y: " + mE.getY());
    }

    @Override
    public void onChartFling(MotionEvent mE1, MotionEvent mE2, float velocityX, float velocityY) {
        Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The entry's x is the list index set in drawChart; it is truncated to int and used as the
        // point index for the info marker.
        showMarkerAt((int) e.getX());
        Log.d("*sd_slavelog_map", "e.getX() : " + e.getX());
        Log.d("*sd_slavelog_map", "Entry selected : " + e.toString());
        Log.d("*sd_slavelog_map", "LOWHIGH low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
        Log.d("*sd_slavelog_map", "MIN MAX xmin: " + chart.getXChartMin() + ", xmax: " + chart.getXChartMax() + ", ymin: " + chart.getYChartMin() + ", ymax: " + chart.getYChartMax());
    }

    /**
     * Closes the activity; the View parameter lets it be bound as a click handler.
     */
    public void exitslavelogmap(View view) {
        finish();
    }


    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        Log.i("DoubleTap", "Chart double-tapped.");
    }


    /**
     * Returns the standard layer's categories together with those of each of its overlays, or null
     * when the theme has no standard layer. The style menu is kept in styleMenu.
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        this.styleMenu = renderThemeStyleMenu;
        String defaultValue = "standard";
        // get the categories from "standard"
        XmlRenderThemeStyleLayer base = renderThemeStyleMenu.getLayer(defaultValue);
        if (base == null) {
            return null;
        }

        // Overlay categories are added straight into the set the base layer returns.
        Set<String> result = base.getCategories();

        // add the categories from the overlays
        for (XmlRenderThemeStyleLayer overlay : base.getOverlays()) {
                result.addAll(overlay.getCategories());

        }

        return result;
    }


    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.d("*sd_slavelog_map", "Chart single-tapped." + " - getX : " + me.getX() + "getY: " + me.getY());
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture);
        // Highlights are cleared after any gesture other than a single tap, so dragging or zooming
        // drops the selection while a tap keeps it.
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
            chart.highlightValues(null);
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.d("*sd_slavelog_map", "Chart longpressed.");
    }


    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " + scaleY);
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
    }

    /**
     * Extras are read first, then the chart is configured and the map is set up before the worker
     * thread starts, since loadGpx may draw on the map. The Handler is created here on the main
     * thread, so its messages run there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slavelog_map);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent extras = getIntent();
        // getExtras must be non-null. Missing numeric keys give 0 and missing booleans give false,
        // so without MAPFILEexists no map is set up.
        this.density = extras.getExtras().getDouble("scr_density");
        this.mapFilePath = extras.getExtras().getString("mapfilepath");
        this.kmToMiles = extras.getExtras().getDouble("km_to_miles");
        this.mapFileExists = extras.getExtras().getBoolean("MAPFILEexists");
        this.gpxFileName = extras.getExtras().getString("gpxfilename");
        this.lapPosition = extras.getExtras().getInt("lapPosition");
        this.mapLatitude = extras.getExtras().getDouble("map_latitude");
        this.mapLongitude = extras.getExtras().getDouble("map_longitude");
        // The intent must carry slaveviewtype, because equals is called on it below.
        this.slaveViewType = extras.getExtras().getString("slaveviewtype");
        this.startLat = extras.getExtras().getDouble("sla1");
        this.startLon = extras.getExtras().getDouble("slo1");
        this.endLat = extras.getExtras().getDouble("ela1");
        this.endLon = extras.getExtras().getDouble("elo1");
        Log.d("*sd_slavelog_map", " sla1:" + startLat);
        Log.d("*sd_slavelog_map", " slo1:" + startLon);

        this.titleView = (TextView) this.findViewById(R.id.slavelogtitle);
        String mytitle = extras.getExtras().getString("slavelogtitle");
        this.titleView.setText(mytitle);


        this.chart = this.findViewById(R.id.chart1);
        chart.getDescription().setEnabled(false);
        chart.setScaleXEnabled(true);
        // Only horizontal zooming is allowed, so the distance axis can be stretched while heights
        // keep their scale.
        chart.setScaleYEnabled(false);

        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);


        chart.setDrawBorders(false);


        // set a chart value selected listener
        chart.getXAxis().setEnabled(true);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // These registrations route taps to onValueSelected and gestures to the onChart callbacks.
        chart.setOnChartValueSelectedListener(this);
        chart.setOnChartGestureListener(this);

        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setDrawGridLines(false);

        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(11);
        legend.setTextColor(Color.WHITE);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);


        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#00aa00"));
        leftAxis.setAxisLineColor(Color.parseColor("#00aa00"));
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);

        // The right axis carries cadence and heart rate but draws no labels.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.parseColor("#0099ff"));
        rightAxis.setAxisLineColor(Color.parseColor("#0099ff"));
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setDrawLabels(false);


        // Without a map file nothing is initialised here, and loadGpx then ends with state 99, so
        // no route is drawn.
        if (mapFileExists) {
            initMapView();
            loadMap();
        }

        try {
            // Builds a path to sodaeji.db under external storage. The database is opened
            // read-write and closed straight away, and any SQLiteException is ignored.
            String mainDBPath = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "Android" + File.separator + "data" + File.separator + "com.tracker.sodaejiantplus" + File.separator + "sodaeji.db";
            dbPath = mainDBPath;
            openOrCreateDatabase(mainDBPath, SQLiteDatabase.OPEN_READWRITE, null).close();
        } catch (SQLiteException sqle) {
        }


        // Indeterminate dialog shown while parsing; the Handler cancels it once state passes 3,
        // and being cancelable lets the user dismiss it earlier.
        this.progressDialog = ProgressDialog.show(this, "", "GPX 파일을 분석중입니다.", true);
        progressDialog.setCancelable(true);


        int hrZone0 = Integer.valueOf(prefs.getString("hrzone0", "95"));
        int hrZone1 = Integer.valueOf(prefs.getString("hrzone1", "114"));
        int hrZone2 = Integer.valueOf(prefs.getString("hrzone2", "133"));
        int hrZone3 = Integer.valueOf(prefs.getString("hrzone3", "152"));
        int hrZone4 = Integer.valueOf(prefs.getString("hrzone4", "171"));
        int hrZone5 = Integer.valueOf(prefs.getString("hrzone5", "190"));

        // Only these four view types start a parse, each on its own thread with the same call; for
        // any other type state stays 0.
        if (slaveViewType.equals("laps")) {
            new Thread(new Runnable() {
                public void run() {
                    loadGpx(gpxFileName, lapPosition);
                }
            }).start();
        }

        if (slaveViewType.equals("segment")) {
            new Thread(new Runnable() {
                public void run() {
                    loadGpx(gpxFileName, lapPosition);
                }
            }).start();
        }

        if (slaveViewType.equals("hr")) {
            new Thread(new Runnable() {
                public void run() {
                    loadGpx(gpxFileName, lapPosition);
                }
            }).start();

        }
        if (slaveViewType.equals("cad")) {
            new Thread(new Runnable() {
                public void run() {
                    loadGpx(gpxFileName, lapPosition);
                }
            }).start();

        }


        // polls the loading state every second and draws the route and chart once the GPX is parsed
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // State 3 means the full track is on the map. The selected points are drawn only
                // when there are more than two and their lat and lon counts match, and the chart
                // step follows in the same pass.
                if (state == 3) {
                    if (selectedLats.size() > 2 && selectedLats.size() == selectedLons.size()) {
                        drawSegmentRoute(selectedLats, selectedLons);
                    }
                    // Set to 4 even when nothing was drawn, so the chart check and the dialog
                    // close below still run.
                    state = 4;
                }
                if (state == 4) {
                    // The chart needs more than five readings and exactly one altitude per
                    // selected point, since chart x indices are used to index selectedLats.
                    if (altitudes.size() > 5 && selectedLats.size() == altitudes.size()) {
                        chart.clear();
                        // clear removes the previous data before drawChart sets new data, and
                        // invalidate then redraws.
                        drawChart(altitudes, cadences, heartRates);
                        if (chart.getData() != null) {
                            chart.getData().setHighlightEnabled(true);

                        }
                        chart.invalidate();
                    }
                }

                // Covers both 4 and 99: the dialog is closed and state is reset to 0, so later
                // polls do nothing until state changes again.
                if (state > 3) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    state = 0;
                }

                // Reschedules itself, so polling continues every 1000 ms until the activity is
                // destroyed.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        };

        // Starts the polling loop immediately; each message schedules the next one a second later.
        handler.sendEmptyMessage(0);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending what=0 messages stops the polling loop; destroyAll releases the map
        // view's resources.
        handler.removeMessages(0);
        if (this.mapView != null) {
            this.mapView.destroyAll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Draws the entire parsed track, not just the selected points, as a translucent wide line,
     * then sets state to 3 to hand over to the Handler.
     */
    public void drawLapRoute(List<String> gpslatarray, List<String> gpslonarray) {

        final GraphicFactory gc = AndroidGraphicFactory.INSTANCE;
        final Paint paint = gc.createPaint();
        paint.setStyle(Style.STROKE);
        // Stroke width scales with density; density 2.0 gives 12 pixels.
        paint.setStrokeWidth((int) Math.round(density * 6.0));
        paint.setColor(Color.parseColor("#660000ff"));
        lapPolyline = new Polyline(paint, gc);
        List<LatLong> latlongList = lapPolyline.getLatLongs();
        // Index 0 is skipped, and points with empty lat or lon text are left out.
        for (int i = 1; i < gpslatarray.size(); i++) {
            if (gpslatarray.get(i).length() > 0 && gpslonarray.get(i).length() > 0)
                latlongList.add(new LatLong(Double.parseDouble(gpslatarray.get(i)), Double.parseDouble(gpslonarray.get(i))));
        }

        this.mapView.getLayerManager().getLayers().add(lapPolyline);
        state = 3;
    }

    /**
     * Called at the end of drawSegmentRoute with the same lists and uses the bounds it just
     * computed; the lists must be non-empty for the start and end markers.
     */
    public void drawEndpointsAndFit(List<String> gpslatarray, List<String> gpslonarray) {

        BoundingBox boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);
        Dimension dimension = this.mapView.getModel().mapViewDimension.getDimension();
        // Until the view has been laid out its dimension is null and the map is not moved;
        // otherwise the map centres on the box at the zoom that fits it on screen.
        if (dimension != null)
            this.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), LatLongUtils.zoomForBounds(dimension, boundingBox, this.mapView.getModel().displayModel.getTileSize())));
        // Resetting to sentinels lets the next drawSegmentRoute compute fresh bounds.
        minLat = 4000.000000;
        maxLat = -4000.000000;
        minLon = 4000.000000;
        maxLon = -4000.000000;

        Bitmap bmpStart = AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ContextCompat.getDrawable(this, R.drawable.custom_marker_start) : getResources().getDrawable(R.drawable.custom_marker_start));
        // The start marker goes on the first selected point and the end marker on the last; both
        // are lifted by half their height so the image bottom sits on the point.
        startMarker = new Marker(this.mapView.getModel().mapViewPosition.getCenter(), bmpStart, 0, -bmpStart.getHeight() / 2);
        this.mapView.getLayerManager().getLayers().add(startMarker);
        startMarker.setLatLong(new LatLong(Double.parseDouble(gpslatarray.get(0)), Double.parseDouble(gpslonarray.get(0))));

        Bitmap bmpEnd = AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ContextCompat.getDrawable(this, R.drawable.custom_marker_end) : getResources().getDrawable(R.drawable.custom_marker_end));
        endMarker = new Marker(this.mapView.getModel().mapViewPosition.getCenter(), bmpEnd, 0, -bmpEnd.getHeight() / 2);
        this.mapView.getLayerManager().getLayers().add(endMarker);
        endMarker.setLatLong(new LatLong(Double.parseDouble(gpslatarray.get(gpslatarray.size() - 1)), Double.parseDouble(gpslonarray.get(gpslonarray.size() - 1))));

        int i;
        // MarkerData.markers is static and shared, so it is cleared before being rebuilt.
        MarkerData.markers.clear();
        if (waypointLats.size() > 0) {
            for ( i = 0; i < waypointLats.size(); i++) {
                // Each waypoint becomes a marker item built from its 1-based number, its name and
                // its position.
                MarkerData.markers.add(new MarkerData.MarkerItem(String.valueOf(i + 1), waypointNames.get(i),
                        new LatLong(Double.parseDouble(waypointLats.get(i)), Double.parseDouble(waypointLons.get(i))), waypointNames.get(i)));
            }
        }

        for (MarkerData.MarkerItem item : MarkerData.markers) {
            TextView markerView = new TextView(this);
            MapUtils.setBackground(markerView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ContextCompat.getDrawable(this, R.drawable.wpt) : getResources().getDrawable(R.drawable.wpt));
            markerView.setGravity(Gravity.CENTER);
            markerView.setMaxEms(2);

            markerView.setTextSize(10);
            markerView.setTextColor(Color.BLACK);
            markerView.setText(item.label);
            // Each label bitmap gets an extra reference before it is handed to its marker;
            // labelBitmap ends up holding only the last one.
            this.labelBitmap = MapUtils.viewToBitmap(this, markerView);
            this.labelBitmap.incrementRefCount();
            this.mapView.getLayerManager().getLayers().add(new Marker(item.latLong, this.labelBitmap, 0, -this.labelBitmap.getHeight() / 2));
        }

        // State 4 tells the Handler the map is ready and the chart can be drawn.
        state = 4;
    }

    /**
     * Draws the selected points as a more opaque line than the full track and computes their
     * bounds for drawEndpointsAndFit.
     */
    public void drawSegmentRoute(List<String> gpslatarray, List<String> gpslonarray) {

        final GraphicFactory gc = AndroidGraphicFactory.INSTANCE;
        final Paint paint = gc.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth((int) Math.round(density * 6.0));
        paint.setColor(Color.parseColor("#bb0000ff"));
        trackPolyline = new Polyline(paint, gc);
        List<LatLong> latlongList = trackPolyline.getLatLongs();


        // Starts at index 1, so the first point is neither drawn nor used for the bounds. minLat
        // starts at 4000 and ends holding the smallest latitude, and maxLat ends holding the
        // largest; minLon and maxLon behave the same way.
        for (int i = 1; i < gpslatarray.size(); i++) {
            if (minLat > Double.parseDouble(gpslatarray.get(i))) {
                minLat = Double.parseDouble(gpslatarray.get(i));
            }
            if (minLon > Double.parseDouble(gpslonarray.get(i))) {
                minLon = Double.parseDouble(gpslonarray.get(i));
            }
            if (maxLat < Double.parseDouble(gpslatarray.get(i))) {
                maxLat = Double.parseDouble(gpslatarray.get(i));
            }
            if (maxLon < Double.parseDouble(gpslonarray.get(i))) {
                maxLon = Double.parseDouble(gpslonarray.get(i));
            }


            if (gpslatarray.get(i).length() > 0 && gpslonarray.get(i).length() > 0)
                latlongList.add(new LatLong(Double.parseDouble(gpslatarray.get(i)), Double.parseDouble(gpslonarray.get(i))));
        }
        this.mapView.getLayerManager().getLayers().add(trackPolyline);
        // Must run after the loop, since it fits the map to the bounds just computed and then
        // resets them.
        drawEndpointsAndFit(gpslatarray, gpslonarray);


    }
}
