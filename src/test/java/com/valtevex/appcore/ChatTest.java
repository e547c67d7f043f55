/*
 * Drives the two chat screens on the Messages tab (index 2). It covers choosing a city through an
 * AlertDialog, send validation, showing a message inserted into the local database after a
 * chat-update broadcast, and taking a photo through the camera intent. openChat and takePhoto wrap
 * the click, dialog and activity-result steps, and the base class's row renders list rows as
 * comparable strings. MediaScanner is registered as a ContentProvider under the MediaStore
 * authority for the photo flow.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.valtevex.chowgule.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics is needed so the captured JPEG can be decoded and measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestBase {

	private void openChat(int entry, boolean pickCity) {
		start(2);
		click(entry);
		if (pickCity) {
			// Opening a chat shows the city dialog; pickCity takes its first item.
			shadowOf((AlertDialog) dialog()).clickOnItem(0);
			idle();
		}
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	@Test
	public void theAdvisorChatAsksForACityThenListsSentAndReceivedMessages() {
		openChat(R.id.messages_advisor, false);
		assertEquals("Get a Service Quote", text(R.id.titleText));
		assertEquals("Set Location", text(R.id.chat_city_change_button));
		// The list has no adapter until a city is chosen.
		assertNull(list().getAdapter());
		dialog().onBackPressed();
		idle();
		// Back on the city dialog leaves it showing, so a city must be picked.
		assertTrue(dialog().isShowing());
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		idle();
		assertEquals("Northgate", text(R.id.chat_city_name));
		assertEquals("Change Location", text(R.id.chat_city_change_button));
		assertTrue(text(R.id.textListEmptyNote).startsWith("1. Click a Photo of your car damage"));

		// Whitespace-only input is refused with a toast and adds no row.
		send("  ");
		assertEquals("Please enter your message to send!", ShadowToast.getTextOfLatestToast());
		send("Hello");
		send("The bumper is dented");
		assertFalse(shown(R.id.textListEmptyNote));
		// Messages the user sends sit on the right as Pending until the service delivers them.
		assertEquals("right You: Hello (Pending)", row(0));
		assertEquals("right You: The bumper is dented (Pending)", row(1));

		DatabaseHelper db = new DatabaseHelper(activity);
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_CHAT_SENDER, ChatMessages.SENDER_SERVICE_ADVISOR);
		cv.put(DatabaseHelper.COL_CHAT_RECEIVER, ChatMessages.SENDER_USER);
		cv.put(DatabaseHelper.COL_CHAT_MSG, "Please send a photo");
		cv.put(DatabaseHelper.COL_CHAT_DELIVERY_FLAG, ChatMessages.DELIVERY_SUCCESS);
		cv.put(DatabaseHelper.COL_CHAT_TIMESTAMP, "10:00\n16 Dec 2026");
		db.insert(cv);
		// The insert alone does not refresh the list; it reloads on this local broadcast. Showing
		// it marks the advisor's messages read, so the unread count is 0.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BackgroundService.ACTION_CHAT_MESSAGE_UPDATE));
		idle();
		// The sender label holds a line break, and the date column shows the stored timestamp as
		// is.
		assertEquals("left Service\nAdvisor: Please send a photo (10:00\n16 Dec 2026)", row(2));
		assertEquals(0, db.getUnreadCountForRole(ChatMessages.SENDER_SERVICE_ADVISOR));

		click(R.id.chat_city_change_button);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void theGmChatHasNoPhotoButtonAndWithoutACityKeepsTheMessage() {
		openChat(R.id.messages_ceo, false);
		assertEquals("Feedback", text(R.id.titleText));
		assertEquals("Talk to the GM", text(R.id.frag_list_title));
		assertFalse(shown(R.id.take_photo_button));
		dialog().dismiss();
		send("Great service");
		assertEquals("Please set a city of your choice and then send this message!", ShadowToast.getTextOfLatestToast());
		// Without a city the text stays in the edit box and nothing is stored in the database.
		assertEquals("Great service", text(R.id.chat_message_edit));
		assertTrue(new DatabaseHelper(activity).selectAll().isEmpty());

		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		idle();
		send("Great service");
		ArrayList<ChatMessages> sent = new DatabaseHelper(activity).selectForRole(ChatMessages.SENDER_CEO);
		assertEquals(1, sent.size());
		assertEquals("Hill Park", sent.get(0).getCity());
		assertEquals("right You: Great service (Pending)", row(0));
	}

	/** The device's media scanner, which turns the camera's file:// output into a shared URI; here it keeps it. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private File takePhoto(int resultCode, int width, int height, String orientation) throws Exception {
		click(R.id.take_photo_button);
		// The camera is started for a result, and EXTRA_OUTPUT names the file the app later reads
		// back.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// On RESULT_OK the test plays the camera: it writes a JPEG of the given size and sets its
		// EXIF orientation tag.
		if (resultCode == Activity.RESULT_OK) {
			FileOutputStream out = new FileOutputStream(photo);
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			ExifInterface exif = new ExifInterface(photo.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		// Pause, result, then resume mirrors the activity being covered by the camera and coming
		// back.
		controller.pause();
		shadowOf(activity).receiveResult(camera, resultCode, null);
		controller.resume();
		idle();
		return photo;
	}

	@Test
	public void aPhotoIsTurnedUprightHalvedAndSentToTheAdvisorAndACancelledOneLeavesNoFile() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		openChat(R.id.messages_advisor, true);
		File photo = takePhoto(Activity.RESULT_OK, 3264, 2448, "6");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), bounds);
		// 3264x2448 with orientation 6 becomes 1224x1632: width and height swap as the image is
		// turned upright, and each is halved (2448/2, 3264/2).
		assertEquals("1224x1632", bounds.outWidth + "x" + bounds.outHeight);
		assertEquals("image/jpeg", bounds.outMimeType);
		ChatMessages sent = new DatabaseHelper(activity).selectForRole(ChatMessages.SENDER_SERVICE_ADVISOR).get(0);
		assertEquals(photo.getName(), sent.getMessage());
		// The body is the file name, and type 1 is what row renders as [photo].
		assertEquals(1, sent.getMessageType());
		assertTrue(content() instanceof ChatAdvisorFragment);
		assertEquals("right You: [photo] (Pending)", row(0));

		// A cancelled capture removes its output file and adds no row.
		File cancelled = takePhoto(Activity.RESULT_CANCELED, 0, 0, null);
		assertFalse(cancelled.exists());
		assertEquals(1, list().getAdapter().getCount());
	}
}
