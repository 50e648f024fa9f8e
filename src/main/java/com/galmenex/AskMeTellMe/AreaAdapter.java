/*
 * Adapts a list of areas for a list view, putting each area's name in one TextView per row and
 * reusing recycled rows through a ViewHolder kept in the view's tag.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Area;

import java.util.ArrayList;

public class AreaAdapter extends ArrayAdapter<Area> {

	private LayoutInflater inflater;
	private ArrayList<Area> areas;
	private int layoutResource;
	
	public AreaAdapter(Context context, int textViewResourceId, ArrayList<Area> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.areas = objects;
		// The id passed in is the whole row layout, which must contain tv_metro_areas_name.
		this.layoutResource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Area a = this.areas.get(position);
			
		ViewHolder holder;

		if (convertView == null) {
			// The holder is built only for a freshly inflated row and stored in its tag, so reused
			// rows skip findViewById.
			convertView = inflater.inflate(layoutResource, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_metro_areas_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves whatever name the recycled row showed before.
		if (a != null) {
			
			holder.name.setText(a.name());
			
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		
	}
}
