package com.dsi.ant.antplus.pluginsampler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import tracker.sodaeji.antplus.R;

/**
 * Handles the log item menu: 0 view, 1 upload, 2 delete, 3 reprocess.
 */
class ItemMenuListener implements android.content.DialogInterface.OnClickListener{
    final int id;
    final long position;
    final String name;
    final Activity_slavelog activity;
    
    ItemMenuListener(Activity_slavelog activity,int id,String name, long position){
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.position = position;
        
                
    }
    
    /**
     * Any other which value does nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        
        if( which  == 0 ){
            // view
            activity.fillEditor(id, name);
            
            // The tab is read after fillEditor but before switching to tab 2, so previousTab holds
            // the tab the user came from.
            activity.previousTab = activity.tabHost.getCurrentTab();
                        
            activity.tabHost.setCurrentTab(2);
            
            
            
        }else if( which == 1 ){
            // upload
            activity.previousTab = activity.tabHost.getCurrentTab();
            activity.startGpxUpload(id);
            
        }else if( which == 2 ){
            // delete
            
            // look up the selected log row
            
            
            String query = "select * from "+"log"+"  where _id="+Integer.toString(id)+" order by _id limit 1";
            // Assumes a row with this _id exists; getInt below reads it without checking
            // moveToFirst.
            Cursor c =  activity.db.rawQuery(query, null);
            
            c.moveToFirst();
            // Deleting is refused when column index 17 of the row is 0 and isExec is above
            // 0. The confirm dialog is only shown otherwise.
            if( c.getInt(17) == 0 && activity.isExec >0 ){
                
                activity.showToast(activity.getString(R.string.st_nodeletestoplogging) );
            }else{ 
                // confirm deleting of selected item
                new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_delete )
                .setTitle(name+"/"+position)
                .setMessage(activity.getString(R.string.st_deleteselecteditem))
                .setPositiveButton(activity.getString(R.string.s_yes), new ConfirmDeleteListener(this))
                .setNegativeButton(activity.getString(R.string.s_no), null)
                .show();
          
            } 
            c.close();
            
        }else if( which == 3 ){
            // reprocess
            
            // look up the selected log row
            String query = "select * from "+"log"+"  where _id="+Integer.toString(id)+" order by _id limit 1";
            Cursor c =  activity.db.rawQuery(query, null);
            
            c.moveToFirst();
            // Same check as for delete, shown with the upload message.
            if( c.getInt(17) == 0 && activity.isExec >0 ){
                
                activity.showToast(activity.getString(R.string.st_nouploadstoplogging) );
            }else{
                             
                // Reprocessing only runs when the check above passes.
                activity.reprocessLog(id);
              
            }
            c.close();
           
        }
        
        
    }
    
    
}
