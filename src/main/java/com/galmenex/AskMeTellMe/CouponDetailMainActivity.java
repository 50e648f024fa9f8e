/*
 * Shows one coupon's details, or a no-coupon layout when the starting intent carries neither a
 * coupon ID nor a coupon purchase ID. With an ID, a background task fetches the coupon from the
 * server into the shared coupon field, and its onPostExecute calls setupMainView to fill the views
 * and attach click listeners. Tapping the purchase button leads to one of two paths: a vendor PIN
 * dialog that runs RedeemCouponBgTask, or a login or password check followed by the payment
 * profile screen, whose result returns through onActivityResult. Like and follow tasks call the
 * server and then flip the coupon's local flags. Three checked text views act as tabs over an
 * embedded ViewFlipper.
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
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.galmenex.AskMeTellMe.models.Coupon;

import java.net.URL;
import java.util.ArrayList;

public class CouponDetailMainActivity extends AmtmBaseActivity implements View.OnClickListener {
	
	/*
	 * INTENT EXTRAS
	 */
	/** Use if we want to display a particular coupon */
	public static final String COUPON_ID = "com.galmenex.AskMeTellMe.coupon_detail_main.coupon_id";	
	/** Use if we want to display a coupon that has already been purchased */
	public static final String COUPON_PURCHASE_ID = "com.galmenex.AskMeTellMe.coupon_detail_main.coupon_purchase_id";
	
	/**
	 * Request codes that tell onActivityResult which started activity is returning.
	 */
	private static final int REQUEST_LOGIN_CA = 0;
	private static final int REQUEST_PAYMENT_PROFILE = 1;
	
	/**
	 * Written on a background thread by GetCouponBgTask or GetPurchasedCouponBgTask, then read by
	 * the click handlers and the other tasks; click listeners are only attached in setupMainView
	 * after that fetch has finished.
	 */
	private Coupon coupon;
		
	/**
	 * Holds downloaded images for this screen; its cache is cleared in onDestroy.
	 */
	private ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * These are passed to setDisplayedChild, so each value must match the position of its page
	 * among the flipper's children.
	 */
	final int COUPON_DETAIL_EMBEDDED_DETAILS = 0;
	final int COUPON_DETAIL_EMBEDDED_INFO = 1;
	final int COUPON_DETAIL_EMBEDDED_FINE_PRINT = 2;	
	
	/**
	 * Assigned in setupMainView; null until the coupon has loaded.
	 */
	private ViewFlipper vfCouponDetailEmbedded;
	private CheckedTextView cbDetails;
	private CheckedTextView cbBusinessInfo;
	private CheckedTextView cbFinePrint;
	

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Bundle extras = getIntent().getExtras();
    	// Set to true if either extra is present; the layout and the fetch both depend on it.
    	boolean hasExtras = false;
    	if (extras != null) {
    		// Coupon ID
    		if (getIntent().getExtras().containsKey(CouponDetailMainActivity.COUPON_ID)) {
    			hasExtras = true;
    		}
    		// Coupon Purchase ID
    		if (getIntent().getExtras().containsKey(CouponDetailMainActivity.COUPON_PURCHASE_ID)) {
    			hasExtras = true;
    		}
    	}

    	// no extras were passed so just display the no-coupon layout
    	if (!hasExtras) {	
			super.onCreate(savedInstanceState, R.layout.coupon_detail_no_coupon);
    	}
    	// got extras, so display the real coupon and get the details from the server
    	else {
    		super.onCreate(savedInstanceState, R.layout.coupon_detail_main);
    		// When both extras are present, COUPON_ID wins and the purchase ID is ignored.
    		if (getIntent().getExtras().containsKey(CouponDetailMainActivity.COUPON_ID)) {
    			String couponId = getIntent().getExtras().getString(CouponDetailMainActivity.COUPON_ID);
    			new GetCouponBgTask().execute(couponId);
    		}
    		else {
    			String couponPurchaseId = getIntent().getExtras().getString(CouponDetailMainActivity.COUPON_PURCHASE_ID);
    			new GetPurchasedCouponBgTask().execute(couponPurchaseId);
    		}
    	}
    }
    
    @Override
    public void onDestroy() {    	
    	super.onDestroy();    	
    	imageDownloader.clearCache();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clicks coupon button
		case R.id.b_coupon_detail_purchase:
			// if already purchased and not expired, prompt for the vendor PIN to redeem
			if (coupon.hasBeenPurchased() && (!coupon.hasExpired())) {
				promptForVendorPin();
			}
			else {
				// check whether the CA is logged in
				SharedPreferences amtmPrefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		    	// The login flag lives in the app's private preferences and reads false when it
		    	// has never been stored.
		    	boolean isCaLoggedIn = amtmPrefs.getBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false);
		    	// A logged-in user only re-enters the password. Otherwise the login screen is
		    	// started, and onActivityResult moves on to the payment profile on success.
		    	if (isCaLoggedIn) {
		    		promptForConfirmPassword();
		    	}
		    	else {
					Intent intent = new Intent(CouponDetailMainActivity.this, SettingsAppSettingsActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN_CA);
		    	}
			}
			break;
		// likes coupon
		case R.id.tb_coupon_detail_like:
			new LikeCouponBgTask().execute();
			break;
		// display directions to coupon
		case R.id.b_coupon_detail_directions:
			Intent i = new Intent(CouponDetailMainActivity.this, CouponDirectionsActivity.class);
			i.putExtra(CouponDirectionsActivity.COUPON_DIRECTIONS_LATITUDE, coupon.latitude());
			i.putExtra(CouponDirectionsActivity.COUPON_DIRECTIONS_LONGITUDE, coupon.longitude());
			startActivity(i);
			break;
		// follow the vendor
		case R.id.b_coupon_detail_follow_vendor:
			new FollowVendorBgTask().execute();
			break;
		case R.id.cb_coupon_detail_details:
			// Tapping the tab that is already checked does nothing. Otherwise the flipper switches
			// page, the tapped tab is checked, and the other two are unchecked. Example: with
			// Details checked, tapping Fine Print shows child 2, checks Fine Print and unchecks
			// Details.
			if (!cbDetails.isChecked()) {
				vfCouponDetailEmbedded.setDisplayedChild(COUPON_DETAIL_EMBEDDED_DETAILS);
				cbDetails.toggle();
				// need to uncheck other checkboxes
				if (cbBusinessInfo.isChecked()) {
					cbBusinessInfo.toggle();
				}
				if (cbFinePrint.isChecked()) {
					cbFinePrint.toggle();
				}
			}
			break;
		case R.id.cb_coupon_detail_business_info:
			if (!cbBusinessInfo.isChecked()) {
				vfCouponDetailEmbedded.setDisplayedChild(COUPON_DETAIL_EMBEDDED_INFO);
				cbBusinessInfo.toggle();
				// need to uncheck details and fine print
				if (cbDetails.isChecked()) {
					cbDetails.toggle();
				}
				if (cbFinePrint.isChecked()) {
					// setChecked(false) on a checked view has the same effect as toggle() here.
					cbFinePrint.setChecked(false);
				}
			}
			break;
		case R.id.cb_coupon_detail_fine_print:
			if (!cbFinePrint.isChecked()) {
				vfCouponDetailEmbedded.setDisplayedChild(COUPON_DETAIL_EMBEDDED_FINE_PRINT);
				cbFinePrint.toggle();
				// need to uncheck business and details
				if (cbBusinessInfo.isChecked()) {
					cbBusinessInfo.setChecked(false);
				}
				if (cbDetails.isChecked()) {
					cbDetails.setChecked(false);
				}
			}
			break;
		}
	}
	
	/**
	 * Called when returning from the CA login or payment profile activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled login, leaves this screen open and
		// unchanged.
		switch(requestCode) {
			case REQUEST_LOGIN_CA: {
				// CA Login Success
				if (resultCode == RESULT_OK) {
					// need to launch payment profile activity to get payment password
					Intent intent = new Intent(CouponDetailMainActivity.this, CouponDetailChoosePaymentProfileActivity.class);
					// The coupon ID tells the payment profile screen what is being bought.
					intent.putExtra(CouponDetailChoosePaymentProfileActivity.COUPON_ID, coupon.id());
					startActivityForResult(intent, REQUEST_PAYMENT_PROFILE);
				}				
				break;
			}
			case REQUEST_PAYMENT_PROFILE: {
				// Purchase Success
				if (resultCode == RESULT_OK) {					
					// return to the caller with a success result
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	}
	
	/////////////////////
	// REDEMPTION APIS //
	/////////////////////
	
	private void promptForVendorPin() {
		// Builds a masked numeric PIN dialog. OK sends the coupon ID and the typed PIN, in that
		// order, to RedeemCouponBgTask without checking the input; Cancel just closes the dialog.
		View layout = View.inflate(CouponDetailMainActivity.this, R.layout.alert_dialog_input_layout, null);
		final EditText input = (EditText) layout.findViewById(R.id.alert_dialog_input);
		// Shows a number keypad, and the transformation masks the digits as they are typed.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(CouponDetailMainActivity.this);
		builder.setView(layout)
			.setTitle("Enter Vendor PIN")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new RedeemCouponBgTask().execute(coupon.id(), input.getEditableText().toString());						
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.show();
	}
	
    private void promptForConfirmPassword() {
		View layout = View.inflate(CouponDetailMainActivity.this, R.layout.alert_dialog_input_layout, null);
		final EditText input = (EditText) layout.findViewById(R.id.alert_dialog_input);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(CouponDetailMainActivity.this);
   		// The stored password is read once, when the dialog is built, and the entered text is
   		// compared with it exactly.
   		SharedPreferences amtmPrefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		final String currentlySavedPassword = amtmPrefs.getString("com.galmenex.AskMeTellMe.password", "");
		builder.setView(layout)
			.setTitle("Confirm Password")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String pass = input.getText().toString();
					// A match opens the payment profile screen, the same as the post-login path; a
					// mismatch only shows a toast.
					if (pass.equals(currentlySavedPassword)) {
						Intent intent = new Intent(CouponDetailMainActivity.this, CouponDetailChoosePaymentProfileActivity.class);
						intent.putExtra(CouponDetailChoosePaymentProfileActivity.COUPON_ID, coupon.id());
						startActivityForResult(intent,REQUEST_PAYMENT_PROFILE);							
					}
					else {
						Toast.makeText(CouponDetailMainActivity.this, "Passwords don't match", Toast.LENGTH_LONG).show();						
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.show();
    }
    
	/**
	 * Runs on the UI thread from a fetch task's onPostExecute, once coupon is set, and binds every
	 * coupon field to the layout.
	 */
	private void setupMainView() {
		// redeemed overlay
		if (coupon.hasBeenRedeemed() || coupon.hasExpired()) {
			ImageView iv = (ImageView) findViewById(R.id.iv_coupon_detail_overlay);
			if (coupon.hasBeenRedeemed()) {
				iv.setImageResource(R.drawable.coupon_details_redeemed_overlay);
			}
			else {
				iv.setImageResource(R.drawable.coupon_details_expired_overlay);				
			}
			if (iv.getVisibility() == View.GONE) {
				iv.setVisibility(View.VISIBLE);
			}
		} else {
			ImageView iv = (ImageView) findViewById(R.id.iv_coupon_detail_overlay);
			if (iv.getVisibility() == View.VISIBLE) {
				iv.setVisibility(View.GONE);
			}
		}

		// button depends on whether coupon has been purchased yet
		Button b = (Button) findViewById(R.id.b_coupon_detail_purchase);
		// Label precedence: Redeemed, then Expired, then Redeem Coupon, then Buy. Only the last
		// two attach this activity as the click listener.
		if (coupon.hasBeenRedeemed()) {
			b.setText("Redeemed");			
		}
		else if (coupon.hasExpired()) {
			b.setText("Expired");
		}
		else if (coupon.hasBeenPurchased()) {
			b.setText("Redeem Coupon");
			b.setOnClickListener(this);
		}
		else {
			// Example: if price() returns "$10", the label reads "Buy Coupon for $10".
			b.setText("Buy Coupon for " + coupon.price());
			b.setOnClickListener(this);
		}
		// like button
		ToggleButton likeButton = (ToggleButton) findViewById(R.id.tb_coupon_detail_like);
		// Tapping the ToggleButton flips its checked state itself; LikeCouponBgTask then brings
		// the coupon's flag into line.
		likeButton.setOnClickListener(this);
		if (coupon.isLiked()) {
			likeButton.setChecked(true);
		}
		else {
			likeButton.setChecked(false);			
		}
		// follow button
		b = (Button) findViewById(R.id.b_coupon_detail_follow_vendor);
		b.setOnClickListener(this);
		if (coupon.isFollowed()) {
			b.setText(getString(R.string.b_coupon_detail_unfollow));
		}
		else {
			b.setText(getString(R.string.b_coupon_detail_follow));
		}

				
		// checkboxes
		vfCouponDetailEmbedded = (ViewFlipper) findViewById(R.id.vf_coupon_detail_embedded);
		cbDetails = (CheckedTextView) findViewById(R.id.cb_coupon_detail_details);
		cbDetails.setOnClickListener(this);
		cbBusinessInfo = (CheckedTextView) findViewById(R.id.cb_coupon_detail_business_info);
		cbBusinessInfo.setOnClickListener(this);
		cbFinePrint = (CheckedTextView) findViewById(R.id.cb_coupon_detail_fine_print);
		cbFinePrint.setOnClickListener(this);
		
		
		// directions button
		b = (Button) findViewById(R.id.b_coupon_detail_directions);
		b.setOnClickListener(this);
		
		// title and coupon image
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(getString(R.string.coupon_detail_title));
		// we check for no coupon in OnCreate so if we got inside here then
		// we are dealing with a real coupon
		ImageView iv = (ImageView) findViewById(R.id.iv_coupon_detail_image);
		// The download fills the ImageView on its own; the URL is passed as a string.
		imageDownloader.download(coupon.couponImageUrl().toString(), iv);

		// coupon info area
		tv = (TextView) findViewById(R.id.tv_coupon_detail_subtitle);
		tv.setText(coupon.subtitle());

		// coupon purchased vs. quantity remaining
		tv = (TextView) findViewById(R.id.tv_coupon_detail_quantity_remaining);
		// Example: an unpurchased coupon with 12 left shows "12" above "REMAINING" on two lines.
		if (coupon.hasBeenPurchased()) {
			tv.setText("PURCHASED");
		}
		else {
			tv.setText(coupon.quantityRemaining() + "\nREMAINING");			
		}

		tv = (TextView) findViewById(R.id.tv_coupon_detail_name);
		tv.setText(coupon.name());

		tv = (TextView) findViewById(R.id.tv_coupon_detail_value);
		tv.setText(coupon.retailValue());

		tv = (TextView) findViewById(R.id.tv_coupon_detail_discount);
		tv.setText(coupon.percentageSavings());			

		tv = (TextView) findViewById(R.id.tv_coupon_detail_savings);
		tv.setText(coupon.retailSavings());			
		
		// coupon details area
		tv = (TextView) findViewById(R.id.tv_coupon_detail_description);
		tv.setText(coupon.description());

		// The purchase ID label is filled only for purchased coupons.
		if (coupon.hasBeenPurchased()) {
			tv = (TextView) findViewById(R.id.tv_coupon_detail_coupon_purchase_id);
			tv.setText(getString(R.string.tv_coupon_detail_coupon_purchase_id) + coupon.couponPurchaseId());			
		}

		tv = (TextView) findViewById(R.id.tv_coupon_detail_expiration);
		tv.setText(getString(R.string.tv_coupon_detail_expiration) +" "+ coupon.expiresAt());			

		tv = (TextView) findViewById(R.id.tv_coupon_detail_fine_print);
		tv.setText(coupon.finePrint());	

		// business info area
		tv = (TextView) findViewById(R.id.tv_coupon_detail_bizinfo_subtitle);
		tv.setText(coupon.subtitle());	

		tv = (TextView) findViewById(R.id.tv_coupon_detail_web_url);
		tv.setText(coupon.websiteUrl());	
		// Turns web addresses in the site text into tappable links.
		Linkify.addLinks(tv, Linkify.WEB_URLS);   	
		
		tv = (TextView) findViewById(R.id.tv_coupon_detail_company_description);
		tv.setText(coupon.companyDescription());	
	}
	
	///////////////////
	// ASYNC METHODS //
	///////////////////
		
	class GetCouponBgTask extends AsyncTask<String, Void, Void> {
		/**
		 * The header refresh icon, animated from onPreExecute until onPostExecute clears it.
		 */
		ImageView refreshImage;
		
	    protected void onPreExecute() {
	    	super.onPreExecute();
    		// start the refresh animation in the header
    		refreshImage = (ImageView) findViewById(R.id.refresh);
    		Animation refresh = AnimationUtils.loadAnimation(CouponDetailMainActivity.this, R.anim.b_refresh);
    		refreshImage.startAnimation(refresh);
	    }
		
		protected Void doInBackground(String... couponId) {
			// Runs off the UI thread and only stores the result in coupon; the views are updated
			// later, in onPostExecute on the UI thread.
			URL url = UrlHelper.getCouponUrl(couponId[0], getSessionKey());
			coupon = xmlHelper.getCoupon(url);			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			setupMainView();
    		refreshImage.clearAnimation();
		}
	}	
	
	class GetPurchasedCouponBgTask extends AsyncTask<String, Void, Void> {
		ImageView refreshImage;
		
	    protected void onPreExecute() {
	    	super.onPreExecute();
    		// start the refresh animation in the header
    		refreshImage = (ImageView) findViewById(R.id.refresh);
    		Animation refresh = AnimationUtils.loadAnimation(CouponDetailMainActivity.this, R.anim.b_refresh);
    		refreshImage.startAnimation(refresh);
	    }
		
		protected Void doInBackground(String... couponPurchaseId) {
			URL url = UrlHelper.getPurchasedCouponUrl(couponPurchaseId[0], getSessionKey());
			ArrayList<Coupon> purchasedCouponInArray = xmlHelper.getCouponsArray(url);
			// The purchased-coupon request returns a list, and its first entry becomes the
			// displayed coupon.
			coupon = purchasedCouponInArray.get(0);
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			setupMainView();
    		refreshImage.clearAnimation();
		}
	}	
	
	/**
	 * Toggles following of the coupon's vendor on the server, flips the local flag to match, then
	 * relabels the follow button on the UI thread. Only the follow call sends the device ID.
	 */
	class FollowVendorBgTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... unused) {
			SharedPreferences amtmPrefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
			String deviceId = amtmPrefs.getString("com.galmenex.AskMeTellMe.device_string", "");
			
			if (coupon.isFollowed()) {
				// unfollow vendor
				UrlHelper.putUnfollowVendor(coupon.vendorId(), getSessionKey());
				// The follow flag is set through a string, "true" or "false".
				coupon.vendorFollowed("false");
			}
			else {
				// follow vendor
				UrlHelper.putFollowVendor(coupon.vendorId(), getSessionKey(), deviceId);
				coupon.vendorFollowed("true");
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			Button b = (Button) findViewById(R.id.b_coupon_detail_follow_vendor);
			if (coupon.isFollowed()) {
				b.setText(getString(R.string.b_coupon_detail_unfollow));
			}
			else {
				b.setText(getString(R.string.b_coupon_detail_follow));
			}
		}
		
	}
	
	/**
	 * Toggles the like on the server and in the local coupon. It has no onPostExecute because the
	 * ToggleButton already shows the new state.
	 */
	class LikeCouponBgTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... unused) {
			SharedPreferences amtmPrefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
			String deviceId = amtmPrefs.getString("com.galmenex.AskMeTellMe.device_string", "");
			
			if (coupon.isLiked()) {
				// unlike
				UrlHelper.unlikeCoupon(coupon.id(), deviceId, getSessionKey());
				coupon.liked("false");
			}
			else {
				// like
				UrlHelper.likeCoupon(coupon.id(), deviceId, getSessionKey());
				coupon.liked("true");
			}
			
			return null;
		}
	}

	/**
	 * Redeems a coupon with the vendor PIN via the API
	 */
	class RedeemCouponBgTask extends AsyncTask<String, Void, Void> {
	    /**
	     * Created along with the task, shown in onPreExecute and dismissed at the end of
	     * onPostExecute.
	     */
	    final ProgressDialog dialog = new ProgressDialog(CouponDetailMainActivity.this);
	    Coupon c;
	    
	    protected void onPreExecute() {
	        dialog.setMessage("Redeeming coupon...");
	        dialog.show();	        
	    }

	    /**
	     * Index 0 is the coupon ID and index 1 is the PIN, matching the call in
	     * promptForVendorPin.
	     */
	    protected Void doInBackground(String... coupon_and_pin) {
			URL url = UrlHelper.getRedeemCouponUrl(coupon_and_pin[0], coupon_and_pin[1], getSessionKey());
			c = xmlHelper.redeemCoupon(url); 
	        return null;
	    }

	    protected void onPostExecute(Void unused) {
			// NOTE: Finish the activity in either scenario. Can handle the return
			//       via the result code and any error set in the Coupon c
	    	if ((c != null) && (!c.hasError())) {
	    		// return to the caller with a success result
	    		setResult(RESULT_OK);
	    		finish();
	    	}
	    	else {
	    		String msg;
	    		if (c != null) {
	    			msg = c.errorMessage();
	    		}
	    		else {
	    			msg = "Could not redeem coupon";
	    		}
				Toast toast = Toast.makeText(CouponDetailMainActivity.this, msg, Toast.LENGTH_LONG);
				toast.show();
	    		finish();
	    	}
	    	// This still runs after finish(), because finish() does not tear down the activity at
	    	// once.
	    	if (dialog.isShowing()) {
	    		dialog.dismiss();
	    	}
	    }
	}	
}
