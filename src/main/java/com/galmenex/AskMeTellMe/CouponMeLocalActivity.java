/*
 * Lists local coupons for the current location under a header whose button, like the one in the
 * empty view, opens the metro-area picker. Loading starts in the onLocationKnown hook and repeats
 * after every activity result. A metro area picked with RESULT_OK is kept in altGeostring, which
 * getGeostring prefers over the base location for every later fetch. Results are copied into the
 * list the adapter was built with, so the adapter keeps working on the same list object.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Coupon;

import java.net.URL;
import java.util.ArrayList;

public class CouponMeLocalActivity extends AmtmBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	final private int REQUEST_NEW_METRO_AREA = 0;
	final private int REQUEST_COUPON_DETAIL = 1;
	
	SharedPreferences prefs;
	
	private String altGeostring;
	
	ArrayList<Coupon> meLocalCoupons;
	CouponAdapter meLocalCouponsAdapter;

	ListView meLocalListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, R.layout.coupon_me_local);
		
		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		
		meLocalCoupons = new ArrayList<Coupon>();
		
		meLocalListView = (ListView) findViewById(R.id.lv_me_local);
		
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.coupon_me_local_title));
		
		View header = View.inflate(this, R.layout.coupon_me_local_header, null);
		Button b = (Button) header.findViewById(R.id.b_coupon_me_local_change_metro_area);
		b.setOnClickListener(this);
		
		meLocalListView.addHeaderView(header);
		
		// The empty view has its own copy of the change button, so the picker can also be reached
		// when no coupons are listed.
		LinearLayout ll = (LinearLayout) findViewById(R.id.coupon_me_local_empty);
		b = (Button) ll.findViewById(R.id.b_coupon_me_local_change_metro_area);
		b.setOnClickListener(this);
		
		meLocalListView.setEmptyView(ll);
		
		meLocalCouponsAdapter = new CouponAdapter(this, R.layout.coupon_list_item, meLocalCoupons);
		meLocalListView.setAdapter(meLocalCouponsAdapter);
		meLocalListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onLocationKnown() {
		new RefreshMeLocalBgTask().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		meLocalCouponsAdapter.imageDownloader.clearCache();
	}
	
	@Override
	public void onClick(View v) {
		// Both change buttons share this handler, so the clicked view is not checked.
		Intent i = new Intent(this, CouponSelectMetroAreaActivity.class);
		startActivityForResult(i, REQUEST_NEW_METRO_AREA);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// Skip the list header
		if (position == 0) {
			return;
		}
		// The header takes position 0, so the first coupon arrives as position 1 and maps to index
		// 0.
		position--;
		Intent i = new Intent(this, CouponDetailMainActivity.class);
		i.putExtra(CouponDetailMainActivity.COUPON_ID, meLocalCoupons.get(position).id());
		
		startActivityForResult(i, REQUEST_COUPON_DETAIL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
		case REQUEST_NEW_METRO_AREA:
			// A cancelled pick leaves any earlier altGeostring in place.
			if (resultCode == RESULT_OK)
				altGeostring = data.getExtras().getString(CouponSelectMetroAreaActivity.ALT_GEOSTRING_KEY);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		// Runs for every request and result code, so returning from a coupon detail or a cancelled
		// pick also reloads the list.
		new RefreshMeLocalBgTask().execute();
	}
	
	@Override
	protected String getGeostring() {
		// altGeostring is null until a metro area is picked, and the pick lives only in this
		// activity, not in preferences.
		return altGeostring != null ? altGeostring : super.getGeostring();
	}
	
	class RefreshMeLocalBgTask extends AsyncTask<Void, Void, Void>{
		ImageView refreshImage;
		ArrayList<Coupon> cs;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			refreshImage = (ImageView) findViewById(R.id.refresh);
			// The refresh icon spins from before the request until onPostExecute has the results.
			Animation refreshAnimation = AnimationUtils.loadAnimation(CouponMeLocalActivity.this,  R.anim.b_refresh);
			refreshImage.startAnimation(refreshAnimation);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// getGeostring resolves to this activity's override, so a picked metro area takes
			// effect on the next refresh.
			URL url = UrlHelper.getMeLocalUrl(getSessionKey(), getGeostring());
			cs = xmlHelper.getCouponsArray(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// Refilled in place on the UI thread rather than reassigned, because the adapter holds
			// this list.
			meLocalCoupons.clear();
			meLocalCoupons.addAll(cs);
			meLocalCouponsAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
		}
	}
}
