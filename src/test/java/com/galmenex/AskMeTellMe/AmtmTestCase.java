package com.galmenex.AskMeTellMe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galmenex.AskMeTellMe.models.PaymentProfile;
import com.galmenex.AskMeTellMe.service.LocationService;

import java.time.Year;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs the app against the stand-in server. The device's part (IMEI, granted permissions, the
 * location fix and the binding of LocationService) is given through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AmtmTestCase implements AmtmConstants {
	protected static final String IMEI = "356938035643809";
	protected static final String EMAIL = "ann@example.com", PASS = "secret1";

	protected Application app;
	protected SharedPreferences prefs;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUpDevice() {
		StandInServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		LocationService location = Robolectric.setupService(LocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), location.onBind(null));
		prefs = app.getSharedPreferences(AMTM_PREFS, Context.MODE_PRIVATE);
	}

	/** The device string StartupActivity makes from the IMEI. */
	protected String deviceString() {
		return app.getString(R.string.android_device_string_prefix) + IMEI;
	}

	/** Stores the device string and registers the device with the server, as start-up does. */
	protected void registerDevice() {
		prefs.edit().putString(PREF_DEVICE_STRING, deviceString()).commit();
		new XmlHelper().getUser(UrlHelper.getUserInfoUrl(deviceString()));
	}

	/**
	 * Creates a coupon account on the server and stores it as the create-account screen does (zip
	 * 97201); returns its session key.
	 */
	protected String couponAccount() {
		registerDevice();
		String key = new XmlHelper().getCouponAccount(UrlHelper.getRegisterCouponAccountUrl(EMAIL, PASS, ",,97201", deviceString())).sessionKey();
		prefs.edit().putString(PREF_LOGIN, EMAIL).putString(PREF_PASSWORD, PASS).putString(PREF_ZIP, "97201")
				.putString(PREF_SESSION_KEY, key).putBoolean(PREF_CA_LOGGED_IN, true).commit();
		return key;
	}

	/** Adds a payment profile for the card number to the session's account on the server. */
	protected PaymentProfile addCard(String session, String number) {
		PaymentProfile pp = new PaymentProfile();
		pp.sessionKey(session);
		pp.cardNumber(number);
		pp.cardExpirationMonth("12");
		pp.cardExpirationYear(String.valueOf(Year.now().getValue() + 2));
		pp.cardNameOnCard("Ann Lee");
		pp.cardCode("123");
		return new XmlHelper().newPaymentProfile(UrlHelper.newPaymentProfileUrl(pp), app);
	}

	protected void giveLocation(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app, cls));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		T activity = (T) Robolectric.buildActivity(intentClass(intent), intent).setup().get();
		finishTasks();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> Class<T> intentClass(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets every queued AsyncTask finish its background work and delivers its result on the main
	 * thread, including tasks started by those results.
	 */
	protected static void finishTasks() {
		for (int round = 0; round < 4; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			finishBackgroundWork();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the queued AsyncTasks' background work, leaving their results undelivered. */
	private static void finishBackgroundWork() {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			if (!done.await(20, TimeUnit.SECONDS)) {
				fail("background tasks did not finish");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Keeps the queued AsyncTasks from running until the returned semaphore is released (20 s at most). */
	protected static Semaphore holdTasks() {
		Semaphore held = new Semaphore(0);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.tryAcquire(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return held;
	}

	/**
	 * Starts a list's reload, lets its background work finish and lays the list out, as the UI
	 * thread may at any time (a scroll, a resize), before the task's result is delivered.
	 */
	protected static void layOutBeforeResult(ListView list, Runnable startReload) {
		startReload.run();
		finishBackgroundWork();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		finishTasks();
	}

	/** Runs the main thread until the condition holds, for work on threads of the app's own. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types into the dialog's input field and presses the given button. */
	protected static void answerDialog(String text, int button) {
		AlertDialog dialog = latestDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.alert_dialog_input)).setText(text);
		}
		dialog.getButton(button).performClick();
		finishTasks();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
