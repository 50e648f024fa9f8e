/*
 * Shows the logged-in account's payment profiles in a list and lets the user add, refresh and
 * delete them. A single ArrayList backs the adapter. Background tasks fetch a fresh list off the
 * UI thread, copy it into that backing list in onPostExecute, and then notify the adapter. The
 * list is refreshed on create, when the refresh icon is tapped, and when the add screen returns
 * RESULT_OK. Tapping a row asks for confirmation, then deletes that profile and fetches the list
 * again; every fetch goes through refreshPaymentProfiles, which needs a non-empty session key.
 */
package com.galmenex.AskMeTellMe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.PaymentProfile;

import java.net.URL;
import java.util.ArrayList;

public class SettingsPaymentProfilesActivity extends AmtmBaseActivity implements OnClickListener, OnItemClickListener {
    PaymentProfileAdapter paymentProfileAdapter;
    /**
     * Backing list handed to the adapter; it is changed in place and never replaced, so the
     * adapter keeps seeing the current contents.
     */
    ArrayList<PaymentProfile> paymentProfiles;
    ListView paymentProfilesListView;
    SharedPreferences prefs;

    /**
     * Request code for the add screen; onActivityResult checks only the result code, not this
     * value.
     */
    private final int REQUEST_ADD_PAYMENT_PROFILE = 0;
    private	ImageView refreshButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, R.layout.settings_payment_profiles);

	prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);

	paymentProfiles = new ArrayList<PaymentProfile>();
	paymentProfilesListView = (ListView) findViewById(R.id.lv_payment_profiles);
	
	TextView tv = (TextView)findViewById(R.id.tv_title); 
	tv.setText(getString(R.string.tv_payment_profiles_title));
	
    	// Made visible here and used both to trigger a refresh and, while animating, as a busy
    	// indicator for either task.
    	refreshButton = (ImageView) findViewById(R.id.refresh);
    	refreshButton.setVisibility(ImageView.VISIBLE);
    	refreshButton.setOnClickListener(this);
	
	// The footer and the empty view each hold a button with the id b_new_payment_profile, so one
	// case in onClick serves both.
	View v = View.inflate(this, R.layout.settings_payment_profiles_footer, null);
	Button b = (Button) v.findViewById(R.id.b_new_payment_profile);
	b.setOnClickListener(this);
	paymentProfilesListView.addFooterView(v);

	// also offer a new profile when the list is empty
	v = findViewById(R.id.settings_payment_profiles_empty);
	b = (Button) v.findViewById(R.id.b_new_payment_profile);
	b.setOnClickListener(this);
	paymentProfilesListView.setEmptyView(v);

	paymentProfileAdapter = new PaymentProfileAdapter(this, R.layout.payment_profile_list_item, paymentProfiles); 
	paymentProfilesListView.setAdapter(paymentProfileAdapter);
	paymentProfilesListView.setOnItemClickListener(this);

	// The first load starts as soon as the screen is created.
	new RefreshPaymentProfilesBgTask().execute();
    }

    public void onClick(View v) {
	switch(v.getId()) {
	case(R.id.refresh): {
	    new RefreshPaymentProfilesBgTask().execute();
	    break;
	}
	case(R.id.b_new_payment_profile): {
	    Intent i = new Intent(this, SettingsAddPaymentProfileActivity.class);
	    startActivityForResult(i, REQUEST_ADD_PAYMENT_PROFILE);
	    break;
	}
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Any RESULT_OK triggers a refresh; this screen starts only one kind of request for a result.
	if (resultCode == RESULT_OK) {
	    new RefreshPaymentProfilesBgTask().execute();
	}
    }
    
    /**
     * position indexes paymentProfiles directly and is read only when Yes is pressed, after the
     * list may have been refilled.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    	if (parent.getId()==R.id.lv_payment_profiles) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Are you sure you want to delete this Profile?")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   PaymentProfile pp = paymentProfiles.get(position);
    	        	   // The profile id is passed as the task's single string argument.
    	        	   new DeletePaymentProfileBgTask().execute(pp.id());
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}   	
    }

    // fetches the profiles for the tasks to refill the list with; null without a session
    ArrayList<PaymentProfile> refreshPaymentProfiles() {
	// getSessionKey is inherited from the base activity; an empty key means no session, so no
	// request is made.
	String session_key = getSessionKey();

	if (!session_key.equals("")) {
	    URL url = UrlHelper.getRefreshPaymentProfilesUrl(session_key);
	    return xmlHelper.refreshPaymentProfiles(url, this);
	}
	return null;
    }

    class DeletePaymentProfileBgTask extends AsyncTask<String, Void, Void> {
	/**
	 * Fresh list from the server; it stays null when there is no session, and the displayed list
	 * is then left as it was.
	 */
	ArrayList<PaymentProfile> pps;

    	@Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	Animation rotateAnimation = AnimationUtils.loadAnimation(SettingsPaymentProfilesActivity.this, R.anim.b_refresh);
	    	refreshButton.startAnimation(rotateAnimation);
	    }
	
	@Override
	protected Void doInBackground(String... id) {

	    String session_key = getSessionKey();
	    if (!session_key.equals("")) {
		// Sends the removal first and then fetches the list again, so the list shown reflects the
		// server's state after the deletion.
		UrlHelper.removePaymentProfile(id[0], session_key);
		pps = refreshPaymentProfiles();
	    }
	    return null;
	}
	@Override
	protected void onPostExecute(Void nothing) {
	    // refilled in place on the UI thread, because the adapter holds this list
	    if (pps != null) {
		paymentProfiles.clear();
		paymentProfiles.addAll(pps);
	    }
	    // Called even when pps is null, which only redraws the unchanged list.
	    paymentProfileAdapter.notifyDataSetChanged();
	    refreshButton.clearAnimation();
	}
    }
    
    class RefreshPaymentProfilesBgTask extends AsyncTask<Void, Void, Void> {
	ArrayList<PaymentProfile> pps;

    	@Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	Animation rotateAnimation = AnimationUtils.loadAnimation(SettingsPaymentProfilesActivity.this, R.anim.b_refresh);
	    	refreshButton.startAnimation(rotateAnimation);
	    }
	
	@Override
	    protected Void doInBackground(Void... params) {
		// Runs off the UI thread, so it writes only pps and leaves the adapter's list for
		// onPostExecute.
		pps = refreshPaymentProfiles();
	    return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
	    super.onPostExecute(nothing);
	    // refilled in place on the UI thread, because the adapter holds this list
	    if (pps != null) {
		paymentProfiles.clear();
		paymentProfiles.addAll(pps);
	    }
	    paymentProfileAdapter.notifyDataSetChanged();
	    refreshButton.clearAnimation();
	}
    }

}
