/*
 * Settings menu with two buttons. App settings always opens the app settings screen. Payment
 * profiles opens the profiles screen only when the preferences flag written by the login and
 * create tasks shows a logged-in account; otherwise it shows a toast and opens the app settings
 * screen instead.
 */
package com.galmenex.AskMeTellMe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class SettingsMainActivity extends AmtmBaseActivity implements OnClickListener {
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, R.layout.settings_main);

	// Kept as a field so onClick reads the logged-in flag at tap time and picks up changes made on
	// other screens.
	prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);

	Button b;
	b = ((Button)findViewById(R.id.b_app_settings));
	b.setOnClickListener(this);
	b = ((Button)findViewById(R.id.b_payment_profiles));
	b.setOnClickListener(this);
    }

    public void onClick(View v) {
	switch(v.getId()) {
	case(R.id.b_app_settings): {
	    Intent i = new Intent(this, SettingsAppSettingsActivity.class);
	    startActivity(i);
	    break;
	}
	case(R.id.b_payment_profiles): {
	    if (!prefs.getBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false)) {
		Toast.makeText(this, "Please create an account or log in to modify payment profiles", Toast.LENGTH_LONG).show();
		Intent i = new Intent(this, SettingsAppSettingsActivity.class);
		startActivity(i);
		// Leaves the case before the payment profiles intent is built.
		break;
	    }
	    
	    Intent i = new Intent(this, SettingsPaymentProfilesActivity.class);
	    startActivity(i);
	    break;
	}
	}
    }

}
