/*
 * Tests the path from the chat screen through BackgroundService to the CMS server and back.
 * Messages queued in the database are sent on a service pass, replies posted to the server are
 * fetched and shown or notified, and a failed send is retried. openAdvisorChatAndStartTheService
 * writes a fresh phone number and opens the advisor chat so the activity starts the service, then
 * builds the service from that intent. Each test triggers passes with startCommand and waits on
 * rows or server records. The last test checks DatabaseHelper's duplicate handling and cursor
 * closing under StrictMode.
 */
package com.valtevex.appcore;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.widget.ListView;

import cms.DealerCms;

import com.valtevex.chowgule.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeliveryTest extends AppTestBase {
	private ServiceController<BackgroundService> service;
	/** Each test is its own customer at the CMS stand-in, which keeps every message it gets. */
	private static long phone = System.currentTimeMillis();

	private void openAdvisorChatAndStartTheService() {
		// Pre-increment gives every test a new number, so the server holds no replies from earlier
		// tests for it.
		writeData(MyJSONData.TYPE_OWN, "{\"own_num\":\"" + ++phone + "\"}");
		start(2);
		click(R.id.messages_advisor);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		idle();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(10000, started.getIntExtra("new_delay", 0));
		// Only created; the tests trigger work through startCommand.
		service = Robolectric.buildService(BackgroundService.class, started).create();
	}

	private static void reply(int sender, String message) {
		// The message goes into the URL unencoded, so callers pass + for spaces, which arrive as
		// spaces.
		assertTrue(AsyncInvokeURLTask.request(cmsUrl + "chat-reply.php?phone=" + phone + "&sender=" + sender + "&message=" + message, null) != null);
	}

	@Test
	public void aTextAndAPhotoReachTheCmsAndAnAnswerArrivesWithinThePoll() throws Exception {
		openAdvisorChatAndStartTheService();
		send("Hello");
		byte[] photo = new byte[5000];
		new Random(7).nextBytes(photo);
		FileOutputStream out = new FileOutputStream(new File(ChatAdvisorFragment.getAlbumDir(), "LiveQuote_1.jpg"));
		out.write(photo);
		out.close();
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_CHAT_MSG, "LiveQuote_1.jpg");
		// Inserted straight into the database as a photo row: it shows as [photo], and the server
		// receives the file's bytes.
		cv.put(DatabaseHelper.COL_CHAT_SENDER, 1);
		cv.put(DatabaseHelper.COL_CHAT_RECEIVER, -2);
		cv.put(DatabaseHelper.COL_CHAT_READ_FLAG, 1);
		cv.put(DatabaseHelper.COL_CHAT_TYPE, 1);
		cv.put(DatabaseHelper.COL_CHAT_CITY, "Lakeside");
		new DatabaseHelper(activity).insert(cv);

		service.startCommand(0, 1);
		waitFor(() -> !row(0).contains("Pending") && !row(1).contains("Pending"));
		// Delivered rows show time and date, for example (14:05\n16 Dec 2026).
		String time = " \\(\\d\\d:\\d\\d\n\\d\\d \\w{3} \\d{4}\\)";
		assertTrue(row(0), row(0).matches("right You: Hello" + time));
		assertTrue(row(1), row(1).matches("right You: \\[photo\\]" + time));
		Map<String, String> text = received("chat-send.php").get(0);
		assertEquals("Hello -2 0 Lakeside", text.get("message") + " " + text.get("receiver") + " " + text.get("type") + " " + text.get("city"));
		Map<String, String> sentPhoto = received("chat-send.php").get(1);
		assertEquals("LiveQuote_1.jpg", sentPhoto.get("message"));
		// The bytes the server stored under the message's id must equal the random file exactly.
		assertArrayEquals(photo, DealerCms.photos.get(sentPhoto.get("id")));

		reply(-2, "Send+the+other+side+too");
		// Moves the main looper's clock ahead 10 s, matching the 10000 delay the service was
		// started with, so the poll runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 3);
		assertTrue(row(2), row(2).matches("left Service\nAdvisor: Send the other side too" + time));
		assertEquals(0, new DatabaseHelper(activity).getUnreadCountForRole(-2));
	}

	@Test
	public void aGmAnswerWhileTheAdvisorChatIsOpenIsNotifiedAndCountedUnread() throws Exception {
		openAdvisorChatAndStartTheService();
		reply(-1, "Thank+you+for+your+feedback");
		service.startCommand(0, 1);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A GM reply while the advisor chat is open raises only the GM notification, with id 1.
		waitFor(() -> shadowOf(nm).getNotification(ChatCEOFragment.CHAT_NOTIFICATION_IDENTIFIER, 1) != null);
		Notification n = shadowOf(nm).getNotification(ChatCEOFragment.CHAT_NOTIFICATION_IDENTIFIER, 1);
		assertEquals("1 unread", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ContentWithTabsActivity.class.getName(), open.getComponent().getClassName());
		// Tapping it reopens the activity on the Messages tab, index 2.
		assertEquals(2, open.getIntExtra(ContentWithTabsActivity.EXTRA_TAB_INDEX_KEY, 0));
		assertNull(shadowOf(nm).getNotification(ChatAdvisorFragment.CHAT_NOTIFICATION_IDENTIFIER, 1));

		activity.onBackPressed();
		idle();
		assertEquals("Talk to the GM\n1 unread", text(R.id.messages_ceo));
	}

	@Test
	public void aMessageSentWhileTheCmsIsDownFailsAndIsDeliveredOnALaterPass() throws Exception {
		openAdvisorChatAndStartTheService();
		// Nothing listens on port 1 of localhost, so the send fails.
		System.setProperty("cms.url", "http://127.0.0.1:1/");
		send("Are you open on Sunday?");
		service.startCommand(0, 1);
		waitFor(() -> row(0).endsWith("(Failed!)"));
		assertTrue(received("chat-send.php").isEmpty());

		System.setProperty("cms.url", cmsUrl);
		// A later pass with a new start id sends the failed row again.
		service.startCommand(0, 2);
		waitFor(() -> received("chat-send.php").size() == 1);
		waitFor(() -> !row(0).contains("Failed!"));
		assertEquals("Are you open on Sunday?", received("chat-send.php").get(0).get("message"));
	}

	@Test
	public void theSameAnswerFetchedTwiceIsStoredOnceAndNoCursorIsLeftOpen() {
		List<Violation> leaks = new ArrayList<Violation>();
		// Leaked SQLite objects are reported into leaks; Runnable::run delivers each report on the
		// reporting thread.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, leaks::add).build());
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_CHAT_SERVER_MSG_ID, 7);
		cv.put(DatabaseHelper.COL_CHAT_SENDER, -2);
		assertTrue(db.insertServerMessages(cv) != -1);
		// The same server message id is refused with -1, leaving a single row.
		assertEquals(-1, db.insertServerMessages(cv));
		assertEquals(7, db.getLargestServerMsgId());
		assertEquals(1, db.selectAll().size());
		db.selectForSending();
		System.gc();
		// Collecting and finalizing makes any unclosed cursor from the calls above get reported.
		System.runFinalization();
		// The lax policy is restored before the assert so later tests run without the listener.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals("[]", leaks.toString());
	}
}
