/*
 * Runs on the main thread after the activity stops. If the shared adTouched flag is set, it opens
 * SaveNotifyActivity in a new, cleared task that is left out of recents, then clears the flag so
 * the launch happens once for each time the flag is set.
 */
package com.selnorex.nes;

import android.content.Intent;

import com.selnorex.GameSettings;
import com.selnorex.ads.SaveNotifyActivity;

final class SaveNotifyLauncher implements Runnable
   {
   private NBNesMainActivity activity;
   
   SaveNotifyLauncher(NBNesMainActivity parent)
      {
      activity = parent;
      }
   
   @Override
   final public void run()
      {
      // save ad touched:
      if (GameSettings.adTouched)
         {            
         Intent saveIntent = new Intent(activity, SaveNotifyActivity.class);
         // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
         saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                             Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
                             Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                             Intent.FLAG_ACTIVITY_CLEAR_TASK);       
         activity.startActivity(saveIntent);
         GameSettings.adTouched = false;
         }        
      }     
   }
