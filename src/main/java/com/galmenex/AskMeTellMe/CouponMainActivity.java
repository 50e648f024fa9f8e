/*
 * Serves as the coupon hub: five buttons lead to my coupons, the daily coupon, local search,
 * keyword search and a new question, each gated by a stored flag or a known location. Location
 * counts as known from the base activity's coordinates or from a zip in the shared preferences.
 * When neither is present, promptForZip asks for a zip, stores it and then continues to the chosen
 * screen. Screens reached through the prompt are started with REQUEST_CHANGE_LOCATION, so
 * onActivityResult wipes the typed zip when they return and the next visit asks again.
 */
package com.galmenex.AskMeTellMe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.Coupon;

import java.net.URL;
import java.util.ArrayList;

public class CouponMainActivity extends AmtmBaseActivity implements View.OnClickListener {

	/**
	 * Destination codes passed from onClick to promptForZip, so the OK handler knows which screen
	 * to open once a zip is stored.
	 */
	final int COUPON_ME_DAILY = 0;
	final int COUPON_ME_SEARCH = 1;
	final int COUPON_ME_LOCAL = 2;

	/**
	 * REQUEST_CHANGE_LOCATION marks a launch that followed the zip prompt, and onActivityResult
	 * keys on it to forget that zip; REQUEST_NORMAL triggers no cleanup.
	 */
	final int REQUEST_CHANGE_LOCATION = 0;
	final int REQUEST_NORMAL = 1;

	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.coupon_main);

		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);

		// Without the ca_logged_in flag, a zip kept from an earlier run is dropped at start, so
		// location then comes only from coordinates or a fresh prompt.
		if (!prefs.getBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false)) {
			prefs.edit().putString("com.galmenex.AskMeTellMe.zip", null).commit();
		}

		Button b = (Button) findViewById(R.id.b_my_coupons);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.b_me_daily);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.b_me_local);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.b_me_search);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.b_ask_question);
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_my_coupons:
			if (prefs.getBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false)) {
				startActivity(new Intent(this, CouponMyCouponsActivity.class));
			} else {
				Toast.makeText(this, getString(R.string.coupon_main_prompt_create_ca), Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, SettingsAppSettingsActivity.class));
			}
			break;
		case R.id.b_me_daily:
			if (cantDetermineLocation()) {
				promptForZip(COUPON_ME_DAILY);
			} else {
				new GetMeDailyCouponBgTask().execute(REQUEST_NORMAL);
			}
			break;
		case R.id.b_me_search:
			if (cantDetermineLocation())
				promptForZip(COUPON_ME_SEARCH);
			else
				startActivity(new Intent(this, CouponMeSearchKeywordsActivity.class));
			break;
		case R.id.b_me_local:
			if (cantDetermineLocation())
				promptForZip(COUPON_ME_LOCAL);
			else 
				startActivity(new Intent(this, CouponMeLocalActivity.class));
			break;
		case R.id.b_ask_question:
			// Either social flag is enough; with neither set, the user is sent to settings instead
			// of the question screen.
			boolean loggedInFb, loggedInTw;
			loggedInFb = prefs.getBoolean("com.galmenex.AskMeTellMe.fb_created", false);
			loggedInTw = prefs.getBoolean("com.galmenex.AskMeTellMe.tw_created", false);

			if (!loggedInFb && !loggedInTw) {
				Toast.makeText(this, getString(R.string.coupon_main_prompt_config_social), Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, SettingsAppSettingsActivity.class));
			} else {
				startActivity(new Intent(this, QuestionNewQuestionActivity.class));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only launches made after the zip prompt use code 0, so a daily coupon opened normally
		// (code 1) keeps any zip. The result code is ignored, so backing out of the screen also
		// clears it.
		if (requestCode == REQUEST_CHANGE_LOCATION)
			prefs.edit().putString("com.galmenex.AskMeTellMe.zip", null).commit();
	}

	/**
	 * Fetches the daily coupons for the session and current geostring off the UI thread under a
	 * progress dialog. It then opens the detail screen for the first coupon, using the request
	 * code it was given.
	 */
	class GetMeDailyCouponBgTask extends AsyncTask<Integer, Void, Void> {
		ArrayList<Coupon> coupons;
		final ProgressDialog dialog = new ProgressDialog(CouponMainActivity.this);
		int request;
		@Override
		protected void onPreExecute(){
			dialog.setMessage("Getting meDaily...");
			dialog.show();
		}
		@Override
		protected Void doInBackground(Integer... params) {
			// Written here and read in onPostExecute; AsyncTask makes the background write visible
			// on the UI thread.
			request = params[0];
			URL url = UrlHelper.getMeDailyUrl(getSessionKey(), getGeostring());
			coupons = xmlHelper.getCouponsArray(url);
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			Intent i = new Intent(CouponMainActivity.this, CouponDetailMainActivity.class);
			// With an empty result the detail screen is still started, just without a COUPON_ID
			// extra.
			if (coupons.size() > 0) {
				i.putExtra(CouponDetailMainActivity.COUPON_ID, coupons.get(0).id());
			}
			startActivityForResult(i, request);

			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * True only when both coordinates still equal IMPOSSIBLE_LAT_LONG and no zip is stored. A stored
	 * zip, or either coordinate differing, counts as a known location.
	 */
	private boolean cantDetermineLocation() {
		String zipcode = prefs.getString("com.galmenex.AskMeTellMe.zip", "");
		return mLongitude == IMPOSSIBLE_LAT_LONG && mLatitude == IMPOSSIBLE_LAT_LONG && zipcode.equals("");
	}

	private void promptForZip(final int destination) {
		View layout = View.inflate(this, R.layout.alert_dialog_input_layout, null);
		final EditText input = (EditText) layout.findViewById(R.id.alert_dialog_input);
		// Number-only keyboard for the zip entry.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout).setTitle("Enter ZIPCODE").setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// An empty entry stores nothing and opens nothing, though the dialog still closes.
				if (!value.equals("")) {
					prefs.edit().putString("com.galmenex.AskMeTellMe.zip", value).commit();
					// Every destination is launched under REQUEST_CHANGE_LOCATION, so
					// onActivityResult clears the zip just stored when that screen returns.
					switch (destination) {
					case COUPON_ME_DAILY:
						new GetMeDailyCouponBgTask().execute(REQUEST_CHANGE_LOCATION);
						break;
					case COUPON_ME_LOCAL:
						startActivityForResult(new Intent(CouponMainActivity.this, CouponMeLocalActivity.class), REQUEST_CHANGE_LOCATION);
						break;
					case COUPON_ME_SEARCH:
						startActivityForResult(new Intent(CouponMainActivity.this, CouponMeSearchKeywordsActivity.class), REQUEST_CHANGE_LOCATION);
						break;
					}
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
