package com.valtevex.appcore;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import com.valtevex.chowgule.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceBookingTest extends AppTestBase {

	private void pickDate(int field, int year, int month, int day) {
		click(field);
		DatePickerDialog picker = dialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pickTime(int hour, int minute) {
		click(R.id.choose_service_time_tv);
		TimePickerDialog picker = dialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pickItem(int field, int item) {
		click(field);
		shadowOf((AlertDialog) dialog()).clickOnItem(item);
		idle();
	}

	private void check(int box, boolean checked) {
		((CheckBox) activity.findViewById(box)).setChecked(checked);
	}

	private String bookingToast() {
		click(R.id.submit_book_service_request);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aBookingReachesTheCmsWithAllItsFieldsAndTheFieldsClear() throws Exception {
		writeData(MyJSONData.TYPE_OWN, "{\"own_num\":\"9800000001\"}");
		start(0);
		pickItem(R.id.choose_service_center_tv, 1);
		pickDate(R.id.choose_service_date_tv, 2027, 2, 5);
		pickTime(9, 5);
		assertEquals("Lakeside Motors, North Gate", text(R.id.choose_service_center_tv));
		assertEquals("05 Mar 2027", text(R.id.choose_service_date_tv));
		assertEquals("09:05", text(R.id.choose_service_time_tv));
		check(R.id.pick_up_car_check_box, true);
		click(R.id.submit_book_service_request);
		assertEquals("", text(R.id.choose_service_center_tv) + text(R.id.choose_service_date_tv) + text(R.id.choose_service_time_tv));

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your service booking request has been received."));
		Map<String, String> booking = received("book-service.php").get(0);
		assertEquals("9800000001", booking.get("phone"));
		assertEquals("Lakeside Motors, North Gate", booking.get("workshop"));
		assertEquals("05-03-2027", booking.get("date"));
		assertEquals("09:05", booking.get("time"));
		assertEquals("1000", booking.get("pick_up") + booking.get("door_service") + booking.get("wait_take") + booking.get("mms"));
		assertEquals("lakeside", booking.get("cms_pass"));
	}

	@Test
	public void eachMissingFieldAndEachPairOfOptionsWarnsAndNoNetworkSendsNothing() {
		start(0);
		assertEquals("Please select a service center of your choice before proceeding!", bookingToast());
		pickItem(R.id.choose_service_center_tv, 0);
		assertEquals("Please set a service appointment date before proceeding!", bookingToast());
		pickDate(R.id.choose_service_date_tv, 2027, 0, 10);
		assertEquals("Please set a service appointment time before proceeding!", bookingToast());
		pickTime(14, 30);
		int[][] pairs = {
				{R.id.pick_up_car_check_box, R.id.service_at_door_check_box},
				{R.id.pick_up_car_check_box, R.id.wait_and_take_check_box},
				{R.id.wait_and_take_check_box, R.id.service_at_door_check_box}};
		for (int[] pair : pairs) {
			check(pair[0], true);
			check(pair[1], true);
			assertEquals("Please select only one option", bookingToast());
			check(pair[0], false);
			check(pair[1], false);
		}
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Please check your internet connection.", bookingToast());
		assertEquals("Lakeside Motors, Harbour Road", text(R.id.choose_service_center_tv));
		assertTrue(received("book-service.php").isEmpty());
	}

	@Test
	public void theDueDateShowsFromTheCarDataOrItsAbsence() {
		start(0);
		assertFalse(shown(R.id.already_q_holder));
		writeData(MyJSONData.TYPE_CAR, "{\"next_service_date\":\" \"}");
		controller.pause().resume();
		assertTrue(shown(R.id.already_q_holder));
		assertEquals("---", text(R.id.due_date_tv));
		assertEquals("Set Date?", text(R.id.already_qtv));
	}

	@Test
	public void alreadyServicedSavesThePickedDateAndWorkshopAndTellsTheCms() throws Exception {
		writeData(MyJSONData.TYPE_CAR, "{\"next_service_date\":\"01-02-2027\",\"insurance_expiry\":\"03-04-2027\"}");
		start(0);
		assertEquals("01 Feb 2027", text(R.id.due_date_tv));
		assertEquals("Already Serviced?", text(R.id.already_qtv));
		assertFalse(shown(R.id.already_q_expanded));
		click(R.id.already_qtv);
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(R.id.already_q_expanded));

		click(R.id.submit_manual_next_date);
		assertEquals("Next Service Date can't be blank!", ShadowToast.getTextOfLatestToast());
		pickDate(R.id.next_serv_date_input, 2027, 5, 20);
		assertEquals("20 Jun 2027", text(R.id.next_serv_date_input));
		click(R.id.radio_advaith);
		click(R.id.submit_manual_next_date);
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shown(R.id.already_q_expanded));
		assertEquals("20 Jun 2027", text(R.id.due_date_tv));
		assertEquals("20-06-2027", data(MyJSONData.TYPE_CAR).fetchData("next_service_date"));
		assertEquals("Lakeside Motors", data(MyJSONData.TYPE_CAR).fetchData("service_provider"));

		waitFor(() -> received("update-car.php").size() == 1);
		Map<String, String> update = received("update-car.php").get(0);
		assertEquals("20-06-2027", update.get("next_service_date"));
		assertEquals("Lakeside Motors", update.get("service_provider"));
		assertEquals("03-04-2027", update.get("insurance_expiry"));
	}

	@Test
	public void bookByCallOffersTheHotlinesAndDialsThePickedOne() {
		start(0);
		pickItem(R.id.book_by_call_button, 1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:09000000012", call.getDataString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.book_by_call_button).getVisibility());
	}
}
