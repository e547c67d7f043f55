/*
 * Shows the car's service history as a list. onCreateView only binds the views. Each onResume
 * rereads the car data file through getHistoryData, then either fills the list through an adapter
 * with a count line or switches to the empty note. getHistoryData is static and needs only a
 * Context, so it does not depend on this fragment's state.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.chowgule.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Lists the entries under "service_history" in the car data file.
 */
public class ServiceHistoryFragment extends MyFragment {
    ListView historyListView;
    TextView tvExtra, tvListEmptyNote;
    /**
     * Replaced with fresh data on every resume. It starts as an empty array so it is never null
     * before the first read.
     */
    ServiceHistoryDataPoint[] historyData;
    public static final String INTENT_EXTRA_KEY_TIP_INDEX = "open_detail_tip_index";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        historyData = new ServiceHistoryDataPoint[0]; // explicitly initializing
        View v = inflater.inflate(R.layout.frag_service_history, container, false);
        tvExtra = (TextView) v.findViewById(R.id.frag_list_extra);
        historyListView = (ListView) v.findViewById(R.id.list);
        tvListEmptyNote = (TextView) v.findViewById(R.id.textListEmptyNote);
        return v;
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionBarTitleView.setText("Service History");
        tracker.send(GATrackerMaps.VIEW_MYCAR_SERVICE_HISTORY);
        if (MyJSONData.dataFileExists(getSherlockActivity(), MyJSONData.TYPE_CAR)) {
            historyData = getHistoryData(getSherlockActivity());
            // An empty history and a missing car data file both lead to the same empty note.
            if (historyData.length > 0) {
                historyListView.setVisibility(View.VISIBLE);
                tvListEmptyNote.setVisibility(View.GONE);
                ServiceHistoryListAdapter histAdptr =
                        new ServiceHistoryListAdapter(getSherlockActivity(),
                                R.layout.row_service_history_list, historyData);
                historyListView.setAdapter(histAdptr);
                // For example, three entries show "Serviced 3 times".
                tvExtra.setText("Serviced " + historyData.length + " times");
            } else {
                nothingToDisplay();
            }
        } else {
            nothingToDisplay();
        }
    }

    private void nothingToDisplay() {
        historyListView.setVisibility(View.GONE);
        tvListEmptyNote.setVisibility(View.VISIBLE);
        tvListEmptyNote.setText("No service history data to display!");
        tvExtra.setText("");
    }

    /**
     * Returns an empty array when the key is missing. On a JSON error only the entries read before
     * the error stay. For example, if the second of three lacks "mileage", the result is [entry].
     */
    public static ServiceHistoryDataPoint[] getHistoryData(final Context ctxt) {
        ServiceHistoryDataPoint[] returnData = new ServiceHistoryDataPoint[0];

        MyJSONData car = new MyJSONData(ctxt, MyJSONData.TYPE_CAR);
        JSONArray histArray = car.fetchJSONArray("service_history");

        if (histArray != null) {
            // Declared outside the try so the catch still knows the index of the entry that
            // failed, which is also the number of entries that finished.
            int i = 0;
            try {
                // Sized to the full array before the loop, so a failure part way through leaves
                // unfilled slots that the catch trims off.
                returnData = new ServiceHistoryDataPoint[histArray.length()];
                JSONObject histObj;
                for (i = 0; i < histArray.length(); i++) {
                    histObj = histArray.getJSONObject(i);
                    returnData[i] =
                            new ServiceHistoryDataPoint(histObj.getString("service_date"),
                                    histObj.getString("work_type"), histObj.getString("mileage"));
                    // Only amount is optional. A missing service_date, work_type or mileage throws
                    // a JSONException from getString.
                    if (histObj.has("amount")) {
                        returnData[i].setAmount(histObj.getString("amount"));
                    }
                }
            } catch (JSONException e) {
                returnData = Arrays.copyOf(returnData, i);
            }
        }
        return returnData;
    }
}
