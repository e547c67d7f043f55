package com.valtevex.appcore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtevex.chowgule.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The "My Car" tab: opens the car's insurance, its PUC and its service history. Also keeps the car's
 * dates in step with the dealer's CMS.
 */
public class MyCarBaseFragment extends MyFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_mycar_base, container, false);
		v.findViewById(R.id.mycar_insurance).setOnClickListener(this);
		v.findViewById(R.id.mycar_puc).setOnClickListener(this);
		v.findViewById(R.id.mycar_service_history).setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBarTitleView.setText("My Car");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mycar_insurance:
				parentActivity.onFragmentReplaceRequest(
						MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOCUMENT_TYPE_INSURANCE), true);
				break;
			case R.id.mycar_puc:
				parentActivity.onFragmentReplaceRequest(
						MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOCUMENT_TYPE_PUC), true);
				break;
			case R.id.mycar_service_history:
				parentActivity.onFragmentReplaceRequest(new ServiceHistoryFragment(), true);
				break;
		}
	}

	/**
	 * Sends the car's dates and last workshop, with the owner's number, to the CMS. The reply is not
	 * used.
	 */
	public static void pingInsuPUCUpdateToServer(MyJSONData own, MyJSONData car) {
		String params = "?phone=" + own.fetchData(MyJSONData.FIELD_OWN_NUMBER);
		try {
			for (String field : new String[] {MyJSONData.FIELD_CAR_INSURANCE_EXPIRY, MyJSONData.FIELD_CAR_PUC_EXPIRY,
					MyJSONData.FIELD_CAR_NEXT_SERVICE_DATE, MyJSONData.FIELD_CAR_LAST_SERVICED_AT}) {
				params += "&" + field + "=" + URLEncoder.encode(car.fetchData(field), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			return;
		}
		params += "&" + StaticConfig.getCMSPass();
		new AsyncInvokeURLTask(null, 0).execute(StaticConfig.getCMSUrl() + "update-car.php" + params);
	}

	/**
	 * Stores a picked insurance (17) or PUC (23) expiry date in the car data file and sends the car's
	 * dates to the CMS. Gives false, storing nothing, for any other code or a save that fails.
	 */
	public static boolean processSendResult(Context context, String result, int requestCode, MyJSONData own) {
		String field;
		switch (requestCode) {
			case MyCarDocumentsFragment.REQUEST_CODE_INSURANCE_SET_DATE:
				field = MyJSONData.FIELD_CAR_INSURANCE_EXPIRY;
				break;
			case MyCarDocumentsFragment.REQUEST_CODE_PUC_SET_DATE:
				field = MyJSONData.FIELD_CAR_PUC_EXPIRY;
				break;
			default:
				return false;
		}
		if (!MyJSONData.editMyData(context, new String[] {field}, new String[] {result}, MyJSONData.TYPE_CAR)) {
			return false;
		}
		pingInsuPUCUpdateToServer(own, new MyJSONData(context, MyJSONData.TYPE_CAR));
		return true;
	}
}
