/*
 * Runs the Strava login and GPX upload paths against a local HTTP server loaded by reflection from
 * the StravaStandIn class, with the app pointed at it through the strava_server preference. Login
 * posts the server's sign-in form directly, then hands the redirect it returns to
 * WebViewActivity's WebViewClient, which exchanges the code and stores the token and email.
 * Uploads run on background threads, so waitFor() polls a condition while idling the main looper
 * to deliver what those threads post. addRide() adds a log row and, optionally, a GPX file named
 * from its start time, and the upload sends that file's bytes.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.strava.Activity_strava;
import com.dsi.ant.antplus.pluginsampler.strava.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tracker.sodaeji.antplus.R;

/** Strava login and GPX upload against the stand-in server (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    /**
     * The exact toast text expected when a ride has no GPX file or no Strava token; it is compared
     * verbatim.
     */
    private static final String refusedText = "GPX File이 없거나 Strava 계정이 연결되지않아 업로드할수 없습니다.";

    /**
     * Each test gets a fresh folder where the server saves uploads, so counting its files counts
     * accepted uploads.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private Activity_main main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // the stand-in lives in the default package of the test sources
        server = (HttpServer) Class.forName("StravaStandIn").getMethod("start", int.class, File.class)
                .invoke(null, 0, uploads.getRoot());
        // start was given port 0 so the system picks a free port; the real port is read back for
        // the base URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        main = AppTestSupport.startApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // commit writes synchronously, so the server address is stored before any screen reads it.
        prefs.edit().putString("strava_server", base).commit();
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no delay.
        server.stop(0);
    }

    @Test
    public void loginFromLogBookStoresTokenAndShowsAccount() throws Exception {
        ActivityController<Activity_slavelog> log = Robolectric.buildActivity(Activity_slavelog.class,
                AppTestSupport.screenIntent(main, Activity_slavelog.class)).setup();
        // The login button starts WebViewActivity for a result; that intent is reused so the web
        // screen is built as the app would open it.
        log.get().findViewById(R.id.login).performClick();
        Intent webIntent = shadowOf(log.get()).getNextStartedActivityForResult().intent;
        String redirect = signIn("rider@example.com");
        WebViewActivity web = finishLogin(webIntent, redirect);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        String token = prefs.getString("st_token", "");
        assertFalse(token.isEmpty());
        assertEquals("rider@example.com", prefs.getString("st_email", ""));

        // Pausing and resuming makes the log book re-read the stored email.
        log.pause().resume();
        assertEquals("rider@example.com", ((TextView) log.get().findViewById(R.id.textView_st_email)).getText().toString());

        // settings -> Strava shows the same account
        Activity_config config = Robolectric.buildActivity(Activity_config.class,
                AppTestSupport.screenIntent(main, Activity_config.class)).setup().get();
        config.btn_upload2(null);
        Activity_strava strava = Robolectric.buildActivity(Activity_strava.class,
                shadowOf(config).getNextStartedActivity()).setup().get();
        assertEquals("rider@example.com", ((TextView) strava.findViewById(R.id.strava_email)).getText().toString());

        // the code was used up: a replayed redirect fails and keeps the stored login
        web = finishLogin(new Intent(main, WebViewActivity.class), redirect);
        // The same redirect a second time: the server no longer accepts that code, so login is
        // cancelled with a failure toast and the first login's token stays.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals(main.getString(R.string.strava_loginfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(token, prefs.getString("st_token", ""));
    }

    @Test
    public void uploadSendsGpxWithTokenAndResetsUploadState() throws Exception {
        finishLogin(new Intent(main, WebViewActivity.class), signIn("rider@example.com"));
        byte[] gpx = "<gpx><trk><trkseg><trkpt lat=\"37.5\" lon=\"127.0\"/></trkseg></trk></gpx>\n"
                .getBytes(StandardCharsets.UTF_8);
        int logNo = addRide(1500000000L, gpx);
        ActivityController<Activity_slavelog> log = Robolectric.buildActivity(Activity_slavelog.class,
                AppTestSupport.screenIntent(main, Activity_slavelog.class)).setup();
        Activity_slavelog activity = log.get();

        // uploadState is 1 with the progress dialog showing and returns to 0 on success; the file
        // the server stored must match the GPX bytes exactly.
        activity.startGpxUpload(logNo);
        assertEquals(1, activity.uploadState);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> activity.uploadState == 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.bt_uploadsuccess), ShadowToast.getTextOfLatestToast());
        File[] stored = uploads.getRoot().listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(gpx, Files.readAllBytes(stored[0].toPath()));

        // a token the server does not know: refused, and no success reported
        prefs.edit().putString("st_token", "expired").commit();
        // With a token the server rejects, exactly one toast starting with the refused text
        // appears, uploadState stays 1 and no second file is stored; the two-second idle leaves
        // time for any extra toast to show.
        log.pause().resume();
        ShadowToast.reset();
        activity.startGpxUpload(logNo);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, activity.uploadState);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.strava_uploadrefused)));
        assertEquals(1, uploads.getRoot().listFiles().length);
    }

    @Test
    public void uploadRefusedWithoutFileOrToken() throws Exception {
        // The first ride has no GPX file while a token is set; the second has a file but an empty
        // token. Both must be refused with a toast and no dialog.
        int noFile = addRide(1500000000L, null);
        prefs.edit().putString("st_token", "some-token").commit();
        ActivityController<Activity_slavelog> log = Robolectric.buildActivity(Activity_slavelog.class,
                AppTestSupport.screenIntent(main, Activity_slavelog.class)).setup();
        log.get().startGpxUpload(noFile);
        assertEquals(refusedText, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        // 1500086400 is one day (86400 s) after the first start time, so its file name differs.
        int withFile = addRide(1500086400L, "<gpx/>".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("st_token", "").commit();
        log.pause().resume();
        log.get().startGpxUpload(withFile);
        assertEquals(refusedText, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, uploads.getRoot().listFiles().length);
    }

    /** The stand-in's sign-in form as a user fills it in: answers with the redirect that carries the code. */
    private String signIn(String email) throws Exception {
        // The form posts the app's own redirect_uri, so the server's Location header points back
        // at it carrying the code.
        String form = "redirect_uri=" + Uri.encode(main.getString(R.string.strava_redirect_uri))
                + "&state=&scope=activity%3Awrite&email=" + Uri.encode(email);
        HttpURLConnection con = (HttpURLConnection) new URL(base + "/oauth/authorize").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        con.setInstanceFollowRedirects(false);
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, con.getResponseCode());
        return con.getHeaderField("Location");
    }

    /** Opens WebViewActivity (which loads the stand-in's page) and hands its WebViewClient the redirect. */
    private WebViewActivity finishLogin(Intent intent, String redirect) throws Exception {
        // setup loads the server's authorize page; the test only checks that URL, then passes the
        // redirect straight to the client, which must claim it by returning true.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.strava_webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(base + "/oauth/authorize?"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        waitFor(web::isFinishing);
        return web;
    }

    /** A finished ride in sodaeji.db and, when given, its GPX file named after the start time. */
    private int addRide(long start, byte[] gpx) throws Exception {
        // Only the title and start and end times are set; the returned row id is the log number
        // passed to startGpxUpload.
        SQLiteDatabase db = AppTestSupport.openDb();
        ContentValues row = new ContentValues();
        row.put("title", "ride");
        row.put("starttime", start);
        row.put("endtime", start + 3600);
        int id = (int) db.insert("log", null, row);
        db.close();
        if (gpx != null) {
            // The name is the start time as yyMMddHHmmss in the JVM's default time zone; the
            // seconds are multiplied by 1000 because Date takes milliseconds.
            String name = new SimpleDateFormat("yyMMddHHmmss").format(new Date(start * 1000L)) + ".gpx";
            Files.write(new File(AppTestSupport.appDir(), "gpx/" + name).toPath(), gpx);
        }
        return id;
    }

    /** Background work runs on real threads; the main looper runs what they post. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails with "timed out" after 10 seconds; each 20 ms round idles the main looper so work
        // posted from worker threads runs before the condition is checked again.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppTestSupport.idle();
        }
    }
}
