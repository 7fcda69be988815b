/*
 * Lets the user name a map location and store its title, latitude and longitude as a row in the
 * location table of sodaeji.db, in the folder passed by the caller. onCreate reads the coordinates
 * and folder from the intent extras, shows the coordinates with six decimals, and opens or creates
 * the database. save_locationclick inserts the row through execSql, and onDestroy closes the
 * database.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import tracker.sodaeji.antplus.R;

public class Activity_addlocation extends Activity {


    private EditText latitudeField;
    private EditText longitudeField;

    /**
     * Folder that holds the database, from the sodaejiFullPath extra; databasePath is this folder,
     * the file separator and databaseName.
     */
    private String fullPath = "";
    String databasePath = "";
    String databaseName = "sodaeji.db";
    SQLiteDatabase database;

    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Needs the database that onCreate opens; before that, database is still null.
     */
    public void execSql(String sql) {
        database.execSQL(sql);
    }

    // 값은 바인딩 인자로 전달
    public void execSql(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }


    public void closeThisPage(View view) {
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addlocation);

        Intent intent = getIntent();
        // A missing coordinate key reads as 0.0.
        latitude = intent.getExtras().getDouble("map_latitude");
        longitude = intent.getExtras().getDouble("map_longitude");
        fullPath = intent.getExtras().getString("sodaejiFullPath");

        latitudeField = (EditText) findViewById(R.id.edittext_location2);
        longitudeField = (EditText) findViewById(R.id.edittext_location3);

        // Six decimals, e.g. 37.5665 shows as 37.566500; the text in these fields, not the
        // doubles, is what gets saved.
        latitudeField.setText(String.format("%.6f", latitude));
        longitudeField.setText(String.format("%.6f", longitude));


        // 실행됐을때 데이터베이스 파일 열기(없으면 생성)
        try {
            databasePath = fullPath + File.separator + databaseName;
            // If this throws SQLiteException, its message is shown and the screen closes.
            database = openOrCreateDatabase(databasePath, MODE_PRIVATE, null);

        } catch(SQLiteException e) {
            Toast.makeText(Activity_addlocation.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    public void save_locationclick(View view) {

        EditText titleField =  findViewById(R.id.edittext_location1);

        // All three fields must be non-empty. The coordinates are stored as their edited text, so
        // a user change made before saving is what goes into the table.
        if ( titleField.length() > 0 && latitudeField.length() > 0 && longitudeField.length() > 0  ) {
            String strsql = "insert into location (title,lati,long) values (?,?,?) ";

            execSql(strsql, new Object[] { titleField.getText().toString(),
                    latitudeField.getText().toString(), longitudeField.getText().toString() });

            String showMessage = "위치정보가 등록되었습니다.";

            Toast.makeText(Activity_addlocation.this, showMessage, Toast.LENGTH_SHORT).show();


            titleField.setText("");
            latitudeField.setText("");
            longitudeField.setText("");

            finish();

        } else {
            String showMessage = "빈칸을 채워주세요.";

            Toast.makeText(Activity_addlocation.this, showMessage, Toast.LENGTH_SHORT).show();
        }

    }


}
