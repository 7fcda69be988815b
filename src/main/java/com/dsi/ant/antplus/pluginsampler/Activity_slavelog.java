/*
 * Shows the rider's logged rides, stored in a local SQLite database, as a monthly list. It also
 * has a detail tab with stats, laps and segments, a map track drawn from the ride's GPX file, an
 * editor tab and a Strava account tab. onCreate reads settings from the launching intent, opens
 * the database, builds four tabs and loads the first page through loadLogs and queryLogs. Tapping
 * a row runs showLogDetails, parses the GPX file on a worker thread into gpsLats/gpsLons for
 * drawSlaveTrack and drawWaypoints, and fills the lap and segment lists. Search filters, the
 * displayed month, selectedLogNo and the progress dialog are fields shared by these paths. A
 * one-second handler tick ties together uploadState, pendingLogNo and the dialog.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.antplus.pluginsampler.strava.StravaUploader;
import com.dsi.ant.antplus.pluginsampler.strava.WebViewActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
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

import tracker.sodaeji.antplus.R;

/**
 * Receives swipe and double-tap events from TouchHelper, the render-theme category request from
 * mapsforge through getCategories, and row selection from LogAdapter through onLogSelected.
 */
public class Activity_slavelog extends Activity  implements TouchHelper.Callback, XmlRenderThemeMenuCallback,LogAdapter.Callback {
	public static int seed = 17944;
	/**
	 * Both values come from intent extras in onCreate. mapFileExists decides whether the map view
	 * is built at all and whether a parsed track is drawn.
	 */
	private String mapFilePath = "";
	private boolean mapFileExists = false;

	/**
	 * Stays null when mapFileExists is false. Code that touches map layers runs only after a track
	 * was drawn, or checks for null itself, as the intent builders do.
	 */
	private MapView mapView;
	private TileCache tileCache;
	private TileRendererLayer tileLayer;
	/**
	 * Both markers are replaced on every drawWaypoints call and removed by clearMapOverlays before
	 * the next log is shown.
	 */
	private Marker startMarker;
	private Marker endMarker;
	private Bitmap markerBitmap;
	/**
	 * Set to true only after loadMapFile has added the tile layer. A missing file or any exception
	 * leaves it false.
	 */
	boolean mapLoaded = false;

	MapDataStore mapDataStore;

	/**
	 * A latitude of exactly 0 makes loadMapFile center on its built-in default position instead.
	 */
	double mapLatitude = 0.0;
	double mapLongitude = 0.0;
	/**
	 * Parallel lists of coordinate text, one entry per kept GPX track point. loadGpx fills them
	 * and drawSlaveTrack parses them back to doubles, so equal sizes are required and checked
	 * before drawing.
	 */
	List<String> gpsLats = new ArrayList<String>();
	List<String> gpsLons = new ArrayList<String>();
	/**
	 * The three waypoint lists are cleared by loadGpx and clearMapOverlays. drawWaypoints builds a
	 * numbered marker for each index of waypointLats, reading the name at the same index.
	 */
	List<String> waypointLats = new ArrayList<String>();
	List<String> waypointLons = new ArrayList<String>();
	List<String> waypointNames = new ArrayList<String>();
	/**
	 * Parallel lists filled by showSegmentList, one entry per segment found in the segment table.
	 * The segment list click handler reads them by row position.
	 */
	List<Double> segmentStartLats = new ArrayList<Double>();
	List<Double> segmentStartLons = new ArrayList<Double>();
	List<Double> segmentEndLats = new ArrayList<Double>();
	List<Double> segmentEndLons = new ArrayList<Double>();
	List<String> segmentTitles = new ArrayList<String>();
	List<String> segmentIds = new ArrayList<String>();
	/**
	 * Progress of track drawing: 1 once loadGpx decides to draw, 3 after the polyline is added, 4
	 * after the markers, and 99 when there were too few points, mismatched lists or no map file.
	 */
	int gpxLoadState = 0;
	/**
	 * Start time of the shown log in epoch seconds, copied from column 16 by showLogDetails. The
	 * row click handler formats it into the GPX file name.
	 */
	long logStartTime = 0;
	String gpxPath = "";
	String cachePath;
	Polyline slavePolyline;
	/**
	 * Sentinels outside every valid coordinate range, so the first parsed point replaces each one.
	 * drawWaypoints restores them after fitting the view, so the next track's bounds start fresh.
	 */
	double minLat=4000;
	double maxLat=-4000;
	double minLon=4000;
	double maxLon=-4000;
	/**
	 * Two-letter language code of the default locale, set in onCreate. "ko" selects the Korean
	 * duration and date texts.
	 */
	String language = "";


	/**
	 * dbPath is built in onCreate as appDir plus the separator plus dbName. A failed open leaves
	 * db null.
	 */
	String dbPath = "";
	String dbName = "sodaeji.db";
	SQLiteDatabase db;
	private String appDir = "", mapDir = "";
	/**
	 * Taken from the intent. When above 0 and the chosen log has no end time, the popup refuses to
	 * start an upload.
	 */
	int isExec = 0;
	private int selectedLogNo = 0;
	/**
	 * Distance column of the shown log, set by showLogDetails. loadGpx reads it to decide how
	 * heavily to thin the track points.
	 */
	private double logDistance=0;

	/**
	 * dateFormatType 3 gives year-first or month-first dates, 1 gives M/d/yyyy, and other values
	 * give day-first dates. unitType is only passed on to the map activity.
	 */
	private int unitType = 1,dateFormatType = 3;
	private double kmToMiles, screenDensity = 1.0;
	private float mToFeet;

	private String distanceUnitKm = "km", distanceUnitMeter = "m", speedUnit = "km/h", bike1Name = "",bike2Name = "",bike3Name = "";
	/**
	 * A filter counts as active when its text is non-empty or its number is above 0. queryLogs
	 * then drops the month window. pendingLogNo, when positive, is a log waiting for the handler
	 * to write its GPX file.
	 */
	private String searchTitle = ""; private double searchAvgSpeed = 0,searchDistance=0,searchElevation=0; private int searchBike = 0, pendingLogNo = 0;

	protected XmlRenderThemeStyleMenu renderThemeMenu;
	private Handler handler;
	/**
	 * currentYear and currentMonth are the month the list shows, with months 1 to 12. openPage is
	 * the tab shown first.
	 */
	private int currentYear, currentMonth, openPage = 0;
	private EditText searchTitleEdit,searchDistanceEdit,searchAvgSpeedEdit,searchElevationEdit;
	/**
	 * Fed every touch by dispatchTouchEvent. It reports swipes to onSwipe.
	 */
	private TouchHelper swipeDetector;
	private TextView yearView,grade3DistView,emailView,distanceView,pedalingDistanceView,pedalingTimeView,pedalingRevView,wheelRevView,rideTimeView,calorieView,avgSpeedView,maxSpeedView,avgCadView,maxCadView,avgHrView,maxHrView,startTimeView,endTimeView,maxAltView,minAltView,descentView,slavelogTitle,elevationView,minGrade,maxGrade,slavelogTag,grade3AvgSpeed,grade3AvgCadence,grade3AvgHr,grade5DistanceView,grade5AvgSpeed,grade5AvgCadence,grade5AvgHr,grade10DistanceView,grade10AvgSpeed,grade10AvgCadence,grade10AvgHr,grade15DistanceView,grade15AvgSpeed,grade15AvgCadence,grade15AvgHr;
	private ListView logListView;

	public Activity_slavelog() {
	}
	/**
	 * Checked by the list scroll listener before it asks for another page.
	 */
	Boolean loading = Boolean.FALSE;
	LogAdapter logAdapter;
	/**
	 * Backing list shared with logAdapter. queryLogs clears it for page 0 of type "log" and
	 * appends each fetched row.
	 */
	ArrayList<StatRow> logItems = new ArrayList<StatRow>();
	/**
	 * nextPage is the page the scroll listener loads next. hours, minutes and seconds are scratch
	 * fields overwritten by every formatDuration call.
	 */
	int nextPage = 0,pageSize=10; int hours, minutes, seconds;
	private Button loginButton;
	/**
	 * Empty text means no linked account. onResume reloads it from preferences, and startGpxUpload
	 * refuses to upload while it is empty.
	 */
	String stravaToken = null;
	/**
	 * Tab index to go back to when the editor or a popup action finishes. Tab 0 is the list, 1 the
	 * details and 2 the editor.
	 */
	int previousTab = 0;
	private SharedPreferences prefs;
	ListView lapListView,segmentListView;
	TabHost tabHost;
	/**
	 * One dialog shared by the upload and GPX-save paths. saveGpx, the handler tick and nothing
	 * else in this class cancel it.
	 */
	private ProgressDialog progressDialog;
	RelativeLayout mapArea,searchPanel;
	/**
	 * startGpxUpload sets it to 1. The handler treats 0 as the sign that the upload dialog may
	 * close.
	 */
	public int uploadState = 0;
	/**
	 * Moves one month back when direction is 1 and forward otherwise, wrapping the year at
	 * January and December. Any active search is cleared and the list reloads from its first page.
	 */
	private void navigateMonth(final int year, final int month, final int direction) {
		// Worked case: month 1 with direction 1 gives December of the previous year, and month 12
		// with direction 2 gives January of the next. The wrap test reads the month argument while
		// the changes go to the fields, so callers pass currentMonth.
		if(direction == 1){
			if(month == 1){
				currentYear = currentYear - 1; currentMonth = 12;
			}else{
				currentMonth = currentMonth - 1;
			}
			
		}else{
			if(month == 12){
				currentYear = currentYear + 1; currentMonth = 1;
			}else{
				currentMonth = currentMonth + 1;
			}
		}
		// Search edits are reset to "0", not left empty, so a later gosearchlog can parse them as
		// numbers. The filter fields are cleared so the new month is shown unfiltered.
		searchTitleEdit.setText("");			searchDistanceEdit.setText("0");					searchAvgSpeedEdit.setText("0");				searchElevationEdit.setText("0");
		searchTitle = "";										searchAvgSpeed = 0;												searchDistance=0;												searchBike = 0;searchElevation=0;
		// Page 0 makes queryLogs clear logItems, so the list holds only the new month.
		loadLogs("log",0, pageSize,currentYear,currentMonth);
	}

	/**
	 * Splits a second count into hours, minutes and seconds with integer division, stores them in
	 * the shared fields, and returns text. Minutes are not zero-padded but seconds are. 3725 gives
	 * 1, 2 and 5, shown as "1:2:05", and 125 gives "0:2:05"; Korean uses hour, minute and second
	 * words instead.
	 */
	private String formatDuration(final int secs) {
		hours = secs / 3600;
		minutes = (secs - hours * 3600) / 60;
		seconds = secs % 60;

		if (hours > 0) {
			if(language.equals("ko")){
				return String.format("%d시간 %d분 %02d초", hours, minutes, seconds);
			}else{
				return String.format("%d:%d:%02d", hours, minutes, seconds);
			}

		}else{
			if(language.equals("ko")){
				return String.format("%d분 %02d초", minutes, seconds);
			}else{
				return String.format("0:%d:%02d", minutes, seconds);
			}
		}
	}

