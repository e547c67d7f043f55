/*
 * Exercises the My Car tab's document screens: insurance and PUC expiry display and editing,
 * opening a document's PDF, dialing the renew number, the static send-result handler and the
 * service history list. Each test writes the car data file before opening a screen, because the
 * screen reads it when built. Edits are checked on screen, in the file and in the requests the
 * server received.
 */
package com.valtevex.appcore;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.chowgule.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes Bitmap compress and decode real, which the thumbnail height check depends
 * on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarDocumentsTest extends AppTestBase {

	private void open(int entry) {
		// Tab 1 is My Car; entry is the id of one of its items.
		start(1);
		click(entry);
	}

	@Test
	public void insuranceShowsItsExpiryAndAnEditedDateIsSavedShownAndSent() throws Exception {
		writeData(MyJSONData.TYPE_CAR, "{\"insurance_expiry\":\"01-01-2020\"}");
		open(R.id.mycar_insurance);
		// The file holds dd-MM-yyyy and the screen dd MMM yyyy, so 01-01-2020 shows as 01 Jan
		// 2020. Because that date is past, the remark reads "expired on" in bold.
		assertEquals("01 Jan 2020", text(R.id.date_tv));
		assertEquals("Insurance expired on", text(R.id.remark_tv));
		assertEquals(Typeface.BOLD, ((TextView) activity.findViewById(R.id.remark_tv)).getTypeface().getStyle());
		assertEquals("Edit Expiry Date", text(R.id.edit_expiry_date));
		assertTrue(shown(R.id.document_teaser));

		click(R.id.edit_expiry_date);
		DatePickerDialog picker = dialog();
		assertEquals("Insurance Expiry Date:", shadowOf(picker).getTitle());
		// DatePicker months start at zero, so month 6 is July: the screen shows 09 Jul 2030 and
		// the file gets 09-07-2030.
		picker.updateDate(2030, 6, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("09 Jul 2030", text(R.id.date_tv));
		assertEquals("Insurance expires on", text(R.id.remark_tv));
		assertEquals("09-07-2030", data(MyJSONData.TYPE_CAR).fetchData("insurance_expiry"));
		// The upload happens off the UI thread, so this polls until exactly one update-car.php
		// request has arrived.
		waitFor(() -> received("update-car.php").size() == 1);
		assertEquals("09-07-2030", received("update-car.php").get(0).get("insurance_expiry"));
	}

	@Test
	public void aPucDocumentShowsItsThumbnailAndOpensItsPdf() throws Exception {
		// An empty puc_expiry shows as --- and the button offers Set rather than Edit.
		writeData(MyJSONData.TYPE_CAR, "{\"puc_document_name\":\"puc_2026\",\"puc_expiry\":\"\"}");
		// The thumbnail is found as the document name plus .jpg in the thumbs directory, and the
		// PDF as the name plus .pdf in the files directory.
		FileOutputStream thumb = new FileOutputStream(new File(MyCarDocumentsFragment.getFileThumbsDir(), "puc_2026.jpg"));
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, thumb);
		thumb.close();
		open(R.id.mycar_puc);
		assertEquals("Car PUC", text(R.id.titleText));
		assertEquals("---", text(R.id.date_tv));
		assertEquals("Set Expiry Date", text(R.id.edit_expiry_date));
		assertFalse(shown(R.id.document_teaser));
		// Height 40 matches the 30x40 bitmap written above.
		assertEquals(40, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.document_img)).getDrawable()).getBitmap().getHeight());

		click(R.id.document_img);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(MyCarDocumentsFragment.getFilesDir(), "puc_2026.pdf").getPath(), view.getData().getPath());
		// With activity checking on, an unresolved startActivity fails, so the second click takes
		// the no-reader path and shows a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(R.id.document_img);
		assertEquals("Please install a PDF reader to view this file!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renewDialsTheHotlineAndWithoutCarDataTheDateCantBeEdited() {
		// No car file is written, so the date shows --- and the edit button is hidden.
		open(R.id.mycar_insurance);
		assertFalse(shown(R.id.edit_expiry_date));
		assertEquals("---", text(R.id.date_tv));
		assertEquals("Renew Insurance", text(R.id.renew_button));
		click(R.id.renew_button);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:09000000001", call.getDataString());
	}

	@Test
	public void processSendResultStoresOnlyKnownCodesIntoAnExistingCarFile() throws Exception {
		MyJSONData own = data(MyJSONData.TYPE_OWN);
		// Without a car data file the result is false even for 23, which is accepted later.
		assertFalse(MyCarBaseFragment.processSendResult(RuntimeEnvironment.getApplication(), "05-05-2030", 23, own));
		writeData(MyJSONData.TYPE_CAR, "{}");
		// 528 is refused and the existing file stays exactly as written.
		assertFalse(MyCarBaseFragment.processSendResult(RuntimeEnvironment.getApplication(), "05-05-2030", 528, own));
		assertEquals("{}", MyIO.fileToString(RuntimeEnvironment.getApplication(), MyJSONData.CAR_DATA_FILE));
		// 23 stores the date under puc_expiry and starts an upload, which is awaited below.
		assertTrue(MyCarBaseFragment.processSendResult(RuntimeEnvironment.getApplication(), "05-05-2030", 23, own));
		assertEquals("05-05-2030", data(MyJSONData.TYPE_CAR).fetchData("puc_expiry"));
		waitFor(() -> received("update-car.php").size() == 1);
	}

	@Test
	public void serviceHistoryListsItsEntriesOrSaysThereAreNone() {
		writeData(MyJSONData.TYPE_CAR, "{\"service_history\":[]}");
		open(R.id.mycar_service_history);
		assertEquals("No service history data to display!", text(R.id.textListEmptyNote));
		// Going back lets the next click rebuild the list from the rewritten file.
		activity.onBackPressed();
		writeData(MyJSONData.TYPE_CAR, "{\"service_history\":["
				+ "{\"service_date\":\"12-01-2026\",\"work_type\":\"Paid Service\",\"mileage\":\"20000\",\"amount\":\"4500\"},"
				+ "{\"service_date\":\"10-07-2025\",\"work_type\":\"Free Service\",\"mileage\":\"10000\"}]}");
		click(R.id.mycar_service_history);
		assertEquals("Serviced 2 times", text(R.id.frag_list_extra));
		assertFalse(shown(R.id.textListEmptyNote));
		ListView list = (ListView) activity.findViewById(R.id.list);
		TextView amount = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.history_amount);
		assertEquals("Amount: 4500", amount.getText().toString());
		android.view.View second = list.getAdapter().getView(1, null, list);
		assertEquals("10 Jul 2025", ((TextView) second.findViewById(R.id.history_date)).getText().toString());
		assertEquals("Free Service", ((TextView) second.findViewById(R.id.history_work_type)).getText().toString());
		assertEquals("10000 km", ((TextView) second.findViewById(R.id.history_mileage)).getText().toString());
		// An entry without an amount hides its amount view.
		assertFalse(second.findViewById(R.id.history_amount).isShown());

		activity.onBackPressed();
		writeData(MyJSONData.TYPE_CAR, "{\"service_history\":[{\"service_date\":\"12-01-2026\",\"work_type\":\"Paid Service\","
				+ "\"mileage\":\"20000\"},{\"service_date\":\"10-07-2025\",\"work_type\":\"Free Service\"}]}");
		click(R.id.mycar_service_history);
		// The count falls to 1 when the second entry lacks mileage, while the first case counted
		// an entry that lacked only an amount.
		assertEquals("Serviced 1 times", text(R.id.frag_list_extra));
	}
}
