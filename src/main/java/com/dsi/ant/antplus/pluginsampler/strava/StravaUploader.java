/*
 * Builds a multipart/form-data POST by hand on a background thread. It sends a data_type part set
 * to gpx, then a file part whose body is streamed from disk, then the closing boundary. The
 * response body is read from the input or error stream, depending on the status, and parsed as
 * JSON to decide between success and a refusal text. onPostExecute turns that text into an
 * uploadState change or a toast on the main thread.
 */
package com.dsi.ant.antplus.pluginsampler.strava;

import android.os.AsyncTask;
import android.util.Log;

import com.dsi.ant.antplus.pluginsampler.Activity_slavelog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tracker.sodaeji.antplus.R;

/**
 * Uploads <sodaejiFullPath>/gpx/<fileName> to Strava as a GPX file. execute(token, fileName).
 * When Strava takes it, uploadState goes back to 0 and the log book's handler closes the progress
 * dialog and reports success; a refused upload is reported as refused and reports no success.
 */
public class StravaUploader extends AsyncTask<String, Void, String> {

    private final Activity_slavelog activity;
    private final String uploadUrl;
    private final String gpxDir;

    public StravaUploader(Activity_slavelog activity) {
        this.activity = activity;
        // The base address comes from the strava_server setting and is read once, when the task is
        // built.
        this.uploadUrl = WebViewActivity.server(activity) + "/api/v3/uploads";
        this.gpxDir = activity.getIntent().getStringExtra("sodaejiFullPath") + "/gpx/";
    }

    /** Returns null when Strava took the file, otherwise why it was refused. */
    @Override
    protected String doInBackground(String... params) {
        String token = params[0], fileName = params[1];
        // The boundary must not appear inside the file; adding the time in milliseconds makes a
        // clash with GPX content unlikely.
        String boundary = "----sodaeji" + System.currentTimeMillis();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(uploadUrl).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = con.getOutputStream();
            // Each part starts with two dashes, the boundary and CRLF, and its headers end with a
            // blank line. The file bytes follow the last header directly, unencoded.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data_type\"\r\n\r\ngpx\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/gpx+xml\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(new File(gpxDir + fileName));
            byte[] buf = new byte[8192];
            // Copies the file 8 KB at a time until read reports the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // A trailing double dash after the boundary marks the end of the multipart body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            int status = con.getResponseCode();
            // A status of 400 or above puts its body on the error stream, which may be null; a
            // null stream is treated as an empty answer.
            InputStream answerStream = status < 400 ? con.getInputStream() : con.getErrorStream();
            String answer = answerStream == null ? "" : WebViewActivity.read(answerStream);
            con.disconnect();
            JSONObject json = answer.length() > 0 ? new JSONObject(answer) : new JSONObject();
            // Success needs both a 2xx status and no error value, e.g. status 201 with
            // {"error":null} counts as taken, because isNull is true for JSON null.
            if (status / 100 == 2 && json.isNull("error")) {
                Log.d("*sd_StravaUploader", "upload " + json.optString("id_str") + ": " + json.optString("status"));
                return null;
            }
            // The refusal text prefers error, then message, then "HTTP" and the status, e.g. a 401
            // with an empty body gives "HTTP 401".
            return json.isNull("error") ? json.optString("message", "HTTP " + status) : json.optString("error");
        } catch (Exception e) {
            // Any failure, including a file that cannot be read or a body that is not JSON,
            // returns the exception text as the refusal.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String refusal) {
        if (refusal == null) {
            // onPostExecute runs on the main thread; setting uploadState to 0 is the only success
            // signal sent to the log book.
            activity.uploadState = 0;
        } else {
            // uploadState stays 1, so the handler reports no success; the dialog is cancelable.
            activity.showToast(activity.getString(R.string.strava_uploadrefused) + "\n" + refusal);
        }
    }
}
