/*
 * Registers a new coupon account from the email, password and zip fields, then records the outcome
 * in the shared preferences file. Tapping save starts a background task. Its onPreExecute shows a
 * progress dialog and reads the fields on the UI thread. Its doInBackground sends the registration
 * request and stores either the credentials and session key or a logged-out flag. Its
 * onPostExecute reports the result and closes the dialog. The account returned by the server is
 * kept in the activity field ca, which doInBackground sets before onPostExecute reads it.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.CouponAccount;

import java.net.URL;

public class SettingsCreateCouponAccountActivity extends AmtmBaseActivity implements OnClickListener {
    /**
     * Result of the latest registration request; written on the background thread and read later
     * in onPostExecute.
     */
    CouponAccount ca;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The base activity's two-argument onCreate takes the layout resource to show.
	super.onCreate(savedInstanceState, R.layout.settings_create_coupon_account);
	
	TextView tv = (TextView)findViewById(R.id.tv_title);
	tv.setText(getString(R.string.tv_create_coupon_account_title));
	
	Button b = (Button)findViewById(R.id.b_create_coupon_account_save);
	b.setOnClickListener(this);
    }

    public void onClick(View v) {
	switch(v.getId()) {
	case(R.id.b_create_coupon_account_save):
	{
	    new CreateCouponAccountBgTask().execute();
	    break;
	}
	}
    }
    
    /**
     * Builds "latitude,longitude,zip", leaving the first two parts empty when the base activity
     * can't get coordinates. For example, zip 12345 with no fix gives ",,12345", while latitude
     * 40.5 and longitude -74.0 give "40.5,-74.0,12345". Both branches produce exactly two commas,
     * so the zip is always the third part.
     */
    private String makeGeostring(String zip) {
	StringBuilder sb = new StringBuilder("");
	if (cantGetCoords()) {
	    sb.append(",,");
	    sb.append(zip);
	} else {
	    sb.append(Double.toString(mLatitude));
	    sb.append(",");
	    sb.append(Double.toString(mLongitude));
	    sb.append(",");
	    sb.append(zip);
	}

	return sb.toString();
    }

    class CreateCouponAccountBgTask extends AsyncTask<Void, Void, Void> {
	String email, password, geostring, zipcode;
	
	/**
	 * Created along with each task instance, so every save tap gets its own dialog.
	 */
	final ProgressDialog dialog = new ProgressDialog(SettingsCreateCouponAccountActivity.this);
	
	@Override
	protected void onPreExecute() {
	    dialog.setMessage(getString(R.string.login_coupon_account_bg_dialog));
	    dialog.show();
	    
	    // The fields are read here on the UI thread, so doInBackground only uses the copied
	    // strings.
	    EditText et = (EditText) findViewById(R.id.et_create_coupon_account_email);
	    email = et.getEditableText().toString();

	    et = (EditText) findViewById(R.id.et_create_coupon_account_password);
	    password = et.getEditableText().toString();

	    et = (EditText) findViewById(R.id.et_create_coupon_account_zip);
	    zipcode = et.getEditableText().toString();

	    geostring = makeGeostring(zipcode);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
	    URL url = UrlHelper.getRegisterCouponAccountUrl(email, password, geostring, getDeviceString());
	    ca = xmlHelper.getCouponAccount(url);

	    // Both branches commit, so every completed request rewrites the logged-in flag to match
	    // its result.
	    if (ca.isLoggedIn()) {
		Editor editor = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
		editor.putString("com.galmenex.AskMeTellMe.username", email);
		editor.putString("com.galmenex.AskMeTellMe.password", password);
		editor.putString("com.galmenex.AskMeTellMe.zip", zipcode);
		editor.putString("com.galmenex.AskMeTellMe.session_key", ca.sessionKey());
		editor.putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", true);
		// commit writes synchronously, which keeps disk work on this background thread instead of
		// the UI thread.
		editor.commit();
	    } else {
		Editor editor = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
		editor.putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false);
		editor.commit();
	    }

	    return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
	    if (ca.isLoggedIn()) {
		Toast.makeText(SettingsCreateCouponAccountActivity.this, "Created Coupon Account", Toast.LENGTH_SHORT).show();
		// RESULT_OK tells the calling screen that an account now exists and is logged in.
		setResult(RESULT_OK);
		finish();
	    } else {
		Toast.makeText(
			SettingsCreateCouponAccountActivity.this,
			ca.errorMessage(), Toast.LENGTH_LONG).show();
	    }

	    // Runs on both paths, including after finish(), so the dialog is closed either way.
	    if (dialog.isShowing()) {
		dialog.dismiss();
	    }
	}
    }
}
