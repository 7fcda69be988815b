/*
 * Shows and manages eight stored sensor slots: four ANT+ device numbers, and four BLE ids with
 * their names, all kept in the default shared preferences. onResume reloads every slot from
 * preferences into fields and text views. The delete buttons open a menu whose first item clears
 * one slot in both preferences and the screen. The search buttons start either the ANT+
 * multi-device search or the BLE scan screen. On the back key or exit, the BLE heart-rate and
 * speed/cadence ids go back to the caller only if they were fetched within the last ten minutes.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.antplus.pluginsampler.multidevicesearch.Activity_MultiDeviceSearchSampler;

import tracker.sodaeji.antplus.R;

public class Activity_sensors extends Activity {

	/**
	 * Slot labels 1 to 4: slot 1 is ANT+ speed/cadence, 2 is ANT+ heart rate, 3 is BLE
	 * speed/cadence and 4 is BLE heart rate. For ANT+ slots the number view shows the device
	 * number or the not-connected text. For BLE slots the name view shows the name and the number
	 * view shows the id.
	 */
	private TextView sensor1NameText;
	private TextView sensor2NameText;
	private TextView sensor3NameText;
	private TextView sensor4NameText;
	
	private TextView sensor1NumberText;
	private TextView sensor2NumberText;
	private TextView sensor3NumberText;
	private TextView sensor4NumberText;
	
	/**
	 * Slots 5 and 6 are BLE cadence and BLE speed, handled like slots 3 and 4.
	 */
	private TextView sensor5NameText;
	private TextView sensor5NumberText;
	private TextView sensor6NameText;
	private TextView sensor6NumberText;
	
	/**
	 * Slots 7 and 8 are ANT+ cadence and ANT+ speed, handled like slots 1 and 2.
	 */
	private TextView sensor7NameText;
	private TextView sensor7NumberText;
	private TextView sensor8NameText;	
	private TextView sensor8NumberText;
	
	
	/**
	 * ANT+ device numbers parsed from preferences; 0 marks an empty slot, which
	 * confirmDeleteSensor skips and onResume shows as not connected.
	 */
	private int antSpdCadSensorNumber=0;
	private int antHrSensorNumber=0;
	
	/**
	 * BLE ids from preferences; an empty string marks an empty slot.
	 */
	private String bleSpdCadSensorId ="";
	private String bleHrSensorId ="";
	private String bleCadSensorId ="";
	private String bleSpdSensorId ="";
	
	private int antCadSensorNumber=0;
	private int antSpdSensorNumber=0;
	
	
	/**
	 * BLE display names, used as the slot's name label and as the delete dialog title.
	 */
	private String bleSpdCadSensorName ="";
	private String bleHrSensorName ="";
	private String bleCadSensorName ="";
	private String bleSpdSensorName ="";
	
	
	

	/**
	 * Millisecond times read from preferences and compared with System.currentTimeMillis in
	 * returnBleSensorsResult.
	 */
	private long bleSpdCadGetTime = 0;
	private long bleHrGetTime = 0;

	/**
	 * Started with startActivity, so no result comes back here; onResume reloads every slot from
	 * preferences when this screen is shown again.
	 */
	public void openMultiDeviceSearch()
	{
		Intent in =  new Intent(this, Activity_MultiDeviceSearchSampler.class); 
		startActivity(in);  
	}
	
	/**
	 * Starts the BLE scan screen for one sensor type, passed as the scansensortype extra (1 to 4
	 * from the buttons below). Below API 19 (KitKat) it only shows a toast.
	 */
	public void searchBleSensors(int sensortype)
	{
		// BLE
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT){
			//kitkat ENABLED to search ble sensors
			Intent bleintent =  new Intent(this, DeviceScanActivity.class);
			bleintent.putExtra("scansensortype",sensortype);
			startActivity(bleintent);    

		} else{
			//kitkat not supported to search ble sensors	
    		Toast.makeText(Activity_sensors.this,getString(R.string.sl_notsupportble) , Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * Layout click handler for the ANT+ search; the BLE handlers below each pass their own type
	 * number.
	 */
	public void btn_searchAntSensors(View view)
	{	 
		openMultiDeviceSearch();
	}
	public void btn_searchBleSensors(View view)
	{	 
		searchBleSensors(1);
	}
	public void btn_searchBleSensors2(View view)
	{	 
		searchBleSensors(2);
	}
	public void btn_searchBleSensors3(View view)
	{	 
		searchBleSensors(3);
	}
	public void btn_searchBleSensors4(View view)
	{	 
		searchBleSensors(4);
	}
	
	/**
	 * Sends each id only if its stored get time is under ten minutes old (10*60*1000 = 600000 ms).
	 * Example: a time of 1,000,000 keeps bleHR filled until the clock reaches 1,600,000; after
	 * that an empty string is sent. A missing time defaults to 0, which is long past. Needs prefs
	 * from onResume, and a stored time that is not numeric makes parseLong throw.
	 */
	public void returnBleSensorsResult()
	{
		// get setting value
		bleHrGetTime =  Long.parseLong(prefs.getString("blehrsensorGetTime", "0"));
		bleSpdCadGetTime = Long.parseLong(prefs.getString("blespdcadsensorGetTime", "0"));
		long bleCadGetTime =  Long.parseLong(prefs.getString("blecadsensorGetTime", "0"));
		long bleSpdGetTime =  Long.parseLong(prefs.getString("blespdsensorGetTime", "0"));
		
		// The intent that started this screen is reused as the result, so its other extras go back
		// with it.
		Intent in = getIntent();
		
		if(System.currentTimeMillis()<bleHrGetTime+10*60*1000)
		{
			in.putExtra("bleHR", bleHrSensorId);
		}
		else
		{
			in.putExtra("bleHR", "");
		}		
		if(System.currentTimeMillis()<bleSpdCadGetTime+10*60*1000)
		{
			in.putExtra("bleCS", bleSpdCadSensorId);
		}
		else
		{
			in.putExtra("bleCS", "");
		}
		
	

		
		setResult(RESULT_OK,in);
		finish();		
	}
	/**
	 * ANT+ slots are cleared by writing "0", not an empty string, because onResume reads them with
	 * Integer.parseInt, which throws on an empty string. commit writes synchronously before the
	 * field and label are reset.
	 */
	public void clearAntHrSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hrsensor", "0");
		editor.commit();	
		antHrSensorNumber=0;
		sensor2NumberText.setText(R.string.sl_notconnected);
	}	
	/**
	 * BLE slots are cleared by writing empty strings for id and name, the values onResume treats
	 * as an empty slot. The name label returns to the not-connected text and the id label is
	 * blanked.
	 */
	public void clearBleSpdCadSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("blespdcadsensor", "");
		editor.putString("blespdcadsensorname", "");
		editor.commit();	
		bleSpdCadSensorId ="";
		sensor3NumberText.setText("");
		sensor3NameText.setText(R.string.sl_notconnected);		
	}
	/**
	 * Exit button handler; takes the same result path as the back key.
	 */
	public void exitloglist(View view)
	{
		returnBleSensorsResult();
	}
	public void clearBleHrSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("blehrsensor", "");
		editor.putString("blehrsensorname", "");
		editor.commit();	
		bleHrSensorId ="";
		sensor4NumberText.setText("");
		sensor4NameText.setText(R.string.sl_notconnected);
	}
	public void clearBleCadSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("blecadsensor", "");
		editor.putString("blecadsensorname", "");
		editor.commit();	
		bleCadSensorId ="";
		sensor5NumberText.setText("");
		sensor5NameText.setText(R.string.sl_notconnected);
	}
	public void clearBleSpdSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("blespdsensor", "");
		editor.putString("blespdsensorname", "");
		editor.commit();	
		bleSpdSensorId ="";
		sensor6NumberText.setText("");
		sensor6NameText.setText(R.string.sl_notconnected);
	}
	public void clearAntCadSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cadsensor", "0");
		editor.commit();	
		antCadSensorNumber=0;
		sensor7NumberText.setText(R.string.sl_notconnected);
	}
	public void clearAntSpdSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("spdsensor", "0");
		editor.commit();	
		antSpdSensorNumber=0;
		sensor8NumberText.setText(R.string.sl_notconnected);
	}
	
	
	/**
	 * Opens a delete menu for slot sensorType (1 to 8) unless that slot is already empty. The
	 * title is the slot's ANT+ number or BLE name. It starts as a single space, so a type outside
	 * 1 to 8 still gets a title. Only item 0 of sensordeleteArr acts, calling that slot's clear
	 * method; picking another item just closes the list.
	 */
	public void confirmDeleteSensor(final int sensorType)
	{		
			// Example: sensorType 4 with bleHrSensorId "" returns here, so an empty BLE heart-rate
			// slot shows no dialog.
			if((sensorType==1 && antSpdCadSensorNumber==0)||
					(sensorType==2 && antHrSensorNumber==0)||
					(sensorType==3 && bleSpdCadSensorId.length()==0)||
					(sensorType==5 && bleCadSensorId.length()==0)||
					(sensorType==6 && bleSpdSensorId.length()==0)||
					(sensorType==7 && antCadSensorNumber==0)||
					(sensorType==8 && antSpdSensorNumber==0)||
					(sensorType==4 && bleHrSensorId.length()==0))
				return;
			
			
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(" ");
			if(sensorType==2)
			builder.setTitle("ANT+: "+antHrSensorNumber);
            if(sensorType==1)
    		builder.setTitle("ANT+: "+antSpdCadSensorNumber);

            if(sensorType==3)
    		builder.setTitle(""+bleSpdCadSensorName);
            if(sensorType==4)
    		builder.setTitle(""+bleHrSensorName);
            if(sensorType==5)
    		builder.setTitle(""+bleCadSensorName);
            if(sensorType==6)
    		builder.setTitle(""+bleSpdSensorName);
            if(sensorType==7)
    		builder.setTitle("ANT+: "+antCadSensorNumber);
            if(sensorType==8)
    		builder.setTitle("ANT+: "+antSpdSensorNumber);
			  

			    DialogInterface.OnClickListener itemMenuListener = new DialogInterface.OnClickListener(){

			        public void onClick(DialogInterface dialog, int which) {

			            // Index 0 of the item array is the clear action; sensorType is final so
			            // this anonymous listener can read it.
			            if(which==0)
			            {
			            	 //clear
			            	if(sensorType==1)
			            	{
			            		// ant spd cad
			            		clearAntSpdCadSensor();                     
			        		}
			            	if(sensorType==2)
			            	{
			            		// ant hr
			            		clearAntHrSensor();      		
			        		}
			            	if(sensorType==3)
			            	{
			            		// ble spd cad
			            		clearBleSpdCadSensor();                     
			        		}
			            	if(sensorType==4)
			            	{
			            		// ble hr
			            		clearBleHrSensor();                     
			        		}
			            	if(sensorType==5)
			            	{
			            		// ble cad
			            		clearBleCadSensor();                     
			        		}
			            	if(sensorType==6)
			            	{
			            		// ble spd
			            		clearBleSpdSensor();                     
			        		}
			            	if(sensorType==7)
			            	{
			            		// ANT+ cad
			            		clearAntCadSensor();                     
			        		}
			            	if(sensorType==8)
			            	{
			            		// ANT+ spd
			            		clearAntSpdSensor();                     
			        		}
			            	

			            }
			      
			           
			           
			        }
			    };
			    builder.setItems(R.array.sensordeleteArr, itemMenuListener);
			    builder.setInverseBackgroundForced(true);
			    builder.create();
			    builder.show(); 	
		
			
		
			
		
	}
	/**
	 * Clears slot 1 the same way as the other ANT+ slots, with key spdcadsensor set to "0".
	 */
	public void clearAntSpdCadSensor()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("spdcadsensor", "0");
		editor.commit();	
		antSpdCadSensorNumber=0;
		sensor1NumberText.setText(R.string.sl_notconnected);
	}
	/**
	 * Delete button handlers, each passing its slot number to confirmDeleteSensor.
	 */
	public void sensor_delete(View view)
	{	 
		confirmDeleteSensor(1);
	}
	public void sensor2_delete(View view)
	{	 
		confirmDeleteSensor(2);
	}
	public void sensor3_delete(View view)
	{	 
		confirmDeleteSensor(3);
	}
	public void sensor4_delete(View view)
	{	 
		confirmDeleteSensor(4);
	}
	public void sensor5_delete(View view)
	{	 
		confirmDeleteSensor(5);
	}
	public void sensor6_delete(View view)
	{	 
		confirmDeleteSensor(6);
	}
	public void sensor7_delete(View view)
	{	 
		confirmDeleteSensor(7);
	}
	public void sensor8_delete(View view)
	{	 
		confirmDeleteSensor(8);
	}
	
    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only looks up the sixteen text views. Their content is filled in onResume, which runs
        // after onCreate and on every return to this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensors);
        
        // Init UI
        sensor1NameText = (TextView) findViewById(R.id.sensor_name);
        sensor2NameText = (TextView) findViewById(R.id.sensor2_name);
        sensor3NameText = (TextView) findViewById(R.id.sensor3_name);
        sensor4NameText = (TextView) findViewById(R.id.sensor4_name);
        
        sensor1NumberText = (TextView) findViewById(R.id.sensor_number);
        sensor2NumberText = (TextView) findViewById(R.id.sensor2_number);
        sensor3NumberText = (TextView) findViewById(R.id.sensor3_number);
        sensor4NumberText = (TextView) findViewById(R.id.sensor4_number);
        
        sensor5NameText = (TextView) findViewById(R.id.sensor5_name);
        sensor5NumberText = (TextView) findViewById(R.id.sensor5_number);
        sensor6NameText = (TextView) findViewById(R.id.sensor6_name);
        sensor6NumberText = (TextView) findViewById(R.id.sensor6_number);
        
        sensor7NameText = (TextView) findViewById(R.id.sensor7_name);
        sensor7NumberText = (TextView) findViewById(R.id.sensor7_number);
        sensor8NameText = (TextView) findViewById(R.id.sensor8_name);
        sensor8NumberText = (TextView) findViewById(R.id.sensor8_number);
        
    }
    
    // back key listener
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		// Back sets the result and calls finish before the default key handling runs.
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  			returnBleSensorsResult();
  		}

  		return super.onKeyDown(keyCode, event);
  	}
  	
	/**
	 * Assigned in onResume, so it is null until the first resume; the clear methods and
	 * returnBleSensorsResult read it.
	 */
	private SharedPreferences prefs;
	@Override
	protected void onResume() {
		super.onResume();

		// get setting value
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		// Each BLE slot shows its stored name, or the not-connected text when its id is empty; the
		// id itself is written to the number view further down.
		bleSpdCadSensorId =  prefs.getString("blespdcadsensor", "");
		bleSpdCadSensorName =  prefs.getString("blespdcadsensorname", "");
		if(bleSpdCadSensorId.length()<1)
			sensor3NameText.setText(R.string.sl_notconnected);
		else
			sensor3NameText.setText(bleSpdCadSensorName);
		
		
		bleCadSensorId =  prefs.getString("blecadsensor", "");
		bleCadSensorName =  prefs.getString("blecadsensorname", "");
		if(bleCadSensorId.length()<1)
			sensor5NameText.setText(R.string.sl_notconnected);
		else
			sensor5NameText.setText(bleCadSensorName);
		
		
		bleSpdSensorId =  prefs.getString("blespdsensor", "");
		bleSpdSensorName =  prefs.getString("blespdsensorname", "");
		if(bleSpdSensorId.length()<1)
			sensor6NameText.setText(R.string.sl_notconnected);
		else
			sensor6NameText.setText(bleSpdSensorName);
		
		
		
		bleHrSensorId =  prefs.getString("blehrsensor", "");
		bleHrSensorName =  prefs.getString("blehrsensorname", "");
		if(bleHrSensorId.length()<1)
			sensor4NameText.setText(R.string.sl_notconnected);
		else
			sensor4NameText.setText(bleHrSensorName);
		
		
		bleHrGetTime =  Long.parseLong(prefs.getString("blehrsensorGetTime", "0"));
		bleSpdCadGetTime = Long.parseLong(prefs.getString("blespdcadsensorGetTime", "0"));
		long bleCadGetTime =  Long.parseLong(prefs.getString("blecadsensorGetTime", "0"));
		long bleSpdGetTime =  Long.parseLong(prefs.getString("blespdsensorGetTime", "0"));
		
		// ANT
		antSpdCadSensorNumber=Integer.parseInt(prefs.getString("spdcadsensor", "0"));
		antHrSensorNumber=Integer.parseInt(prefs.getString("hrsensor", "0"));
				
		
		antCadSensorNumber=Integer.parseInt(prefs.getString("cadsensor", "0"));
		antSpdSensorNumber=Integer.parseInt(prefs.getString("spdsensor", "0"));
				
		// set title
		sensor1NameText.setText(R.string.MultiDeviceSearchResult_devicenumber_title);
		sensor2NameText.setText(R.string.MultiDeviceSearchResult_devicenumber2_title);
		sensor7NameText.setText(R.string.MultiDeviceSearchResult_devicenumber5_title);
		sensor8NameText.setText(R.string.MultiDeviceSearchResult_devicenumber6_title);
		
		// set ant spd cad sensor
		if(antSpdCadSensorNumber>0)
		sensor1NumberText.setText("ANT+ : "+antSpdCadSensorNumber);
		else
		sensor1NumberText.setText(R.string.sl_notconnected);
		// set hr sensor
			if(antHrSensorNumber>0)
		sensor2NumberText.setText("ANT+ : "+antHrSensorNumber);
		else
		sensor2NumberText.setText(R.string.sl_notconnected);
	
		// set cad sensor
		if(antCadSensorNumber>0)
		sensor7NumberText.setText("ANT+ : "+antCadSensorNumber);
		else
		sensor7NumberText.setText(R.string.sl_notconnected);
		// set spd sensor
			if(antSpdSensorNumber>0)
		sensor8NumberText.setText("ANT+ : "+antSpdSensorNumber);
		else
		sensor8NumberText.setText(R.string.sl_notconnected);
	
		
		// An empty BLE id leaves its number view blank.
		sensor3NumberText.setText(bleSpdCadSensorId);
		sensor4NumberText.setText(bleHrSensorId);
		sensor5NumberText.setText(bleCadSensorId);
		sensor6NumberText.setText(bleSpdSensorId);
		
		
		// Parsed with default "1"; a stored value that is not an integer throws here as well.
		final int s1type  = Integer.parseInt(prefs.getString("MultiDeviceSearchResult_devicenumber_exec", "1"));
		final int s2type  = Integer.parseInt(prefs.getString("MultiDeviceSearchResult_devicenumber2_exec", "1"));
		final int s7type  = Integer.parseInt(prefs.getString("MultiDeviceSearchResult_devicenumber3_exec", "1"));
		final int s8type  = Integer.parseInt(prefs.getString("MultiDeviceSearchResult_devicenumber4_exec", "1"));
		

		
		

	}
   
}