	/**
	 * Parses the parts in the default time zone and returns epoch seconds, or -1 if parsing fails.
	 * SimpleDateFormat is lenient by default, so month 13 rolls over: year Y with month 13 becomes
	 * 1 January of year Y+1, which queryLogs relies on for December.
	 */
	private long toEpochSeconds(final int year, final int month, final int date, final int hour, final int min) {
		try {
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy.M.d.H:m", Locale.getDefault());
			return datetimeFormat.parse(year + "." + month + "." + date + "." + hour + ":" + min).getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Needs initMapView to have created mapView and tileCache first. It centers the view, sets
	 * zoom 15, opens the map file and adds a tile layer drawn with the asset render theme.
	 */
	private void loadMapFile() {
		if (!new File(mapFilePath).exists()) {
			mapLoaded = false;
		} else {
			try {
				// A latitude of exactly 0 means no stored position, so the fixed default center is
				// used.
				final LatLong myPosition = (mapLatitude == 0) ? new LatLong(37.555153, 126.9705) : new LatLong(mapLatitude, mapLongitude);
				mapView.getModel().mapViewPosition.setCenter(myPosition);
				mapView.getModel().mapViewPosition.setZoomLevel((byte) 15);
				mapDataStore = new MapFile(toFile(mapFilePath));
				tileLayer = new TileRendererLayer(tileCache, mapDataStore, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
				// createRenderTheme returns null when the theme asset cannot be read.
				tileLayer.setXmlRenderTheme(createRenderTheme());
				tileLayer.setTextScale((float) 0.9);
				mapView.getLayerManager().getLayers().add(tileLayer);
				// Set last, so any exception above leaves mapLoaded false. The empty catch keeps
				// the activity running without a map.
				mapLoaded = true;
			} catch (Exception e) {

			}
		}
	}


	/**
	 * Builds one SQL page query, maps each row into a StatRow and returns them all. For type "log"
	 * the rows are also appended to logItems, the list shown by logAdapter.
	 */
	private ArrayList queryLogs(final String type, final int columns, final String tagNo, final int page, final int pageSize, final int currentYear,final int currentMonth) {
		// The window runs from the first of this month to the first of the next, in local time:
		// a ride starting at the first instant of the month belongs to it, not to the month before.
		final long startTime = toEpochSeconds(currentYear, currentMonth, 1, 00, 00);
		// Passing currentMonth + 1 for December gives month 13, which lenient parsing turns into
		// January of the next year, so the window still ends one month later.
		final long endTime = toEpochSeconds(currentYear, currentMonth + 1, 1, 00, 00);
		final ArrayList list = new ArrayList();
		// Only a first-page load clears the list; later pages append below the rows already shown.
		if (page == 0 && type.equals("log")) {
			logItems.clear();
		}
		// Worked case: page 2 with pageSize 10 gives offset 20, so rows 21 to 30 of the ordering
		// are read.
		final int rowOffset = page * pageSize;
		String query = "select * from " + type + " where starttime>=" + startTime + " and " + "starttime<" + endTime;
		// With any filter active, the month window is replaced by a bare where clause, so the
		// search covers every month. The conditions added next complete that clause.
		if (searchTitle.length() > 0 || searchBike > 0 || searchAvgSpeed > 0 || searchElevation > 0 || searchDistance > 0) {
			query = "select * from " + type;
			query = query + " where ";
		}
		// Only the title pattern is bound through "?" placeholders. The numeric filters are
		// written into the text as numbers.
		final ArrayList<String> queryArgs = new ArrayList<String>();
		int qCnt = 0;
		// The title filter is a substring match: "%" on both sides lets LIKE find the text
		// anywhere in the title.
		if (searchTitle.length() > 0) {
			query = query + " title like ? ";
			queryArgs.add("%" + searchTitle + "%");
			qCnt = qCnt + 1;
		}
		if (searchTitle.length() > 0) {
			if (qCnt > 0) {
				query = query + " and ";
			}
			query = query + " title like ? ";
			queryArgs.add("%" + searchTitle + "%");
			qCnt = qCnt + 1;
		}
		// Each later condition is joined with "and" once qCnt shows an earlier one exists, so a
		// lone filter gets no leading "and".
		if (searchBike > 0) {
			if (qCnt > 0) {
				query = query + " and ";
			}
			query = query + " biketp = " + searchBike + " ";
			qCnt = qCnt +1;
		}
		if (searchDistance > 0) {
			if (qCnt > 0) {
				query = query + " and ";
			}
			query = query + " distance > " + searchDistance + " ";
			qCnt = qCnt +1;
		}
		if (searchAvgSpeed > 0) {
			if (qCnt > 0) {
				query = query + " and ";
			}
			query = query + " avgspd > " + searchAvgSpeed + " ";
			qCnt = qCnt +1;
		}
		if (searchElevation > 0) {
			if (qCnt > 0) {
				query = query + " and ";
			}
			query = query + " elevation > " + searchElevation + " ";
		}
		// Newest rows first by _ID. SQLite's "limit offset,count" form takes the offset first, so
		// "limit 20,10" skips 20 rows and returns up to 10.
		query = query + " order by _ID desc limit " + rowOffset + "," + pageSize;
		// The "?" placeholders are bound in order from queryArgs, so the number of entries must
		// match the number of title conditions.
		Cursor cursor = this.db.rawQuery(query, queryArgs.toArray(new String[0]));

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			StatRow row = new StatRow();
			if (type.equals("log")) {
				String biketitle ="";
				// Column 17 is the end time. A positive value means the ride finished and its
				// stored title is used, while an open log shows the "writing" text as both title
				// and bike. Column 18 picks bike name 1, 2 or 3; other values leave the bike
				// empty.
				if(cursor.getInt(17)>0){
					row.setTitle(cursor.getString(1));
					if(cursor.getInt(18)==1){ biketitle = bike1Name; }else if(cursor.getInt(18)==2){ biketitle = bike2Name;}else if(cursor.getInt(18)==3){ biketitle = bike3Name; }
				}else{
					biketitle = getString(R.string.l_writing);
					row.setTitle(getString(R.string.l_writing));
				}
				// The returned text is not used here; the call only updates the hours, minutes and
				// seconds fields.
				formatDuration(cursor.getInt(15));

				// Column 16 holds the start time in seconds; multiplying by 1000L turns it into
				// the milliseconds Date expects, using long arithmetic.
				Date currentTime = new Date(cursor.getInt(16) * 1000L);
				SimpleDateFormat sdf;
				// Korean gets a month-day-hour pattern. Otherwise dateFormatType 2 puts the day
				// first, and every other value puts the month first.
				if(language.equals("ko")){
					sdf = new SimpleDateFormat("M월d일 a h시", Locale.KOREA);
				}else{
					if (dateFormatType == 3) {
						sdf = new SimpleDateFormat("MMM d , h a", Locale.ENGLISH);
					}else if (dateFormatType == 2) {
							sdf = new SimpleDateFormat("d MMM , h a", Locale.ENGLISH);
					}else {
						sdf = new SimpleDateFormat("MMM d , h a", Locale.ENGLISH);
					}
				}

				String dateText2 = sdf.format(currentTime);
				row.setDate(dateText2);
				// Column 11 is distance and column 2 average speed, each shown with its unit text
				// from the intent.
				row.setDistance(cursor.getString(11) + " " + distanceUnitKm);
				row.setAvgSpeed(cursor.getString(2) + " " + speedUnit);
				row.setBikeTitle(biketitle);
				// Column 0 is the row id. The click and long-click handlers parse it back to an
				// int to pick the log.
				row.setId(cursor.getString(0));
				logItems.add(row);
			}
			list.add(row);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	private File toFile(String filepath)
	{
		return new File(filepath);
	}

	/**
	 * Writes every stored GPS point of one log as a GPX 1.1 track, then closes the progress dialog
	 * and shows the outcome. The file name is the start time as yyMMddHHmmss under appDir/gpx, the
	 * same name loadLogs and startGpxUpload look for.
	 */
	private void saveGpx(int logid){
		String query = "select * from log where _id="+ logid;
		Cursor cursor = this.db.rawQuery(query, null);
		cursor.moveToFirst();
		Date currentTime = new Date(cursor.getInt(16) * 1000L);
		SimpleDateFormat sdfMap = new SimpleDateFormat("yyMMddHHmmss");
		String dateText2 = sdfMap.format(currentTime);
		String gpxFilePath = appDir + "/gpx/" + dateText2 + ".gpx";
		// GPX needs UTC with a trailing Z, so this formatter gets the GMT zone, while the file
		// name above uses local time.
		SimpleDateFormat sdfGpx = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfGpx.setTimeZone(TimeZone.getTimeZone("gmt"));
		String gpxDate = sdfGpx.format(currentTime);
		cursor.close();
		// The count decides whether a file is written at all and how many 1000-row pages the loop
		// below reads.
		String query2 = "select count(_id2) from gpxlog where _id2="+ logid;
		Cursor cursor2 = this.db.rawQuery(query2, null);
		cursor2.moveToFirst();
		int dataCnt= cursor2.getInt(0);
		if(dataCnt>0){
			cursor2.close();
			String savedMessage = "파일로 저장되었습니다. \n\n"+gpxFilePath;
			// Opened with append false, so an existing file for the same start time is
			// overwritten. An IOException replaces the success message with the exception text,
			// and the writer is closed either way.
			try(FileWriter fileWriter = new FileWriter(gpxFilePath, false)){
				fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> \n");
				fileWriter.write("<gpx version=\"1.1\" creator=\"SodaejiANTPLUS\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">  \n");
				fileWriter.write(" <metadata> \n");
				fileWriter.write("     <name>SodaejiANTPLUS_" + dateText2 + "</name> \n");
				fileWriter.write("     <time>" + gpxDate + "</time> \n");
				fileWriter.write(" </metadata> \n");
				fileWriter.write(" <trk> \n");
				fileWriter.write("     <type>CYCLING_SPORT</type> \n");
				fileWriter.write("     <trkseg> \n");
				// Points are read 1000 at a time to keep each cursor small. For 2500 points the
				// offsets are 0, 1000 and 2000, and the loop stops when dataStep reaches 3000.
				int dataStep = 0, dataStepSize=1000;
				do {
					String query3 = "select * from gpxlog where _id2="+ logid+" order by _id limit "+dataStep+","+dataStepSize;
					Cursor cursor3 = this.db.rawQuery(query3, null);
					cursor3.moveToFirst();
					while(!cursor3.isAfterLast()){
						// gpxlog columns: 2 latitude, 3 longitude, 7 elevation and 8 time text,
						// each written as stored.
						fileWriter.write("      <trkpt lat=\""+cursor3.getDouble(2)+"\" lon=\""+cursor3.getDouble(3)+"\"> \n" +
								"            <ele>"+cursor3.getString(7)+"</ele> \n" +
								"          <time>"+cursor3.getString(8)+"</time>           \n");
						// The extension block is written only when the cadence (column 4) or heart
						// rate (column 5) text is non-empty. Inside it, each value is written only
						// when above -1, so -1 means no reading.
						if(cursor3.getString(4).length()>0||cursor3.getString(5).length()>0){
							fileWriter.write("          <extensions> \n          <gpxtpx:TrackPointExtension>               \n");
							if(cursor3.getInt(4)>-1){
								fileWriter.write("          <gpxtpx:cad>"+cursor3.getString(4)+"</gpxtpx:cad>               \n");
							}
							if(cursor3.getInt(5)>-1){
								fileWriter.write("        <gpxtpx:hr>"+cursor3.getString(5)+"</gpxtpx:hr>                \n");
							}
							fileWriter.write("          </gpxtpx:TrackPointExtension> \n            </extensions>      \n");
						}
						fileWriter.write("      </trkpt>  \n");
						cursor3.moveToNext();
					}
					cursor3.close();
					dataStep = dataStep+ dataStepSize;
				} while (dataStep < dataCnt );

				fileWriter.write("     </trkseg> \n");
				fileWriter.write(" </trk> \n");
				fileWriter.write("</gpx> \n");
				fileWriter.close();
			}catch(IOException e){
				savedMessage = e.getMessage();
			}
			// The dialog is cancelled on both branches. The handler tick never closes it while a
			// save is pending, so this is where a save's dialog ends.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			showToast(savedMessage);
		}else {
			cursor2.close();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			showToast("선택한 기록의 GPS 데이터가 존재하지않습니다");
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out one level: first the search panel, then details back to the list, then
		// the editor back to the tab it came from. Only on the list does it finish, and every back
		// press is consumed here.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (searchPanel.getVisibility() == View.VISIBLE) {
					searchPanel.setVisibility(View.INVISIBLE);
				} else if (tabHost.getCurrentTab() == 1) {
					tabHost.setCurrentTab(0);
				} else if (tabHost.getCurrentTab() == 2) {
					tabHost.setCurrentTab(previousTab);
				} else {
					finish();
				}
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through the swipe detector before normal dispatch, so a swipe over
		// the list or other child views still changes the month.
		swipeDetector.handleTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending tick stops the handler from rescheduling itself after the activity
		// is gone. The database is closed before the map views are released.
		handler.removeMessages(0);
		db.close();
		if (this.mapView != null) {
			mapView.destroyAll();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so values stored under st_token and st_email while this activity
		// was in the background show up on return.
		stravaToken = prefs.getString("st_token", "");
		setEmail(prefs.getString("st_email", ""));
	}
	private void setEmail(String email)
	{
		emailView.setText(email);
	}
	/**
	 * Click handler: leaves the editor for the tab that opened it.
	 */
	public void exitlogeditor(View v) {
		tabHost.setCurrentTab(previousTab);
	}
	/**
	 * Click handler: returns from the details to the list tab.
	 */
	public void exitslavelog(View v) {
		tabHost.setCurrentTab(0);
	}
	public void exitloglist(View v) {
		finish();
	}
	/**
	 * Fills the editor from one log row. Column indexes match the names written back by
	 * update_logtitle: 11 distance, 2 average speed, 12 elevation, 6 and 7 average and max heart
	 * rate, 4 and 5 average and max cadence, 25 max grade. The log id goes into the hidden tag
	 * view, which the save reads.
	 */
	final void fillEditor(int logid, String title) {
		EditText logeditorTitle = findViewById(R.id.logeditor_title);
		EditText logeditorDistance = findViewById(R.id.logeditor_distance);
		EditText logeditorAvgspd = findViewById(R.id.logeditor_avgspd);
		EditText logeditorElevation = findViewById(R.id.logeditor_elevation);
		EditText logeditorAvghr = findViewById(R.id.logeditor_avghr);
		EditText logeditorHr = findViewById(R.id.logeditor_hr);
		EditText logeditorAvgcad = findViewById(R.id.logeditor_avgcad);
		EditText logeditorCad = findViewById(R.id.logeditor_cad);
		EditText logeditorMaxgrade = findViewById(R.id.logeditor_maxgrade);
		// The optional fields are set to "0" first, then overwritten from the row below.
		logeditorAvghr.setText("0");
		logeditorHr.setText("0");
		logeditorAvgcad.setText("0");
		logeditorCad.setText("0");
		logeditorMaxgrade.setText("0");
		logeditorTitle.setHint(title);
		logeditorTitle.setText(title);
		((TextView) findViewById(R.id.logeditor_tagno)).setText(String.valueOf(logid));
		String dbquery = "select * from log  where _id=" + String.valueOf(logid) + " order by _id limit 1";
		Cursor dbCsr = this.db.rawQuery(dbquery, null);
		dbCsr.moveToFirst();
		logeditorDistance.setText(dbCsr.getString(11));
		logeditorAvgspd.setText(dbCsr.getString(2));
		logeditorElevation.setText(dbCsr.getString(12));
		logeditorAvghr.setText(dbCsr.getString(6));
		logeditorHr.setText(dbCsr.getString(7));
		logeditorAvgcad.setText(dbCsr.getString(4));
		logeditorCad.setText(dbCsr.getString(5));
		logeditorMaxgrade.setText(dbCsr.getString(25));
		dbCsr.close();

	}

	/**
	 * Saves the editor into the log row named by the hidden tag view. Each numeric field must
	 * parse as a double, and the row is chosen by the id text written in by fillEditor.
	 */
	public void update_logtitle(View view) {
		EditText logeditorTitle = (EditText)findViewById(R.id.logeditor_title);
		EditText logeditorDistance = (EditText)findViewById(R.id.logeditor_distance);
		EditText logeditorAvgspd = (EditText)findViewById(R.id.logeditor_avgspd);
		EditText logeditorElevation = (EditText)findViewById(R.id.logeditor_elevation);
		EditText logeditorAvghr = (EditText)findViewById(R.id.logeditor_avghr);
		EditText logeditorHr = (EditText)findViewById(R.id.logeditor_hr);
		EditText logeditorAvgcad = (EditText)findViewById(R.id.logeditor_avgcad);
		EditText logeditorCad = (EditText)findViewById(R.id.logeditor_cad);
		EditText logeditorMaxgrade = (EditText)findViewById(R.id.logeditor_maxgrade);
		TextView logeditorTag = (TextView)findViewById(R.id.logeditor_tagno);

		// Every field and the hidden log id are checked for content. The numbers are parsed as
		// decimals.
		if (logeditorTitle.length() > 0 && logeditorDistance.length() > 0 && logeditorAvgspd.length() > 0 && logeditorElevation.length() > 0 && logeditorTag.length() > 0
				&& logeditorAvghr.length() > 0 && logeditorHr.length() > 0 && logeditorAvgcad.length() > 0 && logeditorCad.length() > 0 && logeditorMaxgrade.length() > 0) {
			// the title is bound as an argument so quotes in it cannot break the statement
			this.db.execSQL("UPDATE log  SET title = ?,distance = "+Double.parseDouble(logeditorDistance.getText().toString())+",avgspd = "+Double.parseDouble(logeditorAvgspd.getText().toString())+",elevation = "+Double.parseDouble(logeditorElevation.getText().toString())+",avghr = "+Double.parseDouble(logeditorAvghr.getText().toString())+",maxhr = "+Double.parseDouble(logeditorHr.getText().toString())+",avgcad = "+Double.parseDouble(logeditorAvgcad.getText().toString())+",maxcad = "+Double.parseDouble(logeditorCad.getText().toString())+",maxgrade = "+Double.parseDouble(logeditorMaxgrade.getText().toString())+" where _id = " + logeditorTag.getText().toString(), new Object[] { logeditorTitle.getText().toString() });
			// Reloads page 0 of the current month so the list shows the saved values.
			loadLogs("log",0,pageSize,currentYear,currentMonth);
			showToast("수정되었습니다.");
			// A positive previousTab returns to the tab the editor was opened from; otherwise the
			// list is shown. Details opened before are filled again with the saved values.
			if(previousTab > 0){
				if(previousTab==1){
					showLogDetails(Integer.parseInt(logeditorTag.getText().toString()));
				}
				tabHost.setCurrentTab(previousTab);
			}else{
				tabHost.setCurrentTab(0);
			}
			// The title and id are cleared, so the editor holds no id until fillEditor runs again.
			logeditorTitle.setText("");
			logeditorTag.setText("");


		}else { showToast("빈칸을 채워주세요."); }
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchTitleEdit.getWindowToken(), 0);

	}
	/**
	 * Double taps from TouchHelper are received but cause no action.
	 */
	@Override
	public void onDoubleTapped() {

	}
	/**
	 * Callback from LogAdapter. It records the chosen id as selectedLogNo and opens the item menu
	 * with the adapter's row id for that position.
	 */
	@Override
	public void onLogSelected(int position, String id, String logType) {
		long itemId = logAdapter.getItemId(position); selectedLogNo  = Integer.parseInt(id);
		showItemMenu(logType, Integer.parseInt(id), itemId);
	}

	/**
	 * Clears the coordinate and waypoint lists and takes the last track and markers off the map,
	 * so a newly selected log starts from a bare map. The fields keep their old objects until
	 * drawn over.
	 */
	public void clearMapOverlays(){
		gpsLats.clear(); gpsLons.clear(); waypointLats.clear();waypointLons.clear();waypointNames.clear();

		if(slavePolyline!=null){
			mapView.getLayerManager().getLayers().remove(slavePolyline);
		}
		if(startMarker!=null){
			mapView.getLayerManager().getLayers().remove(startMarker);
		}
		if(endMarker!=null){
			mapView.getLayerManager().getLayers().remove(endMarker);
		}
	}
	/**
	 * Builds a new adapter on every call. Position 0 is a header row of column names from string
	 * resources, and laps follow numbered from 1. The list view height is then set to fit every
	 * row.
	 */
	public void showLapList(int logNo){
		final ArrayList<LapData> lapList = new ArrayList<LapData>();
		BaseAdapter lapAdapter = new LapAdapter(this, lapList);
		lapListView.setAdapter(lapAdapter);
		
		lapListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				// Position 0 is the header row, so only real laps open the map, and the position
				// equals the lap number.
				if (position > 0) {
					Log.d("*sd_Activity_slavelog", "onclick position: " + position);
					Intent toSlavelogMap = new Intent(Activity_slavelog.this, Activity_slavelog_map.class);
					toSlavelogMap.putExtra("scr_density", screenDensity);
					toSlavelogMap.putExtra("dateformat_type", dateFormatType);
					toSlavelogMap.putExtra("sodaejiFullPath", appDir);
					toSlavelogMap.putExtra("sodaejiMapPath", mapDir);
					toSlavelogMap.putExtra("mapfilepath", mapFilePath);
					toSlavelogMap.putExtra("bike1name", bike1Name);
					toSlavelogMap.putExtra("bike2name", bike2Name);
					toSlavelogMap.putExtra("bike3name", bike3Name);

					toSlavelogMap.putExtra("isexec", isExec);
					toSlavelogMap.putExtra("unittype", unitType);
					toSlavelogMap.putExtra("km_to_miles", kmToMiles);
					toSlavelogMap.putExtra("m_to_miles", mToFeet);
					toSlavelogMap.putExtra("unitspeed", speedUnit);
					toSlavelogMap.putExtra("unitdistancemeter", distanceUnitMeter);
					toSlavelogMap.putExtra("unitdistancekillometer", distanceUnitKm);
					toSlavelogMap.putExtra("MAPFILEexists", mapFileExists);
					toSlavelogMap.putExtra("selectedlogno", selectedLogNo);
					toSlavelogMap.putExtra("gpxfilename", gpxPath);
					toSlavelogMap.putExtra("lapPosition", position);
					toSlavelogMap.putExtra("lati1", position);
					toSlavelogMap.putExtra("slaveviewtype", "laps");
					// Without a map view the center falls back to 0,0 so the extras are always
					// present.
					LatLong mapCenter = mapView != null ? mapView.getModel().mapViewPosition.getCenter() : new LatLong(0, 0);
					toSlavelogMap.putExtra("map_latitude", mapCenter.getLatitude());
					toSlavelogMap.putExtra("map_longitude", mapCenter.getLongitude());
					toSlavelogMap.putExtra("slavelogtitle", position + " km");
					startActivity(toSlavelogMap);
			
				}
			}
		});

		// laplog rows are tied to their log through _id2 and kept in recording order by _id.
		String dbquery = "select * from laplog where _id2="+logNo;
		dbquery = dbquery + " order by _id";
		Cursor dbCsr = this.db.rawQuery(dbquery, null);
		dbCsr.moveToFirst();

		final LapData lapNameRow = new LapData();
		lapNameRow.setLap(getString(R.string.sl_laps));
		lapNameRow.setPace(getString(R.string.sl_pace));
		lapNameRow.setSpeed(getString(R.string.sl_speed));
		lapNameRow.setCadence(getString(R.string.sl_cad));
		lapNameRow.setHeartRate(getString(R.string.sl_hr));
		lapNameRow.setGearRatio(getString(R.string.sl_gearratio));
		lapNameRow.setAltitude(getString(R.string.sl_alt));
		lapNameRow.setGrade(getString(R.string.sl_grade));

		lapList.add(lapNameRow);
		int cnt=1;
		while (!dbCsr.isAfterLast()) {
			// laplog columns: 7 gear ratio shown to one decimal, 8 pace text, 2 speed, 3 cadence,
			// 4 heart rate, 5 altitude, and 9 grade truncated to a whole percent.
			String gearRatioText = String.format("%.1f", dbCsr.getDouble(7));
			final LapData lapItem = new LapData();
			lapItem.setLap(cnt+" "+distanceUnitKm);
			lapItem.setPace(dbCsr.getString(8));
			lapItem.setSpeed("" + dbCsr.getDouble(2));
			lapItem.setCadence(String.valueOf(dbCsr.getInt(3)));
			lapItem.setHeartRate(""+dbCsr.getInt(4));
			lapItem.setGearRatio(gearRatioText);
			lapItem.setAltitude(""+dbCsr.getInt(5));
			lapItem.setGrade((int)dbCsr.getDouble(9)+"%");
			lapList.add(lapItem);
			cnt++;
			dbCsr.moveToNext();
		}
		dbCsr.close();
		
		lapAdapter.notifyDataSetChanged();
		ViewGroup.LayoutParams params = lapListView.getLayoutParams();
		// Each row is given 27 density-scaled pixels. At density 2 with 5 laps, 6 rows including
		// the header make 6 × 54 = 324 pixels.
		final double listRowHeight = 27 * screenDensity;
		params.height = (int) ((lapList.size()) * listRowHeight);
		lapListView.setLayoutParams(params);
		lapListView.requestLayout();
	}
	/**
	 * Opens the map activity with the same settings as a lap click, view type "cad" and the level
	 * as the data number. The only caller in this class passes 1.
	 */
	private void openCadenceMap(int level){
		Log.d("*sd_Activity_slavelog", "onclick position: " + level);
		Intent toSlavelogMap = new Intent(Activity_slavelog.this, Activity_slavelog_map.class);
		toSlavelogMap.putExtra("scr_density", screenDensity);
		toSlavelogMap.putExtra("dateformat_type", dateFormatType);
		toSlavelogMap.putExtra("sodaejiFullPath", appDir);
		toSlavelogMap.putExtra("sodaejiMapPath", mapDir);
		toSlavelogMap.putExtra("mapfilepath", mapFilePath);
		toSlavelogMap.putExtra("isexec", isExec);
		toSlavelogMap.putExtra("unittype", unitType);
		toSlavelogMap.putExtra("km_to_miles", kmToMiles);
		toSlavelogMap.putExtra("m_to_miles", mToFeet);
		toSlavelogMap.putExtra("unitspeed", speedUnit);
		toSlavelogMap.putExtra("unitdistancemeter", distanceUnitMeter);
		toSlavelogMap.putExtra("unitdistancekillometer", distanceUnitKm);
		toSlavelogMap.putExtra("MAPFILEexists", mapFileExists);
		toSlavelogMap.putExtra("selectedlogno", selectedLogNo);
		toSlavelogMap.putExtra("gpxfilename", gpxPath);
		toSlavelogMap.putExtra("lapPosition", level);
		toSlavelogMap.putExtra("lati1", level);
		toSlavelogMap.putExtra("slaveviewtype", "cad");
		toSlavelogMap.putExtra("slavedatano", level);
		LatLong mapCenter = mapView != null ? mapView.getModel().mapViewPosition.getCenter() : new LatLong(0, 0);
		toSlavelogMap.putExtra("map_latitude", mapCenter.getLatitude());
		toSlavelogMap.putExtra("map_longitude", mapCenter.getLongitude());
		toSlavelogMap.putExtra("slavelogtitle", "Cadence");
		startActivity(toSlavelogMap);
	}
	public void slaveCAD1click(View v){
		openCadenceMap(1);
	}
	/**
	 * Same map launch as openCadenceMap but with view type "hr", and titled "HR zone" plus the
	 * level. The seven click handlers below pass levels 1 to 7.
	 */
	private void openHrMap(int level){
		Log.d("*sd_Activity_slavelog", "onclick position: " + level);
		Intent toSlavelogMap = new Intent(Activity_slavelog.this, Activity_slavelog_map.class);
		toSlavelogMap.putExtra("scr_density", screenDensity);
		toSlavelogMap.putExtra("dateformat_type", dateFormatType);
		toSlavelogMap.putExtra("sodaejiFullPath", appDir);
		toSlavelogMap.putExtra("sodaejiMapPath", mapDir);
		toSlavelogMap.putExtra("mapfilepath", mapFilePath);
		toSlavelogMap.putExtra("isexec", isExec);
		toSlavelogMap.putExtra("unittype", unitType);
		toSlavelogMap.putExtra("km_to_miles", kmToMiles);
		toSlavelogMap.putExtra("m_to_miles", mToFeet);
		toSlavelogMap.putExtra("unitspeed", speedUnit);
		toSlavelogMap.putExtra("unitdistancemeter", distanceUnitMeter);
		toSlavelogMap.putExtra("unitdistancekillometer", distanceUnitKm);
		toSlavelogMap.putExtra("MAPFILEexists", mapFileExists);
		toSlavelogMap.putExtra("selectedlogno", selectedLogNo);
		toSlavelogMap.putExtra("gpxfilename", gpxPath);
		toSlavelogMap.putExtra("lapPosition", level);
		toSlavelogMap.putExtra("lati1", level);
		toSlavelogMap.putExtra("slaveviewtype", "hr");
		toSlavelogMap.putExtra("slavedatano", level);
		LatLong mapCenter = mapView != null ? mapView.getModel().mapViewPosition.getCenter() : new LatLong(0, 0);
		toSlavelogMap.putExtra("map_latitude", mapCenter.getLatitude());
		toSlavelogMap.putExtra("map_longitude", mapCenter.getLongitude());
		toSlavelogMap.putExtra("slavelogtitle", "HR zone "+level);
		startActivity(toSlavelogMap);
	}
	public void slaveHR1click(View v){
		openHrMap(1);
	}
	public void slaveHR2click(View v){
		openHrMap(2);
	}
	public void slaveHR3click(View v){
		openHrMap(3);
	}
	public void slaveHR4click(View v){
		openHrMap(4);
	}
	public void slaveHR5click(View v){
		openHrMap(5);
	}
	public void slaveHR6click(View v){
		openHrMap(6);
	}
	public void slaveHR7click(View v){
		openHrMap(7);
	}
	/**
	 * Hides the search panel, resets every filter and checks the all-bikes button, then reloads
	 * the current month unfiltered.
	 */
	public void closesearchdialog(View view) {
		searchPanel.setVisibility(View.INVISIBLE);
		searchTitleEdit.setText("");			searchDistanceEdit.setText("0");					searchAvgSpeedEdit.setText("0");				searchElevationEdit.setText("0");
		searchTitle = "";										searchAvgSpeed = 0;												searchDistance=0;												searchBike = 0;searchElevation=0;
		((RadioButton) findViewById(R.id.radioButton1)).setChecked(true);
		loadLogs("log",0,pageSize,currentYear,currentMonth);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchTitleEdit.getWindowToken(), 0);


	}
	/**
	 * Reads the filters from the panel. The numeric edits are parsed as doubles, and the radio
	 * checks run in order, so the last checked button sets searchBike. Page 0 is then reloaded;
	 * with any filter active, queryLogs searches all months.
	 */
	public void gosearchlog(View view) {
		searchTitle = searchTitleEdit.getText().toString();
		searchAvgSpeed = Double.parseDouble(searchAvgSpeedEdit.getText().toString());
		searchDistance = Double.parseDouble(searchDistanceEdit.getText().toString());
		searchElevation = Double.parseDouble(searchElevationEdit.getText().toString());
		RadioButton bikeAllButton = (RadioButton) findViewById(R.id.radioButton1);
		RadioButton bike1Button = (RadioButton) findViewById(R.id.radioButton2);
		RadioButton bike2Button = (RadioButton) findViewById(R.id.radioButton3);
		if (bikeAllButton.isChecked()) {
			searchBike = 0;
		}
		if (bike1Button.isChecked()) {
			searchBike = 1;
		}
		if (bike2Button.isChecked()) {
			searchBike = 2;
		}
		loadLogs("log",0,pageSize,currentYear,currentMonth);
		searchPanel.setVisibility(View.INVISIBLE);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchTitleEdit.getWindowToken(), 0);
	}
	/**
	 * Only shows the panel and sets the hint; the filters take effect in gosearchlog.
	 */
	public void opensearchdialog(View v) {
		searchPanel.setVisibility(View.VISIBLE);
		searchTitleEdit.setHint("검색어를 입력하세요");

	}
	/**
	 * Must run before loadMapFile, which needs mapView and tileCache. The graphic factory has to
	 * exist before any mapsforge bitmap or view is created.
	 */
	protected void initMapView(){
		AndroidGraphicFactory.createInstance(this.getApplication());
		final RelativeLayout mainView = (RelativeLayout)findViewById(R.id.mainView);
		mapView = new MapView(this);
		mainView.addView(mapView);
		mapView.setClickable(false);
		mapView.getMapScaleBar().setVisible(true);
		// Zoom is limited to levels 8 to 19, and the built-in zoom buttons are turned off.
		mapView.getMapZoomControls().setZoomLevelMin((byte) 8);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 19);
		mapView.getModel().displayModel.setMaxTextWidthFactor(Float.valueOf("0.3"));
		mapView.setBuiltInZoomControls(false);
		AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);

		MapFile.wayFilterEnabled = false;
		MapFile.wayFilterDistance = 20;
		MapWorkerPool.DEBUG_TIMING = false;

		// The tile cache is sized from the display's tile size and overdraw factor. The final
		// false means a non-persistent cache.
		tileCache = AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(), 1f,	mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
	}
	/**
	 * Runs on the worker thread started by the row click. It parses track points into gpsLats and
	 * gpsLons, thinned by logDistance, collects name lines, then draws when enough points were
	 * read.
	 */
	public void loadGpx(String path){
		gpsLats.clear();
		gpsLons.clear();
		waypointLats.clear();
		waypointLons.clear();
		waypointNames.clear();

		FileInputStream instream;
		int trkptCnt=0,trkptStep=0;
		try {
			instream = new FileInputStream(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));			String line;
			while ((line = br.readLine()) != null) {
				if(line.contains("<trkpt")){
					if(trkptStep<2){
						// Worked case: for a line holding lat="10.5" lon="20.25" the text from
						// lat= to '>' becomes ,10.5 ,20.25 after the replacements. Splitting on
						// commas gives an empty first part, then "10.5 " and "20.25";
						// Float.valueOf ignores the trailing space.
						int latIndex = line.indexOf("lat=");
						int tagEndIndex = line.indexOf(">");
						if (tagEndIndex > latIndex) {
							String[] loc = line.substring(latIndex, tagEndIndex).replaceAll("<", "").replaceAll(">", "").replaceAll("trkpt", "").replaceAll("/", "").replaceAll("lat=", ",").replaceAll("lon=", ",").replaceAll("\"", "").split(",");
							// Coordinates never reach 1000 in magnitude, so the grouping flag in
							// "%,.8f" adds no separators, and Locale.US keeps the decimal point,
							// so drawSlaveTrack can parse the text back.
							gpsLats.add(String.format(Locale.US, "%,.8f", Float.valueOf(loc[1])));
							gpsLons.add(String.format(Locale.US, "%,.8f", Float.valueOf(loc[2])));
						}
						// With logDistance of 2 or less trkptStep stays 0, so every point of a
						// short ride is kept.
						if(logDistance>2){
							trkptStep = trkptStep + 1;
						}
					}else{
						// in the first 100 points every third is skipped; after that 2 are kept, then 40, 60
						// (over 50) or 80 (over 100) are skipped
						if(trkptStep>(logDistance<2?0:logDistance>100?80:logDistance>50?60:40) || trkptCnt<100){
							trkptStep = 0;
						}else{
							trkptStep = trkptStep + 1;
						}
						
					}
					
					// Counts every track point, kept or skipped, so the 100-point threshold above
					// refers to points read from the file.
					trkptCnt = trkptCnt + 1;

				}
				// Any line holding a name tag is added, including the metadata name that saveGpx
				// writes. The opening and closing tags must be on the same line.
				if(line.contains("<name>")){
					String waypointName = line.substring(line.indexOf("<name>"),line.indexOf("</name>")).replaceAll("<name>","").replaceAll("</name>","");
					waypointNames.add(waypointName);
				}
			}
			// An IOException is swallowed, so whatever was read before the error is still used
			// below.
			br.close();
		} catch (IOException e) {

		}
		Log.d("*sd_Activity_slavelog", " listgpxload gpslatarray.size():" + gpsLats.size());
		Log.d("*sd_Activity_slavelog", " listgpxload gpslonarray.size():" + gpsLons.size());
		Log.d("*sd_Activity_slavelog", " listgpxload MAPFILEexistsSlavelog:" + mapFileExists);
		// Drawing needs more than 10 points, equal list sizes and a map file; otherwise the state
		// becomes 99 and nothing is drawn.
		if (gpsLats.size() > 10 && gpsLats .size() == gpsLons .size() && mapFileExists) {
			gpxLoadState = 1;
			this.drawSlaveTrack(gpsLats, gpsLons);
		}else{
			gpxLoadState = 99;
		}
		Log.d("*sd_Activity_slavelog", " listgpxload gpxloadstate:" + gpxLoadState);

	}
	/**
	 * Fits the view to the bounds that drawSlaveTrack collected, places start and end markers at
	 * the first and last entries, and adds a numbered marker per waypoint. The fit is skipped
	 * while the view has no size yet.
	 */
	public void drawWaypoints(List<String> mapSlatarray, List<String> mapSlonarray) {
		Log.d("*sd_Activity_slavelog", " addmappolyline2 run :" + mapSlatarray.size());
		final BoundingBox boundingBox = new BoundingBox(this.minLat, this.minLon, this.maxLat, this.maxLon);
		final Dimension mapViewDimension = mapView.getModel().mapViewDimension.getDimension();
		if (mapViewDimension != null) {
			final MapPosition mapPosition = new MapPosition(boundingBox.getCenterPoint(), LatLongUtils.zoomForBounds(mapViewDimension, boundingBox, mapView.getModel().displayModel.getTileSize()));
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		}
		// Bounds are reset right after use so the next track's minimum and maximum start from the
		// sentinels.
		minLat = 4000; maxLat = -4000; minLon = 4000;maxLon = -4000;
		int imageId = R.drawable.custom_marker_start;
		Bitmap startBitmap;
		{
			Drawable drawable = null;
			// ContextCompat is used from Lollipop on, and the older Resources call below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = ContextCompat.getDrawable(this, imageId);
			} else {
				drawable = getResources().getDrawable(imageId);
			}
			startBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		}
		// The vertical offset of minus half the bitmap height puts the bottom edge of the icon on
		// the point.
		startMarker  = new Marker(mapView.getModel().mapViewPosition.getCenter(), startBitmap, 0, -startBitmap.getHeight() / 2);
		mapView.getLayerManager().getLayers().add(startMarker);
		startMarker.setLatLong(new LatLong(Double.parseDouble(mapSlatarray.get(0)), Double.parseDouble(mapSlonarray.get(0))));

		Bitmap endBitmap;
		{
			imageId = R.drawable.custom_marker_end;
			Drawable drawable = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = ContextCompat.getDrawable(this, imageId);
			} else {
				drawable = getResources().getDrawable(imageId);
			}
			endBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		}
		endMarker  = new Marker(mapView.getModel().mapViewPosition.getCenter(), endBitmap, 0, -endBitmap.getHeight() / 2);
		mapView.getLayerManager().getLayers().add(endMarker);
		endMarker.setLatLong(new LatLong(Double.parseDouble(mapSlatarray.get(mapSlatarray.size() - 1)), Double.parseDouble(mapSlonarray.get(mapSlonarray.size() - 1))));

		// MarkerData.markers is static and shared, so it is cleared before being rebuilt from this
		// log's waypoints, labelled 1, 2, 3 and so on.
		MarkerData.markers.clear();

		if ( waypointLats.size() > 0) {
			for(int i=0;i<waypointLats.size(); i++) {
				MarkerData.markers.add(new MarkerData.MarkerItem(String.valueOf(i + 1), waypointNames.get(i), new LatLong(Double.parseDouble(waypointLats.get(i)), Double.parseDouble(waypointLons.get(i))), waypointNames.get(i)));
			}
		}

		for (MarkerData.MarkerItem markerData : MarkerData.markers) {
			imageId = R.drawable.wpt;
			TextView labelView = new TextView(this);
			Drawable drawable = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = ContextCompat.getDrawable(this, imageId);
			} else {
				drawable = getResources().getDrawable(imageId);
			}
			MapUtils.setBackground(labelView, drawable);
			labelView.setGravity(Gravity.CENTER);
			labelView.setMaxEms(2);
			labelView.setTextSize(10.0f);
			labelView.setTextColor(android.graphics.Color.BLACK);
			labelView.setText(markerData.label);
			markerBitmap = MapUtils.viewToBitmap(this, labelView);
			// mapsforge bitmaps are reference counted. The extra count keeps this bitmap alive
			// while the marker draws it, and the field keeps only the last one made.
			markerBitmap.incrementRefCount();
			mapView.getLayerManager().getLayers().add(new Marker(markerData.latLong, markerBitmap, 0, -markerBitmap.getHeight() / 2));
		}
		gpxLoadState=4;
	}
	/**
	 * Builds a blue polyline from the coordinate text while widening the bounds fields, adds it to
	 * the map, then calls drawWaypoints. The loop starts at the second point; the first point is
	 * used only as the start marker position.
	 */
	public void drawSlaveTrack(List<String> mapSlatarray, List<String> mapSlonarray) {
		Log.d("*sd_Activity_slavelog", " addmappolylineSlavelog run :" + mapSlatarray.size());
		// Stroke width scales with screen density: density 1.5 gives 5 × 1.5 = 7.5, rounded to 8
		// pixels.
		final Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLUE), (int)Math.round(5*screenDensity), Style.STROKE);
		 slavePolyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		
		final List<LatLong> geoPoints = slavePolyline.getLatLongs();
		for (int i = 1; i < mapSlatarray.size(); ++i) {
			if(minLat > Double.parseDouble(mapSlatarray.get(i))){minLat = Double.parseDouble(mapSlatarray.get(i));}
			if(minLon > Double.parseDouble(mapSlonarray.get(i))){minLon = Double.parseDouble(mapSlonarray.get(i));}
			if(maxLat < Double.parseDouble(mapSlatarray.get(i))){maxLat = Double.parseDouble(mapSlatarray.get(i));}
			if(maxLon < Double.parseDouble(mapSlonarray.get(i))){maxLon = Double.parseDouble(mapSlonarray.get(i));}
			if( mapSlatarray.get(i).length()>0 &&  mapSlonarray.get(i).length()>0){ geoPoints.add(new LatLong(Double.parseDouble(mapSlatarray.get(i)), Double.parseDouble(mapSlonarray.get(i)))); }
		}

		// Added before drawWaypoints adds its markers, so the markers sit above the line in the
		// layer order.
		mapView.getLayerManager().getLayers().add(slavePolyline);
		gpxLoadState = 3;
		this.drawWaypoints(gpsLats,gpsLons);
	}

	/**
	 * Click handler that passes a fixed file name to uploadGpxFile.
	 */
	public void uploadgpxbtn(View view) {

		this.uploadGpxFile( "170501064306.gpx");
	}
	/**
	 * Runs StravaUploader with the stored token first and the file name second as its arguments.
	 */
	public void uploadGpxFile(String fileName) {
		Log.d("*sd_Activity_slavelog", "Strava uploadGpx(): "+fileName);
		StravaUploader client = new StravaUploader(this);
		client.execute(new String[] { stravaToken, fileName });
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * Keeps the style menu and returns the categories of the "standard2" layer merged with those
	 * of its overlays. If that layer is missing, null is returned.
	 */
	@Override
	public Set<String> getCategories(final XmlRenderThemeStyleMenu renderThemeStyleMenu) {
		this.renderThemeMenu = renderThemeStyleMenu;
		final XmlRenderThemeStyleLayer baseLayer = renderThemeStyleMenu.getLayer("standard2");
		if (baseLayer == null) {
			return null;
		} else {

			final Set<String> categories = baseLayer.getCategories();
			for (final XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
				categories.addAll(overlay.getCategories());
			}
			return categories;
		}
	}
	protected String getRenderThemePrefix() {
		return "";
	}
	/**
	 * Path of the theme file inside the app assets; the prefix above is empty, so the path is used
	 * as is.
	 */
	protected String getRenderThemePath() {
		return "renderthemes/rendertheme-v4.xml";
	}

	/**
	 * An unreadable theme gives null, which loadMapFile passes straight to the tile layer.
	 */
	protected XmlRenderTheme createRenderTheme() {
		try {
			return new AssetsRenderTheme(this, getRenderThemePrefix(), getRenderThemePath(), this);
		} catch (IOException e) {
			return null;
		}
	}
	/**
	 * Left arrow: direction 1 moves one month back.
	 */
	public void arrowSelect1(View v) {
		navigateMonth(currentYear, currentMonth, 1);
	}

	/**
	 * Right arrow: direction 2 moves one month forward.
	 */
	public void arrowSelect2(View v) {
		navigateMonth(currentYear, currentMonth, 2);
	}

	/**
	 * Swipe codes 3 and 4 come from TouchHelper: 3 moves a month forward and 4 a month back.
	 * Swipes change the month only while the list tab is shown.
	 */
	@Override
	public void onSwipe(int direction) {
		switch (direction){
			case 3:
				if(tabHost.getCurrentTab()==0){
					navigateMonth(currentYear, currentMonth, 2);
				}
				break;
			case 4:
				if(tabHost.getCurrentTab()==0) {
					navigateMonth(currentYear, currentMonth, 1);
				}
				break;
		}
	}
	/**
	 * Runs the statement as given, with no arguments bound.
	 */
	public void execSql(String sql) {
		this.db.execSQL(sql);
	}
public void showToast(String messageText) {
	Toast.makeText(this, messageText, Toast.LENGTH_SHORT).show();
}
/**
 * Fills the detail tab for one log from the log row and its slavelog row of zone totals. An id of
 * 0 or less changes nothing. It also sets logStartTime and logDistance, which the row click and
 * loadGpx read afterwards.
 */
public void showLogDetails(int _id) {
	if (_id > 0) {
		TextView spanTimeView = (TextView)this.findViewById(R.id.sl_ridetime2);
		TextView spanAvgSpeedView = (TextView)this.findViewById(R.id.sl_avgspd2);
		String dbquery = "select * from log where _id="+_id;
		Cursor dbCsr = this.db.rawQuery(dbquery, null);
		if (dbCsr.getCount() > 0) {
			dbCsr.moveToFirst();
			// Must be set before the row click builds the GPX path, which is why the click calls
			// this method first.
			logStartTime = dbCsr.getInt(16);
			slavelogTag.setText(dbCsr.getString(0));
			slavelogTitle.setText(dbCsr.getString(1));
			distanceView.setText(dbCsr.getString(11) + " "+distanceUnitKm);
			logDistance = dbCsr.getDouble(11);
			pedalingDistanceView.setText(dbCsr.getString(22) + " "+distanceUnitKm);
			pedalingRevView.setText(dbCsr.getString(20));
			wheelRevView.setText(dbCsr.getString(19));
			// Columns 19 and 20 are wheel and pedal revolutions. Their ratio is the gear ratio, so
			// 300 wheel turns over 120 crank turns gives 2.5. When either is 0 the previous text
			// stays.
			double wheelRevs = dbCsr.getDouble(19); double pedalRevs = dbCsr.getDouble(20);
			if(wheelRevs>0&&pedalRevs>0){
				TextView gearRatio = (TextView) findViewById(R.id.sl_gearratio);
				gearRatio.setText(String.format("%.1f", wheelRevs/pedalRevs));
			}

			avgSpeedView.setText(dbCsr.getString(2) + " "+speedUnit);
			maxSpeedView.setText(dbCsr.getString(3)+ " "+speedUnit);
			maxAltView.setText(dbCsr.getString(13)+ " "+distanceUnitMeter);
			// Minimum altitudes of 10000 or more are shown as "--", as no real reading.
			if(dbCsr.getInt(14)<10000){ minAltView.setText(dbCsr.getString(14)+ " "+distanceUnitMeter); }else{ minAltView.setText("-- "+distanceUnitMeter); }
			elevationView.setText(dbCsr.getString(12)+ " "+distanceUnitMeter);
			descentView.setText(dbCsr.getString(26)+ " "+distanceUnitMeter);
			// Column 15 is ride time in seconds and column 21 pedalling time. Both use the same
			// hour, minute, second text.
			String rideTime = this.formatDuration(dbCsr.getInt(15));
			rideTimeView.setText(rideTime);
			pedalingTimeView.setText(this.formatDuration(dbCsr.getInt(21)));
			avgCadView.setText(dbCsr.getString(4) + " rpm");
			maxCadView.setText(dbCsr.getString(5) + " rpm");
			avgHrView.setText(dbCsr.getString(6) + " bpm");
			maxHrView.setText(dbCsr.getString(7) + " bpm");
			calorieView.setText(dbCsr.getString(8) + " kcal");
			minGrade.setText(dbCsr.getString(24) + " %");
			maxGrade.setText(dbCsr.getString(25) + " %");
			
			grade5DistanceView.setText(String.format("%.2f",dbCsr.getFloat(28)) + " "+distanceUnitKm);
			grade5AvgSpeed.setText(String.format("%.1f",dbCsr.getFloat(29)) + " "+speedUnit);
			grade5AvgCadence.setText(dbCsr.getString(34) + " rpm");
			grade5AvgHr.setText(dbCsr.getString(37) + " bpm");
			grade10DistanceView.setText(String.format("%.2f",dbCsr.getFloat(30)) + " "+distanceUnitKm);
			grade10AvgSpeed.setText(String.format("%.1f",dbCsr.getFloat(31)) + " "+speedUnit);
			grade10AvgCadence.setText(dbCsr.getString(35) + " rpm");
			grade10AvgHr.setText(dbCsr.getString(38) + " bpm");
			grade15DistanceView.setText(String.format("%.2f",dbCsr.getFloat(32)) + " "+distanceUnitKm);
			grade15AvgSpeed.setText(String.format("%.1f",dbCsr.getFloat(33)) + " "+speedUnit);
			grade15AvgCadence.setText(dbCsr.getString(36) + " rpm");
			grade15AvgHr.setText(dbCsr.getString(39) + " bpm");
			grade3DistView.setText(String.format("%.2f",dbCsr.getFloat(40)) + " "+distanceUnitKm);
			grade3AvgSpeed.setText(String.format("%.1f",dbCsr.getFloat(41)) + " "+speedUnit);
			grade3AvgCadence.setText(dbCsr.getString(42) + " rpm");
			grade3AvgHr.setText(dbCsr.getString(43) + " bpm");
			TextView paceView = (TextView)this.findViewById(R.id.sl_pace);
			// Pace is ride seconds per unit of distance: 3600 seconds over 30 km is 120, shown as
			// "0:2:00 / km".
			String pace =formatDuration((int)Math.round(dbCsr.getInt(15)/dbCsr.getDouble(11)));
			paceView.setText(pace+" / "+distanceUnitKm);
			Date startDate = new Date(dbCsr.getInt(16) * 1000L);
			// Default-locale formats chosen by dateFormatType: 3 year first, 1 month first with
			// AM/PM last, anything else day first.
			SimpleDateFormat sdf = (dateFormatType == 3)?new SimpleDateFormat("yyyy.M.d a h:mm:ss") :(dateFormatType == 1)?new SimpleDateFormat("M/d/yyyy h:mm:ss a"):new SimpleDateFormat("d/M/yyyy h:mm:ss a");
			startTimeView.setText(sdf.format(startDate));
			// An end time of 0 means the log is still being written, so the "writing" text is
			// shown instead.
			if (dbCsr.getInt(17) > 0) {
				Date endDate = new Date(dbCsr.getInt(17) * 1000L);
				SimpleDateFormat sdf2 = (dateFormatType == 3)?new SimpleDateFormat("yyyy.M.d a h:mm:ss") :(dateFormatType == 1)?new SimpleDateFormat("M/d/yyyy h:mm:ss a"):new SimpleDateFormat("d/M/yyyy h:mm:ss a");
				endTimeView.setText(sdf2.format(endDate));

			}else  {
				endTimeView.setText(getString(R.string.l_writing));
			}
			// The span is end minus start in wall-clock seconds, which can differ from the ride
			// time in column 15.
			rideTime = this.formatDuration(dbCsr.getInt(17)- dbCsr.getInt(16));
			spanTimeView.setText(rideTime);
			// Kilometres × 1000 divided by (seconds / 3.6) gives km/h: 30 km over 7200 seconds is
			// 30000 / 2000 = 15.0. Locale.US keeps a dot, so the text parses back with
			// parseDouble.
			String avgSpeed = String.format(Locale.US, "%.1f", dbCsr.getDouble(11)*1000.0/((dbCsr.getInt(17)-dbCsr.getInt(16))/3.6));
			spanAvgSpeedView.setText(String.valueOf(Double.parseDouble(avgSpeed))+" "+ speedUnit);

		}
		dbCsr.close();
		
		ProgressBar bar0=(ProgressBar)findViewById(R.id.progressBar0);
		ProgressBar bar1=(ProgressBar)findViewById(R.id.progressBar1);
		ProgressBar bar2=(ProgressBar)findViewById(R.id.progressBar2);
		ProgressBar bar3=(ProgressBar)findViewById(R.id.progressBar3);
		ProgressBar bar4=(ProgressBar)findViewById(R.id.progressBar4);
		ProgressBar bar5=(ProgressBar)findViewById(R.id.progressBar5);
		ProgressBar bar6=(ProgressBar)findViewById(R.id.progressBar6);
		
		ProgressBar bar60=(ProgressBar)findViewById(R.id.progressBar60);
		ProgressBar bar70=(ProgressBar)findViewById(R.id.progressBar70);
		ProgressBar bar80=(ProgressBar)findViewById(R.id.progressBar80);
		ProgressBar bar90=(ProgressBar)findViewById(R.id.progressBar90);
		ProgressBar bar100=(ProgressBar)findViewById(R.id.progressBar100);
		ProgressBar bar110=(ProgressBar)findViewById(R.id.progressBar110);
		ProgressBar bar120=(ProgressBar)findViewById(R.id.progressBar120);
		ProgressBar bar130=(ProgressBar)findViewById(R.id.progressBar130);
		ProgressBar bar140=(ProgressBar)findViewById(R.id.progressBar140);
		ProgressBar bar150=(ProgressBar)findViewById(R.id.progressBar150);
	
		TextView hr1txt=(TextView)findViewById(R.id.sl_hrzone0);
		TextView hr2txt=(TextView)findViewById(R.id.sl_hrzone1);
		TextView hr3txt=(TextView)findViewById(R.id.sl_hrzone2);
		TextView hr4txt=(TextView)findViewById(R.id.sl_hrzone3);
		TextView hr5txt=(TextView)findViewById(R.id.sl_hrzone4);
		TextView hr6txt=(TextView)findViewById(R.id.sl_hrzone5);
		TextView hr7txt=(TextView)findViewById(R.id.sl_hrzone6);

		TextView cad1txt=(TextView)findViewById(R.id.sl_cad60);
		TextView cad2txt=(TextView)findViewById(R.id.sl_cad70);
		TextView cad3txt=(TextView)findViewById(R.id.sl_cad80);
		TextView cad4txt=(TextView)findViewById(R.id.sl_cad90);
		TextView cad5txt=(TextView)findViewById(R.id.sl_cad100);
		TextView cad6txt=(TextView)findViewById(R.id.sl_cad110);
		TextView cad7txt=(TextView)findViewById(R.id.sl_cad120);
		TextView cad8txt=(TextView)findViewById(R.id.sl_cad130);
		TextView cad9txt=(TextView)findViewById(R.id.sl_cad140);
		TextView cad10txt=(TextView)findViewById(R.id.sl_cad150);

		String slavelogdb = "select * from slavelog where _id2="+_id;
		Cursor slavelogCsr = this.db.rawQuery(slavelogdb, null);
		if (slavelogCsr.getCount() > 0) {
			slavelogCsr.moveToFirst();
			// Columns 2 to 7 and 18 hold seven heart-rate zone totals. Dividing their sum by 100
			// makes each total divided by it a percentage: totals 30, 50, 20 and four zeros give
			// 30, 50 and 20 percent.
			double tHr = 	slavelogCsr.getDouble(2)+slavelogCsr.getDouble(3)+slavelogCsr.getDouble(4)+slavelogCsr.getDouble(5)+slavelogCsr.getDouble(6)+slavelogCsr.getDouble(7)+slavelogCsr.getDouble(18);
			tHr = tHr/100;

			double hr1 = slavelogCsr.getDouble(2)/tHr;
			double hr2 = slavelogCsr.getDouble(3)/tHr;
			double hr3 = slavelogCsr.getDouble(4)/tHr;
			double hr4 = slavelogCsr.getDouble(5)/tHr;
			double hr5 = slavelogCsr.getDouble(6)/tHr;
			double hr6 = slavelogCsr.getDouble(7)/tHr;
			double hr7 = slavelogCsr.getDouble(18)/tHr;

			// Bars take whole percentages, while the labels below show one decimal.
			bar0.setProgress((int)Math.round(hr1));
			bar1.setProgress((int)Math.round(hr2));
			bar2.setProgress((int)Math.round(hr3));
			bar3.setProgress((int)Math.round(hr4));
			bar4.setProgress((int)Math.round(hr5));
			bar5.setProgress((int)Math.round(hr6));
			bar6.setProgress((int)Math.round(hr7));

			hr1txt.setText(String.format("%.1f", hr1)+"%");
			hr2txt.setText(String.format("%.1f", hr2)+"%");
			hr3txt.setText(String.format("%.1f", hr3)+"%");
			hr4txt.setText(String.format("%.1f", hr4)+"%");
			hr5txt.setText(String.format("%.1f", hr5)+"%");
			hr6txt.setText(String.format("%.1f", hr6)+"%");
			hr7txt.setText(String.format("%.1f", hr7)+"%");

			// Columns 8 to 17 hold ten cadence band totals, turned into percentages the same way
			// and shown on the bars named 60 to 150.
			double tCad= slavelogCsr.getDouble(8)+slavelogCsr.getDouble(9)+slavelogCsr.getDouble(10)+slavelogCsr.getDouble(11)+slavelogCsr.getDouble(12)+slavelogCsr.getDouble(13)+slavelogCsr.getDouble(14)+slavelogCsr.getDouble(15)+slavelogCsr.getDouble(16)+slavelogCsr.getDouble(17);
			tCad = tCad / 100;
			double cad1 = slavelogCsr.getDouble(8)/tCad; double cad2 = slavelogCsr.getDouble(9)/tCad; double cad3 = slavelogCsr.getDouble(10)/tCad; double cad4 = slavelogCsr.getDouble(11)/tCad; double cad5 = slavelogCsr.getDouble(12)/tCad; double cad6 = slavelogCsr.getDouble(13)/tCad; double cad7 = slavelogCsr.getDouble(14)/tCad; double cad8 = slavelogCsr.getDouble(15)/tCad; double cad9 = slavelogCsr.getDouble(16)/tCad; double cad10 = slavelogCsr.getDouble(17)/tCad; 
			bar60.setProgress((int)Math.round(cad1));bar70.setProgress((int)Math.round(cad2));bar80.setProgress((int)Math.round(cad3));bar90.setProgress((int)Math.round(cad4));bar100.setProgress((int)Math.round(cad5));bar110.setProgress((int)Math.round(cad6));bar120.setProgress((int)Math.round(cad7));bar130.setProgress((int)Math.round(cad8));bar140.setProgress((int)Math.round(cad9));bar150.setProgress((int)Math.round(cad10));
			cad1txt.setText(String.format("%.1f", cad1)+"%");cad2txt.setText(String.format("%.1f", cad2)+"%");cad3txt.setText(String.format("%.1f", cad3)+"%");cad4txt.setText(String.format("%.1f", cad4)+"%");cad5txt.setText(String.format("%.1f", cad5)+"%");cad6txt.setText(String.format("%.1f", cad6)+"%");cad7txt.setText(String.format("%.1f", cad7)+"%");cad8txt.setText(String.format("%.1f", cad8)+"%");cad9txt.setText(String.format("%.1f", cad9)+"%");cad10txt.setText(String.format("%.1f", cad10)+"%");
		}
		slavelogCsr.close();
		
	}
}
/**
 * Lists the segments recorded for one log. segmentlog rows give the row text and segment id; a
 * lookup in the segment table then adds the title and start and end coordinates. A new adapter and
 * click handler are set on every call.
 */
public void showSegmentList(int logNo) {
	final ArrayList<String> segmentList = new ArrayList<String>();
	final ArrayList<String> segmentRowTexts = new ArrayList<String>();
	ArrayAdapter<String> segmentAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_11,segmentList);
	segmentListView.setAdapter(segmentAdapter);
	segmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// The click reads the segment lists at click time, so it sees whatever the latest call
			// stored.
			if (position > -1 && segmentTitles.size()>0) {
				Log.d("*sd_Activity_slavelog", "onclick position: " + position);
				Intent toSlavelogMap = new Intent(Activity_slavelog.this, Activity_slavelog_map.class);
				toSlavelogMap.putExtra("scr_density", screenDensity);
				toSlavelogMap.putExtra("dateformat_type", dateFormatType);
				toSlavelogMap.putExtra("sodaejiFullPath", appDir);
				toSlavelogMap.putExtra("sodaejiMapPath", mapDir);
				toSlavelogMap.putExtra("mapfilepath", mapFilePath);
				toSlavelogMap.putExtra("isexec", isExec);
				toSlavelogMap.putExtra("unittype", unitType);
				toSlavelogMap.putExtra("km_to_miles", kmToMiles);
				toSlavelogMap.putExtra("m_to_miles", mToFeet);
				toSlavelogMap.putExtra("unitspeed", speedUnit);
				toSlavelogMap.putExtra("unitdistancemeter", distanceUnitMeter);
				toSlavelogMap.putExtra("unitdistancekillometer", distanceUnitKm);
				toSlavelogMap.putExtra("MAPFILEexists", mapFileExists);
				toSlavelogMap.putExtra("selectedlogno", selectedLogNo);
				toSlavelogMap.putExtra("gpxfilename", gpxPath);
				toSlavelogMap.putExtra("lapPosition", position);
				toSlavelogMap.putExtra("lati1", position);
				Log.d("*sd_Activity_slavelog", " mapSlatarray.get(position):" + String.valueOf(segmentStartLats.get(position)));
				Log.d("*sd_Activity_slavelog", " mapSlonarray.get(position):" + String.valueOf(segmentStartLons.get(position)));
				toSlavelogMap.putExtra("slaveviewtype", "segment");
				toSlavelogMap.putExtra("slavedatano", segmentIds.get(position));
				toSlavelogMap.putExtra("sla1", segmentStartLats.get(position));
				toSlavelogMap.putExtra("slo1", segmentStartLons.get(position));
				toSlavelogMap.putExtra("ela1", segmentEndLats.get(position));
				toSlavelogMap.putExtra("elo1", segmentEndLons.get(position));
				LatLong mapCenter = mapView != null ? mapView.getModel().mapViewPosition.getCenter() : new LatLong(0, 0);
				toSlavelogMap.putExtra("map_latitude", mapCenter.getLatitude());
				toSlavelogMap.putExtra("map_longitude", mapCenter.getLongitude());
				toSlavelogMap.putExtra("slavelogtitle", segmentTitles.get(position));
				startActivity(toSlavelogMap);
			}
		}
	});
	// Cleared before refilling, so the lists match the rows of this log only.
	segmentEndLats.clear(); segmentEndLons.clear(); segmentStartLats.clear(); segmentStartLons.clear(); segmentTitles.clear();segmentIds.clear();
	// segmentlog is keyed by the log id in log_startdate, the same column deleteRow clears for a
	// log.
	String dbQuery = "select title,avgspd,avgcad,avghr,segment_id from segmentlog where log_startdate="+logNo;
	dbQuery = dbQuery + " order by _id";
	final Cursor dbCsr = this.db.rawQuery(dbQuery, null);
	dbCsr.moveToFirst();
	while (!dbCsr.isAfterLast()) {
		// Row text is title, then average speed with its unit, then cadence and heart rate as
		// whole numbers.
		String sTitle = dbCsr.getString(0)+" > " + dbCsr.getDouble(1)+speedUnit+"  -  "+dbCsr.getInt(2)+" - "+dbCsr.getInt(3);
		
		segmentRowTexts.add(sTitle);
		segmentIds.add(""+dbCsr.getInt(4));
		dbCsr.moveToNext();

	}
	dbCsr.close();
	
	if(segmentIds.size()>0){
		for (int i=0; i<segmentIds.size();i++){
			String dbQuery2 = "select * from segment where _id="+segmentIds.get(i)+" limit 1";
			final Cursor dbCsr2 = this.db.rawQuery(dbQuery2, null);
			// A segment id with no segment row adds no list entry. A found row adds the text and
			// all coordinates together, so those lists stay the same length.
			if(dbCsr2.getCount()>0){
				dbCsr2.moveToFirst();
				while (!dbCsr2.isAfterLast()) {
					segmentList.add(segmentRowTexts.get(i));
					Log.d("*sd_Activity_slavelog", "segmentRowTexts.get(i):"+segmentRowTexts.get(i));
					segmentTitles.add(dbCsr2.getString(1));
					segmentStartLats.add(dbCsr2.getDouble(2));
					segmentStartLons.add(dbCsr2.getDouble(3));
					segmentEndLats.add(dbCsr2.getDouble(4));
					segmentEndLons.add(dbCsr2.getDouble(5));
					dbCsr2.moveToNext();
				}
				dbCsr2.close();
			}
		}
	}
	
	segmentAdapter.notifyDataSetChanged();

	final ViewGroup.LayoutParams listParams = segmentListView.getLayoutParams();
	// Each row is given 21 density-scaled pixels, so 4 segments at density 2 take 168 pixels.
	listParams.height = (int) ((segmentList.size()) * (21 * screenDensity));
	segmentListView.setLayoutParams(listParams);
	segmentListView.requestLayout();

}
/**
 * Detail-tab popup: item 0 edits, 1 sets the bike, 2 deletes and 3 uploads. The log id and title
 * come from the detail views, so showLogDetails must have filled them.
 */
