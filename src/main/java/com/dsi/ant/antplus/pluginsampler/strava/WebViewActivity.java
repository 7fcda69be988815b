/*
 * Runs the authorization-code login in three stages. onCreate loads the authorization URL in a
 * WebView. shouldOverrideUrlLoading stops at any URL that starts with the redirect URI and takes
 * out the code. exchangeCode then posts that code to the token endpoint on a new thread. Whatever
 * the outcome, loginDone runs on the main thread: it saves the token or reports failure, sets the
 * result and finishes. StravaUploader also uses server and read.
 */
package com.dsi.ant.antplus.pluginsampler.strava;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tracker.sodaeji.antplus.R;

/**
 * Strava login: shows Strava's authorization page, catches the redirect that carries the code,
 * exchanges the code for a token off the main thread, stores st_token and st_email in the default
 * preferences and closes.
 */
public class WebViewActivity extends Activity {

    /** The Strava server is a setting, so it can be pointed at another address. */
    static String server(Context context) {
        // The Strava site is the default when the setting is unset. The OAuth and upload paths are
        // appended to this value, so it should not end in a slash.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("strava_server", "https://www.strava.com");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final String redirectUri = getString(R.string.strava_redirect_uri);
        WebView webView = (WebView) findViewById(R.id.strava_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigation to the redirect URI is taken over; returning false lets the
                // WebView load every other page itself.
                if (url.startsWith(redirectUri)) {
                    // A redirect that carries code=abc123 yields "abc123"; a redirect without a
                    // code goes straight to loginDone as a failure.
                    String code = Uri.parse(url).getQueryParameter("code");
                    if (code == null) {
                        // refused on the authorization page (error=access_denied)
                        loginDone(null, null);
                    } else {
                        exchangeCode(code);
                    }
                    // Returning true stops the WebView from loading the redirect URI itself.
                    return true;
                }
                return false;
            }
        });
        // Every query value passes through enc, so the redirect URI's colon and slashes are
        // percent-encoded, and the scope activity:write becomes activity%3Awrite.
        webView.loadUrl(server(this) + "/oauth/authorize?client_id=" + enc(getString(R.string.strava_client_id))
                + "&redirect_uri=" + enc(redirectUri) + "&response_type=code&approval_prompt=auto&scope="
                + enc("activity:write"));
    }

    /**
     * Network calls are not allowed on the main thread, so the exchange runs on a plain Thread and
     * the WebView callback returns at once.
     */
    private void exchangeCode(final String code) {
        final String tokenUrl = server(this) + "/oauth/token";
        final String body = "client_id=" + enc(getString(R.string.strava_client_id)) + "&client_secret="
                + enc(getString(R.string.strava_client_secret)) + "&code=" + enc(code) + "&grant_type=authorization_code";
        new Thread(new Runnable() {
            public void run() {
                // Both stay null unless the server answers 200, so any other status ends as a
                // failed login.
                String token = null, email = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(tokenUrl).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject answer = new JSONObject(read(con.getInputStream()));
                        // With a null fallback, a missing access_token gives null, which loginDone
                        // treats as failure; email becomes "" when the answer has no athlete
                        // object.
                        token = answer.optString("access_token", null);
                        JSONObject athlete = answer.optJSONObject("athlete");
                        email = athlete == null ? "" : athlete.optString("email", "");
                    }
                    con.disconnect();
                } catch (Exception e) {
                    // Any exception, including a 200 whose body is not JSON, leaves the token
                    // null, so loginDone reports a failed login.
                    token = null;
                }
                final String finalToken = token, finalEmail = email;
                // loginDone writes preferences, shows a Toast and calls finish, so it is posted
                // back to the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loginDone(finalToken, finalEmail);
                    }
                });
            }
        }).start();
    }

    private void loginDone(String token, String email) {
        // An empty token fails just like null. On success both keys are written in one commit, so
        // st_email, which Activity_strava shows, is never saved without st_token.
        if (token != null && token.length() > 0) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("st_token", token);
            editor.putString("st_email", email);
            editor.commit();
            // The result matters only to a caller that used startActivityForResult.
            setResult(RESULT_OK);
        } else {
            Toast.makeText(this, getString(R.string.strava_loginfailed), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Reads the stream to its end, then closes it; the bytes are decoded as UTF-8 only after all
     * have arrived, so a multibyte character split across two reads stays intact.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Form-encodes one value, e.g. a space becomes + and a colon becomes %3A. UTF-8 is always
     * supported, so the catch returns the raw string only in theory.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }
}
