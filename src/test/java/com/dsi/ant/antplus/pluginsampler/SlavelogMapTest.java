/*
 * Drives Activity_slavelog_map under Robolectric with GPX tracks the tests write themselves, then
 * checks what it parsed, which map layers it placed and which chart series it drew. Each test
 * builds the screen's intent with part(), adds the extras for one view type (laps, hr, cad or
 * segment) and hands it to open(), which waits for the background parse and the handler's next
 * draw. gpx() writes to the same path on every call, so each call replaces the previous track.
 * layers() and sets() read back the map and chart state, and at() rounds expected coordinates the
 * same way gpx() writes them.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tracker.sodaeji.antplus.R;

/** A lap, segment, heart-rate or cadence part of a ride on the map with its chart. */
@RunWith(RobolectricTestRunner.class)
public class SlavelogMapTest {
    /**
     * Chart data-set labels, compared verbatim with LineDataSet.getLabel() through sets().
     */
    private static final String ALT = "고도(Altitude)";
    private static final String CAD = "케이던스(CAD)";
    private static final String HR = "심장박동수(HRM)";
    // 30 points about 94 m apart going north: the 2nd km holds points 11..21
    private static final double STEP = 0.00085;

    /**
     * The launcher, started again before each test; part() uses it as the context for the screen
     * intent.
     */
    private Activity_main main;

    @Before
    public void setUp() {
        main = AppTestSupport.startApp();
    }