public void showLogPopup() {
	final AlertDialog.Builder menu = new AlertDialog.Builder(this);
	menu.setTitle("기록");
	menu.setItems(R.array.slavelogpopup, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			final int logtag = Integer.parseInt(slavelogTag.getText().toString());
			final String logtitle = slavelogTitle.getText().toString();
			if (which == 0) {
				fillEditor(logtag, logtitle);
				// The current tab is saved first so the editor's exit and save return to it.
				previousTab = tabHost.getCurrentTab();
				tabHost.setCurrentTab(2);
			}else if (which == 1) {
				previousTab = tabHost.getCurrentTab();
				showBikeSelector(logtitle, logtag);
			}else if (which == 2) {
				String dbquery = "select * from log  where _id="+String.valueOf(logtag)+" order by _id limit 1";
				Cursor dbCsr = db.rawQuery(dbquery, null);
				dbCsr.moveToFirst();
				// Only a log with an end time may be deleted; an open log gets a toast instead.
				if(dbCsr.getInt(17)!=0){
					AlertDialog.Builder endMsg = new AlertDialog.Builder(Activity_slavelog.this)
							.setIcon(android.R.drawable.ic_delete)
							.setTitle(dbCsr.getString(1))
							.setMessage(getString(R.string.st_deleteselecteditem))
							.setPositiveButton("예", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Deletes the log with its child rows, reloads page 0 and
									// returns to the list.
									deleteRow("log", logtag);
									loadLogs("log",0,pageSize,currentYear,currentMonth);
									tabHost.setCurrentTab(0);
								}
							})
							.setNegativeButton("아니오", null);
					endMsg.show();
				}else{
					showToast(getString(R.string.st_nodeletestoplogging));
				}
				dbCsr.close();
			}else if (which == 3) {
				String dbquery = "select * from log  where _id="+String.valueOf(logtag)+" order by _id limit 1";
				Cursor dbCsr = db.rawQuery(dbquery, null);
				dbCsr.moveToFirst();
				// An open log blocks uploading only while isExec is above 0.
				if(dbCsr.getInt(17)==0&&isExec>0){
					showToast(getString(R.string.st_nouploadstoplogging));
				}else{
					startGpxUpload(logtag);
				}
				dbCsr.close();
			}
		}
	});
	menu.setInverseBackgroundForced(true);
	menu.create();
	menu.show();
}

