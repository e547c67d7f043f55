/*
 * newInstance keeps the title and entries in the fragment's arguments, so a dialog that is
 * recreated lists the same entries. onClick indexes that same list by the tapped position. The
 * caller must set a target fragment that implements MyPickerDialogFrag.onSendResultListener,
 * because onClick casts it.
 */
package com.valtevex.appcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;

/**
 * Lists hotline entries; the picked entry's number goes to the target fragment's onSendResult with
 * the target request code.
 */
public class HotlinePickerDialogFrag extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_TITLE = "title";
	private static final String KEY_ENTRIES = "entries";

	public static HotlinePickerDialogFrag newInstance(String title, ArrayList<ConfigInfo.Hotline.GroupEntity> entries) {
		Bundle b = new Bundle();
		b.putString(KEY_TITLE, title);
		// The entries travel as one Serializable ArrayList.
		b.putSerializable(KEY_ENTRIES, entries);
		HotlinePickerDialogFrag dFrag = new HotlinePickerDialogFrag();
		dFrag.setArguments(b);
		return dFrag;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ConfigInfo.Hotline.GroupEntity> getEntries() {
		return (ArrayList<ConfigInfo.Hotline.GroupEntity>) getArguments().getSerializable(KEY_ENTRIES);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayList<ConfigInfo.Hotline.GroupEntity> entries = getEntries();
		String[] items = new String[entries.size()];
		for (int i = 0; i < items.length; i++) {
			// Each label is the name above the number; position i matches entries.get(i).
			items[i] = entries.get(i).getName() + "\n" + entries.get(i).getNumber();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(getArguments().getString(KEY_TITLE));
		builder.setItems(items, this);
		return builder.create();
	}

	/**
	 * which is the tapped row's index. For example, MyHotlineMultiSelectFragment, with request
	 * code 528, dials the number it receives.
	 */
	public void onClick(DialogInterface dialog, int which) {
		((MyPickerDialogFrag.onSendResultListener) getTargetFragment()).onSendResult(getEntries().get(which).getNumber(),
				getTargetRequestCode());
	}
}
