/*
 * Base screen for the app's activities: it binds to LocationService on create and unbinds on
 * destroy, copies the service's location into mLatitude and mLongitude once the connection
 * arrives, then calls onLocationKnown for subclasses. Until then, or when the service has no fix,
 * both fields hold IMPOSSIBLE_LAT_LONG, and getGeostring then sends an empty coordinate pair. It
 * also supplies the shared options menu and reads the device string, session key and zip from the
 * app's private preferences file.
 */
package com.galmenex.AskMeTellMe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.service.LocationService;

public class AmtmBaseActivity extends Activity implements AmtmConstants {

	/**
	 * Set only while connected and cleared again in onServiceDisconnected.
	 */
	private LocationService mBoundService;
	/**
	 * Both coordinates start at the sentinel, so cantGetCoords is true until the service connects
	 * with a fix.
	 */
	protected double mLongitude = IMPOSSIBLE_LAT_LONG;
	protected double mLatitude = IMPOSSIBLE_LAT_LONG;
	protected XmlHelper xmlHelper = new XmlHelper();

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocationService, cast the IBinder and get the LocationService instance
			mBoundService = ((LocationService.LocalBinder) service).getService();
			// A null location means no fix yet; resetting both fields to the sentinel means a
			// reconnect without a fix also drops older coordinates.
			Location l = mBoundService.getLocation();
			if (l == null) {
				mLatitude = IMPOSSIBLE_LAT_LONG;
				mLongitude = IMPOSSIBLE_LAT_LONG;
				
			} else {
				mLongitude = l.getLongitude();
				mLatitude = l.getLatitude();
			}
			// Runs on every connection, so a subclass may see this hook more than once.
			onLocationKnown();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
		}
	};
	
	/**
	 * Records whether bindService succeeded; doUnbindService checks it so it never unbinds a
	 * connection that was never made.
	 */
	protected boolean mIsBound = false;

	/**
	 * An overload, not an override: subclasses call it from their own onCreate(Bundle) with their
	 * layout id. requestWindowFeature has to come before setContentView, and the custom title bar
	 * is set only when the feature was granted.
	 */
	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layout);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.amtm_title_bar);
		}
		doBindService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate so the connection does not outlive the activity.
		doUnbindService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		// The Questions item needs at least one social account flag; with neither set, the user is
		// sent to app settings with a toast instead.
		SharedPreferences prefs = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE);
		boolean isFbCreated = prefs.getBoolean(PREF_FB_CREATED, false);
		boolean isTwCreated = prefs.getBoolean(PREF_TW_CREATED, false);

		switch (item.getItemId()) {
		case R.id.coupons:
			i = new Intent(this, CouponMainActivity.class);
			break;
		case R.id.questions:
			if (isFbCreated || isTwCreated) {
				i = new Intent(this, QuestionMainActivity.class);
			} else {
				i = new Intent(this, SettingsAppSettingsActivity.class);
				Toast.makeText(this, "You must setup your social media accounts", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.settings:
			i = new Intent(this, SettingsMainActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// CLEAR_TOP brings an existing instance of the target forward and drops the activities
		// above it, so repeated menu use does not stack screens.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		return true;
	}

	/**
	 * Returns null when no device string is stored; finish only schedules the activity's close, so
	 * the caller still receives that null.
	 */
	protected String getDeviceString() {
		String d = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE).getString(PREF_DEVICE_STRING, null);
		if (d == null) {
			Log.d(TAG, "Couldn't get deviceId in AmtmBaseActivity");		
			finish();
		}
		return d;
	}

	/**
	 * Called on the UI thread once the coordinates have been read from LocationService. The
	 * connection arrives after onCreate, so screens whose first request sends the geostring make
	 * it from here.
	 */
	protected void onLocationKnown() {
	}

	/**
	 * Returns an empty string, not null, when no session is stored; callers compare against "" to
	 * skip requests.
	 */
	protected String getSessionKey() {
		String key = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE).getString(PREF_SESSION_KEY, "");
		return key;
	}

	/**
	 * Builds "lat,long,zip". Example: 40.5 and -73.9 with zip 10001 give "40.5,-73.9,10001";
	 * without coordinates it is ",,10001", and a missing zip leaves the last field empty.
	 */
	protected String getGeostring() {
		String zip = getSharedPreferences(AMTM_PREFS, MODE_PRIVATE).getString(PREF_ZIP, "");
		StringBuilder s = new StringBuilder("");
		if (cantGetCoords()) {
			s.append(",,");
			s.append(zip);
		} else {
			s.append(Double.toString(mLatitude));
			s.append(",");
			s.append(Double.toString(mLongitude));
			s.append(",");
			s.append(zip);
		}
		return s.toString();
	}

	/**
	 * True if either coordinate still holds the sentinel, which lies outside every valid latitude
	 * and longitude.
	 */
	protected boolean cantGetCoords() {
		if (mLatitude == IMPOSSIBLE_LAT_LONG || mLongitude == IMPOSSIBLE_LAT_LONG) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running; a false result means the bind
	 * failed and no connection callback will arrive.
	 */
	void doBindService() {
		// Establish a connection with the service.
		mIsBound = bindService(new Intent(this, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
}
