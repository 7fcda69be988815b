/*
 * Supplies list rows from a list of LapData, one row per lap, with eight text columns filled from
 * the lap's getColumnNText methods. The adapter reads the caller's list directly, so count and
 * rows follow that list's current contents whenever the list view asks. getView reuses recycled
 * rows and caches their eight TextViews in a ViewHolder stored as the row's tag, so findViewById
 * runs only when a row is first inflated.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tracker.sodaeji.antplus.R;

public class LapAdapter extends BaseAdapter {

	private ArrayList<LapData> laps;
	private LayoutInflater inflater;
	
	public LapAdapter(Context context, ArrayList<LapData> lapsIn) {
		// The same list object is kept, not a copy.
		laps = lapsIn;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return laps.size();
	}

	@Override
	public Object getItem(int index) {
		return laps.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, so it shifts when laps are inserted or removed.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_layout_laps, null);
			holder = new ViewHolder();
			holder.column1 = (TextView)convertView.findViewById(R.id.cont1);
			holder.column2 = (TextView)convertView.findViewById(R.id.cont2);
			holder.column3 = (TextView)convertView.findViewById(R.id.cont3);
			holder.column4 = (TextView)convertView.findViewById(R.id.cont4);
			holder.column5 = (TextView)convertView.findViewById(R.id.cont5);
			holder.column6 = (TextView)convertView.findViewById(R.id.cont6);
			holder.column7 = (TextView)convertView.findViewById(R.id.cont7);
			holder.column8 = (TextView)convertView.findViewById(R.id.cont8);
			convertView.setTag(holder);
		} else {
			// Relies on every recycled view coming from this adapter, so its tag is always a
			// ViewHolder.
			holder = (ViewHolder)convertView.getTag();
		}
		
		// index lies between 0 and getCount() minus 1, so each get call finds a lap.
		holder.column1.setText(laps.get(index).getColumn1Text());
		holder.column2.setText(laps.get(index).getColumn2Text());
		holder.column3.setText(laps.get(index).getColumn3Text());
		holder.column4.setText(laps.get(index).getColumn4Text());
		holder.column5.setText(laps.get(index).getColumn5Text());
		holder.column6.setText(laps.get(index).getColumn6Text());
		holder.column7.setText(laps.get(index).getColumn7Text());
		holder.column8.setText(laps.get(index).getColumn8Text());
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView column1;
		TextView column2;
		TextView column3;
		TextView column4;
		TextView column5;
		TextView column6;
		TextView column7;
		TextView column8;
	}
}
