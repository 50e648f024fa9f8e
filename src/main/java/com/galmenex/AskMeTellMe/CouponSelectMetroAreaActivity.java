/*
 * Shows a list of metro areas fetched in the background and returns the chosen area's coordinates
 * to the calling activity as its result. onCreate binds an AreaAdapter to an empty list and then
 * starts GetMetroAreasBgTask, which downloads the areas off the UI thread and refills that same
 * list. A tap builds a geostring from the area at that position, returns it with RESULT_OK under
 * ALT_GEOSTRING_KEY, and finishes.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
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

import com.galmenex.AskMeTellMe.models.Area;

import java.net.URL;
import java.util.ArrayList;

public class CouponSelectMetroAreaActivity extends AmtmBaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Extra key under which the result intent carries the selected area's geostring.
	 */
	public static final String ALT_GEOSTRING_KEY = "com.galmenex.AskMeTellMe.coupon_select_metro_area_activity.alt_geostring_key";
	
	ListView metroAreasListView;
	/**
	 * Shared with metroAreasAdapter, so it is only cleared and refilled, never reassigned.
	 */
	ArrayList<Area> metroAreas;
	AreaAdapter metroAreasAdapter;
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.layout.coupon_select_metro_area);

		prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", Context.MODE_PRIVATE);

		metroAreas = new ArrayList<Area>();
		
		metroAreasListView = (ListView) findViewById(R.id.lv_metro_areas);
		metroAreasListView.setEmptyView(findViewById(R.id.tv_metro_areas_empty));
		metroAreasAdapter = new AreaAdapter(this, R.layout.metro_area_list_item, metroAreas);
		metroAreasListView.setAdapter(metroAreasAdapter);
		metroAreasListView.setOnItemClickListener(this);

		((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.coupon_select_metro_area_title));
		
		// Started last, after the adapter is attached, because onPostExecute writes into
		// metroAreas and notifies metroAreasAdapter.
		new GetMetroAreasBgTask().execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// No header views are added to this list, so the click position indexes metroAreas
		// directly.
		Area area = metroAreas.get(position);
		// The coordinates are joined as latitude, comma, longitude, with a further comma after the
		// longitude.
		StringBuilder geostring = new StringBuilder(area.latitude());
		geostring.append(",");
		geostring.append(area.longitude());
		geostring.append(",");
		
		Intent i = new Intent();
		i.putExtra(ALT_GEOSTRING_KEY, geostring.toString());
		setResult(RESULT_OK, i);
		finish();		
	}

	class GetMetroAreasBgTask extends AsyncTask<Void, Void, Void> {

		ImageView refreshImage;
		ArrayList<Area> areas;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			refreshImage = (ImageView) findViewById(R.id.refresh);
			Animation refresh = AnimationUtils.loadAnimation(
					CouponSelectMetroAreaActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(refresh);

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs on a worker thread, so the network fetch stays off the UI thread; areas is read
			// back only in onPostExecute.
			URL url = UrlHelper.getMetroAreasUrl();
			areas = xmlHelper.getAreasArray(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Clearing and refilling, on the UI thread, keeps the adapter bound to this list, and
			// the area list is replaced rather than appended to.
			metroAreas.clear();
			metroAreas.addAll(areas);
			metroAreasAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
		}
	}
}
