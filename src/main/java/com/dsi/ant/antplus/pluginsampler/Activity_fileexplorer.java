/*
 * Full-screen file picker. It lists the folder given by sodaejiFullPath, and lets the user enter
 * subfolders, go up one level or return to the external storage root. refreshList refills the
 * entries list that the ArrayAdapter shows, so a clicked position indexes straight into entries.
 * Choosing a file that passes the extension filter and has none of the listed special characters
 * puts its path and name on the launching intent and finishes with RESULT_OK.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tracker.sodaeji.antplus.R;

public class Activity_fileexplorer extends Activity {

    /**
     * Extension filter from sel_type; a value containing * accepts every file.
     */
    private String fileType;
    private String fullPath = "";
    private int systemUiFlags;
    private String currentPath;
    Context context;
    private String rootPath;

    private TextView currentPathView;
    private TextView subTitleView;
    ListView fileListView;
    ArrayList<String> entries;//리스트 항목들
    ArrayList<String> fileEntries;//리스트 항목들
    ArrayAdapter<String> adapter;//항목들과 ListView를 이어줄 어댑터

    /**
     * Folder names are shown in brackets and sorted ahead of the sorted files. For example, a
     * folder maps with files b.map and a.map lists as [maps], a.map, b.map. Hidden names, names
     * starting with LG and .db files are skipped. Matching uses contains, so a.map.bak also passes
     * a map filter. If list() returns null, the list stays empty.
     */
    void refreshList(){
        currentPathView.setText(currentPath);
        entries.clear();
        fileEntries.clear();
        String[] temp = new File(currentPath).list();
        if (temp !=null) {
            for (int i = 0; i < temp.length; i++) {

                if (temp[i].startsWith(".") || temp[i].startsWith("LG") || temp[i].endsWith(".db"))
                    continue;

                if (new File(currentPath + "/" + temp[i]).isDirectory()) {
                    entries.add("[" + temp[i] + "]");
                } else {
                    if ( fileType.contains("*") || (temp[i].contains("." + fileType)) ) {
                        fileEntries.add(temp[i]);
                    }
                }
            }

            Collections.sort(entries);
            Collections.sort(fileEntries);
            entries.addAll(fileEntries);
        }

        // The adapter wraps entries itself, so the list is cleared and refilled in place and then
        // redrawn.
        adapter.notifyDataSetChanged();
    }

    public void exitThisWindow(View view) {
        finish();
    }


    public void mOnClick(View v) {
        switch(v.getId()){
            case R.id.btnroot:
                // Both buttons do nothing when already at the root. Up cuts the path at its last
                // slash, e.g. /a/b becomes /a.
                if(currentPath.compareTo(rootPath)==0) return;
                currentPath = rootPath;
                refreshList();
                break;
            case R.id.btnup:
                if(currentPath.compareTo(rootPath)==0) return;
                int position = currentPath.lastIndexOf("/");
                currentPath = currentPath.substring(0, position);
                refreshList();
                break;
        }//switch
    }//mOnClick

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Brackets are stripped so the real folder name is used to build the path.
            String nextPath = entries.get(position);
            if(nextPath.startsWith("[") && nextPath.endsWith("]")) {
                nextPath = nextPath.substring(1, nextPath.length()-1);
            }

            String nextFilePath = currentPath + "/" + nextPath;
            File nextFile = new File(nextFilePath);

            // A folder becomes the current path. A file is accepted only if its displayed name
            // passes the same extension test refreshList used.
            if(nextFile.isDirectory()){//디렉토리라면 현재 디렉토리로 설정
                currentPath = nextFilePath;
                refreshList();
            } else if (fileType.contains("*") || entries.get(position).contains("." + fileType)) {

                // 파일 이름에 특수문자가 있으면 선택 불가
                Pattern pattern = Pattern.compile("[$&+,:;=\\\\?@#|/'<>^*%!]");
                // Only the name is checked, not the folder part of the path.
                Matcher m = pattern.matcher(nextPath);

                if (m.find()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.st_specialcharnotallow), Toast.LENGTH_SHORT).show();
                } else {
                    // 현재 intent 반환값 받아오기 위해 getIntent호출
                    Intent byLoadFileIntent = getIntent();

                    // The launching intent is reused as the result, so it carries the caller's
                    // original extras as well as the selection.
                    byLoadFileIntent.putExtra("selectedFilePath", nextFilePath);
                    byLoadFileIntent.putExtra("selectedFileName", nextPath);

                    // 기존 Intent정보와 함께 현재 Result상태를 RESULT_OK로 설정
                    setResult(RESULT_OK, byLoadFileIntent);
                    // 현재 액티비티를 종료하고 이전 액티비티로 돌아간다.
                    finish();
                }
            }
        } //onItemClick
    }; //itemClickListener

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_fileexplorer);

        Intent info = getIntent();
        fullPath = info.getExtras().getString("sodaejiFullPath");

        context = getApplicationContext();

        fileType = info.getExtras().getString("sel_type");

        subTitleView = (TextView)findViewById(R.id.slavelogtitle);
        subTitleView.setText(info.getExtras().getString("subTitle"));

        // for immersive mode
        View decorView = getWindow().getDecorView();
        // Each immersive flag is added only on the API levels that define it.
        systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(systemUiFlags);

        currentPathView = (TextView) findViewById(R.id.current);
        fileListView = (ListView)findViewById(R.id.filelist);
        entries = new ArrayList<String>();
        fileEntries = new ArrayList<String>();

        context.getExternalFilesDirs("");

        // Root for the root and up buttons; the list itself starts at fullPath instead.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        currentPath = fullPath;

        // The adapter holds the same entries object, so refreshList must keep filling that list
        // rather than replace it.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                entries);

        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(itemClickListener);

        refreshList();
    }

}//end of main class activity_fileexplorer