    /** Point i: ele 10.6+i, hr 100+i and, if withCad, cad 60+i. */
    private static File gpx(List<Double> lats, double lon, boolean withCad) throws IOException {
        // The same path is used on every call, so a later track overwrites an earlier one; the gpx
        // folder must already exist, and startApp() creates it, as StartTest checks.
        File file = new File(AppTestSupport.appDir(), "gpx/ride.gpx");
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\"><trk><trkseg>\n");
        for (int i = 0; i < lats.size(); i++) {
            // Locale.US keeps the decimal separator a dot whatever the default locale. Coordinates
            // get five decimals, which is why at() rounds its expectations to five; for point 11
            // this writes ele 21.6 and hr 111.
            s.append(String.format(Locale.US, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%.1f</ele><extensions>"
                    + "<gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr>", lats.get(i), lon, 10.6 + i, 100 + i));
            // When withCad is false no cadence element is written, so the screen must draw no
            // cadence series, as the segment test checks.
            if (withCad) s.append("<gpxtpx:cad>").append(60 + i).append("</gpxtpx:cad>");
            s.append("</gpxtpx:TrackPointExtension></extensions></trkpt>\n");
        }
        try (FileWriter w = new FileWriter(file)) {
            w.write(s.append("</trkseg></trk></gpx>\n").toString());
        }
        return file;
    }

    private static File lapTrack() throws IOException {
        List<Double> lats = new ArrayList<>();
        // Point 29 lands at 37.5 + 29*0.00085 = 37.52465; each step is about 94 m of latitude, so
        // the 30 points span about 2.7 km.
        for (int i = 0; i < 30; i++) lats.add(37.5 + i * STEP);
        return gpx(lats, 127.0, true);
    }

    /** The launcher's extras plus those Activity_slavelog puts when it opens a ride part. */
    private Intent part(String type, File gpx, String title) {
        // screenIntent supplies the launcher's common extras; the ones below are what the map
        // screen reads for one ride part, with the map centre at the track's first point, 37.5 and
        // 127.0.
        Intent i = AppTestSupport.screenIntent(main, Activity_slavelog_map.class);
        i.putExtra("m_to_miles", 1.0f);
        i.putExtra("MAPFILEexists", true);
        i.putExtra("selectedlogno", 1);
        i.putExtra("gpxfilename", gpx.getPath());
        i.putExtra("slaveviewtype", type);
        i.putExtra("map_latitude", 37.5);
        i.putExtra("map_longitude", 127.0);
        i.putExtra("slavelogtitle", title);
        return i;
    }

    /**
     * Builds and starts the screen, then polls every 20 ms for at most 500 rounds (about 10 s)
     * until state reaches 3 or 99 or the progress dialog is gone. The one-second idle then lets
     * the main looper run the handler's next poll so it can draw and close the dialog; the final
     * assert fails if that never happened.
     */
    private static Activity_slavelog_map open(Intent intent) throws InterruptedException {
        Activity_slavelog_map a = Robolectric.buildActivity(Activity_slavelog_map.class, intent).setup().get();
        // loadGpx runs on its own thread; the handler (polling every second) draws once it is done
        for (int t = 0; t < 500 && a.state != 3 && a.state != 99 && ShadowDialog.getLatestDialog().isShowing(); t++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static Layers layers(Activity_slavelog_map a) {
        // The MapView is the first child of mainView; its layer list is what the tests index into
        // for the start, end and value markers.
        return ((MapView) ((RelativeLayout) a.findViewById(R.id.mainView)).getChildAt(0)).getLayerManager().getLayers();
    }

    private static String sets(Activity_slavelog_map a) {
        StringBuilder s = new StringBuilder();
        // Each data set becomes "label count;", so one string compare checks which series exist,
        // their order and their sizes; an altitude set of 11 entries gives the ALT label, a space,
        // 11 and a semicolon.
        for (LineDataSet set : ((LineChart) a.findViewById(R.id.chart1)).getData().getDataSets()) {
            s.append(set.getLabel()).append(' ').append(set.getEntryCount()).append(';');
        }
        return s.toString();
    }

    private static LatLong at(double lat, double lon) {
        // Formats with %.5f and parses back, matching what gpx() writes, so 37.5 + 10*STEP =
        // 37.5085 compares equal to the parsed track point.
        return new LatLong(Double.parseDouble(String.format(Locale.US, "%.5f", lat)), lon);
    }

    @Test
    public void lapShowsItsKilometreAndChartTapPutsValueMarker() throws Exception {
        Intent intent = part("laps", lapTrack(), "2 km");
        // Lap 2 is the second kilometre, which holds points 11..21.
        intent.putExtra("lapPosition", 2);
        intent.putExtra("lati1", 2);
        Activity_slavelog_map a = open(intent);

        assertEquals("2 km", ((TextView) a.findViewById(R.id.slavelogtitle)).getText().toString());
        // values of points 11..21; the kept coordinates lag one point (10..20)
        assertEquals("[22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32]", a.altitudes.toString());
        // Cadence 60+i over points 11..21 gives 71..81; the altitude line above is 10.6+i rounded,
        // 21.6 to 22 through 31.6 to 32.
        assertEquals("[71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81]", a.cadences.toString());
        assertEquals(11, a.heartRates.size());
        Layers layers = layers(a);
        // lapPolyline holds 29 coordinates, one fewer than the 30 track points, and trackPolyline
        // 10, one fewer than the lap's 11 values.
        assertEquals(29, a.lapPolyline.getLatLongs().size());
        assertEquals(10, a.trackPolyline.getLatLongs().size());
        // Layers 2 and 3 are the markers at the lap's first and last kept coordinates, points 10
        // and 20.
        assertEquals(at(37.5 + 10 * STEP, 127.0), layers.get(2).getPosition());
        assertEquals(at(37.5 + 20 * STEP, 127.0), layers.get(3).getPosition());
        LineChart chart = a.findViewById(R.id.chart1);
        assertEquals(ALT + " 11;" + CAD + " 11;" + HR + " 11;", sets(a));
        // x labels: km from the lap's first point
        assertEquals("0.9", chart.getXAxis().getFormattedLabel(10));

        long t = SystemClock.uptimeMillis();
        // A tap on the chart's last pixel column picks the last of the 11 entries, index 10.
        float x = chart.getWidth() - 1;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 40, 0));
        // the last entry: its marker (text "고도:32 CAD:81 HRM:121", not readable in legacy graphics) sits on it
        assertEquals(5, layers(a).size());
        // The tap added a fifth layer at point 20, the coordinate paired with the last entry; the
        // next line checks that entry's values: 31.6 rounded, 60+21 and 100+21.
        assertEquals(at(37.5 + 20 * STEP, 127.0), layers(a).get(4).getPosition());
        assertEquals("32 81 121", a.altitudes.get(10) + " " + a.cadences.get(10) + " " + a.heartRates.get(10));

        List<Double> south = new ArrayList<>(); // negative latitudes
        // Same spacing but going south from -37.5, so the lap must come out the same when
        // latitudes are negative and decreasing.
        for (int i = 0; i < 30; i++) south.add(-37.5 - i * STEP);
        // gpx() rewrites the same path, so the reused intent now opens the southern track.
        a = open(intent.putExtra("gpxfilename", gpx(south, 127.0, true).getPath()));
        assertEquals("[22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32]", a.altitudes.toString());
        assertEquals("0.9", ((LineChart) a.findViewById(R.id.chart1)).getXAxis().getFormattedLabel(10));
    }

    @Test
    public void heartRateAndCadenceViewsShowWholeTrackWithoutTheOtherSeries() throws Exception {
        File track = lapTrack();
        Intent hr = part("hr", track, "HR zone 3");
        hr.putExtra("lapPosition", 3);
        hr.putExtra("slavedatano", 3);
        Activity_slavelog_map a = open(hr);
        // The heart-rate view keeps all 30 points rather than one kilometre, and its track line
        // again has one coordinate fewer.
        assertEquals(30, a.selectedLats.size());
        assertEquals(29, a.trackPolyline.getLatLongs().size());
        // The file has cadence, but this view leaves it out, so the chart holds only the altitude
        // and heart-rate sets.
        assertEquals(0, a.cadences.size());
        assertEquals(ALT + " 30;" + HR + " 30;", sets(a));

        Intent cad = part("cad", track, "Cadence");
        cad.putExtra("lapPosition", 1);
        cad.putExtra("slavedatano", 1);
        a = open(cad);
        assertEquals(0, a.heartRates.size());
        assertEquals(ALT + " 30;" + CAD + " 30;", sets(a));
        // Layer 3 is the end marker at the last track point, index 29, since the whole track is
        // shown.
        assertEquals(at(37.5 + 29 * STEP, 127.0), layers(a).get(3).getPosition());
    }

    @Test
    public void segmentRunsFromLastStartPassToEndAndIsNotRestartedAfterIt() throws Exception {
        // north from 37.598 in 0.0002 steps: 37.5998, 37.6000 and 37.6002 lie in the start box,
        // 37.6098 in the end box; then the track passes the start again
        List<Double> lats = new ArrayList<>();
        // Points run from 37.598 (i=0) to 37.612 (i=70), with the segment starting at 37.6 and
        // ending at 37.61 on the same longitude.
        for (int i = 0; i <= 70; i++) lats.add(37.598 + i * 0.0002);
        // These three points come back past the start after the end was reached; the sizes
        // asserted below show they do not open a new segment.
        lats.add(37.6);
        lats.add(37.6002);
        lats.add(37.6004);
        Intent intent = part("segment", gpx(lats, 127.1, false), "Hill");
        intent.putExtra("lapPosition", 0);
        intent.putExtra("slavedatano", "5");
        intent.putExtra("sla1", 37.6);
        intent.putExtra("slo1", 127.1);
        intent.putExtra("ela1", 37.61);
        intent.putExtra("elo1", 127.1);
        Activity_slavelog_map a = open(intent);

        // The segment keeps i=11 (37.6002, the last point in the start box) through i=58 (37.6096,
        // the point just before 37.6098 in the end box): 58 - 11 + 1 = 48 points.
        assertEquals(48, a.selectedLats.size());
        assertEquals("37.60020", a.selectedLats.get(0));
        assertEquals("37.60960", a.selectedLats.get(47));
        assertEquals(at(37.6002, 127.1), layers(a).get(2).getPosition());
        assertEquals(at(37.6096, 127.1), layers(a).get(3).getPosition());
        // no cadence in the file: altitude and heart rate only
        assertEquals(ALT + " 48;" + HR + " 48;", sets(a));
    }

    @Test
    public void missingGpxFileDrawsNothingAndClosesTheDialog() throws Exception {
        // The path names a file that is never written, so nothing is parsed: no layers, and the
        // chart never gets data.
        Intent intent = part("laps", new File(AppTestSupport.appDir(), "gpx/none.gpx"), "1 km");
        intent.putExtra("lapPosition", 1);
        Activity_slavelog_map a = open(intent);
        assertEquals(0, layers(a).size());
        assertNull(((LineChart) a.findViewById(R.id.chart1)).getData());

        // no map file: the track is parsed, nothing is drawn and the dialog closes
        Intent noMap = part("laps", lapTrack(), "1 km").putExtra("MAPFILEexists", false).putExtra("lapPosition", 1);
        a = open(noMap);
        // Without a map file the track is still parsed into all 30 latitudes.
        assertEquals(30, a.trackLats.size());
        // A second screen is built and destroyed at once; afterwards its handler must hold no
        // pending message with what 0, so nothing stays queued once the activity is gone.
        ActivityController<Activity_slavelog_map> closed = Robolectric.buildActivity(Activity_slavelog_map.class, noMap).setup().destroy();
        assertFalse(((Handler) ReflectionHelpers.getField(closed.get(), "handler")).hasMessages(0));
    }
}
