/*
 * Lists the coupons related to one question. onCreate reads the question id from the intent, but
 * the first fetch starts from onLocationKnown, and the request carries getGeostring(). Returning
 * from a coupon's detail screen fetches again. A refresh icon spins while
 * RefreshRelatedCouponsBgTask runs, and the adapter's image cache is cleared when the activity is
 * destroyed.
 */
package com.galmenex.AskMeTellMe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Coupon;

import java.net.URL;
import java.util.ArrayList;

public class QuestionRelatedCouponsActivity extends AmtmBaseActivity
		implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key for the question id; the open responses screen sets it when its more
     * coupons button is tapped.
     */
    public static final String QUESTION_ID = "com.galmenex.AskMeTellMe.question_related_coupons_activity.question_id";

	private final int REQUEST_COUPON_DETAIL = 0;

	ListView relatedCouponsListView;

	/**
	 * Backing list shared with relatedCouponsAdapter and refilled in place after each fetch.
	 */
	ArrayList<Coupon> relatedCoupons;
	CouponAdapter relatedCouponsAdapter;

	/**
	 * Kept so that onLocationKnown and onActivityResult can repeat the fetch for the same
	 * question.
	 */
	String questionId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.question_related_coupons);

		relatedCoupons = new ArrayList<Coupon>();

		relatedCouponsListView = (ListView) findViewById(R.id.lv_related_coupons);
		TextView empty = (TextView) findViewById(R.id.tv_related_coupons_empty);
		relatedCouponsListView.setEmptyView(empty);

		relatedCouponsAdapter = new CouponAdapter(
			this, R.layout.coupon_list_item, relatedCoupons);
		relatedCouponsListView.setAdapter(relatedCouponsAdapter);
		relatedCouponsListView.setOnItemClickListener(this);

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("Related Coupons");

		questionId = getIntent().getExtras().getString(QuestionRelatedCouponsActivity.QUESTION_ID);
	}

	@Override
	protected void onLocationKnown() {
		// The fetch starts only from this callback, so the list stays empty until the location is
		// known.
		new RefreshRelatedCouponsBgTask().execute(questionId);
	}

	@Override
	public void onDestroy() {
		// Clears the adapter's image cache after the base class has torn down.
		super.onDestroy();
		// Clear the image cache
        relatedCouponsAdapter.imageDownloader.clearCache();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i;

		switch (parent.getId()) {
			case R.id.lv_related_coupons:
				// On item-click, start detail activity for this coupon.
				i = new Intent(this, CouponDetailMainActivity.class);
				// This list has no header rows, so position indexes relatedCoupons directly:
				// position 0 is the first coupon.
				String couponId = relatedCoupons.get(position).id();
				i.putExtra(CouponDetailMainActivity.COUPON_ID, couponId);
				startActivityForResult(i, REQUEST_COUPON_DETAIL);
				break;
			default:
				break;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_COUPON_DETAIL:
				// Fetches again after the detail screen closes, whatever its result code.
				new RefreshRelatedCouponsBgTask().execute(questionId);
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches the coupon list on the worker thread and swaps it into the adapter on the UI thread.
	 */
	class RefreshRelatedCouponsBgTask extends AsyncTask<String, Void, Void> {
		ImageView refreshImage;
		ArrayList<Coupon> cs;

		@Override
		protected void onPreExecute() {
			// Looked up here and kept in a field so that onPostExecute stops the animation on the
			// same view.
			refreshImage = (ImageView) findViewById(R.id.refresh);
			Animation refresh = AnimationUtils.loadAnimation(
				QuestionRelatedCouponsActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(refresh);
		}

		@Override
		protected Void doInBackground(String... questionId) {
			// The request needs the device string, session key and geostring as well as the
			// question id.
			URL url = UrlHelper.getRelatedCouponsUrl(
				questionId[0], getDeviceString(), getSessionKey(), getGeostring());
			cs = xmlHelper.getCouponsArray(url);
			return null;
		}
        
		@Override
		protected void onPostExecute(Void unused) {
			// Refilled in place on the UI thread rather than reassigned, because the adapter holds
			// this list.
			relatedCoupons.clear();
			relatedCoupons.addAll(cs);
			relatedCouponsAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
		}
	}
}
