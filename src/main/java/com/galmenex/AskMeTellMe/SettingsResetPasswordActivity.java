/*
 * Asks the server to reset the password for a login name, which is pre-filled from the stored
 * username. The button starts a task that reads the field on the UI thread and sends the reset
 * request in the background. In onPostExecute, success shows the server's result message and
 * closes the screen, while failure shows its error message and keeps the screen open. Nothing in
 * the shared preferences is changed here.
 */
package com.galmenex.AskMeTellMe;

import android.content.SharedPreferences;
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

public class SettingsResetPasswordActivity extends AmtmBaseActivity implements
		OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, R.layout.settings_reset_password);
	TextView textView = (TextView) findViewById(R.id.tv_title);
	textView.setText("Reset Password");

	EditText loginNameField = (EditText) findViewById(R.id.et_login_name);
	SharedPreferences prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
	String email = prefs.getString("com.galmenex.AskMeTellMe.username", "");
	loginNameField.setText(email);

	Button button = (Button) findViewById(R.id.b_reset_password);
	button.setOnClickListener(this);
    }

    public void onClick(View view) {
	switch (view.getId()) {
	case (R.id.b_reset_password): {
	    new ResetPasswordBgTask().execute();
	    break;
	}
	}
    }

    class ResetPasswordBgTask extends AsyncTask<Void, Void, Void> {
	String login;
	/**
	 * Unlike the login and create screens, the account result is held by the task itself rather
	 * than the activity.
	 */
	CouponAccount ca;

	@Override
	protected void onPreExecute() {
	    EditText loginNameField = (EditText) findViewById(R.id.et_login_name);
	    login = loginNameField.getEditableText().toString();
	}

	@Override
	protected Void doInBackground(Void... voids) {
	    URL url = UrlHelper.getResetPasswordUrl(login);
	    ca = xmlHelper.getCouponAccount(url);

	    return null;
	}

	@Override
	protected void onPostExecute(Void novoids) {
	    // Success is read from didResetPassword rather than isLoggedIn, so the same CouponAccount
	    // model serves both the login and reset flows.
	    if (ca.didResetPassword()) {
		Toast.makeText(SettingsResetPasswordActivity.this,
			ca.resultMessage(), Toast.LENGTH_SHORT).show();
		// Only the success path finishes; on failure the field stays filled for another try.
		finish();
	    } else {
		Toast.makeText(SettingsResetPasswordActivity.this,
			ca.errorMessage(), Toast.LENGTH_LONG).show();
	    }
	}
    }
}
