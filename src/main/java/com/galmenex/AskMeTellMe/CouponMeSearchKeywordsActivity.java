/*
 * Collects search keywords and an optional metro area, then opens CouponMeSearchActivity with both
 * in its intent. A metro area chosen in CouponSelectMetroAreaActivity is held in altGeostring for
 * every later search from this screen, and it is sent only once one has been set.
 */
package com.galmenex.AskMeTellMe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CouponMeSearchKeywordsActivity extends AmtmBaseActivity implements View.OnClickListener{
	
	final private int REQUEST_CHANGE_METRO_AREA = 0;
	
	SharedPreferences prefs;
	
	private String altGeostring;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.coupon_me_search_keywords);
		
		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
		
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.coupon_me_search_keywords_title));
		
		Button b = (Button) findViewById(R.id.b_me_search_keywords);
		b.setOnClickListener(this);
		
		b = (Button) findViewById(R.id.b_me_search_change_metro_area);
		b.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch(v.getId()){
		case R.id.b_me_search_keywords:
			EditText et = (EditText) findViewById(R.id.et_me_search_keywords);
			String unparsed = et.getEditableText().toString();
			
			// Commas become spaces and the next step collapses each whitespace run. For example,
			// "pizza,  cheap" becomes "pizza cheap". Leading or trailing spaces are not trimmed,
			// and an empty field sends an empty string.
			unparsed = unparsed.replaceAll(",", " ");

			// Collapse runs of whitespace into single spaces
			StringBuffer keywords = new StringBuffer(unparsed.replaceAll("\\s+", " "));
			
			i = new Intent(CouponMeSearchKeywordsActivity.this, CouponMeSearchActivity.class);
			i.putExtra(CouponMeSearchActivity.KEYWORDS, keywords.toString());
			
			if (altGeostring != null) {
				i.putExtra(CouponMeSearchActivity.ALT_GEOSTRING_KEY, altGeostring);
			}
			
			startActivity(i);
			break;
		case R.id.b_me_search_change_metro_area:
			Intent intent = new Intent(CouponMeSearchKeywordsActivity.this, CouponSelectMetroAreaActivity.class);
			startActivityForResult(intent, REQUEST_CHANGE_METRO_AREA);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request goes to the base handler and leaves altGeostring
		// unchanged.
		if (requestCode == REQUEST_CHANGE_METRO_AREA && resultCode == RESULT_OK)
			altGeostring = data.getExtras().getString(CouponSelectMetroAreaActivity.ALT_GEOSTRING_KEY);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
}