/**
 * Items 0, 1 and 2 map to bikes 1, 2 and 3 and are saved through updateLogBike.
 */
public void showBikeSelector(String title, final int _id) {

	final AlertDialog.Builder menu = new AlertDialog.Builder(this);
	menu.setTitle(title);
	menu.setItems(R.array.logpopupselectbike, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				updateLogBike(_id,1);
			} else if (which == 1) {
				updateLogBike(_id,2);
			}else if (which == 2) {
				updateLogBike(_id,3);
			}
			
		}
	});
	menu.setInverseBackgroundForced(true);
	menu.create();
	menu.show();

}
/**
 * The menu's choices are handled by ItemMenuListener, which gets this activity, the log id, the
 * title and the adapter row id.
 */
public void showItemMenu(String title, final int _id, long itemId) {
	final AlertDialog.Builder menu = new AlertDialog.Builder(this);
	menu.setTitle(title);
	menu.setItems(R.array.logpopup, new ItemMenuListener(this, _id, title, itemId));
	menu.setInverseBackgroundForced(true);
	menu.create();
	menu.show();
}

/**
 * Writes the bike number only when both the id and the bike are positive, then reloads page 0 so
 * the list shows the new bike name.
 */
public void updateLogBike(int _id, int bike) {
	if(_id>0&&bike>0){
		execSql("UPDATE log  SET biketp = "+bike+" where _id = " +_id);
		loadLogs( "log",0,pageSize,currentYear,currentMonth);

	}else{
		showToast("error-#update_logbike");
	}
}
/**
 * Rebuilds the GPX file name from the log's start time, the same way saveGpx does. Upload starts
 * only when that file exists and a token is stored.
 */
