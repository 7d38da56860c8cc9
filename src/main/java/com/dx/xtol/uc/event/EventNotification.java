/*
 * Posts a status-bar notification each time this receiver gets a broadcast, with text picked by
 * the current hour and a tap action that opens the XTOL activity. XTOL.NOTIFY_CODE serves as both
 * the PendingIntent request code and the notification id, so each broadcast replaces the previous
 * notification.
 */
package com.dx.xtol.uc.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dx.util.Logger;
import com.dx.xtol.uc.R;
import com.dx.xtol.uc.XTOL;

import java.util.Calendar;

public class EventNotification extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.warn("Morgan", "[XTOL] EventNotification onReceive");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The third argument is the event time, passed as zero rather than the current time.
        Notification myNotify = new Notification(R.drawable.icon,
                context.getResources().getString(R.string.notify_tile),
                0L);
        
        Intent notificationIntent = new Intent(context, XTOL.class);
        // If XTOL is already in the task, the activities above it are cleared and that instance
        // gets the intent instead of a new one being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT voids any earlier PendingIntent with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), XTOL.NOTIFY_CODE, 
                                              notificationIntent,
                                              PendingIntent.FLAG_CANCEL_CURRENT);
        // Set the info for the views that show in the notification panel.
        String notifyContent;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Uses the device's default time zone, so 12:45 picks content 1 and 13:00 picks content 2.
        if (calendar.get(Calendar.HOUR_OF_DAY) == 12) { // noon
            notifyContent = context.getResources().getString(R.string.notify_content_1);
        } else {
            notifyContent = context.getResources().getString(R.string.notify_content_2);
        }
        myNotify.setLatestEventInfo(context,
                context.getResources().getString(R.string.notify_tile),
                notifyContent,
                contentIntent);
        // The notification is removed once the user taps it.
        myNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Cancelling first makes the notification be posted anew rather than updated in place
        // under id XTOL.NOTIFY_CODE.
        manager.cancel(XTOL.NOTIFY_CODE);
        manager.notify(XTOL.NOTIFY_CODE, myNotify);
    } // End onReceive
}
