/*
 * Drives the app's start-up screen, options menu, boot receiver and two poll services under
 * Robolectric, and checks what they leave behind: preferences, started activities and services,
 * toasts, dialogs, alarms and notifications. Server-side setup goes through XmlHelper and
 * UrlHelper, so the server already holds the devices, accounts, questions and replies that the app
 * then reads. The private helpers turn Robolectric's shadow queues into class names or short
 * strings. Robolectric's getNext... calls remove the entry they return, so each check sees only
 * the starts made since the previous one.
 */
package com.galmenex.AskMeTellMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.galmenex.AskMeTellMe.service.AnnouncementsPollService;
import com.galmenex.AskMeTellMe.service.ResponsesPollService;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Start-up, the options menu, location, boot and the two polls, run against the stand-in. */
public class StartupTest extends AmtmTestCase {
	/**
	 * One hour in milliseconds, used for PREF_LAST_RUN offsets; the long literal keeps larger
	 * multiples out of int arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	/**
	 * Calls server URLs directly and parses the replies, both to set up data the app does not
	 * create itself and to read back ids.
	 */
	private final XmlHelper xml = new XmlHelper();

	/** Launches StartupActivity the way the launcher does. */
	private StartupActivity launchApp() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartupActivity.class));
	}

	/** Starts the app with the terms already accepted and returns the screen it opened. */
	private String screenOpenedBy(Intent intent) {
		// Marks the terms as accepted first, so start-up goes straight to its next screen instead
		// of starting the terms screen for a result.
		prefs.edit().putBoolean(PREF_CONDITIONS, true).commit();
		StartupActivity startup = launch(intent);
		assertTrue(startup.isFinishing());
		Intent next = nextStarted();
		// The name of the activity that start-up started next, or null when it started none.
		return next == null ? null : next.getComponent().getClassName();
	}

	private String startedService() {
		// The intent is removed from the queue, so a second call sees only services started after
		// the first.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** "title: text" of the only notification, after tapping it and checking the screen it opens. */
	private String tapOnlyNotification(Class<?> screen) {
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		// Replays the notification's content intent as a fresh launch with the terms accepted, and
		// checks which screen start-up then opens.
		assertEquals(screen.getName(), screenOpenedBy(shadowOf(n.contentIntent).getSavedIntent()));
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Walks the terms screen that start-up started for a result: clicks the given button ids in
	 * order, requires that screen to finish, and passes its result code back to the start-up
	 * activity.
	 */
	private void acceptOrCancelTerms(StartupActivity startup, int... buttons) {
		ShadowActivity.IntentForResult terms = shadowOf(startup).getNextStartedActivityForResult();
		assertEquals(TermsAndConditionsActivity.class.getName(), terms.intent.getComponent().getClassName());
		nextStarted(); // the same start, from the app's list
		Activity conditions = launch(terms.intent);
		for (int button : buttons) {
			conditions.findViewById(button).performClick();
		}
		assertTrue(conditions.isFinishing());
		shadowOf(startup).receiveResult(terms.intent, shadowOf(conditions).getResultCode(), null);
		finishTasks();
	}

	private static void friendReplies(String questionId, String text) throws Exception {
		// URLEncoder writes spaces as "+", but the server's decoder keeps "+" as a literal plus,
		// so spaces become %20: "Try Forest Park" is sent as Try%20Forest%20Park. A plus in the
		// text is already %2B and is left alone.
		new URL("http://service.questions-app.example/stub/respond?service=FB&responder=Ann&question_id=" + questionId
				+ "&text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")).openStream().close();
	}

	private String sessionKey(String login, String password) {
		// The geostring ",,97201" gives the server no coordinates and the zip 97201; a login
		// already registered in the same test gets an error record rather than an account.
		return xml.getCouponAccount(UrlHelper.getRegisterCouponAccountUrl(login, password, ",,97201", deviceString())).sessionKey();
	}

	// ---------------------------------------------------------------- launch

	@Test
	public void firstLaunchShowsTermsThenPrivacyAndOpensCouponHome() {
		StartupActivity startup = launchApp();
		// No device string is saved before the terms are accepted.
		assertNull(prefs.getString(PREF_DEVICE_STRING, null));

		acceptOrCancelTerms(startup, R.id.b_accept, R.id.b_accept);

		assertTrue(prefs.getBoolean(PREF_CONDITIONS, false));
		assertEquals(deviceString(), prefs.getString(PREF_DEVICE_STRING, null));
		assertEquals(AnnouncementsPollService.class.getName(), startedService());
		assertEquals(CouponMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void launchClosesWhenTermsAreCancelledWithoutDeviceIdOrNetwork() {
		StartupActivity startup = launchApp();
		// Accept followed by cancel still refuses the terms, so nothing is saved and no screen
		// opens.
		acceptOrCancelTerms(startup, R.id.b_accept, R.id.b_cancel);
		assertEquals("You must accept the Terms and Conditions to use this app", latestToast());
		assertTrue(startup.isFinishing());
		assertFalse(prefs.getBoolean(PREF_CONDITIONS, false));
		assertNull(nextStarted());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		prefs.edit().putBoolean(PREF_CONDITIONS, true).commit();
		xml.getUser(UrlHelper.getFacebookLoginUrl("fb-token", "null")); // a record under the device id "null"
		// The server links a Facebook id to device string "null", so PREF_FB_CREATED staying false
		// shows that the app did not use "null" as its device string.
		startup = launchApp();
		assertEquals("Could not read this device's ID", latestToast());
		assertTrue(startup.isFinishing());
		assertNull(prefs.getString(PREF_DEVICE_STRING, null));
		assertFalse(prefs.getBoolean(PREF_FB_CREATED, false));
		assertEquals(CouponMainActivity.class.getName(), nextStarted().getComponent().getClassName());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startup = launchApp();
		assertEquals("No Connection Detected", shadowOf(latestDialog()).getTitle().toString());
		assertNull(nextStarted());
		// Without a network the screen stays open on the dialog, and only its positive button
		// closes it.
		assertFalse(startup.isFinishing());
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(startup.isFinishing());
	}

	@Test
	public void startupTakesSocialFlagsAndCouponLoginFromServer() {
		xml.getUser(UrlHelper.getFacebookLoginUrl("fb-token", deviceString()));
		sessionKey("kim@example.com", "secret");
		prefs.edit().putString(PREF_LOGIN, "kim@example.com").putString(PREF_PASSWORD, "secret").commit();

		assertEquals(CouponMainActivity.class.getName(), screenOpenedBy(new Intent(app, StartupActivity.class)));
		// These flags follow the server's records: a Facebook id is linked, no Twitter id is
		// linked, and the coupon login succeeds.
		assertTrue(prefs.getBoolean(PREF_FB_CREATED, false));
		assertFalse(prefs.getBoolean(PREF_TW_CREATED, false));
		assertTrue(prefs.getBoolean(PREF_CA_LOGGED_IN, false));

		// A wrong password makes the server answer BAD_LOGIN, so the logged-in flag is cleared on
		// the next launch.
		prefs.edit().putString(PREF_PASSWORD, "wrong").commit();
		// some launchers add extras of their own to the launch intent
		assertEquals(CouponMainActivity.class.getName(), screenOpenedBy(new Intent(app, StartupActivity.class).putExtra("profile", 0)));
		assertFalse(prefs.getBoolean(PREF_CA_LOGGED_IN, false));
	}

	@Test
	public void announcementsPollStartsOnlyWhenLastRunIsOverADayOld() {
		long now = System.currentTimeMillis();
		prefs.edit().putLong(PREF_LAST_RUN, now - HOUR).commit();
		screenOpenedBy(new Intent(app, StartupActivity.class));
		assertNull(startedService());

		// 24 × 3,600,000 + 1,800,000 = 88,200,000 ms, that is 24.5 hours ago, which is past one
		// day, so the poll starts; the one hour ago above did not start it.
		prefs.edit().putLong(PREF_LAST_RUN, now - 24 * HOUR - HOUR / 2).commit();
		screenOpenedBy(new Intent(app, StartupActivity.class));
		assertEquals(AnnouncementsPollService.class.getName(), startedService());
	}

	// ---------------------------------------------------------------- options menu

	@Test
	public void optionsMenuOpensCouponsQuestionsAndSettings() {
		Activity screen = launch(SettingsMainActivity.class);
		// Without a social account the questions item opens app settings and shows a toast instead
		// of opening the questions screen.
		shadowOf(screen).clickMenuItem(R.id.questions);
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("You must setup your social media accounts", latestToast());

		prefs.edit().putBoolean(PREF_TW_CREATED, true).commit();
		int[] items = {R.id.questions, R.id.coupons, R.id.settings};
		Class<?>[] screens = {QuestionMainActivity.class, CouponMainActivity.class, SettingsMainActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(screen).clickMenuItem(items[i]);
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, not merely include it.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		}
	}

	// ---------------------------------------------------------------- boot

	@Test
	public void bootSchedulesAnnouncementsAndResponsesPolls() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		finishTasks();
		assertEquals("[" + AnnouncementsPollService.class.getName() + "@90000]", scheduled(alarms));

		prefs.edit().putBoolean(PREF_AUTO_UPDATE, true).commit();
		// A second boot with auto-update on adds the responses poll at 60 s; the announcements
		// alarm still appears only once.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		finishTasks();
		assertEquals("[" + ResponsesPollService.class.getName() + "@60000, " + AnnouncementsPollService.class.getName()
				+ "@90000]", scheduled(alarms));
	}

	/**
	 * Renders the alarms as "[class@offset, ...]" in the order the shadow reports them, where the
	 * offset is the trigger time minus elapsedRealtime now. The exact numbers expected by the
	 * caller rely on the clock not having moved since the alarms were set.
	 */
	private static String scheduled(AlarmManager alarms) {
		long now = SystemClock.elapsedRealtime();
		StringBuilder s = new StringBuilder("[");
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.getType());
			assertTrue(shadowOf(a.operation).isService());
			s.append(s.length() > 1 ? ", " : "").append(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
					.append('@').append(a.getTriggerAtMs() - now);
		}
		return s.append(']').toString();
	}

	// ---------------------------------------------------------------- polls

	private static <T extends Service> ServiceController<T> startService(Class<T> cls) {
		// Creates the service and delivers one start with flags 0 and start id 1.
		return Robolectric.buildService(cls).create().startCommand(0, 1);
	}

	/** Waits until the responses poll has done its first round and sleeps. */
	private static void waitForPollToSleep(ResponsesPollService service) throws Exception {
		// Reads the private "poller" thread once, so a thread that the service starts later is not
		// seen.
		java.lang.reflect.Field f = ResponsesPollService.class.getDeclaredField("poller");
		f.setAccessible(true);
		Thread poller = (Thread) f.get(service);
		// TIMED_WAITING alone could also be a timed wait or a park, so the stack must also show
		// Thread.sleep, which means the round has ended.
		waitFor(() -> poller.getState() == Thread.State.TIMED_WAITING
				&& Arrays.toString(poller.getStackTrace()).contains("Thread.sleep"));
	}

	@Test
	public void responsesPollNotifiesOfUnreadResponsesWhileAutoUpdateIsOn() throws Exception {
		registerDevice();
		UrlHelper.postNewQuestion("Any good hiking trails?", deviceString());
		// Open questions come back newest first, so get(0) is the question just posted.
		String id = xml.getQuestions(UrlHelper.getOpenQuestionsUrl(deviceString(), ",,")).get(0).id();
		prefs.edit().putBoolean(PREF_AUTO_UPDATE, true).commit();

		ServiceController<ResponsesPollService> poll = startService(ResponsesPollService.class);
		waitForPollToSleep(poll.get());
		assertTrue(ResponsesPollService.isRunning);
		assertTrue(notifications().isEmpty());
		poll.destroy();

		UrlHelper.postNewQuestion("Where is a good bookstore?", deviceString());
		String newer = xml.getQuestions(UrlHelper.getOpenQuestionsUrl(deviceString(), ",,")).get(0).id();
		// One unread reply per question: the notification counts both replies and shows the reply
		// to the newer question.
		friendReplies(id, "Try Forest Park");
		friendReplies(newer, "Try Powell Books");
		poll = startService(ResponsesPollService.class);
		waitFor(() -> !notifications().isEmpty());
		poll.destroy();
		assertEquals("2 new responses: Try Powell Books", tapOnlyNotification(QuestionMainActivity.class));

		prefs.edit().putBoolean(PREF_AUTO_UPDATE, false).commit();
		ServiceController<ResponsesPollService> off = startService(ResponsesPollService.class);
		waitFor(() -> shadowOf(off.get()).isStoppedBySelf());
		assertFalse(ResponsesPollService.isRunning);
		off.destroy();
	}

	@Test
	public void announcementsPollNotifiesOfFollowedVendorsCoupons() {
		registerDevice();
		String key = sessionKey("lee@example.com", "pw");
		prefs.edit().putString(PREF_SESSION_KEY, key).commit();

		ServiceController<AnnouncementsPollService> poll = startService(AnnouncementsPollService.class);
		waitFor(() -> shadowOf(poll.get()).isStoppedBySelf());
		// The poll records its run time, so PREF_LAST_RUN falls within the last hour.
		assertTrue(prefs.getLong(PREF_LAST_RUN, 0) > System.currentTimeMillis() - HOUR);
		// No vendor is followed yet, and the server's announcements list only the coupons of
		// followed vendors.
		assertTrue(notifications().isEmpty());

		UrlHelper.putFollowVendor("1", key, deviceString());
		ServiceController<AnnouncementsPollService> again = startService(AnnouncementsPollService.class);
		waitFor(() -> shadowOf(again.get()).isStoppedBySelf());
		assertEquals("2 new deals from vendors you follow: Two Large Pizzas", tapOnlyNotification(CouponMainActivity.class));
	}
}
