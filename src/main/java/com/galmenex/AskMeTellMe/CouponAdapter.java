/*
 * Adapts a list of coupons for several list views. Each row shows the coupon's image through
 * ImageDownloader, its name, a button whose text depends on which list holds the row, and an
 * overlay frame for expired or redeemed coupons. Rows are recycled through a ViewHolder kept in
 * each view's tag, so every field that varies is set again on each bind.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Coupon;

import java.util.ArrayList;

public class CouponAdapter extends ArrayAdapter<Coupon> implements AmtmConstants {

	private LayoutInflater inflater;
	private ArrayList<Coupon> coupons;
	private int layoutResource;
	/**
	 * A single downloader serves every row of this adapter.
	 */
	ImageDownloader imageDownloader;

	public CouponAdapter(Context context, int textViewResourceId, ArrayList<Coupon> objects) {
		super(context, textViewResourceId, objects);
		imageDownloader = new ImageDownloader();
		this.inflater = LayoutInflater.from(context);
		this.coupons = objects;
		this.layoutResource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Coupon c = this.coupons.get(position);

		ViewHolder holder;

		if (convertView == null) {
			// Inflating with a null parent creates a detached row; the holder lookup happens only
			// once per new row.
			convertView = inflater.inflate(layoutResource, null);

			holder = new ViewHolder();
			holder.couponImage = (ImageView) convertView.findViewById(R.id.iv_coupon_thumb_image);
			holder.name = (TextView) convertView.findViewById(R.id.tv_coupon_thumb_name);
			holder.dummyButton = (Button) convertView.findViewById(R.id.b_coupon_thumb_dummybutton);
			holder.redeemedCouponFrame = (FrameLayout) convertView.findViewById(R.id.coupon_thumb_redeemed_frame);
			holder.redeemedMessage = (TextView) convertView.findViewById(R.id.tv_coupon_thumb_redeemed_message);
			holder.redeemedDate = (TextView) convertView.findViewById(R.id.tv_coupon_thumb_redeemed_date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (c != null) {
			imageDownloader.download(c.couponImageUrl().toString(), holder.couponImage);


			holder.name.setText(c.name());

			// The list's own id picks the button text: the local list shows the distance plus "
			// mi.", the My Coupons list shows "VIEW", and any other list shows the price.
			switch (parent.getId()) {
			case R.id.lv_me_local:
				holder.dummyButton.setText(String.valueOf(c.distancePretty())+" mi."); 
				break;
			case R.id.lv_my_coupons:
				holder.dummyButton.setText("VIEW");
				break;
			default:
				holder.dummyButton.setText(c.price());
				break;
			}

			// Redeemed takes precedence over expired, so an expired coupon that was redeemed shows
			// its redemption date. The last branch hides an overlay that a recycled row may still
			// show from an earlier coupon.
			if (!c.hasBeenRedeemed() && c.hasExpired()) {
				holder.redeemedMessage.setText("Expired on ");
				holder.redeemedDate.setText(c.expiresAt());
				holder.redeemedCouponFrame.setVisibility(View.VISIBLE);
			} else if (c.hasBeenRedeemed()) {
				holder.redeemedMessage.setText("Redeemed on ");
				holder.redeemedDate.setText(c.redeemedAt());
				holder.redeemedCouponFrame.setVisibility(View.VISIBLE);
			} else if (holder.redeemedCouponFrame.getVisibility() == View.VISIBLE){
				holder.redeemedCouponFrame.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView couponImage;
		TextView name;
		Button dummyButton;
		FrameLayout redeemedCouponFrame;
		TextView redeemedMessage;
		TextView redeemedDate;
	}
}
