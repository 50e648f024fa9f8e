/*
 * Lets the user pick a stored payment profile to buy the coupon whose id arrives as the COUPON_ID
 * extra. On create it loads the profiles in the background into the list shown by
 * PaymentProfileAdapter. Either add-profile button, the empty view or the list footer, opens
 * SettingsAddPaymentProfileActivity, and an OK result reloads the list. Tapping a profile asks for
 * confirmation, then a background task sends the purchase and the activity finishes either way,
 * returning RESULT_OK only on success.
 */
package com.galmenex.AskMeTellMe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.Coupon;
import com.galmenex.AskMeTellMe.models.PaymentProfile;

import java.net.URL;
import java.util.ArrayList;

public class CouponDetailChoosePaymentProfileActivity extends AmtmBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Callers put the coupon id under this key; the purchase task reads it from the launching
	 * Intent.
	 */
	public static final String COUPON_ID = "com.galmenex.AskMeTellMe.coupon_detail_choose_payment_profile_activity.coupon_id";
	/**
	 * The backing list handed to the adapter; refreshes change its contents rather than replacing
	 * it.
	 */
	ArrayList<PaymentProfile> paymentProfiles;
	ListView couponsPaymentListView;
	PaymentProfileAdapter couponsPaymentAdapter;
	/**
	 * Request code for the add-profile screen, matched in onActivityResult.
	 */
	private final int REQUEST_ADD_PAYMENT_PROFILE= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.coupon_detail_choose_payment_profile);

		paymentProfiles = new ArrayList<PaymentProfile>();
		couponsPaymentListView = (ListView) findViewById(R.id.list);
		
		Button b = (Button) findViewById(R.id.button_new_profile);
		// The ListView shows this button only while the adapter has no rows.
		couponsPaymentListView.setEmptyView(b);
		b.setOnClickListener(this);
		
		// The footer button has the same id as the empty-view button, so one case in onClick
		// serves both.
		View footer = getLayoutInflater().inflate(R.layout.coupon_detail_choose_payment_profile_footer, null);
		Button footerButton = (Button) footer.findViewById(R.id.button_new_profile);
		footerButton.setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		couponsPaymentListView.addFooterView(footer);


		couponsPaymentAdapter = new PaymentProfileAdapter(this, R.layout.choose_payment_list_item, paymentProfiles);
		couponsPaymentListView.setAdapter(couponsPaymentAdapter);
		couponsPaymentListView.setOnItemClickListener(this);

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.choose_payment_title));

		// The first load starts on create; the list stays empty until it finishes.
		new RefreshPaymentProfilesBgTask().execute();

	}

	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.button_new_profile:
			i = new Intent(this, SettingsAddPaymentProfileActivity.class);
			startActivityForResult(i, REQUEST_ADD_PAYMENT_PROFILE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		   case REQUEST_ADD_PAYMENT_PROFILE:
			  // Only an OK result from the add screen triggers a reload; a cancel leaves the list
			  // as it is.
			  if (resultCode == RESULT_OK) {
				  new RefreshPaymentProfilesBgTask().execute();
			  }
		    break;
		}
	}

	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Nothing is bought until the user confirms; with cancelable false the dialog stays until
		// Yes or No is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.purchase_coupon_alert_message))
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int id) {
				// The profile id comes from the tapped row's tag, which holds a
				// PaymentProfileAdapter.ViewHolder.
				PaymentProfileAdapter.ViewHolder holder = (PaymentProfileAdapter.ViewHolder) view.getTag();
				new PurchaseCouponBgTask().execute(holder.id);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Takes the chosen profile id as its only argument; the progress dialog is created with the
	 * task, so each purchase uses a new task.
	 */
	class PurchaseCouponBgTask extends AsyncTask<String, Void, Void> {

		final ProgressDialog dialog = new ProgressDialog(CouponDetailChoosePaymentProfileActivity.this);
		Coupon c;
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Purchasing coupon...");
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... ppId) {
			String couponId = getIntent().getExtras().getString(CouponDetailChoosePaymentProfileActivity.COUPON_ID); 
			URL url = UrlHelper.getPurchaseCouponUrl(couponId, ppId[0], getSessionKey());
			// c stays null if purchaseCoupon returns null; onPostExecute reads it on the UI thread
			// after this returns.
			c = xmlHelper.purchaseCoupon(url, CouponDetailChoosePaymentProfileActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}

			// Only success sets RESULT_OK; each failure path shows the server's message or a
			// generic one and finishes without setting a result, so the caller sees the activity's
			// default.
			if (c != null && !c.hasError()) {
				Toast.makeText(CouponDetailChoosePaymentProfileActivity.this, "You have purchased this coupon", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			} else {
				if (c != null) {
					Toast.makeText(CouponDetailChoosePaymentProfileActivity.this, c.errorMessage(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CouponDetailChoosePaymentProfileActivity.this, "Unable to purchase coupon", Toast.LENGTH_LONG).show();
				}
				finish();
			}
		}
		
	}
	
	/**
	 * Reloads the user's payment profiles while spinning the refresh icon, which is looked up in
	 * onPreExecute and stopped in onPostExecute.
	 */
	class RefreshPaymentProfilesBgTask extends AsyncTask<Void, Void, Void> {

		ImageView refreshImage;
		ArrayList<PaymentProfile> pps;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshImage = (ImageView) findViewById(R.id.refresh);
			Animation refresh = AnimationUtils.loadAnimation(CouponDetailChoosePaymentProfileActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(refresh);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			String session_key = getSessionKey();
			// With no session key no request is made, pps stays null and the list is left
			// unchanged.
			if (!session_key.equals("")) {
				URL url = UrlHelper.getRefreshPaymentProfilesUrl(session_key);
				pps = xmlHelper.refreshPaymentProfiles(url, CouponDetailChoosePaymentProfileActivity.this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// This is the list the adapter was built with. It is refilled in place, on the UI
			// thread, so the adapter sees the new rows after notifyDataSetChanged.
			if (pps != null) {
				paymentProfiles.clear();
				paymentProfiles.addAll(pps);
			}
			// Runs even when nothing was loaded, so the spinner always stops.
			couponsPaymentAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
			
		}
	}
}
