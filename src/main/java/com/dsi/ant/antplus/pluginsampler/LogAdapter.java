/*
 * Each getView fills five text views from one StatRow and wires that row's menu button again. The
 * adapter's only state is the shared list and an optional Callback.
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

/**
 * Shows the month list's StatRow items with list_layout_log. The list is kept by reference, so
 * rows added to or removed from it show after notifyDataSetChanged. The item id is the position.
 */
public class LogAdapter extends BaseAdapter {

    /** Called by a row's menu button to open the item menu of that log. */
    public interface Callback {
        void onLogSelected(int position, String id, String logType);
    }

    public interface OnItemActionListener {
        void onItemAction(int viewid, String title, String main_Text);
    }

    private final ArrayList<StatRow> rows;
    private final LayoutInflater inflater;
    /**
     * Optional; while it is null, menu clicks do nothing.
     */
    private Callback callback;

    public LogAdapter(Context context, ArrayList<StatRow> rows) {
        this.rows = rows;
        this.inflater = LayoutInflater.from(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because positions double as ids, an id shifts when rows are inserted or removed; the
        // log's own id comes from StatRow.getId.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when the list offers one and inflates only when it does not;
        // every field is set below, so nothing from an earlier row stays visible.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_layout_log, parent, false);
        }
        final StatRow row = rows.get(position);
        ((TextView) convertView.findViewById(R.id.logrow_date)).setText(row.getDate());
        ((TextView) convertView.findViewById(R.id.logrow_title)).setText(row.getTitle());
        ((TextView) convertView.findViewById(R.id.logrow_bike)).setText(row.getBikeTitle());
        ((TextView) convertView.findViewById(R.id.logrow_distance)).setText(row.getDistance());
        ((TextView) convertView.findViewById(R.id.logrow_avgspd)).setText(row.getAvgSpeed());
        // A new listener is set on every bind and captures this position and row, so a recycled
        // view never reports the row it showed before. The title is passed as the callback's
        // logType argument.
        convertView.findViewById(R.id.logrow_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onLogSelected(position, row.getId(), row.getTitle());
                }
            }
        });
        return convertView;
    }
}
