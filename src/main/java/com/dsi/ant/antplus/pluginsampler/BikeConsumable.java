/*
 * An Activity that records when each of ten kinds of bicycle part was replaced for the chosen bike
 * type, and shows two things for each part: the last replacement date and the distance logged
 * since then. onCreate reads the date format and the database folder from the launching intent,
 * opens the SQLite database and calls refreshConsumableViews. Each register button sets
 * consumableType and shows the date-picker panel. Confirming inserts a row and refreshes the
 * screen, and so does switching the bike type. The database opened in onCreate is closed in
 * onDestroy, and every query method expects it to be open.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tracker.sodaeji.antplus.R;

public class BikeConsumable extends Activity{
    
    //타이틀이름
    TextView titleView;
    //시간표기
    TextView timeTagView;
    //날짜선택
    DatePicker datePicker;
    
    //자전거선택 버튼
    ImageButton bikeSelectButton;
    
    /**
     * The folder that holds the database file, taken from the "sodaejiFullPath" intent extra.
     */
    private String fullPath = "";
    String databasePath = "";
	String databaseName = "sodaeji.db";
	//db
	SQLiteDatabase database;
	
	/**
	 * Chooses which bike's rows are read and written; the select button toggles it between 1 and
	 * 2.
	 */
	int bikeType = 1;//1:도로용, 2:mtb
	/**
	 * Set to 1 through 10 by the register handlers and stored as tp1 on insert.
	 */
	int consumableType = 1;//소모품 종류  1:체인 2:스프라켓 3:체인링(아우터) 
	
	/**
	 * Overwritten in onCreate; any value other than 3 or 2 gives the month-day-year pattern.
	 */
	private int dateFormatType = 3;		// 날짜표시 타입  1:mm-dd-yy 2:dd-mm-yy 3:yy-mm-dd
	private String dateFormatPattern = "";
	
	//소모품 등록일자 저장해 놓은 부분
	ArrayList<String> consumableDates = new ArrayList<String>();
	
    //not show dialog , In this case activity
    public void closeThisPage(View v){
    	// onDestroy runs after this and closes the database.
    	finish();
    }
    
    public void bikeSelectBtnOnclick(View v){//자전거를 선택하는 버튼
    	
    	// Any value other than 1, not only 2, switches to 1.
    	if(bikeType == 1){
    		setBikeType(2);
    	}else{
    		setBikeType(1);
    	}
    }
    
    /**
     * A value other than 1 or 2 leaves the button image unchanged but still becomes the bike
     * filter for the refresh.
     */
    public void setBikeType(int b){
    	bikeType = b;
    	if(bikeType==1){
    		bikeSelectButton.setBackgroundResource(R.drawable.bikeselect1);
    	}else if(bikeType==2){
    		bikeSelectButton.setBackgroundResource(R.drawable.bikeselect2);
    	}
    	
    	refreshConsumableViews();
    }
    
    public void insertConsumable(){
    	// The picker's month is zero-based, so 1 is added. The time is fixed at 0:0, so the stored
    	// value is the epoch seconds of local midnight on the picked day, or -1 if parsing failed.
    	long dateAsLong = toEpochSeconds(datePicker.getYear(), (datePicker.getMonth()+1), datePicker.getDayOfMonth(), 0, 0);
		
    	// refreshConsumableViews later takes the newest row by _ID, so the latest insertion is
    	// shown even if its picked date is earlier than an older row's.
    	execSql("insert into consumable (tp1,date1,biketp1) values ("+consumableType+","+dateAsLong+","+bikeType+") ");
		
    	refreshConsumableViews();
    }
    
    public void setDivVisibility(int show_noshow){//등록버튼클릭시 달력을 보여줌 , 화면클릭시 달력을 숨기는 용도
		RelativeLayout s_div1 = (RelativeLayout) BikeConsumable.this.findViewById(R.id.s_div1);
		// A value of 1 shows the panel; any other value hides it with INVISIBLE, which keeps its
		// space in the layout.
		s_div1.setVisibility(show_noshow==1 ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Builds text such as year + "." + month + "." + day + "." + hour + ":" + minute and parses it
     * in the default time zone. The single-letter pattern fields accept both one-digit and
     * two-digit parts. Milliseconds are divided by 1000, which drops any fraction of a second, and
     * any exception leaves the result at -1.
     */
    private long toEpochSeconds(int year, int month, int date,
			int hrOfDay, int min) {
		long dateAsLong = -1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d.H:m",
					Locale.getDefault());
			Date dt = sdf.parse(year + "." + month + "." + date + "." + hrOfDay + ":" + min);
			dateAsLong = dt.getTime()/1000;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateAsLong;
	}
    
    public void bikeconsumablepopupshow(View v){
    	showPopupDialog();
    }
    
    /**
     * Lists the items of R.array.bikeconsumablepopup; the click listener has an empty body, so a
     * choice runs no code of this class.
     */
    public void showPopupDialog(){
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	ad.setTitle("새로운 부품/소모품 등록/변경");
    	ad.setItems(R.array.bikeconsumablepopup, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
    	ad.setInverseBackgroundForced(true);
    	ad.create();
    	ad.show();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bikeconsumable);
		
		Intent intent = getIntent();
		// Bundle.getInt returns 0 for a missing key, which falls through to the month-day-year
		// pattern.
		dateFormatType = intent.getExtras().getInt("dateformat_type");
		fullPath = intent.getExtras().getString("sodaejiFullPath");
		
		// Type 3 gives year-month-day, type 2 gives day-month-year, and anything else gives
		// month-day-year, each with two-digit years.
		if(dateFormatType == 3){
			dateFormatPattern = "yy-MM-dd";
		}else if(dateFormatType == 2){
			dateFormatPattern = "dd-MM-yy";
		}else{
			dateFormatPattern = "MM-dd-yy";
		}
		
		titleView = (TextView) findViewById(R.id.textView_t1);
		timeTagView = (TextView) findViewById(R.id.textView_timetag1);
		datePicker = (DatePicker) findViewById(R.id.datePicker2);
		
		RelativeLayout s_div1 = (RelativeLayout) BikeConsumable.this.findViewById(R.id.s_div1);
		// The date panel stays hidden until a register button calls setDivVisibility(1).
		s_div1.setVisibility(View.INVISIBLE);
		
		Date dt = new Date();
		// Shows the current time as epoch seconds.
		timeTagView.setText(String.valueOf(dt.getTime()/1000));
		
		bikeSelectButton = (ImageButton) findViewById(R.id.bikeselectbutton);
		
		try{
			databasePath = fullPath + File.separator + databaseName;
			// An open failure shows its message and closes the screen before the refresh below.
			database = openOrCreateDatabase(databasePath,SQLiteDatabase.OPEN_READWRITE, null);
		}catch(SQLiteException se) {
			Toast.makeText(BikeConsumable.this, se.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		refreshConsumableViews();
	}
    
    @Override
	protected void onDestroy() {
		// database stays null when opening failed, and in that case onCreate called finish.
		if(database != null){
			database.close();
		}
		super.onDestroy();
	}
    
    /**
     * Makes two passes over part types 1 to 10. The first pass fetches each type's newest row for
     * this bike and shows its date in the v views, or "--" in both columns when none exists. The
     * second pass sums the logged distance after each stored date into the w views.
     */
    public void refreshConsumableViews(){//해당 자전거, 해당 부품에 대해 소모품교환기록정보를 보여줌
    	TextView v1 = (TextView) BikeConsumable.this.findViewById(R.id.textView_202);
    	TextView v2 = (TextView) BikeConsumable.this.findViewById(R.id.textView_302);
    	TextView v3 = (TextView) BikeConsumable.this.findViewById(R.id.textView_402);
    	TextView v4 = (TextView) BikeConsumable.this.findViewById(R.id.textView_502);
    	TextView v5 = (TextView) BikeConsumable.this.findViewById(R.id.textView_602);
    	TextView v6 = (TextView) BikeConsumable.this.findViewById(R.id.textView_702);
    	TextView v7 = (TextView) BikeConsumable.this.findViewById(R.id.textView_802);
    	TextView v8 = (TextView) BikeConsumable.this.findViewById(R.id.textView_902);
    	
    	TextView v9 = (TextView) BikeConsumable.this.findViewById(R.id.textView_1002);
    	TextView v10 = (TextView) BikeConsumable.this.findViewById(R.id.textView_1102);
    	
    	TextView w1 = (TextView) BikeConsumable.this.findViewById(R.id.textView_203);
    	TextView w2 = (TextView) BikeConsumable.this.findViewById(R.id.textView_303);
    	TextView w3 = (TextView) BikeConsumable.this.findViewById(R.id.textView_403);
    	TextView w4 = (TextView) BikeConsumable.this.findViewById(R.id.textView_503);
    	TextView w5 = (TextView) BikeConsumable.this.findViewById(R.id.textView_603);
    	TextView w6 = (TextView) BikeConsumable.this.findViewById(R.id.textView_703);
    	TextView w7 = (TextView) BikeConsumable.this.findViewById(R.id.textView_803);
    	TextView w8 = (TextView) BikeConsumable.this.findViewById(R.id.textView_903);
    	
    	TextView w9 = (TextView) BikeConsumable.this.findViewById(R.id.textView_1003);
    	TextView w10 = (TextView) BikeConsumable.this.findViewById(R.id.textView_1103);
    	
    	
    	// Cleared so the list holds exactly one entry per type, in type order. The second loop
    	// relies on this when it reads index i-1 for type i.
    	consumableDates.clear();
    	
    	for(int i=1;i<11;i++){
    		// "Newest" means highest _ID, not latest date1.
    		String q = "select * from consumable where tp1="+i+" and biketp1="+bikeType+" order by _ID desc limit 1";
    		Cursor cur = database.rawQuery(q, null);
    		if(cur.getCount() > 0){
    			cur.moveToFirst();
    			//소모품 마지막 교체일
    			consumableDates.add(cur.getString(3));
    			
    			if(i==1){
    				// The int is widened to long before multiplying by 1000; for example,
    				// 1,500,000,000 × 1000 would overflow an int.
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				// Uses the pattern chosen in onCreate and the default locale and time zone.
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v1.setText(formatter.format(d));
    			}
    			if(i==2){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v2.setText(formatter.format(d));
    			}
    			if(i==3){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v3.setText(formatter.format(d));
    			}
    			if(i==4){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v4.setText(formatter.format(d));
    			}
    			if(i==5){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v5.setText(formatter.format(d));
    			}
    			if(i==6){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v6.setText(formatter.format(d));
    			}
    			if(i==7){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v7.setText(formatter.format(d));
    			}
    			if(i==8){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v8.setText(formatter.format(d));
    			}
    			if(i==9){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v9.setText(formatter.format(d));
    			}
    			if(i==10){
    				Date d = new Date( ((long)cur.getInt(3))*1000 );
    				SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
    				v10.setText(formatter.format(d));
    			}
    			
    		}else{
    			// The one-character placeholder "0" fails the length>1 check below, so that type's
    			// distance stays "--".
    			consumableDates.add("0");
    			if(i==1) v1.setText("--");
    			if(i==2) v2.setText("--");
    			if(i==3) v3.setText("--");
    			if(i==4) v4.setText("--");
    			if(i==5) v5.setText("--");
    			if(i==6) v6.setText("--");
    			if(i==7) v7.setText("--");
    			if(i==8) v8.setText("--");
    			if(i==9) v9.setText("--");
    			if(i==10) v10.setText("--");
    			
    			if(i==1) w1.setText("--");
    			if(i==2) w2.setText("--");
    			if(i==3) w3.setText("--");
    			if(i==4) w4.setText("--");
    			if(i==5) w5.setText("--");
    			if(i==6) w6.setText("--");
    			if(i==7) w7.setText("--");
    			if(i==8) w8.setText("--");
    			if(i==9) w9.setText("--");
    			if(i==10) w10.setText("--");
    		}
    		cur.close();
    	}
    	
    	//마지막 교체일 이후 주행거리를 보여줌
    	for(int i=1;i<consumableDates.size()+1;i++){
        		// Skips types that had no row, because their stored placeholder is "0".
        		if( consumableDates.get(i-1).length()>1 ){
        			//마지막 교체시간이 없는경우 0:
        			
        			String q = "select sum(distance) from log where starttime>"+consumableDates.get(i-1)+" and biketp="+bikeType+" ";//마지막 교체일 이후 주행거리
            		Cursor cur = database.rawQuery(q, null);
            		if(cur.getCount() > 0){
            			
            			cur.moveToFirst();
            			// %,.0f rounds to a whole number and groups digits by locale; for example,
            			// 12345.6 becomes "12,346" where commas are the separator.
            			if(i==1)w1.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==2)w2.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==3)w3.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==4)w4.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==5)w5.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==6)w6.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==7)w7.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==8)w8.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==9)w9.setText(String.format("%,.0f", cur.getDouble(0)));
            			if(i==10)w10.setText(String.format("%,.0f", cur.getDouble(0)));
            		}
            		cur.close();
        		}
      }
    }
    
    /**
     * Sets the type that insertConsumable will store, titles the panel for that part and opens the
     * date panel. A value outside 1–10 leaves the previous title.
     */
    public void setConsumableType(int t){
    	consumableType = t;
    	
    	if(consumableType==1) titleView.setText("체인 등록");
    	if(consumableType==2) titleView.setText("스프라켓 등록");
    	if(consumableType==3) titleView.setText("체인링(아우터) 등록");
    	
    	if(consumableType==4) titleView.setText("바테잎 등록");
    	if(consumableType==5) titleView.setText("타이어(앞) 등록");
    	if(consumableType==6) titleView.setText("타이어(뒤) 등록");
    	
    	if(consumableType==7) titleView.setText("허브정비(앞) 등록");
    	if(consumableType==8) titleView.setText("허브정비(뒤) 등록");
    	
    	if(consumableType==9) titleView.setText("비비정비 등록");
    	if(consumableType==10) titleView.setText("체인링(이너) 등록");
    	
    	this.setDivVisibility(1);
    }
    
    /**
     * Each of these ten layout click handlers fixes one part type from 1 to 10.
     */
    public void OpenregisterConsumableOnclick1(View v){
    	this.setConsumableType(1);
    }
    
    public void OpenregisterConsumableOnclick2(View v){
    	this.setConsumableType(2);
    }
    
    public void OpenregisterConsumableOnclick3(View v){
    	this.setConsumableType(3);
    }
    
    public void OpenregisterConsumableOnclick4(View v){
    	this.setConsumableType(4);
    }
    
    public void OpenregisterConsumableOnclick5(View v){
    	this.setConsumableType(5);
    }
    
    public void OpenregisterConsumableOnclick6(View v){
    	this.setConsumableType(6);
    }
    
    public void OpenregisterConsumableOnclick7(View v){
    	this.setConsumableType(7);
    }
    
    public void OpenregisterConsumableOnclick8(View v){
    	this.setConsumableType(8);
    }
    
    
    public void OpenregisterConsumableOnclick9(View v){
    	this.setConsumableType(9);
    }
    
    public void OpenregisterConsumableOnclick10(View v){
    	this.setConsumableType(10);
    }
    
    /**
     * Hides the panel and then stores the picker date with the current consumableType and
     * bikeType.
     */
    public void registerConsumableOnclick(View v){
    	setDivVisibility(0);
    	insertConsumable();
    }
    
    public void registerConsumableOnclick2(View v){
    	// Cancels: the panel is hidden and nothing is stored.
    	setDivVisibility(0);
    }
    
    /**
     * Runs a statement with no result set on the open database; it throws SQLException if the
     * statement fails.
     */
    public void execSql(String q){
    	database.execSQL(q);
    }
}
