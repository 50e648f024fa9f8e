/*
 * Binds Response objects to rows of a list layout, reusing recycled row views through a ViewHolder
 * kept in each view's tag. The service name, compared case-insensitively, picks the logo for "FB",
 * "TW" or "AMTM". It also decides the like icon: "AMTM" rows get none, and the others show a
 * selected or deselected icon according to isMarked().
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Response;

import java.util.ArrayList;

public class ResponseAdapter extends ArrayAdapter<Response>  {
	private LayoutInflater inflater;

	private int layoutResource;
	/**
	 * The same list instance is passed to super, so changes the activity makes to it appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Response> responses;

	public ResponseAdapter(Context ctx, int resource, ArrayList<Response> responses) {
		super(ctx, resource, responses);
		inflater = LayoutInflater.from(ctx);
		this.responses = responses;
		this.layoutResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Response currentResponse = responses.get(position);

		if (convertView == null) {
			// Child views are looked up once per new row and cached in the holder; recycled rows
			// reuse those lookups.
			convertView = inflater.inflate(layoutResource, null);

			holder = new ViewHolder();

			holder.serviceImage = (ImageView) convertView.findViewById(R.id.iv_service_logo);
			holder.responseDate = (TextView) convertView.findViewById(R.id.tv_response_date);
			holder.responseText = (TextView) convertView.findViewById(R.id.tv_response_text);
			holder.responseLike = (ImageView) convertView.findViewById(R.id.iv_response_like);
			holder.responderName = (TextView) convertView.findViewById(R.id.tv_responder_name);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves the row as it was inflated or recycled.
		if (currentResponse != null) {
			// Any other service name leaves the logo untouched, so a recycled row keeps the logo
			// it showed before.
			if (currentResponse.serviceName().equalsIgnoreCase("FB")) {
				holder.serviceImage.setImageResource(R.drawable.response_icon_facebook);
			}
			else if (currentResponse.serviceName().equalsIgnoreCase("TW")) {
				holder.serviceImage.setImageResource(R.drawable.response_icon_twitter);
			}
			else if (currentResponse.serviceName().equalsIgnoreCase("AMTM")) {
				holder.serviceImage.setImageResource(R.drawable.response_icon_amtm);
			}

			holder.responseDate.setText(currentResponse.prettyDate());
			holder.responseText.setText(currentResponse.responseText());
			holder.responderName.setText("- " + currentResponse.responderName());

			if (currentResponse.serviceName().equalsIgnoreCase("AMTM")) {
				// Cleared explicitly because the row may be recycled from one that showed a like
				// icon.
				holder.responseLike.setImageBitmap(null);
			}
			else {
				if (currentResponse.isMarked()) {
					holder.responseLike.setImageResource(R.drawable.like_icon_selected);
				}
				else {
					holder.responseLike.setImageResource(R.drawable.like_icon_deselected);
				}
			}
		}
		
		return convertView;
	}

	/**
	 * Static, so it holds no reference to the adapter; it only caches one row's child views.
	 */
	private static class ViewHolder {
		ImageView serviceImage;
		TextView responseDate;
		TextView responseText;
		TextView responderName;
		ImageView responseLike;
	}
}
