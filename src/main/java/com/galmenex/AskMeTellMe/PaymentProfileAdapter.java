/*
 * Renders payment profiles as list rows from one layout and reuses row views through a ViewHolder
 * kept in each view's tag. getView looks up the profile at the given position. It inflates and
 * tags a new row only when no recycled view is passed in, and then fills the holder for the
 * current profile.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.PaymentProfile;

import java.util.ArrayList;

public class PaymentProfileAdapter extends ArrayAdapter<PaymentProfile> {

	private ArrayList<PaymentProfile> profiles;
	private LayoutInflater inflater;
	private int layoutResource;

	public PaymentProfileAdapter(Context ctx, int layoutResource, ArrayList<PaymentProfile> profiles) {
		super(ctx, layoutResource, profiles);
		this.profiles = profiles;
		this.layoutResource = layoutResource;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PaymentProfile currentProfile = profiles.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {

			// Inflated without a parent, so the ListView attaches the row itself.
			convertView = inflater.inflate(layoutResource, null);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_payment_profile_title);
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The profile id is stored on the holder, so code that holds the row view can read it from
		// the view's tag.
		viewHolder.id = currentProfile.id();

		// The name is only shown for profiles whose wasCreated() is true; a recycled row is
		// cleared for the others.
		if (currentProfile.wasCreated()) {
			
			viewHolder.name.setText(currentProfile.name());
		} else {
			viewHolder.name.setText("");
		}
		return convertView;
	}

	/**
	 * Public and static so that other classes can cast a row's tag to it.
	 */
	public static class ViewHolder {
		TextView name;
		String id;
	}
}
