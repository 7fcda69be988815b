package com.dsi.ant.antplus.pluginsampler.strava;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import tracker.sodaeji.antplus.R;

/** The Strava screen of the settings: the connected account and a login button. */
public class Activity_strava extends Activity {

    private TextView emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava);
        emailView = (TextView) findViewById(R.id.strava_email);
        findViewById(R.id.strava_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Activity_strava.this, WebViewActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reread on every resume, so a login finished in WebViewActivity shows on return
        emailView.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("st_email", ""));
    }
}
