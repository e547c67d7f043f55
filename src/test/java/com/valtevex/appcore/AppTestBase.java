/*
 * Base for the Robolectric UI tests. Each test gets a local CMS server and launches
 * ContentWithTabsActivity on a chosen tab. It then drives the screen with the click, send and idle
 * helpers and reads back views, list rows, dialogs, data files and the server's records. startCms
 * runs before every test, and start must run before any helper that touches activity or
 * controller.
 */
package com.valtevex.appcore;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cms.DealerCms;

import com.valtevex.chowgule.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, with the dealer's CMS stand-in running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static String cmsUrl;
	ActivityController<ContentWithTabsActivity> controller;
	ContentWithTabsActivity activity;
	private int firstRecord;

	@Before
	public void startCms() throws Exception {
		// The server is started only while the static cmsUrl is still null. The URL is built from
		// the port the returned address reports, so tests follow whatever port it bound.
		if (cmsUrl == null) {
			cmsUrl = "http://127.0.0.1:" + DealerCms.start(0).getAddress().getPort() + "/";
		}
		// Set again before every test because a test may point cms.url elsewhere, as DeliveryTest
		// does, and the next test must reach the live server.
		System.setProperty("cms.url", cmsUrl);
		// Records below this index came from earlier tests, so received reads only from here on.
		firstRecord = DealerCms.records.size();
	}

	void start(int tabIndex) {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ContentWithTabsActivity.class)
				.putExtra(ContentWithTabsActivity.EXTRA_TAB_INDEX_KEY, tabIndex);
		controller = Robolectric.buildActivity(ContentWithTabsActivity.class, launch).setup();
		activity = controller.get();
		// Drains work posted during setup so the start tab's fragment is in place before any view
		// is read.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's work until the condition holds; work off the UI thread gets 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass sleeps first so background threads can progress, then drains the main looper
		// so their posted results land. After 500 passes the final assert fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void send(String message) {
		((EditText) activity.findViewById(R.id.chat_message_edit)).setText(message);
		click(R.id.chat_message_send);
	}

	/** The row's text, sender and date, and whether it stands on the right. */
	String row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// A fresh row view from the adapter is readable even when the ListView has not laid out
		// its children.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(position, null, list);
		String side = ((row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ? "right" : "left";
		TextView text = (TextView) row.findViewById(R.id.chat_text);
		// Gives strings such as "right You: Hello (Pending)". A row whose text view is hidden
		// reads as [photo].
		return side + " " + ((TextView) row.findViewById(R.id.chat_sender)).getText() + ": "
				+ (text.getVisibility() == View.VISIBLE ? text.getText() : "[photo]") + " ("
				+ ((TextView) row.findViewById(R.id.chat_date)).getText() + ")";
	}

	Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static <T extends Dialog> T dialog() {
		@SuppressWarnings("unchecked")
		T d = (T) ShadowDialog.getLatestDialog();
		return d;
	}

	static void writeData(int type, String json) {
		assertTrue(MyJSONData.createMyData(RuntimeEnvironment.getApplication(), json, type));
	}

	static MyJSONData data(int type) {
		return new MyJSONData(RuntimeEnvironment.getApplication(), type);
	}

	/** What the CMS stand-in received for that page since this test began. */
	List<Map<String, String>> received(String page) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// The server thread appends records concurrently, so the copy is made under the same class
		// lock.
		synchronized (DealerCms.class) {
			for (Map<String, String> r : DealerCms.records.subList(firstRecord, DealerCms.records.size())) {
				if (r.get("path").equals(page)) {
					found.add(r);
				}
			}
		}
		return found;
	}
}
