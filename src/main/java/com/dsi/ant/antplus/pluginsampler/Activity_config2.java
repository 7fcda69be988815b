/*
 * Settings screen for the map and data files. Its buttons open sub-preference screens or
 * Activity_fileexplorer, and the path and name the explorer returns are saved in the default
 * shared preferences. startSelectionActivity launches the file picker with request codes 124
 * (map), 125 (map search database) or 126 (public wifi database). onActivityResult matches those
 * codes and writes the matching filename and filepath key pair. The folder the explorer starts in
 * comes from the sodaejiFullPath extra.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import tracker.sodaeji.antplus.R;

public class Activity_config2 extends Activity {

    /**
     * Caller's folder path, handed to the explorer as its starting folder.
     */
    private String fullPath = "";

    /**
     * Default map name and the latest selections. These fields only mirror what onActivityResult
     * saves; nothing here reads them back from preferences.
     */
    private String mapFileName = "sd.map";
    private String poiFileName = "";
    private String wifiFileName = "";

    private String mapFilePath = "";
    private String poiFilePath = "";
    private String wifiFilePath = "";

    private SharedPreferences preferences;


    /**
     * Modes 4 to 6 start the explorer for a result, so the chosen file comes back to
     * onActivityResult. The request code is 120 plus the mode, e.g. mode 5 gives 125. Every other
     * mode starts its screen with startActivity.
     */
    private void startSelectionActivity(int mode) {

        Intent intent = null;

        switch (mode)
        {
            case 1:
                // app preference screen
                intent = new Intent(this, apppreference2_1.class);
                break;
            case 2:
                // app preference screen
                intent = new Intent(this, apppreference2_2.class);
                break;
            case 3:
                // app preference screen
                intent = new Intent(this, apppreference2_3.class);
                break;
            case 4:
                // 지도 파일
                intent = new Intent(this, Activity_fileexplorer.class);
                intent.putExtra("sodaejiFullPath",fullPath);
                intent.putExtra("subTitle",getString(R.string.st_selmapfile));
                // sel_type is the extension filter the explorer applies; map lists only file names
                // containing .map.
                intent.putExtra("sel_type", "map");
                break;
            case 5:
                // 지도 검색 데이터베이스 파일
                intent = new Intent(this, Activity_fileexplorer.class);
                intent.putExtra("sodaejiFullPath",fullPath);
                intent.putExtra("subTitle","지도 검색 파일을 선택하세요.");
                // sd lists names containing .sd; mode 6 uses the same filter.
                intent.putExtra("sel_type", "sd");
                break;
            case 6:
                // 공공와이파이 검색 데이터베이스 파일
                intent = new Intent(this, Activity_fileexplorer.class);
                intent.putExtra("sodaejiFullPath",fullPath);
                intent.putExtra("subTitle","공공와이파이 검색 파일을 선택하세요.");
                intent.putExtra("sel_type", "sd");
                break;
            case 11:
                // app preference screen
                intent = new Intent(this, apppreference11.class);
                break;
        }

        switch (mode) {
            case 4:
                startActivityForResult(intent, 124);
                break;
            case 5:
                startActivityForResult(intent, 125);
                break;
            case 6:
                startActivityForResult(intent, 126);
                break;
            default:
                startActivity(intent);
                break;
        }

    }

    public void exitloglist(View view) {
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // The explorer returns its launching intent with selectedFilePath (the full path) and
        // selectedFileName (the name only) as extras.
        SharedPreferences.Editor editor = null;
        // 지도 파일 선택
        if (requestCode==124) {
            if (requestCode == 124 && resultCode == RESULT_OK) {
                if (data != null) { // 파일을 정상적으로 선택했는지 확인

                    Uri selectedFileUri = data.getData(); // the explorer sets no data URI, so this is null and only logged
                    mapFilePath = data.getStringExtra("selectedFilePath");
                    mapFileName = data.getStringExtra("selectedFileName");
                    Log.d("*sd_Activity_config2", "uri: " + selectedFileUri);

                    editor = preferences.edit();
                    editor.putString("mapfilename", mapFileName);
                    editor.putString("mapfilepath", mapFilePath);

                    // commit writes synchronously, so the new choice is stored by the time this
                    // screen resumes.
                    editor.commit();
                }
            }
            // 지도 검색 DB 파일 선택
        } else if (requestCode==125) {
            if(resultCode==RESULT_OK){

                poiFilePath = data.getStringExtra("selectedFilePath");
                poiFileName = data.getStringExtra("selectedFileName");

                editor = preferences.edit();
                editor.putString("poifilename", poiFileName);
                editor.putString("poifilepath", poiFilePath);

                editor.commit();

            }
            // 공공 wifi 데이터베이스 파일 선택
        } else if (requestCode==126) {
            if(resultCode==RESULT_OK){

                wifiFilePath = data.getStringExtra("selectedFilePath");
                wifiFileName = data.getStringExtra("selectedFileName");

                editor = preferences.edit();
                editor.putString("wififilename", wifiFileName);
                editor.putString("wififilepath", wifiFilePath);

                editor.commit();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void   onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config2);

        Intent intent = getIntent();
        fullPath = intent.getExtras().getString("sodaejiFullPath");

        // Shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // mapFilePath starts as the Environment downloads directory name. It only reaches
        // preferences after a map is picked, when it is overwritten.
        mapFilePath = Environment.DIRECTORY_DOWNLOADS;
    }

    public void runConfig1(View view) {


        startSelectionActivity(1);
    }

    public void runConfig11(View view) {

        startSelectionActivity(11);
    }


    public void runConfig2(View view) {

        startSelectionActivity(2);
    }

    public void runConfig3(View view) {
        startSelectionActivity(3);
    }

    public void runConfig4(View view) {
        startSelectionActivity(4);
    }

    public void runConfig5(View view) {
        startSelectionActivity(5);
    }
    public void runConfig6(View view) {
        startSelectionActivity(6);
    }

}
