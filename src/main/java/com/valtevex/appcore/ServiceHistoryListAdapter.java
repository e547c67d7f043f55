/*
 * An ArrayAdapter over the array of history entries. getView reuses a recycled row when the list
 * passes one, and inflates rowLayout otherwise. The date is converted for display by
 * MyJSONData.formatFileDateToDisplay, and the mileage gets a " km" suffix.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtevex.chowgule.R;

/**
 * Shows each service history entry's date, work type, mileage and, when it has one, amount.
 */
public class ServiceHistoryListAdapter extends ArrayAdapter<ServiceHistoryDataPoint> {
	private final int rowLayout;

	public ServiceHistoryListAdapter(Context context, int rowLayout, ServiceHistoryDataPoint[] data) {
		super(context, rowLayout, data);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every field, and the amount's visibility, is set on each call, so a reused row keeps
		// nothing from the entry it showed before.
		View v = (convertView != null) ? convertView
				: LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		ServiceHistoryDataPoint entry = getItem(position);
		((TextView) v.findViewById(R.id.history_date)).setText(MyJSONData.formatFileDateToDisplay(entry.serviceDate));
		((TextView) v.findViewById(R.id.history_work_type)).setText(entry.workType);
		((TextView) v.findViewById(R.id.history_mileage)).setText(entry.mileage + " km");
		TextView amount = (TextView) v.findViewById(R.id.history_amount);
		amount.setText("Amount: " + entry.amount);
		// Visibility is set both ways because rows are reused: an amount of "" hides the line.
		amount.setVisibility(entry.amount.equals("") ? View.GONE : View.VISIBLE);
		return v;
	}
}
