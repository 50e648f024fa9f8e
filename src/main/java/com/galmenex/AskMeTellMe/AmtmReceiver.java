/*
 * On boot completion, schedules one-time wakeup alarms that start the polling services: the
 * responses poll a minute later only when auto update is on in preferences, and the announcements
 * poll in every case. Any other broadcast action is ignored.
 */
package com.galmenex.AskMeTellMe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.galmenex.AskMeTellMe.service.AnnouncementsPollService;
import com.galmenex.AskMeTellMe.service.ResponsesPollService;

public class AmtmReceiver extends BroadcastReceiver implements AmtmConstants {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

			int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;

			// Elapsed realtime counts from boot and matches ELAPSED_REALTIME_WAKEUP, which also
			// wakes the device when the alarm fires.
			long now = SystemClock.elapsedRealtime();
			
			SharedPreferences prefs = ctx.getSharedPreferences(AMTM_PREFS, Context.MODE_PRIVATE);

			PendingIntent vendorAnnouncementsPollingService;
			// Default start is 90 s later: ((1 * 60) + 30) * 1000 = 90 000 ms.
			long vendorAnnouncementPollingStart = now + ((1 * 60) + 30) * (1 * 1000);
			boolean doResponsesPoll = prefs.getBoolean(PREF_AUTO_UPDATE, false);

			if (doResponsesPoll) {
				PendingIntent responsesPollingService = PendingIntent.getService(ctx, 0, new Intent(ctx, ResponsesPollService.class), PendingIntent.FLAG_ONE_SHOT);
				long responseProcessingStart = now + ((1 * 60) * 1000);
				alarmMgr.set(alarmType, responseProcessingStart, responsesPollingService);
				// Keeps announcements 30 s behind the responses poll: 60 000 + 30 000 = 90 000 ms,
				// the same moment as the default.
				vendorAnnouncementPollingStart = responseProcessingStart + (30 * 1000);
			} 
			// FLAG_ONE_SHOT lets each PendingIntent fire once; both use request code 0 but target
			// different services, so they stay distinct.
			vendorAnnouncementsPollingService = PendingIntent.getService(ctx, 0, new Intent(ctx, AnnouncementsPollService.class), PendingIntent.FLAG_ONE_SHOT);
			alarmMgr.set(alarmType, vendorAnnouncementPollingStart, vendorAnnouncementsPollingService);
		}
	}
}
