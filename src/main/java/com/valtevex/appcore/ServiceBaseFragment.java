/*
 * Runs the service screen. It shows the next service due date from the car data file and lets the
 * user record a service already done, book an appointment with an HTTP request, or call a service
 * hotline. Every control sends its clicks to one onClick switch. Pickers open as dialog fragments
 * targeted at this fragment, and their answers come back through onSendResult, keyed by request
 * code; those answers fill the raw date fields and text views that the submit branches later
 * check. The alreadyServicedOpen flag is shared by the click handler and animListener, and
 * refreshData runs on each resume and after a manual save.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevex.chowgule.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The tracker, actionBarTitleView and parentActivity used here are not declared in this class, so
 * they are inherited. The parent's onSendResult receives the hotline picker reply that this class
 * passes up.
 */
public class ServiceBaseFragment extends MyHotlineMultiSelectFragment
        implements View.OnClickListener, MyPickerDialogFrag.onSendResultListener {

    LinearLayout alreadyHolder;
    RelativeLayout alreadyExpanded;
    ImageView bottomLine;
    TextView dueDateTv, dueRemarkTv;
    TextView alreadyServiced;
    TextView nextServDateInputTv;
    RadioGroup lastServicedAtRG;
    TextView submitManual;

    ProgressDialog progressDialog;

    TextView pickServiceCenterDropTv, selectAppointmentDateTv, selectAppointmentTimeTv, bookServiceButton,
            bookServiceByCallButton;
    CheckBox myCarPickUp, serviceAtDoor, waitAndTakeService, marutiMobileSupport;

    /**
     * Both start empty, so the blank checks in onClick reject a submit until a picker has
     * answered. They hold the raw date string from the picker, which is what gets saved or sent,
     * while the text views show the formatted form.
     */
    String manualNextServDateRawResultFromDialog = "", manualBookServDateRawResultFromDialog = "";
    /**
     * Shared with animListener, which reads it at animation start and end to decide what to show.
     */
    boolean alreadyServicedOpen = false;

    /**
     * The codes are distinct so onSendResult can tell which picker replied. The hotline picker
     * uses the separate literal 528.
     */
    private final static int REQUEST_CODE_MANUAL_NEXT_SERV_DATE = 11,
            REQUEST_CODE_SERVICE_BOOKING_DATE = 22, REQUEST_CODE_SERVICE_BOOKING_TIME = 33, REQUEST_CODE_SERVICE_CENTER_CHOICE = 44;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_service, container, false);

        alreadyHolder = (LinearLayout) v.findViewById(R.id.already_q_holder);
        alreadyExpanded = (RelativeLayout) v.findViewById(R.id.already_q_expanded);
        bottomLine = (ImageView) v.findViewById(R.id.bottom_line);

        dueDateTv = (TextView) v.findViewById(R.id.due_date_tv);
        dueRemarkTv = (TextView) v.findViewById(R.id.due_remark_tv);

        alreadyServiced = (TextView) v.findViewById(R.id.already_qtv);
        nextServDateInputTv = (TextView) v.findViewById(R.id.next_serv_date_input);
        lastServicedAtRG = (RadioGroup) v.findViewById(R.id.radio_grp_workshop);

        ((RadioButton) v.findViewById(R.id.radio_advaith)).setText("Lakeside Motors");

        submitManual = (TextView) v.findViewById(R.id.submit_manual_next_date);

        pickServiceCenterDropTv = (TextView) v.findViewById(R.id.choose_service_center_tv);
        selectAppointmentDateTv = (TextView) v.findViewById(R.id.choose_service_date_tv);
        selectAppointmentTimeTv = (TextView) v.findViewById(R.id.choose_service_time_tv);
        bookServiceButton = (TextView) v.findViewById(R.id.submit_book_service_request);
        myCarPickUp = (CheckBox) v.findViewById(R.id.pick_up_car_check_box);
        serviceAtDoor = (CheckBox) v.findViewById(R.id.service_at_door_check_box);
        waitAndTakeService = (CheckBox) v.findViewById(R.id.wait_and_take_check_box);
        marutiMobileSupport = (CheckBox) v.findViewById(R.id.maruti_mobile_support_check_box);
        // Hidden, so the user cannot tick it, but its checked state is still read and sent as the
        // mms parameter when booking.
        marutiMobileSupport.setVisibility(View.GONE);
        marutiMobileSupport.setSelected(false);
        bookServiceByCallButton = (TextView) v.findViewById(R.id.book_by_call_button);

        alreadyServiced.setOnClickListener(this);
        nextServDateInputTv.setOnClickListener(this);
        submitManual.setOnClickListener(this);
        pickServiceCenterDropTv.setOnClickListener(this);
        selectAppointmentDateTv.setOnClickListener(this);
        selectAppointmentTimeTv.setOnClickListener(this);
        bookServiceButton.setOnClickListener(this);
        bookServiceByCallButton.setOnClickListener(this);

        // Starts collapsed, with the plus icon, the panel gone and both due texts visible.
        // refreshData on resume may still replace this label with "Set Date?".
        alreadyServiced.setText("Already Serviced?");
        alreadyServicedOpen = false;
        alreadyServiced.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                (alreadyServicedOpen) ? R.drawable.orange_minus : R.drawable.orange_plus,
                0);
        alreadyExpanded.setVisibility((alreadyServicedOpen) ? View.VISIBLE : View.GONE);
        dueDateTv.setVisibility((alreadyServicedOpen) ? View.INVISIBLE : View.VISIBLE);
        dueRemarkTv.setVisibility((!alreadyServicedOpen) ? View.VISIBLE : View.INVISIBLE);

        return v;
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.send(GATrackerMaps.VIEW_SERVICE);
        actionBarTitleView.setText("Book Service");
        // Clears any notification posted with tag "ServiceDue" and id 1 each time the screen comes
        // to the front.
        NotificationManager mNotificationManager =
                (NotificationManager) ((SherlockFragmentActivity) parentActivity)
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel("ServiceDue", 1);
        // Reloaded on every resume so the due date follows what is saved in the car data file.
        refreshData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.already_qtv:
                // The flag flips before the animation starts, so the listener sees the new state.
                // Opening shows the panel at animation start. Closing hides it only at animation
                // end, so it stays visible while the close animation plays.
                alreadyServicedOpen = !alreadyServicedOpen;
                Animation a;
                if (alreadyServicedOpen) {
                    tracker.send(GATrackerMaps.EVENT_SERVICE_ALREADY_SERVICED);
                    a = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.open);
                } else {
                    a = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.close);

                }
                a.setAnimationListener(animListener);
                alreadyExpanded.startAnimation(a);
                break;

            case R.id.submit_manual_next_date:
                tracker.send(GATrackerMaps.EVENT_SERVICE_SET_DATE_SERVICE);

                // Only the date is required. If no workshop radio button is checked,
                // getCheckedRadioButtonId returns -1, neither branch matches, and service_provider
                // is saved as an empty string.
                if (manualNextServDateRawResultFromDialog.equalsIgnoreCase("")) {
                    Toast.makeText(getSherlockActivity(), "Next Service Date can't be blank!",
                            Toast.LENGTH_LONG).show();
                } else {

                    String lastServicedAt = "";
                    int checkedId = lastServicedAtRG.getCheckedRadioButtonId();

                    if (checkedId == R.id.radio_advaith) {
                        lastServicedAt = "Lakeside Motors";
                    } else if (checkedId == R.id.radio_non_advaith) {
                        lastServicedAt = "Non Lakeside Motors";
                    }

                    // Writes to the car data file, the same file refreshData reads, so the refresh
                    // below shows the new date.
                    boolean saved = MyJSONData.editMyData(
                            getSherlockActivity(),
                            new String[] {
                                    "next_service_date", "service_provider"
                            },
                            new String[] {
                                    manualNextServDateRawResultFromDialog, lastServicedAt
                            }, MyJSONData.TYPE_CAR);
                    if (saved) {
                        refreshData();
                        // Runs the same already_qtv case as a user tap, so the flag is toggled
                        // again and the open panel animates closed.
                        alreadyServiced.performClick();
                        // Runs only after a successful save and sends both data files, own and car.
                        MyCarBaseFragment.pingInsuPUCUpdateToServer(
                                new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN),
                                new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR));
                    }
                }

                break;

            case R.id.next_serv_date_input:
                // The picker is targeted at this fragment with code 11, so the chosen date comes
                // back through onSendResult and fills the raw next-service date.
                SherlockDialogFragment pickerFragDialog =
                        MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_DATE_PICKER);
                pickerFragDialog.setTargetFragment(this, REQUEST_CODE_MANUAL_NEXT_SERV_DATE);
                pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(),
                        "datePicker");
                break;

            case R.id.choose_service_center_tv:
                SherlockDialogFragment pickerFragDialogSvcPlace =
                        MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_SERVICE_LIST_PICKER);
                pickerFragDialogSvcPlace.setTargetFragment(this,
                        REQUEST_CODE_SERVICE_CENTER_CHOICE);
                pickerFragDialogSvcPlace.show(getSherlockActivity().getSupportFragmentManager(),
                        "listPicker");
                break;

            case R.id.choose_service_date_tv:
                SherlockDialogFragment pickerFragDialogSvcDate =
                        MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_DATE_PICKER);
                pickerFragDialogSvcDate.setTargetFragment(this, REQUEST_CODE_SERVICE_BOOKING_DATE);
                pickerFragDialogSvcDate.show(getSherlockActivity().getSupportFragmentManager(),
                        "datePicker");
                break;

            case R.id.choose_service_time_tv:
                SherlockDialogFragment pickerFragDialogSvcTime =
                        MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_TIME_PICKER);
                pickerFragDialogSvcTime.setTargetFragment(this, REQUEST_CODE_SERVICE_BOOKING_TIME);
                pickerFragDialogSvcTime.show(getSherlockActivity().getSupportFragmentManager(),
                        "timePicker");
                break;

            case R.id.submit_book_service_request:
                // The checks run in order: center, date, time, then the three service options. The
                // first one that fails shows its toast and nothing is sent. For the options, any
                // two or all three ticked are rejected, and none or exactly one passes.
                if (pickServiceCenterDropTv.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(
                            getSherlockActivity(),
                            "Please select a service center of your choice before proceeding!",
                            Toast.LENGTH_LONG).show();
                } else if (manualBookServDateRawResultFromDialog.trim().equalsIgnoreCase("")) {
                    Toast.makeText(getSherlockActivity(),
                            "Please set a service appointment date before proceeding!",
                            Toast.LENGTH_LONG).show();
                } else if (selectAppointmentTimeTv.getText().toString().trim()
                        .equalsIgnoreCase("")) {
                    Toast.makeText(getSherlockActivity(),
                            "Please set a service appointment time before proceeding!",
                            Toast.LENGTH_LONG).show();
                } else if ((myCarPickUp.isChecked())
                        && (serviceAtDoor.isChecked())
                        && (waitAndTakeService.isChecked())) {
                    Toast.makeText(getSherlockActivity(), "Please select only one option",
                            Toast.LENGTH_LONG).show();
                } else if ((myCarPickUp.isChecked()) && (serviceAtDoor.isChecked())) {
                    Toast.makeText(getSherlockActivity(), "Please select only one option",
                            Toast.LENGTH_LONG).show();
                } else if ((myCarPickUp.isChecked()) && (waitAndTakeService.isChecked())) {
                    Toast.makeText(getSherlockActivity(), "Please select only one option",
                            Toast.LENGTH_LONG).show();
                } else if ((waitAndTakeService.isChecked()) && (serviceAtDoor.isChecked())) {
                    Toast.makeText(getSherlockActivity(), "Please select only one option",
                            Toast.LENGTH_LONG).show();
                } else {

                    tracker.send(GATrackerMaps.EVENT_SERVICE_BOOK_INAPP);

                    ConnectivityManager cm =
                            (ConnectivityManager) getSherlockActivity().getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when there is no active network, so the
                    // null test comes first.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                    if (isConnected) {
                        progressDialog =
                                ProgressDialog.show(getSherlockActivity(),
                                        "Booking your Service", "Please wait for a moment");
                        progressDialog.setCancelable(true);
                    } else {
                        Toast.makeText(getSherlockActivity(),
                                "Please check your internet connection.", Toast.LENGTH_LONG).show();
                        // Leaves the switch before building the request, so every picked value
                        // stays on screen for a retry.
                        break;
                    }

                    MyJSONData own = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);

                    // Built as a query string. For example, workshop "North Hub" and time "10:30
                    // AM" become "&workshop=North+Hub&time=10%3A30+AM", because URLEncoder turns
                    // spaces into plus signs and encodes the colon.
                    String params = "";
                    try {
                        params += "?phone=" + own.fetchData("own_num");
                        params +=
                                "&workshop="
                                        + URLEncoder.encode(pickServiceCenterDropTv.getText()
                                                .toString(), "UTF-8");
                        params +=
                                "&date="
                                        + URLEncoder.encode(manualBookServDateRawResultFromDialog,
                                                "UTF-8");
                        params +=
                                "&time="
                                        + URLEncoder.encode(selectAppointmentTimeTv.getText()
                                                .toString(), "UTF-8");
                        // Each option is sent as "1" or "0". The validation above ensures at most
                        // one of the first three is "1".
                        params += "&pick_up=" + ((myCarPickUp.isChecked()) ? "1" : "0");
                        params += "&door_service=" + ((serviceAtDoor.isChecked()) ? "1" : "0");
                        params += "&wait_take=" + ((waitAndTakeService.isChecked()) ? "1" : "0");
                        params += "&mms=" + ((marutiMobileSupport.isChecked()) ? "1" : "0");
                        params += "&" + StaticConfig.getCMSPass();

                        // The callback dismisses the progress dialog and shows the same
                        // confirmation toast whatever output the request returns.
                        AsyncInvokeURLTask task =
                                new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

                                    @Override
                                    public void onPostExecute(String output) {
                                        progressDialog.dismiss();
                                        Toast.makeText(
                                                getSherlockActivity(),
                                                "Your service booking request has been received. We will get back to you with the confirmation shortly.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }, 1);
                        // The full URL is the CMS base URL, then "book-service.php", then the
                        // query string built above.
                        task.execute(StaticConfig.getCMSUrl() + "book-service.php" + params);

                        // The fields are cleared as soon as the task starts, not when it finishes,
                        // so another tap is stopped by the empty center check until new values are
                        // picked. The option check boxes keep their state.
                        selectAppointmentDateTv.setText("");
                        manualBookServDateRawResultFromDialog = "";
                        selectAppointmentTimeTv.setText("");
                        pickServiceCenterDropTv.setText("");

                    } catch (UnsupportedEncodingException e) {
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;

            case R.id.book_by_call_button:
                tracker.send(GATrackerMaps.EVENT_SERVICE_BOOK_BY_CALL);

                // ACTION_CALL dials directly rather than opening the dialer.
                Intent i = new Intent(Intent.ACTION_CALL);

                // A null or empty hotline list does nothing. A single number is dialed at once.
                // More numbers open a picker whose reply returns with code 528.
                if (StaticConfig.SERVICE_HOTLINE_SELECTOR != null
                        && StaticConfig.SERVICE_HOTLINE_SELECTOR.size() > 0) {
                    if (StaticConfig.SERVICE_HOTLINE_SELECTOR.size() == 1) {
                        i.setData(Uri.parse("tel:"
                                + StaticConfig.SERVICE_HOTLINE_SELECTOR.get(0).getNumber()));
                        startActivity(i);
                    } else {
                        SherlockDialogFragment pickerFragDialogHotline =
                                HotlinePickerDialogFrag.newInstance("Book Service",
                                        StaticConfig.SERVICE_HOTLINE_SELECTOR);
                        pickerFragDialogHotline.setTargetFragment(this, 528);
                        pickerFragDialogHotline.show(getSherlockActivity().getSupportFragmentManager(),
                                "hotlinePicker");
                    }
                }
                
                break;

            default:
                break;
        }

    }

    @Override
    public void onSendResult(String setString, int requestCode) {
        // Stores each picker answer where the submit branches read it. Codes not listed here are
        // ignored.
        switch (requestCode) {
            case REQUEST_CODE_MANUAL_NEXT_SERV_DATE:
                manualNextServDateRawResultFromDialog = setString;
                nextServDateInputTv.setText(MyJSONData.formatFileDateToDisplay(setString));
                break;

            case REQUEST_CODE_SERVICE_BOOKING_DATE:
                manualBookServDateRawResultFromDialog = setString;
                selectAppointmentDateTv.setText(MyJSONData.formatFileDateToDisplay(setString));
                break;

            case REQUEST_CODE_SERVICE_BOOKING_TIME:
                // Time and service center are kept only in their text views, and the booking
                // branch reads them back from there.
                selectAppointmentTimeTv.setText(setString);
                break;

            case REQUEST_CODE_SERVICE_CENTER_CHOICE:
                pickServiceCenterDropTv.setText(setString);
                // The tracker event depends on which workshop string was chosen.
                tracker.send(GATrackerMaps.getServiceWorkshopChooseEvent(setString));
                break;

            // hotline picker result is handled by the parent class
            case 528:
                super.onSendResult(setString, requestCode);
                break;
        }
    }

    /**
     * Shows the panel before an open animation and hides it after a close animation, so the panel
     * is visible for the whole of either animation.
     */
    Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            if (alreadyServicedOpen) {
                alreadyExpanded.setVisibility(View.VISIBLE);
                alreadyServiced.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.orange_minus, 0);
                dueDateTv.setVisibility(View.INVISIBLE);
                dueRemarkTv.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!alreadyServicedOpen) {
                alreadyExpanded.setVisibility(View.GONE);
                alreadyServiced.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.orange_plus, 0);
                dueDateTv.setVisibility(View.VISIBLE);
                dueRemarkTv.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reads next_service_date fresh from the car data file each time. Nothing is cached, so a save
     * made through the manual submit shows up at once.
     */
    private void refreshData() {
        // Without the car data file the whole "already serviced" holder is hidden. The bottom line
        // is hidden in both branches.
        if (MyJSONData.dataFileExists(getSherlockActivity(), MyJSONData.TYPE_CAR)) {
            alreadyHolder.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.GONE);
            String nxtSrvDate =
                    new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR)
                            .fetchData("next_service_date");
            // The value is trimmed, so a whitespace-only date counts as unset. It then shows "---"
            // and the label asks the user to set a date instead of asking whether the car was
            // already serviced.
            if (nxtSrvDate.trim().equalsIgnoreCase("")) {
                dueDateTv.setText("---");
                alreadyServiced.setText("Set Date?");
            } else {
                dueDateTv.setText(MyJSONData.formatFileDateToDisplay(nxtSrvDate));
                alreadyServiced.setText("Already Serviced?");
            }
        } else {
            alreadyHolder.setVisibility(View.GONE);
            bottomLine.setVisibility(View.GONE);
        }
    }

}
