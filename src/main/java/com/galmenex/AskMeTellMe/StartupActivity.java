package com.galmenex.AskMeTellMe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.CouponAccount;
import com.galmenex.AskMeTellMe.models.User;
import com.galmenex.AskMeTellMe.service.AnnouncementsPollService;

import java.net.URL;

public class StartupActivity extends Activity implements AmtmConstants {

	private final int REQUEST_ACCEPT_CONDITIONS = 0;
	SharedPreferences prefs;
	
	public static final String FROM_SERVICE = 
		"com.galmenex.AskMeTellMe.startup_activity.from_service";
	public static final String FROM_RESPONSES_POLL_SERVICE = 
		"com.galmenex.AskMeTellMe.startup_activity.from_responses_poll_service";
	public static final String FROM_VENDOR_ANNOUNCEMENT_SERVICE = 
		"com.galmenex.AskMeTellMe.startup_activity.from_vendor_announcement_service";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amtm_splash_screen);

        prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
        
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
        	
			boolean hasAcceptedConditions = prefs.getBoolean("com.galmenex.AskMeTellMe.conditions_v1", false);
        	if(hasAcceptedConditions) {
        		//get device id and shuffle it off to the server
        		new StartupBgTask().execute();
        	}
        	else {
        		startActivityForResult(new Intent(this, TermsAndConditionsActivity.class), REQUEST_ACCEPT_CONDITIONS);
        	}
        	
        }
        else {
        	View layout = View.inflate(this, R.layout.alert_dialog_error_layout, null);
    		
        	((TextView)layout.findViewById(R.id.alert_dialog_message)).setText("Ask Me Tell Me\nrequires an internet connection");
        	
        	AlertDialog.Builder builder= new AlertDialog.Builder(this);
        	builder.setView(layout)
            .setCancelable(false)
            .setTitle("No Connection Detected")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     finish();
                }
            });
        	
        	builder.show();
        	
        }
        
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == REQUEST_ACCEPT_CONDITIONS) {
			if(resultCode == RESULT_OK) {
				//then conditions accepted, set prefs and run the startup task
				prefs.edit().putBoolean("com.galmenex.AskMeTellMe.conditions_v1", true).commit();
				new StartupBgTask().execute();
			}
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "You must accept the Terms and Conditions to use this app", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private String getDeviceString() {
		
		String deviceString = prefs.getString("com.galmenex.AskMeTellMe.device_string", null);
		
		if(deviceString == null) {
			
			TelephonyManager mTelephonyMgr;
	        mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
	        String imei = mTelephonyMgr.getDeviceId(); 
	        
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        //the prefix marks this as an android device
	        if(imei != null) {
	        	deviceString = getString(R.string.android_device_string_prefix) + imei;
	        	editor.putString("com.galmenex.AskMeTellMe.device_string", deviceString).commit();
	        }
	        else {
	        	//called from the startup task's thread: the toast must be shown on the UI thread
	        	runOnUiThread(new Runnable() {
	        		public void run() {
	        			Toast.makeText(StartupActivity.this, getString(R.string.device_string_fail), Toast.LENGTH_LONG).show();
	        		}
	        	});
	        	finish();
	        }
		}
		
		return deviceString;
	}
	
	private void queryAnnouncements() {
		
		//get time diff between now and last time polled
		long lastRunSinceEpoch = prefs.getLong("com.galmenex.AskMeTellMe.last_run", -1L);
		
		if(lastRunSinceEpoch != -1L) {
			long diffTime = System.currentTimeMillis() - lastRunSinceEpoch;
			double diffHrs = diffTime / 1000.0 / 60 / 60;
			
			if(diffHrs > 24.0) {
				startService(new Intent(this, AnnouncementsPollService.class));
			}
		}
		else {
			startService(new Intent(this, AnnouncementsPollService.class));
		}
		
	}
	
	final XmlHelper xmlHelper = new XmlHelper();
	private void getUserFromXml() {
		
		boolean loggedInFb = prefs.getBoolean("com.galmenex.AskMeTellMe.fb_created", false);
		boolean loggedInTw = prefs.getBoolean("com.galmenex.AskMeTellMe.tw_created", false);
		if(!loggedInFb || !loggedInTw) {
			URL url = UrlHelper.getUserInfoUrl(getDeviceString());
			
			User user = xmlHelper.getUser(url);
			
			if(user.fbLoggedIn() && !loggedInFb) {
				prefs.edit().putBoolean("com.galmenex.AskMeTellMe.fb_created", true).commit();
			}
			if(user.twLoggedIn() && !loggedInTw) {
				prefs.edit().putBoolean("com.galmenex.AskMeTellMe.tw_created", true).commit();
			}
		}
	}
	
	private void loginToCouponAccount() {
		
		String login = prefs.getString("com.galmenex.AskMeTellMe.username", null);
		String password = prefs.getString("com.galmenex.AskMeTellMe.password", null);
		if(login != null && password != null) {
			URL url = UrlHelper.getLoginCouponAccountUrl(login, password, getDeviceString());
			CouponAccount ca = xmlHelper.getCouponAccount(url);
			if(ca.isLoggedIn()) {
				prefs.edit().putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", true).commit();
			}
			else {
				prefs.edit().putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false).commit();
			}
		}
		
	}
	
	class StartupBgTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			
			//lookup deviceId
			String deviceString = getDeviceString();
			//query to see if we need to turn on announcements 
			queryAnnouncements();
			//without a device id the server calls below would send "null" as the id
			if(deviceString == null) {
				return null;
			}
			//query to see if fb is logged in or tw is logged in
			getUserFromXml();
			//get credentials, if present, login to account
			loginToCouponAccount();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			//open the screen for the service that launched us; without a service marker open the coupon screen
			Bundle b = getIntent().getExtras();
			if(b != null && b.containsKey(FROM_SERVICE)) {
				String fromService = b.getString(FROM_SERVICE);
				if(fromService != null) {
					if(fromService.equalsIgnoreCase(FROM_RESPONSES_POLL_SERVICE)) {
						startActivity(new Intent(StartupActivity.this, QuestionMainActivity.class));
					}
					else if(fromService.equalsIgnoreCase(FROM_VENDOR_ANNOUNCEMENT_SERVICE)) {
						startActivity(new Intent(StartupActivity.this, CouponMainActivity.class));
					}
				}
			}//end if: b has FROM_SERVICE
			else {
				//else, start CouponMainActivity
				startActivity(new Intent(StartupActivity.this, CouponMainActivity.class));
			}
			
			finish();
			
		}
		
		
		
	}
	
}
