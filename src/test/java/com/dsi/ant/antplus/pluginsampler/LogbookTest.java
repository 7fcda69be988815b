/*
 * Tests of the log book screen. Each test puts rows into sodaeji.db through its own connection,
 * using ride, insert and rideWithRows, then opens Activity_slavelog from the launcher's screen
 * intent. month adds year and month extras to that intent. The tests then drive the screen by
 * clicks, dialog items, swipes and scroll callbacks, and check views, toasts and database columns.
 * Start times are epoch seconds built by at in the default time zone. List rows are read by
 * inflating adapter views directly, so nothing depends on layout or on which rows are on screen.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tracker.sodaeji.antplus.R;

/** The log book run from the launcher's intent over rows put into sodaeji.db. */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest {
    /**
     * The launcher activity after setup; every screen intent in these tests is built from it, so
     * it carries the launcher's extras.
     */
    private Activity_main main;
    /**
     * The test's own connection to sodaeji.db, used to seed rows and to read columns back after
     * the screen has written them.
     */
    private SQLiteDatabase db;

    /**
     * The app is started before the database is opened, because the launcher's start-up creates
     * the app folder and sodaeji.db that openDb expects.
     */
    @Before
    public void setUp() {
        main = AppTestSupport.startApp();
        db = AppTestSupport.openDb();
    }

    /**
     * Only the test's connection is closed here; screens opened by a test hold their own
     * connection, as the check on closed.get().db at the end shows.
     */
    @After
    public void tearDown() {
        db.close();
    }

    // ---- jobs ----

    @Test
    public void monthListShowsTenRidesAPageAndTheNextPageAtTheEnd() {
        // The current month is used because a screen opened without year and month extras is
        // expected to show the month of today.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        // first is the first second of this month, so rides can be placed exactly on and just
        // before the month boundary.
        long first = at(year, month, 1, 0, 0);
        // One second before the boundary falls in the previous month and must not be listed.
        ride("last month", first - 1, 10, 20, 1);
        for (int i = 1; i <= 12; i++) {
            // Rides are 60 s apart, with distances 21 to 32 and bike 2. Ride 12 therefore starts
            // at first + 660 with 32 km and should head a newest-first list.
            ride("ride " + i, first + (i - 1) * 60, 20 + i, 25.5, 2);
        }
        Activity_slavelog a = open(AppTestSupport.screenIntent(main, Activity_slavelog.class));

        // The header is the year, " . ", then the month without a leading zero, for example "2024
        // . 3".
        assertEquals(year + " . " + month, text(a, R.id.textView_year));
        // Only the first page of ten rows is loaded, although twelve rides fall in the month.
        assertEquals(10, titles(a).size());
        assertEquals("ride 12", row(a, 0, R.id.logrow_title));
        // the cursor gives whole reals without ".0", as on a phone
        assertEquals("32 km", row(a, 0, R.id.logrow_distance));
        // A real with a fraction keeps it: 25.5 shows as "25.5 km/h".
        assertEquals("25.5 km/h", row(a, 0, R.id.logrow_avgspd));
        assertEquals("Bike 2", row(a, 0, R.id.logrow_bike));
        // The row's date is ride 12's start, first + (12 - 1) * 60 = first + 660 seconds,
        // multiplied by 1000 for Date and formatted in English.
        assertEquals(new SimpleDateFormat("MMM d , h a", java.util.Locale.ENGLISH).format(new Date((first + 660) * 1000)),
                row(a, 0, R.id.logrow_date));

        // Reporting the last rows as visible and the list as idle loads the next page, taking the
        // list from 10 to 12.
        scrollToEnd(a);
        List<String> all = titles(a);
        assertEquals(12, all.size());
        // the ride at the month's first instant is this month's; the second before is not
        assertEquals("ride 1", all.get(11));
        // A second scroll with nothing left to load must not add or repeat rows.
        scrollToEnd(a);
        assertEquals(12, titles(a).size());
    }

    /**
     * Months are moved by the arrow buttons and by horizontal swipes, and the year changes with
     * them.
     */
    @Test
    public void arrowsAndSwipesMoveByMonthAcrossTheYear() {
        // A ride at 23:59 on 31 December belongs to that month and year, not to January.
        ride("december", at(2023, 12, 31, 23, 59), 10, 20, 1);
        ride("january", at(2024, 1, 1, 0, 0), 10, 20, 1);
        ride("february", at(2024, 2, 1, 0, 0), 10, 20, 1);
        // The currentyear and currentmonth extras choose the first month shown.
        Activity_slavelog a = open(month(2024, 1));
        assertEquals("[january]", titles(a).toString());

        // arrow1 goes back one month, here across the year boundary from January 2024 to December
        // 2023.
        a.findViewById(R.id.button_arrow1).performClick();
        assertEquals("2023 . 12", text(a, R.id.textView_year));
        assertEquals("[december]", titles(a).toString());

        swipe(a, 300, 50); // finger to the left: next month
        assertEquals("2024 . 1", text(a, R.id.textView_year));
        // arrow2 goes forward one month, from January to February.
        a.findViewById(R.id.button_arrow2).performClick();
        assertEquals("[february]", titles(a).toString());
        swipe(a, 50, 300); // finger to the right: previous month
        assertEquals("[january]", titles(a).toString());
    }

    /**
     * A search spans all months, while the plain list shows one month.
     */
    @Test
    public void searchFiltersAllMonthsAndClosingResetsIt() {
        // Elevation is not a parameter of ride, so it goes through the trailing name/value pairs,
        // which are written by a later update.
        ride("Han night", at(2024, 1, 5, 20, 0), 20, 22, 2, "elevation", 50);
        ride("Han river", at(2024, 3, 2, 9, 0), 40, 25, 1, "elevation", 100);
        ride("Namsan hill", at(2024, 3, 9, 9, 0), 15, 18, 2, "elevation", 400);
        Activity_slavelog a = open(month(2024, 3));
        // Only the two March rides are shown, newest first.
        assertEquals("[Namsan hill, Han river]", titles(a).toString());

        // Opening search shows the s_div200 panel; running a search hides it again.
        a.opensearchdialog(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.s_div200).getVisibility());
        // radioButton1 matches every bike. The title filter "Han" finds one ride in March and one
        // in January.
        assertEquals("[Han river, Han night]", search(a, "Han", R.id.radioButton1, "0", "0", "0"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.s_div200).getVisibility());
        // radioButton2 keeps bike 1 only (Han river); radioButton3 below keeps bike 2 (Namsan
        // hill, Han night).
        assertEquals("[Han river]", search(a, "Han", R.id.radioButton2, "0", "0", "0"));
        assertEquals("[Namsan hill, Han night]", search(a, "", R.id.radioButton3, "0", "0", "0"));
        // The numbers act as lower bounds, judging by the data: only Han river has at least 30 km
        // (40).
        assertEquals("[Han river]", search(a, "", R.id.radioButton1, "30", "0", "0"));
        // With at least 20 km/h and at least 60 m, Han night (22 km/h, 50 m) and Namsan hill (18
        // km/h) drop out, and Han river (25 km/h, 100 m) stays.
        assertEquals("[Han river]", search(a, "", R.id.radioButton1, "0", "20", "60"));

        // Closing the search clears the title, resets the numbers to "0", checks radioButton1
        // again and returns to the month's list.
        a.closesearchdialog(null);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.s_div200).getVisibility());
        assertEquals("", text(a, R.id.edit_searchtitle));
        assertEquals("0", text(a, R.id.editText_searchdistance));
        assertTrue(((RadioButton) a.findViewById(R.id.radioButton1)).isChecked());
        assertEquals("[Namsan hill, Han river]", titles(a).toString());
    }

    @Test
    public void rideDetailsShowTotalsZonesLapsAndSegments() {
        // The ride is 30 km in 3600 s with 2600 wheel and 1000 pedal revolutions, so the expected
        // gear ratio is 2600 / 1000 = 2.6.
        long id = ride("Morning", at(2024, 3, 10, 9, 0), 30, 30, 1, "maxspd", 45.5, "minaltitude", 15,
                "wheelrevolutions", 2600, "pedalingrevolutions", 1000, "grade5dist", 2.5, "grade5spd", 15.25);
        // The heart-rate zones sum to 100, so each zone's percentage equals its value; cad60 and
        // cad90 add up to 40.
        insert("slavelog", "_id2", id, "hrzone1", 30, "hrzone2", 40, "hrzone3", 20, "hrzone7", 10,
                "cad60", 10, "cad90", 30);
        // The first lap fills every column; the second lap sets only speed and pace.
        insert("laplog", "_id2", id, "speed", 28.5, "cadence", 80, "heartrate", 130, "altitude", 50,
                "gearratio", 2.56, "pace", "2:06", "grade", 3.7);
        insert("laplog", "_id2", id, "speed", 31, "pace", "1:56");
        // The segment row's id links the segmentlog row below to it through segment_id.
        long seg = insert("segment", "title", "Namsan climb", "startlat", 37.55, "startlon", 126.98,
                "endlat", 37.551, "endlon", 126.99);
        // log_startdate holds the ride's _id, which is how the segment result is tied to this
        // ride.
        insert("segmentlog", "title", "Namsan climb", "avgspd", 12.5, "avgcad", 70, "avghr", 160,
                "segment_id", seg, "log_startdate", id);
        Activity_slavelog a = open(month(2024, 3));
        // A tap on a row switches to tab 1, the ride details.
        clickRow(a, 0);

        assertEquals(1, a.tabHost.getCurrentTab());
        assertEquals("Morning", text(a, R.id.slavelogtitle));
        assertEquals("30 km", text(a, R.id.sl_distance));
        assertEquals("45.5 km/h", text(a, R.id.sl_maxspd));
        // 30 km in 3600 s is 120 s per km, shown as hours:minutes:seconds, "0:2:00 / km".
        assertEquals("0:2:00 / km", text(a, R.id.sl_pace));
        // The average is distance over ride time, 30 km / 1 h, rather than the avgspd column; the
        // GPX test shows 1.5 km/h although that ride's avgspd is 20.
        assertEquals("30.0 km/h", text(a, R.id.sl_avgspd2));
        assertEquals("2.6", text(a, R.id.sl_gearratio));
        // The minimum altitude shows without decimals, and grade5dist below with two decimals (2.5
        // becomes "2.50 km").
        assertEquals("15 m", text(a, R.id.sl_minaltitude));
        assertEquals("2.50 km", text(a, R.id.sl_grade5dist));
        // hrzone1 appears in sl_hrzone0 and hrzone7 in sl_hrzone6, so the view index is one less
        // than the column number.
        assertEquals("30.0%", text(a, R.id.sl_hrzone0));
        assertEquals("10.0%", text(a, R.id.sl_hrzone6));
        // The bar carries hrzone2's share, 40 of 100.
        assertEquals(40, ((ProgressBar) a.findViewById(R.id.progressBar1)).getProgress());
        // The cad90 share is 30 / (10 + 30) = 75.0%.
        assertEquals("75.0%", text(a, R.id.sl_cad90));
        // No sd.map exists in this test, so the map area stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.mapArea).getVisibility());

        ListView laps = a.findViewById(R.id.lap_listview);
        // The two laps plus a heading row give three items.
        assertEquals(3, laps.getAdapter().getCount());
        assertEquals("Lap", row(laps, 0, R.id.cont1));
        // Lap 1 shows its number with km, pace, speed, cadence, heart rate, gear ratio 2.56
        // rounded to 2.6, altitude, and grade 3.7 cut to "3%".
        assertEquals("1 km|2:06|28.5|80|130|2.6|50|3%", lapRow(laps, 1));
        shadowOf(laps).performItemClick(1); // no map file here
        // With no map the lap tap opens another screen, marked with slaveviewtype "laps".
        assertEquals("laps", shadowOf(a).getNextStartedActivity().getStringExtra("slaveviewtype"));
        // A segment row reads title, " > ", average speed in km/h, then cadence and heart rate
        // separated by " - ".
        assertEquals("Namsan climb > 12.5km/h  -  70 - 160",
                ((ListView) a.findViewById(R.id.segment_listview)).getAdapter().getItem(0));
    }

    @Test
    public void rideTrackIsDrawnOnTheMapFromItsGpxFile() throws Exception {
        // The default locale is set to one whose decimal separator is a comma; the later checks
        // still expect "1.5 km/h", so that text must not follow the locale.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        // 1.5 km over one hour gives an average of 1.5 km/h.
        long id = ride("Track", at(2024, 3, 10, 9, 0), 1.5, 20, 1);
        for (int i = 0; i < 12; i++) {
            // Twelve points step 0.001 in latitude and 0.0005 in longitude, so the last point is
            // at 37.561, 126.9755. The time strings only cycle through seconds 0 to 9.
            insert("gpxlog", "_id2", id, "lat", 37.55 + i * 0.001, "lon", 126.97 + i * 0.0005, "cadence", 80,
                    "heartrate", 140, "elevation", 20, "time", "2024-03-10T00:00:0" + (i % 10) + "Z");
        }
        // The map box 37.5–37.6, 126.9–127.0 contains the whole track, which is what lets
        // mapLoaded become true.
        writeMapFile(new File(AppTestSupport.appDir(), "sd.map"), 37.5, 126.9, 37.6, 127.0);
        Activity_slavelog a = open(month(2024, 3));
        assertTrue(a.mapLoaded);
        assertNotNull(a.renderThemeMenu.getLayer("standard2"));
        assertNotNull(a.renderThemeMenu.getLayer("standard"));

        // Item 3 of the row menu writes the ride's GPX file; one second of main-looper time lets
        // that job and its dialog finish.
        itemMenu(a, 0, 3); // the GPX file the details read is the one the reprocess item writes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickRow(a, 0);
        // The details load the track while the test sleeps rather than idles the looper, so the
        // state is polled for up to 500 × 10 ms = 5 s, ending early on 4 or 99.
        for (int i = 0; i < 500 && a.gpxLoadState != 4 && a.gpxLoadState != 99; i++) {
            Thread.sleep(10);
        }
        // Idling after the load runs the view work the loader posted to the main looper.
        AppTestSupport.idle();

        // The checks below assume the load ended in state 4, not 99.
        assertEquals(4, a.gpxLoadState);
        assertEquals("1.5 km/h", text(a, R.id.sl_avgspd2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapArea).getVisibility());
        MapView mapView = (MapView) ((ViewGroup) a.findViewById(R.id.mainView)).getChildAt(0);
        List<LatLong> markers = new ArrayList<LatLong>();
        Polyline line = null;
        // Markers and the track line are told apart by layer type; the checks expect the start
        // marker first and the end marker second.
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker) {
                markers.add(((Marker) layer).getLatLong());
            } else if (layer instanceof Polyline) {
                line = (Polyline) layer;
            }
        }
        assertEquals(37.55, markers.get(0).latitude, 1e-5);
        assertEquals(37.561, markers.get(1).latitude, 1e-5);
        // zoomed to the track's bounds
        LatLong center = mapView.getModel().mapViewPosition.getCenter();
        // The map centre is the middle of the track's bounds: (37.55 + 37.561) / 2 = 37.5555 and
        // (126.97 + 126.9755) / 2 = 126.97275, both within 1e-4 of the expected values.
        assertEquals(37.556, center.latitude, 1e-4);
        assertEquals(126.973, center.longitude, 1e-4);
        // The line ends at the twelfth point, 126.97 + 11 × 0.0005 = 126.9755.
        assertEquals(126.9755, line.getLatLongs().get(line.getLatLongs().size() - 1).longitude, 1e-5);
    }

    @Test
    public void editorSavesTheRideAndAsksForEmptyFields() {
        // avghr is set through the extra pairs so the editor has a heart rate to show.
        long id = ride("Morning", at(2024, 3, 10, 9, 0), 30, 30, 1, "avghr", 140);
        Activity_slavelog a = open(month(2024, 3));
        // Item 0 of the row menu opens the editor in tab 2, filled from the ride's columns.
        itemMenu(a, 0, 0);
        assertEquals(2, a.tabHost.getCurrentTab());
        assertEquals("Morning", text(a, R.id.logeditor_title));
        assertEquals("30", text(a, R.id.logeditor_distance));
        assertEquals("140", text(a, R.id.logeditor_avghr));

        // Saving with any field blank shows the fill-in toast and leaves the row unchanged.
        setText(a, R.id.logeditor_distance, "");
        a.findViewById(R.id.logeditor_save).performClick();
        assertEquals("빈칸을 채워주세요.", ShadowToast.getTextOfLatestToast());
        // The stored distance stays at its seeded value after the refused save.
        assertEquals("30.0", column("log", id, "distance"));
        setText(a, R.id.logeditor_distance, "42.5");
        // A second blank field, cad, is refused in the same way, so the check covers more than one
        // field.
        setText(a, R.id.logeditor_cad, "");
        a.findViewById(R.id.logeditor_save).performClick();
        assertEquals("빈칸을 채워주세요.", ShadowToast.getTextOfLatestToast());
        setText(a, R.id.logeditor_cad, "95");

        // The new title contains a single quote, which must be stored and read back intact.
        setText(a, R.id.logeditor_title, "Han's ride");
        setText(a, R.id.logeditor_distance, "42.5");
        setText(a, R.id.logeditor_avghr, "150");
        a.findViewById(R.id.logeditor_save).performClick();
        assertEquals("수정되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("Han's ride|42.5|150", column("log", id, "title") + "|" + column("log", id, "distance")
                + "|" + column("log", id, "avghr"));
        // A successful save from the list returns to tab 0, and the row shows the new title.
        assertEquals(0, a.tabHost.getCurrentTab());
        assertEquals("Han's ride", row(a, 0, R.id.logrow_title));

        // opened from the ride details, saving goes back to them with the new values
        clickRow(a, 0);
        // Item 0 of the details menu opens the same editor; saving from there returns to tab 1.
        detailsMenu(a, 0);
        setText(a, R.id.logeditor_title, "Evening");
        setText(a, R.id.logeditor_maxgrade, "7.5");
        a.findViewById(R.id.logeditor_save).performClick();
        assertEquals(1, a.tabHost.getCurrentTab());
        assertEquals("Evening", text(a, R.id.slavelogtitle));
        assertEquals("7.5", column("log", id, "maxgrade"));
    }

    @Test
    public void bikeIsChosenFromTheRideDetails() {
        // Choosing a bike goes through a list dialog whose item index plus one becomes biketp.
        long id = ride("Morning", at(2024, 3, 10, 9, 0), 30, 30, 1);
        Activity_slavelog a = open(month(2024, 3));
        clickRow(a, 0);
        detailsMenu(a, 1);
        // Item 2 gives bike 3, which is written to biketp and shown in the list row as "Bike 3".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("3", column("log", id, "biketp"));
        assertEquals("Bike 3", row(a, 0, R.id.logrow_bike));
    }

    @Test
    public void deleteRemovesTheRideWithItsRowsButNotWhileItIsRecorded() {
        // Each of these rides has one row in slavelog, laplog, gpxlog and segmentlog, so a delete
        // can be checked table by table.
        long gone = rideWithRows("gone", at(2024, 3, 1, 9, 0));
        long kept = rideWithRows("kept", at(2024, 3, 2, 9, 0));
        // An endtime of 0 marks the ride still being recorded.
        long open = ride("open", at(2024, 3, 3, 9, 0), 5, 20, 1, "endtime", 0);
        // The isexec extra tells the screen that recording is running; the open ride then heads
        // the list under the recording title.
        Intent recording = month(2024, 3).putExtra("isexec", 1);
        Activity_slavelog a = open(recording);
        assertEquals("[기록 중, kept, gone]", titles(a).toString());

        // Item 2 of the row menu is delete; on the recording ride it is refused with a toast.
        itemMenu(a, 0, 2);
        assertEquals(a.getString(R.string.st_nodeletestoplogging), ShadowToast.getTextOfLatestToast());
        clickRow(a, 0);
        ShadowToast.reset();
        // Item 2 of the details menu is delete too, and it is refused the same way for the
        // recording ride.
        detailsMenu(a, 2);
        assertEquals(a.getString(R.string.st_nodeletestoplogging), ShadowToast.getTextOfLatestToast());
        // The recording ride's log row is still there after both attempts.
        assertEquals("1", count("log", "_id", open));

        // Leaving the details returns to the list, whose row 2 is the oldest ride, "gone".
        a.exitslavelog(null);
        itemMenu(a, 2, 2);
        // The delete runs only after the dialog's positive button; idling lets the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("[기록 중, kept]", titles(a).toString());
        // The child tables are keyed by _id2 and segmentlog by log_startdate, so only the deleted
        // ride's rows vanish and "kept" keeps one row in each.
        for (String table : new String[] {"slavelog", "laplog", "gpxlog"}) {
            assertEquals(table, "0", count(table, "_id2", gone));
            assertEquals(table, "1", count(table, "_id2", kept));
        }
        assertEquals("0|0", count("log", "_id", gone) + "|" + count("segmentlog", "log_startdate", gone));
        assertEquals("1", count("segmentlog", "log_startdate", kept));
    }

    @Test
    public void reprocessWritesTheGpxFileFromGpxlogRows() throws Exception {
        long start = at(2024, 3, 10, 9, 0);
        long id = ride("Long", start, 50, 25, 1);
        // The 1001 inserts run in one transaction.
        db.beginTransaction();
        for (int i = 0; i < 1001; i++) {
            // Cadence is 85 on even i, which gives 501 of the 1001 points, and -1 on odd i. Heart
            // rate is -1 only at i = 1000, so 1000 points carry 141. Latitude starts at 37.5.
            insert("gpxlog", "_id2", id, "lat", 37.5 + i / 10000.0, "lon", 126.9, "cadence", i % 2 == 0 ? 85 : -1,
                    "heartrate", i == 1000 ? -1 : 141, "elevation", 12.5, "time", "2024-03-10T00:00:00Z");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // This ride has no gpxlog rows and starts a day later, so it is row 0 and "Long" is row 1.
        ride("No GPS", at(2024, 3, 11, 9, 0), 5, 20, 1);
        Activity_slavelog a = open(month(2024, 3));

        itemMenu(a, 1, 3);
        // A dialog is showing while the file is written and is gone after one second of looper
        // time.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The file is named after the ride's start in yyMMddHHmmss, default zone, inside the gpx
        // folder of the app folder.
        File gpx = new File(AppTestSupport.appDir(), "gpx/" + new SimpleDateFormat("yyMMddHHmmss").format(new Date(start * 1000)) + ".gpx");
        assertEquals("파일로 저장되었습니다. \n\n" + gpx.getPath(), ShadowToast.getTextOfLatestToast());
        // Writing the file does not count as an upload, so the upload-success toast must not
        // appear.
        assertFalse(ShadowToast.showedToast(a.getString(R.string.bt_uploadsuccess)));
        String xml = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        // Every gpxlog row becomes one trkpt. Points with cadence or heart rate of -1 leave that
        // element out, as the counts 501 and 1000 show.
        assertEquals(1001, occurrences(xml, "<trkpt "));
        assertTrue(xml.contains("<trkpt lat=\"37.5\" lon=\"126.9\">"));
        assertEquals(501, occurrences(xml, "<gpxtpx:cad>85</gpxtpx:cad>"));
        assertEquals(1000, occurrences(xml, "<gpxtpx:hr>141</gpxtpx:hr>"));
        assertEquals(1001, occurrences(xml, "<ele>12.5</ele>"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The file carries the ride's start as a UTC timestamp in this format.
        assertTrue(xml.contains("<time>" + utc.format(new Date(start * 1000)) + "</time>"));

        // Reprocessing a ride with no GPS rows shows the no-data toast and leaves no dialog open.
        itemMenu(a, 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("선택한 기록의 GPS 데이터가 존재하지않습니다", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(gpx.delete() && gpx.getParentFile().delete()); // no gpx folder: the write fails
        itemMenu(a, 1, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // When the folder is missing, the saved-to-file toast must not appear.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("파일로 저장되었습니다."));

        // A screen destroyed right after setup has no pending message with what 0 on its handler,
        // and its database connection is closed.
        ActivityController<Activity_slavelog> closed = Robolectric.buildActivity(Activity_slavelog.class, month(2024, 3)).setup().destroy();
        assertFalse(((Handler) ReflectionHelpers.getField(closed.get(), "handler")).hasMessages(0));
        assertFalse(closed.get().db.isOpen());
    }

    // ---- helpers ----

    private static long at(int year, int month, int day, int hour, int minute) {
        // clear() zeroes every field, including milliseconds. Calendar months start at 0, hence
        // month - 1.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        // The result is epoch seconds in the default zone. For example, at(2024, 1, 1, 0, 0) - 1
        // is 23:59:59 on 31 December 2023.
        return c.getTimeInMillis() / 1000;
    }

    /**
     * The month is 1-based here, as the screen's extras expect (month(2024, 3) is March).
     */
    private Intent month(int year, int month) {
        return AppTestSupport.screenIntent(main, Activity_slavelog.class).putExtra("currentyear", year)
                .putExtra("currentmonth", month);
    }

    /**
     * setup() runs the screen through create, start and resume, so its lists are filled before the
     * test reads them.
     */
    private static Activity_slavelog open(Intent intent) {
        return Robolectric.buildActivity(Activity_slavelog.class, intent).setup().get();
    }

    /**
     * pairs alternates column name and value, so an odd count throws. Every value is stored as
     * String.valueOf, and insertOrThrow returns the new row id or throws on a failed insert.
     */
    private long insert(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return db.insertOrThrow(table, null, v);
    }

    /** A finished ride of one hour; more log columns as name/value pairs. */
    private long ride(String title, long start, double distance, double avgspd, int bike, Object... more) {
        // The ride is one hour: endtime is start + 3600 and ridetime is 3600.
        long id = insert("log", "title", title, "starttime", start, "endtime", start + 3600, "ridetime", 3600,
                "distance", distance, "avgspd", avgspd, "biketp", bike);
        for (int i = 0; i < more.length; i += 2) {
            // Extra columns are written by update with bound values, so numbers keep their type;
            // the name goes into the SQL as given.
            db.execSQL("update log set " + more[i] + " = ? where _id = ?", new Object[] {more[i + 1], id});
        }
        return id;
    }

    /**
     * One row per child table plus a segmentlog row, each pointing at the new ride's id.
     */
    private long rideWithRows(String title, long start) {
        long id = ride(title, start, 10, 20, 1);
        insert("slavelog", "_id2", id);
        insert("laplog", "_id2", id);
        insert("gpxlog", "_id2", id, "lat", 37.5, "lon", 127);
        insert("segmentlog", "title", "s", "segment_id", 1, "log_startdate", id);
        return id;
    }

    private String column(String table, long id, String name) {
        // stringForQuery throws if no row matches, so column is only used on rows known to exist.
        return DatabaseUtils.stringForQuery(db, "select " + name + " from " + table + " where _id = " + id, null);
    }

    private String count(String table, String key, long id) {
        // count(*) always returns one row, so this returns "0" when nothing matches.
        return DatabaseUtils.stringForQuery(db, "select count(*) from " + table + " where " + key + " = " + id, null);
    }

    private static String text(Activity_slavelog a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity_slavelog a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String row(Activity_slavelog a, int position, int id) {
        return row((ListView) a.findViewById(R.id.listView1), position, id);
    }

    private static String row(ListView list, int position, int id) {
        // Passing null as the convert view inflates a fresh row, so any position can be read
        // whether or not it is on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String lapRow(ListView laps, int position) {
        // The eight lap columns in display order, joined with "|" so a whole lap row can be
        // compared in one string.
        int[] ids = {R.id.cont1, R.id.cont2, R.id.cont3, R.id.cont4, R.id.cont5, R.id.cont6, R.id.cont7, R.id.cont8};
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() > 0 ? "|" : "").append(row(laps, position, id));
        }
        return b.toString();
    }

    private static List<String> titles(Activity_slavelog a) {
        ListView list = a.findViewById(R.id.listView1);
        List<String> titles = new ArrayList<String>();
        // Reads every item the adapter holds, not only the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(row(list, i, R.id.logrow_title));
        }
        return titles;
    }

    private static void clickRow(Activity_slavelog a, int position) {
        ListView list = a.findViewById(R.id.listView1);
        ListAdapter adapter = list.getAdapter();
        // The view, position and id are passed as a tap would pass them, so the screen's click
        // listener gets real arguments.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** The row's menu button, then an item of the list menu (view, upload, delete, reprocess). */
    private static void itemMenu(Activity_slavelog a, int position, int item) {
        ListView list = a.findViewById(R.id.listView1);
        // The menu button of a freshly inflated row is clicked; its dialog is the latest one,
        // whose item is then chosen by index.
        list.getAdapter().getView(position, null, list).findViewById(R.id.logrow_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The details tab's menu button, then an item (edit, choose bike, delete, upload). */
    private static void detailsMenu(Activity_slavelog a, int item) {
        // The details tab's menu opens an item dialog that is picked by index, like the row menu.
        a.findViewById(R.id.slavelog_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String search(Activity_slavelog a, String title, int bike, String distance, String avgspd,
            String elevation) {
        // Every field is set on each call, so no filter is left over from the previous search.
        setText(a, R.id.edit_searchtitle, title);
        ((RadioButton) a.findViewById(bike)).setChecked(true);
        setText(a, R.id.editText_searchdistance, distance);
        setText(a, R.id.editText_searchavgspd, avgspd);
        setText(a, R.id.editText_searchelevation, elevation);
        a.gosearchlog(null);
        return titles(a).toString();
    }

    private static void scrollToEnd(Activity_slavelog a) {
        ListView list = a.findViewById(R.id.listView1);
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // The scroll reports the last five rows as visible. For a count of 10 that is first 5,
        // visible 5, total 10; below five items it is first 0 with all visible.
        int count = list.getAdapter().getCount();
        listener.onScroll(list, Math.max(0, count - 5), Math.min(5, count), count);
        // The idle state change is what triggers loading the next page.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void swipe(Activity_slavelog a, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, a midway move, then up, 20 ms apart at y 200. Only x changes, so the gesture is a
        // horizontal swipe across the distance fromX to toX.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    private static int occurrences(String text, String part) {
        int n = 0;
        // The search restarts one character past each match, so overlapping matches are counted
        // too.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * A mapsforge binary map (format version 3) over the box, with one zoom interval and only
     * empty tiles: enough for MapFile to open it.
     */
    private static void writeMapFile(File file, double minLat, double minLon, double maxLat, double maxLon)
            throws Exception {
        // Tiles are counted at base zoom 14 over the box. Tile Y grows southward, so minLat gives
        // the larger Y.
        byte base = 14;
        int tiles = (MercatorProjection.longitudeToTileX(maxLon, base) - MercatorProjection.longitudeToTileX(minLon, base) + 1)
                * (MercatorProjection.latitudeToTileY(minLat, base) - MercatorProjection.latitudeToTileY(maxLat, base) + 1);
        // The header after the magic and its own length: version 4, file size 8, date 8, box 16,
        // tile size 2, the projection string 9 (length byte plus "Mercator"), flags 1, two tag
        // counts of 2, the interval count 1 and one interval of 19. That totals 72 bytes.
        int headerSize = 4 + 8 + 8 + 16 + 2 + 9 + 1 + 2 + 2 + 1 + 19;
        // The sub-file starts after the 20-byte magic, the 4-byte length field and the 72-byte
        // header, at 96.
        long subFileStart = 20 + 4 + headerSize;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("mapsforge binary OSM");
        out.writeInt(headerSize);
        out.writeInt(3);
        // The file ends after the tile index, 5 bytes per tile.
        out.writeLong(subFileStart + tiles * 5L);
        out.writeLong(System.currentTimeMillis());
        for (double degrees : new double[] {minLat, minLon, maxLat, maxLon}) {
            // Box corners are written as integer microdegrees, for example 37.5 becomes 37500000.
            out.writeInt((int) Math.round(degrees * 1e6));
        }
        out.writeShort(256);
        out.writeByte(8);
        out.writeBytes("Mercator");
        out.writeByte(0); // flags
        out.writeShort(0); // POI tags
        out.writeShort(0); // way tags
        out.writeByte(1); // zoom intervals
        out.writeByte(base);
        // The interval spans zoom 8 to 19 around base 14 and holds only the index, tiles × 5 bytes
        // long.
        out.writeByte(8);
        out.writeByte(19);
        out.writeLong(subFileStart);
        out.writeLong(tiles * 5L);
        for (int i = 0; i < tiles; i++) { // every tile empty: each offset points at the end of the index
            long offset = tiles * 5L;
            // Each 5-byte index entry is the high byte of the offset followed by its low 32 bits.
            out.writeByte((int) (offset >> 32));
            out.writeInt((int) offset);
        }
        out.close();
    }
}
