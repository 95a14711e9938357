/*
 * Tracks screen on and off broadcasts in the static wasScreenOn flag. When the screen turns off,
 * it also writes "wasON" as the previous screen state through a new DatabaseHelper.
 */
package com.eldanor.seriea2015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Static so that other classes can read it without a receiver instance; it starts as true.
     */
    public static boolean wasScreenOn = true;

    /**
     * Tracks screen on/off events; on screen off the previous screen state
     * is stored in the database.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
     final DatabaseHelper db = new DatabaseHelper(context, "", null, 1);

    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;
              db.setPreviousScreenState("wasON");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            	wasScreenOn = true;
            }
    }
}
