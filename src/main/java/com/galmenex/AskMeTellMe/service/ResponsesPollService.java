package com.galmenex.AskMeTellMe.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.galmenex.AskMeTellMe.AmtmConstants;
import com.galmenex.AskMeTellMe.R;
import com.galmenex.AskMeTellMe.StartupActivity;
import com.galmenex.AskMeTellMe.UrlHelper;
import com.galmenex.AskMeTellMe.XmlHelper;
import com.galmenex.AskMeTellMe.models.Question;
import com.galmenex.AskMeTellMe.models.Response;

import java.util.ArrayList;

/**
 * While the auto_update preference is on, polls the open questions for unread responses and
 * notifies the user of them. It stops itself once auto_update is off.
 */
public class ResponsesPollService extends Service implements AmtmConstants {

	/** True from the start of the service until it stops. */
	public static boolean isRunning = false;

	private static final long POLL_INTERVAL = 5 * 60 * 1000;

	private Thread poller;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (poller == null) {
			isRunning = true;
			poller = new Thread(new Runnable() {
				public void run() {
					pollWhileAutoUpdate();
				}
			});
			poller.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
	}

	private void pollWhileAutoUpdate() {
		SharedPreferences prefs = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE);
		try {
			while (prefs.getBoolean(PREF_AUTO_UPDATE, false)) {
				pollOpenQuestions(prefs);
				Thread.sleep(POLL_INTERVAL);
			}
		} catch (InterruptedException e) {
			return;
		}
		isRunning = false;
		stopSelf();
	}

	private void pollOpenQuestions(SharedPreferences prefs) {
		String deviceString = prefs.getString(PREF_DEVICE_STRING, null);
		if (deviceString == null) {
			return;
		}
		XmlHelper xmlHelper = new XmlHelper();
		String geostring = ",," + prefs.getString(PREF_ZIP, "");
		ArrayList<Question> questions = xmlHelper.getQuestions(UrlHelper.getOpenQuestionsUrl(deviceString, geostring));

		int unread = 0;
		String newest = null;
		for (Question q : questions) {
			if (q.unreadResponses() > 0) {
				unread += q.unreadResponses();
				// The questions come newest first, so the first question's last reply is the newest.
				if (newest == null) {
					// The polling URL leaves the responses unread, so the app still shows them as new.
					ArrayList<Response> responses = xmlHelper.getResponses(UrlHelper.getResponsesUrlForPolling(q.id(), deviceString));
					if (!responses.isEmpty()) {
						newest = responses.get(responses.size() - 1).responseText();
					}
				}
			}
		}
		if (unread > 0) {
			String title = unread == 1 ? "1 new response" : unread + " new responses";
			notify(this, RESPONSE_NOTIFICATION_ID, StartupActivity.FROM_RESPONSES_POLL_SERVICE, title, newest);
		}
	}

	/**
	 * Posts a notification whose tap opens StartupActivity, which then shows the screen for
	 * fromService.
	 */
	static void notify(Context ctx, int id, String fromService, String title, String text) {
		Intent i = new Intent(ctx, StartupActivity.class);
		i.putExtra(StartupActivity.FROM_SERVICE, fromService);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
	}
}
