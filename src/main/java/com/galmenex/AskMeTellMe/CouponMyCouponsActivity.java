/*
 * Lists the coupons fetched for the session's user and opens the detail screen for a tapped entry.
 * Unlike the local and search screens, it loads in onCreate without waiting for a location,
 * because the request URL takes only the session key. It reloads after every returning activity.
 * Results are copied into the adapter's own list on the UI thread, and the refresh icon spins
 * until they arrive.
 */
package com.galmenex.AskMeTellMe;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class CouponMyCouponsActivity extends AmtmBaseActivity implements AdapterView.OnItemClickListener{
	Coupon currentCoupon;
	
	final private int REQUEST_COUPON_DETAIL = 0;
	
	SharedPreferences prefs;
	
	ArrayList<Coupon> myCoupons;
	CouponAdapter myCouponsAdapter;

	ListView myCouponsListView;
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, R.layout.coupon_my_coupons);
		
		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		
		myCoupons = new ArrayList<Coupon>();
		
		myCouponsListView = (ListView) findViewById(R.id.lv_my_coupons);
		myCouponsListView.setEmptyView(findViewById(R.id.tv_my_coupons_empty));
	
		myCouponsAdapter = new CouponAdapter(this, R.layout.coupon_list_item, myCoupons);
		myCouponsListView.setAdapter(myCouponsAdapter);
		myCouponsListView.setOnItemClickListener(this);
		
		((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.tv_my_coupons_title));
		
		new  RefreshMyCouponsBgTask().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		myCouponsAdapter.imageDownloader.clearCache();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// There is no header, so position indexes myCoupons directly.
		Coupon currentCoupon = myCoupons.get(position);
		Intent i;
		
		i = new Intent(this, CouponDetailMainActivity.class);
		// Sends the purchase id under COUPON_PURCHASE_ID, where the other list screens send
		// COUPON_ID.
		i.putExtra(CouponDetailMainActivity.COUPON_PURCHASE_ID, currentCoupon.couponPurchaseId());
		startActivityForResult(i, REQUEST_COUPON_DETAIL);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any returning activity, whatever its request or result code, reloads the list.
		new RefreshMyCouponsBgTask().execute();
	}
	
	class RefreshMyCouponsBgTask extends AsyncTask<Void, Void, Void>{
		ImageView refreshImage;
		ArrayList<Coupon> cs;
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			refreshImage = (ImageView) findViewById(R.id.refresh);
			Animation refreshAnimation = AnimationUtils.loadAnimation(CouponMyCouponsActivity.this,  R.anim.b_refresh);
			refreshImage.startAnimation(refreshAnimation);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			URL url = UrlHelper.getMyCouponsUrl(getSessionKey());
			cs = xmlHelper.getCouponsArray(url);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// Refilled on the UI thread, just before the adapter is told.
			myCoupons.clear();
			myCoupons.addAll(cs);
			myCouponsAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
		}
	}
}
