package com.valtevex.appcore;

import android.content.Intent;
import android.net.Uri;

/**
 * A screen that offers hotlines. A number picked in HotlinePickerDialogFrag comes back with request
 * code 528 and is dialled.
 */
public class MyHotlineMultiSelectFragment extends MyFragment implements MyPickerDialogFrag.onSendResultListener {

	@Override
	public void onSendResult(String result, int requestCode) {
		if (requestCode == 528) {
			Intent i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.parse("tel:" + result));
			startActivity(i);
		}
	}
}