final void startGpxUpload(int logno){
	String dbQuery = "select * from log where _id="+ logno;
	Cursor dbCsr = this.db.rawQuery(dbQuery, null);
	dbCsr.moveToFirst();
	Date currentTime = new Date(dbCsr.getInt(16) * 1000L);
	dbCsr.close();
	SimpleDateFormat sdfMap = new SimpleDateFormat("yyMMddHHmmss");
	String dateText2 = sdfMap.format(currentTime);
	String gpxFilePath = appDir + "/gpx/" + dateText2 + ".gpx";
	if(new File(gpxFilePath).exists() && stravaToken.length()>0){
		progressDialog = ProgressDialog.show(this, "", "GPX File을 Upload 중입니다.", true);
		progressDialog.setCancelable(true);
		// Set before the upload starts, so the handler keeps the dialog open until uploadState
		// returns to 0.
		uploadState = 1;
		uploadGpxFile(dateText2 + ".gpx");
	}else {
		showToast("GPX File이 없거나 Strava 계정이 연결되지않아 업로드할수 없습니다.");
	}
}

/**
 * The list menu's reprocess item: shows the progress dialog and leaves the log number for the
 * handler, whose next tick writes the log's GPX file with saveGpx, which closes the dialog.
 */
final void reprocessLog(int logno){
	// Both lines run in one main-thread call, so no handler tick can see the dialog while
	// pendingLogNo is still 0 and close it early.
	progressDialog = ProgressDialog.show(this, "", getString(R.string.l_gpxsaving), true);
	pendingLogNo = logno;
}

