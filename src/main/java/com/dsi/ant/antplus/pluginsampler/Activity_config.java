/*
 * Hub screen for settings. It shows the app name with the package's version name, and each button
 * handler opens another screen: a preference screen, the map and data-file settings, the Strava
 * upload screen, a web page, or a dialog that wipes the default shared preferences. Screen density
 * and the app folder path arrive as intent extras and are passed on to the screens that read them.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.strava.Activity_strava;

import tracker.sodaeji.antplus.R;

/*
 * Settings menu; also shows the app name and version.
 */
public class Activity_config extends Activity {

    /**
     * screenDensity and fullPath are filled in onCreate from the launching intent, before any
     * button can reach startConfigActivity.
     */
    private double screenDensity = 1.0;
    Context appContext;
    private String fullPath = "";
    private String versionName = "";

    /**
     * Maps a button number to its target screen and starts it. Only mode 2 forwards screen density
     * and the folder path, because Activity_config2 reads sodaejiFullPath in its onCreate.
     */
    private void startConfigActivity(int mode) {
        Intent intent = null;

        switch (mode)
        {
            case 0:
                break;
            case 1:
                // app preference screen
                intent = new Intent(this, apppreference1.class);

                break;
            case 2:
                intent = new Intent(this, Activity_config2.class);
                intent.putExtra("scr_density",screenDensity);
                intent.putExtra("sodaejiFullPath",fullPath);
                break;
            case 3:
                // app preference screen
                intent = new Intent(this, apppreference3.class);
                break;
            case 4:
                // app preference screen
                intent = new Intent(this, apppreference4.class);
                break;
            case 5:
                // app preference screen
                intent = new Intent(this, apppreference5.class);
                break;
            case 6:
                // app preference screen
                intent = new Intent(this, apppreference6.class);
                break;
            case 7:
                // app preference screen
                intent = new Intent(this, apppreference7.class);
                break;
            case 8:
                // app preference screen
                intent = new Intent(this, apppreference8.class);
                break;
        }

        startActivity(intent);

    }

    private void startStravaActivity() {
        Intent intent = new Intent(this, Activity_strava.class);
        intent.putExtra("scr_density",screenDensity);
        // Passes the resource id of the date-format array, not its contents.
        intent.putExtra("dateformat_type", R.array.dateformat_type);
        startActivity(intent);
    }

    public void btn_upload2(View view) {
        startStravaActivity();
    }

    public void exitloglist(View view) {
        finish();
    }

    @Override
    public void   onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Intent intent = getIntent();
        screenDensity = intent.getExtras().getDouble("scr_density");
        fullPath = intent.getExtras().getString("sodaejiFullPath");

        appContext = getApplicationContext();

        // On NameNotFoundException versionName stays empty, so the title shows the app name
        // followed by a single space.
        try {
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView versionTextView = (TextView) findViewById(R.id.textView_appname);


        versionTextView.setText(getString(R.string.app_name)+" "+versionName);
    }

    public void runConfig1(View view) {


        startConfigActivity(1);
    }

    public void runConfig2(View view) {

        startConfigActivity(2);
    }

    public void runConfig3(View view) {
        startConfigActivity(3);
    }

    public void runConfig4(View view) {
        startConfigActivity(4);
    }

    public void runConfig5(View view) {
        startConfigActivity(5);
    }
    public void runConfig6(View view) {
        startConfigActivity(6);
    }
    public void runConfig7(View view) {
        startConfigActivity(7);
    }

    public void runConfig8(View view) {
        startConfigActivity(8);
    }

    public void runConfig9(View view) {

        // Opens a fixed web page in whichever app handles ACTION_VIEW for that address.
        Intent newintent = new Intent(Intent.ACTION_VIEW);
        newintent.setData(Uri.parse("https://tracker-blog.example/132"));
        startActivity(newintent);
    }

    public void runConfig10(View view) {

        // Opens the apppreference screen, which is separate from the numbered screens in
        // startConfigActivity.
        Intent intent = new Intent(this, apppreference.class);
        startActivity(intent);

    }



    /**
     * Asks for confirmation before clearing settings; No only dismisses the dialog.
     */
    public void runConfigInit(View view) {

        //설정 초기화 확인 다이얼로그 정의
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_delete);
        builder.setTitle("Warning").setMessage("Do you want to initialize the settings?");

        builder.setPositiveButton(R.string.s_yes,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor editor = pref.edit();
                        // Removes every key from the default shared preferences, including the
                        // map, search and wifi file names and paths that Activity_config2 stores
                        // there. commit writes synchronously.
                        editor.clear();
                        editor.commit();


                    }
                });

        builder.setNegativeButton(R.string.s_no, null);

        //다이얼로그 표시
        builder.show();



    }

}
