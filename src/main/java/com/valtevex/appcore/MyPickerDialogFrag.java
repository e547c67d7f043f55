/*
 * Shows one of four picker dialogs, chosen by the type that newInstance stores in the fragment
 * arguments, and hands the pick back as a string to the target fragment. The date and time pickers
 * start at the current moment, while the two list dialogs offer the entries of
 * StaticConfig.SERVICE_STATIONS or StaticConfig.CHAT_CITY_LIST. Each picker's listener ends in
 * sendResultToTarget, which passes the text and the target request code to onSendResult. The
 * caller must therefore set a target fragment that implements onSendResultListener before showing
 * the dialog.
 */
package com.valtevex.appcore;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

public class MyPickerDialogFrag extends SherlockDialogFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {

	public static final int TYPE_DATE_PICKER = 7;
	public static final int TYPE_TIME_PICKER = 14;
	public static final int TYPE_SERVICE_LIST_PICKER = 21;
	public static final int TYPE_CHAT_CITY_LIST_PICKER = 28;
	
	private static final String KEY = "type";

	private int myType = 0;

	/**
	 * Callback the target fragment implements; address receives the target request code, which
	 * lets one fragment tell apart results coming from several pickers.
	 */
	public interface onSendResultListener {
		public void onSendResult(String result, int address);
	}

	/**
	 * The type goes into the arguments bundle, which the platform keeps when it re-creates the
	 * fragment, so onCreateDialog can build the same dialog again.
	 */
	public static MyPickerDialogFrag newInstance(int type) {
		Bundle b = new Bundle();
		b.putInt(KEY, type);
		MyPickerDialogFrag dFrag = new MyPickerDialogFrag();
		dFrag.setArguments(b);
		return dFrag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		// Read on every creation instead of relying on the field, because a re-created fragment
		// starts with myType at 0.
		myType = getArguments().getInt(KEY);
		switch (myType) {
		case TYPE_DATE_PICKER:
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Calendar months count from 0, as DatePickerDialog months do, so month passes through
			// unchanged.
			DatePickerDialog dlg = new DatePickerDialog(getSherlockActivity(), this, year, month, day);
			// Only the insurance and PUC request codes get a custom title. Other codes keep the
			// default title.
			if(getTargetRequestCode() == MyCarDocumentsFragment.REQUEST_CODE_INSURANCE_SET_DATE) {
				dlg.setTitle("Insurance Expiry Date:");
			}
			if(getTargetRequestCode() == MyCarDocumentsFragment.REQUEST_CODE_PUC_SET_DATE) {
				dlg.setTitle("PUC Expiry Date:");
			}
			dialog = dlg;
			break;
		case TYPE_TIME_PICKER:
			final Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			// Older platforms use the stock time picker dialog
			if (Build.VERSION.SDK_INT < 11)
				dialog = new TimePickerDialog(getSherlockActivity(), this, hour, minute, false);
			else {
				dialog = new CustomTimePickerDialog(getSherlockActivity(), this, hour, minute, false);
				dialog.setTitle("Set Time");
			}
			break;
		case TYPE_SERVICE_LIST_PICKER:
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle("Choose Service Center");
	        // Passing this routes taps to the class onClick, so its which indexes the same
	        // SERVICE_STATIONS array the list shows.
	        builder.setItems(StaticConfig.SERVICE_STATIONS, this);
			dialog = builder.create();
			break;
		case TYPE_CHAT_CITY_LIST_PICKER:
			builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle("Choose Your Location");
			// A separate listener is needed here because the class onClick reads SERVICE_STATIONS,
			// not the city list.
			builder.setItems(StaticConfig.CHAT_CITY_LIST, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendResultToTarget(StaticConfig.CHAT_CITY_LIST[which]);
				}
			});
			// Without a choice the city dialog cannot be dismissed, so a result is always sent. The
			// fragment's own flag is the one that reaches the dialog.
			setCancelable(false);
			dialog = builder.create();
			break;
		// Any type other than the four constants leaves dialog null.
		default:
			break;
		}
		
		return dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		sendResultToTarget(StaticConfig.SERVICE_STATIONS[which]);
	}


	/**
	 * Zero-pads the day and the 1-based month into day-month-year: dayOfMonth 5 and monthOfYear 2
	 * give "05-03-" followed by the year.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String dateToSet = ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth) +
				"-" + ((monthOfYear + 1 < 10) ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) +
				"-" + year;
		sendResultToTarget(dateToSet);
	}

	/**
	 * Zero-pads both parts of a 24-hour time: hourOfDay 9 and minute 7 give "09:07", and 14 with
	 * 30 gives "14:30".
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		String timeToSet = ((hourOfDay < 10) ? "0" + hourOfDay : hourOfDay) + ":" + ((minute < 10) ? "0" + minute : minute);
		sendResultToTarget(timeToSet);
	}

	/**
	 * Casts the target fragment to the listener and sends the target request code as the address,
	 * so the receiver can match the result to its request.
	 */
	private void sendResultToTarget (String result) {
		((onSendResultListener) getTargetFragment()).onSendResult(result, getTargetRequestCode());
	}
}