/**
 * Click handler that records the current tab before opening the detail popup.
 */
public void slavelogpopupshow(View view) {
	previousTab = tabHost.getCurrentTab();
	showLogPopup();
}

@Override
public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.activity_slavelog);
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	final Intent i = this.getIntent();
	// Every setting comes from the launching intent. Missing numeric keys read as 0 or false, and
	// missing strings as null.
	screenDensity = i.getExtras().getDouble("scr_density");
	bike1Name = i.getExtras().getString("bike1name");
	bike2Name = i.getExtras().getString("bike2name");
	bike3Name = i.getExtras().getString("bike3name");
	appDir = i.getExtras().getString("sodaejiFullPath");
	mapDir = i.getExtras().getString("sodaejiMapPath");
	mapFilePath = i.getExtras().getString("mapfilepath");
	isExec = i.getExtras().getInt("isexec");
	unitType = i.getExtras().getInt("unittype");
	kmToMiles= i.getExtras().getDouble("km_to_miles");
	mToFeet = i.getExtras().getFloat("m_to_feet");
	dateFormatType = i.getExtras().getInt("dateformat_type");
	speedUnit = i.getExtras().getString("unitspeed");
	distanceUnitMeter = i.getExtras().getString("unitdistancemeter");
	distanceUnitKm = i.getExtras().getString("unitdistancekillometer");
	openPage = i.getExtras().getInt("openPage");
	mapFileExists = i.getExtras().getBoolean("MAPFILEexists");
	Log.d("*sd_Activity_slavelog", "MAPFILEexistsSlavelog:"+mapFileExists);
	// The swipe detector gets the screen density, so its thresholds can scale with the screen.
	swipeDetector = new TouchHelper(this, this, screenDensity);
	final TextView lapInfo = (TextView)findViewById(R.id.lap_title); lapInfo.setText("Pace / "+distanceUnitKm);

	// A missing year or month reads as 0, and the checks below replace it with the current year or
	// month.
	currentYear = i.getExtras().getInt("currentyear");
	currentMonth = i.getExtras().getInt("currentmonth");
		
	long nowTime = System.currentTimeMillis();
	Date logDate = new Date(nowTime);
	SimpleDateFormat logDateYear = new SimpleDateFormat("yyyy");
	SimpleDateFormat logDateMonth = new SimpleDateFormat("M");
	if(currentYear<1){   currentYear  = Integer.parseInt(logDateYear.format(logDate)); }
	if(currentMonth<1){  currentMonth = Integer.parseInt(logDateMonth.format(logDate)); }

	yearView = (TextView)findViewById(R.id.textView_year);
    language = Locale.getDefault().getLanguage();
	// Without a map file no map view is created, and mapView stays null.
	if(mapFileExists){
		initMapView();
		this.loadMapFile();
	}
	// A failed open is swallowed and leaves db null.
	try {
		dbPath = appDir + File.separator + dbName;
		this.db = this.openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
	} catch (SQLiteException e) {
	}
	slavelogTitle  = (TextView) findViewById(R.id.slavelogtitle);
	distanceView  = (TextView) findViewById(R.id.sl_distance);
	pedalingDistanceView  = (TextView) findViewById(R.id.sl_pedalingdistance);
	pedalingTimeView  = (TextView) findViewById(R.id.sl_pedalingtime);
	pedalingRevView  = (TextView) findViewById(R.id.sl_pedalingrevolutions);
	wheelRevView  = (TextView) findViewById(R.id.sl_wheelrevolutions);
	avgSpeedView  = (TextView) findViewById(R.id.sl_avgspd);
	maxSpeedView  = (TextView) findViewById(R.id.sl_maxspd);
	avgCadView  = (TextView) findViewById(R.id.sl_avgcad);
	maxCadView  = (TextView) findViewById(R.id.sl_maxcad);
	avgHrView  = (TextView) findViewById(R.id.sl_avghr);
	maxHrView  = (TextView) findViewById(R.id.sl_maxhr);
	maxAltView  = (TextView) findViewById(R.id.sl_maxaltitude);
	minAltView  = (TextView) findViewById(R.id.sl_minaltitude);
	rideTimeView = (TextView) this.findViewById(R.id.sl_ridetime);
	calorieView = (TextView) this.findViewById(R.id.sl_calorie);
	startTimeView = (TextView) this.findViewById(R.id.sl_starttime);
	endTimeView = (TextView) this.findViewById(R.id.sl_endtime);
	elevationView = (TextView) this.findViewById(R.id.sl_elevation);
	descentView = (TextView) this.findViewById(R.id.sl_descent);
	minGrade = (TextView) this.findViewById(R.id.sl_mingrade);
	maxGrade = (TextView) this.findViewById(R.id.sl_maxgrade);
	
	slavelogTag  = (TextView) findViewById(R.id.textView_slavelogtag);
	grade3DistView  = (TextView) findViewById(R.id.sl_grade3dist);
	grade3AvgSpeed  = (TextView) findViewById(R.id.sl_grade3avgspd);
	grade3AvgCadence  = (TextView) findViewById(R.id.sl_grade3avgcad);
	grade3AvgHr  = (TextView) findViewById(R.id.sl_grade3avghr);
	grade5DistanceView  = (TextView) findViewById(R.id.sl_grade5dist);
	grade5AvgSpeed  = (TextView) findViewById(R.id.sl_grade5avgspd);
	grade5AvgCadence  = (TextView) findViewById(R.id.sl_grade5avgcad);
	grade5AvgHr  = (TextView) findViewById(R.id.sl_grade5avghr);
	grade10DistanceView  = (TextView) findViewById(R.id.sl_grade10dist);
	grade10AvgSpeed  = (TextView) findViewById(R.id.sl_grade10avgspd);
	grade10AvgCadence  = (TextView) findViewById(R.id.sl_grade10avgcad);
	grade10AvgHr  = (TextView) findViewById(R.id.sl_grade10avghr);
	grade15DistanceView  = (TextView) findViewById(R.id.sl_grade15dist);
	grade15AvgSpeed  = (TextView) findViewById(R.id.sl_grade15avgspd);
	grade15AvgCadence  = (TextView) findViewById(R.id.sl_grade15avgcad);
	grade15AvgHr  = (TextView) findViewById(R.id.sl_grade15avghr);

	searchTitleEdit = (EditText) this.findViewById(R.id.edit_searchtitle);
	searchDistanceEdit = (EditText) this.findViewById(R.id.editText_searchdistance);
	searchAvgSpeedEdit = (EditText) this.findViewById(R.id.editText_searchavgspd);
	searchElevationEdit = (EditText) this.findViewById(R.id.editText_searchelevation);
	mapArea = (RelativeLayout) findViewById(R.id.mapArea);

	searchPanel = (RelativeLayout) findViewById(R.id.s_div200);
	searchPanel.setVisibility(View.INVISIBLE);
	lapListView = (ListView)findViewById(R.id.lap_listview);
	segmentListView = (ListView)findViewById(R.id.segment_listview);
	logListView = (ListView)findViewById(R.id.listView1);
	// The adapter shares logItems, so queryLogs changes show after notifyDataSetChanged.
	logAdapter =new LogAdapter(this,logItems);
	logAdapter.setCallback(this);
	logListView.setAdapter(logAdapter);


	// Tab order fixes the indexes used throughout: 0 list, 1 details, 2 editor, 3 Strava. The
	// indicators are empty, so tabs change only through code.
	tabHost = (TabHost)this.findViewById(R.id.tabhost);
	tabHost.setup();
	TabHost.TabSpec ts1 = this.tabHost.newTabSpec("tab_log1");
	ts1.setIndicator("");
	ts1.setContent(R.id.tab_log1);
	this.tabHost.addTab(ts1);
	final TabHost.TabSpec ts2 = this.tabHost.newTabSpec("tab_slavelog");
	ts2.setIndicator("");
	ts2.setContent(R.id.tab_slavelog);
	this.tabHost.addTab(ts2);
	final TabHost.TabSpec ts3 = this.tabHost.newTabSpec("tab_logeditor");
	ts3.setIndicator("");
	ts3.setContent(R.id.tab_logeditor);
	this.tabHost.addTab(ts3);
	final TabHost.TabSpec ts4 = this.tabHost.newTabSpec("tab_strava");
	ts4.setIndicator("");
	ts4.setContent(R.id.tab_strava);
	this.tabHost.addTab(ts4);
	this.tabHost.setCurrentTab(openPage);

	// Runs after the adapter and the year view exist, because loadLogs uses both.
	loadLogs("log",0,pageSize,currentYear,currentMonth);
	// Loads the next page when scrolling stops with the last row visible. With 10 rows, first
	// visible 3 and 7 visible, 3 + 7 reaches 10, so the list counts as at the bottom.
	logListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		boolean atBottom = false;
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			atBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount;
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_IDLE && atBottom && !loading){
				loadLogs("log",nextPage,pageSize,currentYear,currentMonth);
			}
		}
	});
	loginButton = (Button)this.findViewById(R.id.login);
	emailView = (TextView)findViewById(R.id.textView_st_email);
	// Clears the stored token and email before opening the login page, so no old account stays
	// linked while logging in again.
	loginButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(final View view) {
			stravaToken = "";emailView.setText("");
			final SharedPreferences.Editor PrefsEd = prefs.edit();
			PrefsEd.putString("st_token", "");
			PrefsEd.putString("st_email", "");
			PrefsEd.commit();
			final Intent intent = new Intent(Activity_slavelog.this, WebViewActivity.class);
			startActivityForResult(intent, 999);
		}
	});
	// Polls once a second until the activity is destroyed. It closes the upload dialog once
	// uploadState is back to 0 and runs a pending GPX save, so saveGpx runs on the main thread.
	handler = new Handler() {
		public void handleMessage(Message msg) {
			// a finished Strava upload resets uploadState to 0 while the progress dialog is still up
			// a pending GPX save owns the progress dialog; saveGpx closes it with its own message
			if (uploadState == 0 && pendingLogNo == 0) { if (progressDialog != null && progressDialog.isShowing()) { progressDialog.cancel(); showToast(getString(R.string.bt_uploadsuccess));  } }


			// Cleared only after saveGpx returns, so each queued log is written once.
			if (pendingLogNo > 0) { saveGpx(pendingLogNo);  pendingLogNo = 0; }
			// Each tick schedules the next one a second later; onDestroy removes it.
			handler.sendEmptyMessageDelayed(0, 1000L);
			
		}
	};
	// The first tick runs right away.
	handler.sendEmptyMessage(0);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

}
/**
 * Shows the month heading and fetches one page (page 0 is the first). The
 * click listeners are set again on every call.
 */
