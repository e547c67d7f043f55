package com.valtevex.appcore;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker that MyPickerDialogFrag uses on SDK 11 and later.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}
}
