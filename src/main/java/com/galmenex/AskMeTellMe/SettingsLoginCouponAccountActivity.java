/*
 * Logs in to an existing coupon account and stores the session on success. onCreate pre-fills the
 * email and password fields from the same preferences keys that the login and create tasks write.
 * The save button starts a background task that spins the refresh icon and sends the login request
 * only when both fields are non-empty. On success the task stores the credentials, the zip the
 * server returned and the session key; on failure it stores a logged-out flag. onPostExecute
 * finishes with RESULT_OK on success, otherwise shows a toast, and stops the spinner in both
 * cases.
 */
package com.galmenex.AskMeTellMe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.CouponAccount;

import java.net.URL;

public class SettingsLoginCouponAccountActivity extends AmtmBaseActivity implements OnClickListener {
    /**
     * Stays null until a request is sent with both fields filled.
     */
    CouponAccount ca;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, R.layout.settings_login_coupon_account);

	TextView tv = (TextView)findViewById(R.id.tv_title);
	tv.setText(getString(R.string.tv_login_coupon_account_title));

	Button b = (Button)findViewById(R.id.b_login_coupon_account_save);
	b.setOnClickListener(this);

	// Same file and keys the create and login tasks write, so the last stored email and password
	// reappear here.
	SharedPreferences prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);

	EditText et = (EditText) findViewById(R.id.et_login_coupon_account_email);
	String text = prefs.getString("com.galmenex.AskMeTellMe.username", "");
	et.setText(text);

	et = (EditText) findViewById(R.id.et_login_coupon_account_password);
	text = prefs.getString("com.galmenex.AskMeTellMe.password", "");
	et.setText(text);
    }

    public void onClick(View v) {
	switch(v.getId()) {
	case(R.id.b_login_coupon_account_save):
	{
	    new LoginCouponAccountBgTask().execute();
	    break;
	}
	}
    }

    class LoginCouponAccountBgTask extends AsyncTask<Void, Void, Void> {
	
	ImageView refreshImage;
	
	@Override
	protected void onPreExecute() {
	    refreshImage = (ImageView) findViewById(R.id.refresh);
    	// The refresh icon is animated as a busy indicator while the request runs.
    	Animation refresh = AnimationUtils.loadAnimation(SettingsLoginCouponAccountActivity.this, R.anim.b_refresh);
    	refreshImage.startAnimation(refresh);
	}

	@Override
	protected Void doInBackground(Void... params) {
	    EditText et = (EditText) findViewById(R.id.et_login_coupon_account_email);
	    String email = et.getEditableText().toString();

	    et = (EditText) findViewById(R.id.et_login_coupon_account_password);
	    String password = et.getEditableText().toString();

	    // If either field is empty, nothing is sent and the preferences are left unchanged; with
	    // ca still null, onPostExecute then shows "Couldn't log in".
	    if (!password.equals("") && !email.equals("")) {
		URL url = UrlHelper.getLoginCouponAccountUrl(email, password, getDeviceString());
		ca = xmlHelper.getCouponAccount(url);

		if (ca.isLoggedIn()) {
		    Editor editor = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
		    editor.putString("com.galmenex.AskMeTellMe.session_key", ca.sessionKey());
		    editor.putString("com.galmenex.AskMeTellMe.username", email);
		    editor.putString("com.galmenex.AskMeTellMe.password", password);
		    // Unlike registration, the stored zip comes from the server's account record, not from
		    // a field on this screen.
		    editor.putString("com.galmenex.AskMeTellMe.zip", ca.zipcode());
		    editor.putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", true);
		    editor.commit();
		} else {
		    Editor editor = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
		    // A failed login clears only the logged-in flag; the previously stored username,
		    // password and session key stay in place.
		    editor.putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false);
		    editor.commit();
		}
	    }

	    return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
	    // ca stays unset when the email or password field was empty
	    if (ca != null && ca.isLoggedIn()) {
		setResult(Activity.RESULT_OK);
		finish();
	    } else {
		Toast.makeText(SettingsLoginCouponAccountActivity.this, "Couldn't log in", Toast.LENGTH_LONG).show();
	    }
		
	    // Runs on both outcomes so the icon stops spinning.
	    refreshImage.clearAnimation();
	}
    }
}
