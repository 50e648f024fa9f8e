/*
 * Shows coupon search results for the keywords and optional geostring carried in the launching
 * intent. The search runs from the onLocationKnown hook and again after any activity result, with
 * getGeostring preferring the passed geostring over the base location. Each run replaces the
 * contents of the list the adapter holds and spins the refresh icon while it waits.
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

public class CouponMeSearchActivity extends AmtmBaseActivity implements AdapterView.OnItemClickListener{
	
	final private int REQUEST_COUPON_DETAIL = 0;
	
	/**
	 * Intent extra keys. The launching intent must carry extras, since onCreate reads them
	 * directly; ALT_GEOSTRING_KEY may be missing, which leaves altGeostring null.
	 */
	public static final String KEYWORDS = "com.galmenex.AskMeTellMe.coupon_me_search_activity.keywords";
	public static final String ALT_GEOSTRING_KEY = "com.galmenex.AskMeTellMe.coupon_me_search_activity.alt_geostring_key";
	
	SharedPreferences prefs;
	
	String keywords;
	
	private String altGeostring;
	
	ArrayList<Coupon> meSearchCoupons;
	CouponAdapter meSearchCouponsAdapter;

	ListView meSearchListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, R.layout.coupon_me_search);
		
		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		
		meSearchCoupons = new ArrayList<Coupon>();
		
		meSearchListView = (ListView) findViewById(R.id.lv_me_search);
		meSearchListView.setEmptyView(findViewById(R.id.tv_me_search_empty));
		
		meSearchCouponsAdapter = new CouponAdapter(this, R.layout.coupon_list_item, meSearchCoupons);
		meSearchListView.setAdapter(meSearchCouponsAdapter);
		meSearchListView.setOnItemClickListener(this);
		
		((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.coupon_me_search_title));
		
		keywords = getIntent().getExtras().getString(KEYWORDS);
		altGeostring = getIntent().getExtras().getString(ALT_GEOSTRING_KEY);
	}
	
	@Override
	protected void onLocationKnown() {
		new RefreshMeSearchBgTask().execute(keywords);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		meSearchCouponsAdapter.imageDownloader.clearCache();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, CouponDetailMainActivity.class);
		// There is no header here, so the list position is the index into meSearchCoupons.
		i.putExtra(CouponDetailMainActivity.COUPON_ID, meSearchCoupons.get(position).id());
		startActivityForResult(i, REQUEST_COUPON_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any returning activity, whatever its code or result, triggers a fresh search with the
		// same keywords.
		new RefreshMeSearchBgTask().execute(keywords);
	}
	
	@Override
	public String getGeostring() {
		return altGeostring != null ? altGeostring : super.getGeostring();
	}
	
	class RefreshMeSearchBgTask extends AsyncTask<String, Void, Void>{
		ImageView refreshImage;
		ArrayList<Coupon> cs;
		
		@Override
		protected void onPreExecute(){
			refreshImage = (ImageView) findViewById(R.id.refresh);
			Animation refreshAnimation = AnimationUtils.loadAnimation(CouponMeSearchActivity.this,  R.anim.b_refresh);
			refreshImage.startAnimation(refreshAnimation);
		}

		@Override
		protected Void doInBackground(String... keywords) {
			// Only the first string is used; CouponMeSearchKeywordsActivity sends all keywords as
			// one space-separated string.
			URL url = UrlHelper.getMeSearchUrl(keywords[0], getSessionKey(), getGeostring());
			cs = xmlHelper.getCouponsArray(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Clears and refills the list the adapter holds, on the UI thread, so
			// notifyDataSetChanged shows the new results.
			meSearchCoupons.clear();
			meSearchCoupons.addAll(cs);
			meSearchCouponsAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
		}
	}
		
}
