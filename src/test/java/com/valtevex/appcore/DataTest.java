/*
 * Tests the data layer without an activity. An Offers object makes a round trip through a Parcel
 * with its CallForAction list. MyJSONData's static create, edit, delete and read helpers are run
 * on the per-type JSON files, and its date conversions are checked. The data-file test depends on
 * its order: it first checks behaviour with no file, then builds the car file step by step and
 * reads it back.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void anOfferComesBackWholeFromAParcel() {
		ArrayList<CallForAction> actions = new ArrayList<CallForAction>(Arrays.asList(
				new CallForAction(1, "Call us", "09000000011"), new CallForAction(2, "Book now", "service")));
		Offers offer = new Offers(5, "Monsoon check-up", "A 20-point check", "Beat the rain", Offers.TYPE_SERVICE,
				"NEW", "monsoon.jpg", actions);
		Parcel parcel = Parcel.obtain();
		offer.writeToParcel(parcel, 0);
		// Rewinds so the creator reads from the first byte written.
		parcel.setDataPosition(0);
		Offers back = Offers.CREATOR.createFromParcel(parcel);
		assertEquals("5|service|Monsoon check-up|Beat the rain|NEW|A 20-point check|monsoon.jpg", back.getID() + "|"
				+ back.getType() + "|" + back.getSubject() + "|" + back.getTeaser() + "|" + back.getRibbonText() + "|"
				+ back.getBody() + "|" + back.getImage());
		assertEquals(2, back.getCFACount());
		CallForAction second = back.getCFAatIndex(1);
		assertEquals("2 Book now service", second.type + " " + second.label + " " + second.action);
		CallForAction none = back.getCFAatIndex(2);
		// An index past the list gives an empty action, type 0 with empty strings, rather than an
		// exception.
		assertEquals("0  ", none.type + " " + none.label + " " + none.action);
		// The six types map to six distinct drawables, and each one resolves.
		assertEquals(6, new HashSet<Integer>(Offers.TYPE_RESOURCE_MAP.values()).size());
		for (String type : new String[] {Offers.TYPE_NEW_CAR, Offers.TYPE_USED_CAR, Offers.TYPE_INSURANCE,
				Offers.TYPE_SERVICE, Offers.TYPE_DRIVING_SCHOOL, Offers.TYPE_ACCESSORIES}) {
			assertTrue(ctx.getResources().getDrawable(Offers.TYPE_RESOURCE_MAP.get(type)) != null);
		}
	}

	@Test
	public void dataFilesAreCreatedEditedAndReadAsMyJSONDataSays() throws Exception {
		// A missing file reads as the empty string, and editing it fails.
		assertEquals("", MyIO.fileToString(ctx, MyJSONData.CAR_DATA_FILE));
		assertFalse(MyJSONData.editMyData(ctx, new String[] {"model"}, new String[] {"Swift"}, MyJSONData.TYPE_CAR));
		assertFalse(MyJSONData.dataFileExists(ctx, MyJSONData.TYPE_CAR));
		// Type 9 is not a known type, so nothing is created.
		assertFalse(MyJSONData.createMyData(ctx, "{}", 9));
		assertFalse(MyJSONData.dataFileExists(ctx, 9));

		assertTrue(MyJSONData.createMyData(ctx, "{\"old\":\"x\"}", MyJSONData.TYPE_CAR));
		// Creating again replaces the whole file, which is why "old" is gone below; " GA-01 " is
		// stored trimmed.
		assertTrue(MyJSONData.createMyData(ctx, new String[] {"model", "reg_num"}, new String[] {"Swift", " GA-01 "},
				MyJSONData.TYPE_CAR));
		// Key and value arrays of different lengths are refused by both create and edit.
		assertFalse(MyJSONData.createMyData(ctx, new String[] {"model"}, new String[0], MyJSONData.TYPE_CAR));
		assertFalse(MyJSONData.editMyData(ctx, new String[] {"a", "b"}, new String[] {"1"}, MyJSONData.TYPE_CAR));
		assertTrue(MyJSONData.editMyData(ctx, "service_history", new JSONArray("[{\"mileage\":\"100\"}]"), MyJSONData.TYPE_CAR));
		assertTrue(MyJSONData.editMyData(ctx, "owner", new JSONObject("{\"name\":\"Asha\"}"), MyJSONData.TYPE_CAR));
		assertTrue(MyJSONData.deleteMapping(ctx, "model", MyJSONData.TYPE_CAR));
		MyJSONData car = new MyJSONData(ctx, MyJSONData.TYPE_CAR);
		assertFalse(car.keyNameExistsInData("old") || car.keyNameExistsInData("model") || car.keyNameExistsInData("a"));
		assertEquals("GA-01", car.fetchData("reg_num"));
		assertEquals("100", car.fetchJSONArray("service_history").getJSONObject(0).getString("mileage"));
		assertEquals("Asha", car.fetchJSONObject("owner").getString("name"));
		// A missing string key gives "", while a missing key or a non-array value gives null from
		// the JSON getters.
		assertEquals("", car.fetchData("missing"));
		assertNull(car.fetchJSONArray("reg_num"));
		assertNull(car.fetchJSONObject("missing"));

		// Create accepts any text, but editing non-JSON content fails and reads give "".
		assertTrue(MyJSONData.createMyData(ctx, "not json", MyJSONData.TYPE_LOGIN));
		assertFalse(MyJSONData.editMyData(ctx, new String[] {"a"}, new String[] {"1"}, MyJSONData.TYPE_LOGIN));
		assertEquals("", new MyJSONData(ctx, MyJSONData.TYPE_LOGIN).fetchData("a"));

		assertTrue(MyJSONData.createMyData(ctx, "{\"other\":\"1\"}", MyJSONData.TYPE_EMERGENCY));
		// The call replaces the file's contents, so only emg_name and emg_number remain.
		assertTrue(MyJSONData.changeEmergencyContact(ctx, "Ravi", "0911"));
		MyJSONData emergency = new MyJSONData(ctx, MyJSONData.TYPE_EMERGENCY);
		assertFalse(emergency.keyNameExistsInData("other"));
		assertEquals("Ravi 0911", emergency.fetchData("emg_name") + " " + emergency.fetchData("emg_number"));

		assertEquals("05 Mar 2021", MyJSONData.formatFileDateToDisplay("05-03-2021"));
		// Dates not in dd-MM-yyyy display as "", and parseFileDate returns null for them.
		assertEquals("", MyJSONData.formatFileDateToDisplay("2021/03/05"));
		assertNull(MyJSONData.parseFileDate("soon"));
	}
}
