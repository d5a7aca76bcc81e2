/*
 * Binds each CallLogPojo to a row of R.layout.activity_callloglist, showing the name with the call
 * count in brackets, then the number and the time. A recycled row from the list is refilled
 * instead of being inflated again.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalritor.R;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.List;

/**
 * Call history rows: name with the call count, number and time.
 */
public class CallLogAdapter extends ArrayAdapter<CallLogPojo> {

	public CallLogAdapter(Context context, List<CallLogPojo> logs) {
		super(context, R.layout.activity_callloglist, logs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated with attachToRoot false so that the list adds the row itself; a recycled
		// convertView is reused as it is and every field is overwritten below.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext())
				.inflate(R.layout.activity_callloglist, parent, false);
		// The name line joins the stored strings, so the name Ann with count "2" reads "Ann (2)".
		CallLogPojo log = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(log.getContactName() + " ("
				+ log.getNoOfTimes() + ")");
		((TextView) row.findViewById(R.id.number)).setText(log.getContactNo());
		((TextView) row.findViewById(R.id.text)).setText(log.getTime());
		return row;
	}
}