public void loadLogs(String type, int page, int numRows, int currentYear,int currentMonth) {
	// Shows the month heading as "year . month", such as "2 . 3" for year 2 and month 3.
	yearView.setText(currentYear+" . "+currentMonth);
	if(type == "log") {
		// The next scroll load asks for the page after this one.
		nextPage = page + 1;
		this.queryLogs(type, 0, "", page, numRows,currentYear,currentMonth);
		logAdapter.notifyDataSetChanged();
		logListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The row is read back through the list view, so the position maps to the same
				// StatRow the adapter shows.
				final StatRow item = (StatRow)logListView.getItemAtPosition(position);
				final String itemTag = item.getId().toString();
				final String itemTitle = item.getTitle().toString();
				selectedLogNo  = Integer.parseInt(itemTag);
				showItemMenu(itemTitle, Integer.parseInt(itemTag), id); return true;

			}
		});
		logListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

				if (id > -1) {
					final StatRow item = (StatRow)logListView.getItemAtPosition(position);
					final String itemTag = item.getId().toString();
					final String itemTitle = item.getTitle().toString();
					selectedLogNo  = Integer.parseInt(itemTag);
					slavelogTitle.setText(itemTitle);
					// Runs before the GPX path is built, because it sets logStartTime and
					// logDistance.
					showLogDetails(selectedLogNo);

					Date currentTime = new Date(logStartTime * 1000L);
					SimpleDateFormat sdfMap = new SimpleDateFormat("yyMMddHHmmss");
					String dateText2 = sdfMap.format(currentTime);
					gpxPath = appDir + "/gpx/" + dateText2 + ".gpx";
					// The cache path uses the same start-time name, with a png extension under
					// appDir/cache.
					cachePath = appDir + "/cache/" + dateText2 + ".png";
					// Old overlays are cleared first, and the map area is hidden when this log has
					// no GPX file.
					clearMapOverlays();
					if (!new File(gpxPath).exists()) {
						mapArea.setVisibility(View.GONE);
					}else{
						mapArea.setVisibility(View.VISIBLE);

						// Parsing runs on a separate thread so a long file does not hold up the
						// list click.
						final Thread trackThread = new Thread(new Runnable() {
							public void run() {

								loadGpx(gpxPath);

							}
						});
						trackThread.start();
					}
					// Laps and segments are loaded on the main thread right after the details.
					showLapList(selectedLogNo);
					showSegmentList(selectedLogNo);
					tabHost.setCurrentTab(1);
				}
			}
		});

	}


}

/**
 * Deletes one row by _id from the named table. For a log it also deletes the log's zone totals,
 * laps, segment results and GPS points, which refer to it through _id2 or log_startdate.
 */
public void deleteRow(String type, int rowId) {
	String delquery = "delete from "+type+" where _id="+rowId+";";
	this.db.execSQL(delquery);
	if(type.equals("log")){
		
		delquery = "delete from slavelog where _id2="+rowId+";";
		this.db.execSQL(delquery);
		delquery = "delete from laplog where _id2="+rowId+";";
		this.db.execSQL(delquery);
		delquery = "delete from segmentlog where log_startdate="+rowId+";";
		this.db.execSQL(delquery);
		
		delquery = "delete from gpxlog where _id2="+rowId+";";
		this.db.execSQL(delquery);
	}
}


}
