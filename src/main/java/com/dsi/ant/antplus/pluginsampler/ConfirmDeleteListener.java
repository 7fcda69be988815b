/*
 * Runs when the delete confirmation is accepted: it deletes the log row by id, removes the list
 * item at the stored position, then refreshes the adapter.
 */
package com.dsi.ant.antplus.pluginsampler;

import android.content.DialogInterface;

class ConfirmDeleteListener implements
        android.content.DialogInterface.OnClickListener {
    final ItemMenuListener itemMenuListener;
    
    ConfirmDeleteListener(ItemMenuListener listener){
        this.itemMenuListener = listener;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list removal casts position to int, so remove(int index) is called, not
        // remove(Object).
        itemMenuListener.activity.deleteRow("log", itemMenuListener.id);
                
        // delete item
        itemMenuListener.activity.logItems.remove((int) itemMenuListener.position);

        // refresh
        itemMenuListener.activity.logAdapter.notifyDataSetChanged(); 

      
    }
}
