/*
 * Runs one background poll per start command. It reads the zip and session key from the app's
 * preferences, fetches the vendor announcements as coupons, posts one notification through
 * ResponsesPollService.notify when any came back, and writes the current time to last_run.
 */
package com.galmenex.AskMeTellMe.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.galmenex.AskMeTellMe.AmtmConstants;
import com.galmenex.AskMeTellMe.StartupActivity;
import com.galmenex.AskMeTellMe.UrlHelper;
import com.galmenex.AskMeTellMe.XmlHelper;
import com.galmenex.AskMeTellMe.models.Coupon;

import java.util.ArrayList;

/**
 * Checks once per start for announcements of the vendors the user follows, notifies the user of
 * them, records the time of the run in last_run and stops itself.
 */
public class AnnouncementsPollService extends Service implements AmtmConstants {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int id = startId;
		new Thread(new Runnable() {
			public void run() {
				pollAnnouncements();
				// stopSelf(id) stops the service only if no later start has arrived, so a poll
				// started meanwhile keeps it alive.
				stopSelf(id);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void pollAnnouncements() {
		SharedPreferences prefs = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE);
		// A zip of 97201 gives ",,97201"; with no zip stored the string is just ",,".
		String geostring = ",," + prefs.getString(PREF_ZIP, "");
		ArrayList<Coupon> coupons = new XmlHelper().getCouponsArray(
				UrlHelper.getVendorAnnouncementsUrl(prefs.getString(PREF_SESSION_KEY, ""), geostring));

		if (!coupons.isEmpty()) {
			String title = coupons.size() == 1 ? "1 new deal from a vendor you follow" : coupons.size() + " new deals from vendors you follow";
			ResponsesPollService.notify(this, ANNOUNCEMENT_NOTIFICATION_ID, StartupActivity.FROM_VENDOR_ANNOUNCEMENT_SERVICE, title, coupons.get(0).name());
		}
		prefs.edit().putLong(PREF_LAST_RUN, System.currentTimeMillis()).commit();
	}
}
