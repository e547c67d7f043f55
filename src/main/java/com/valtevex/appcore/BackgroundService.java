/*
 * Runs as a started service that nothing binds to. Each onStartCommand cancels any queued pass and
 * runs one at once. The pass starts a DeliveryTask, which calls deliver() on a background thread
 * and then, on the main thread, broadcasts, posts notifications and may queue the next pass on the
 * handler. The chat screens set the static observedRole through setChatRoleObserver and
 * unsetChatRoleObserver; it decides which roles are notified and whether passes keep repeating.
 */
package com.valtevex.appcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.valtevex.chowgule.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Chat message delivery. Each pass sends the rows that selectForSending gives to the CMS, fetches
 * the messages above the largest server message id, tells an open chat through a local broadcast,
 * and posts a notification for new messages from a role whose chat is not the one observed. A start
 * with "new_delay" repeats the pass that many milliseconds later while a chat role is observed.
 */
public class BackgroundService extends Service {
	/**
	 * Sent through LocalBroadcastManager with no extras, after any pass that changed the database.
	 */
	public static final String ACTION_CHAT_MESSAGE_UPDATE = "com.valtevex.actions.chatMessageUpdate";

	/**
	 * The role whose chat is open, or 0 when none is.
	 */
	private static int observedRole = 0;

	/**
	 * The repeat interval from the latest start; 0 means the pass is not repeated.
	 */
	private int delay = 0;
	/**
	 * Built with no Looper, so it uses the looper of the thread that creates the service; pass
	 * therefore runs there and can start an AsyncTask.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starts a fresh DeliveryTask on every run, since an AsyncTask instance executes only once.
	 */
	private final Runnable pass = new Runnable() {
		@Override
		public void run() {
			new DeliveryTask().execute();
		}
	};

	public static void setChatRoleObserver(int roleId) {
		observedRole = roleId;
	}

	public static void unsetChatRoleObserver() {
		observedRole = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as a start without repeating.
		delay = (intent == null) ? 0 : intent.getIntExtra("new_delay", 0);
		// Drops a queued pass so that a new start does not leave two repeating chains running.
		handler.removeCallbacks(pass);
		pass.run();
		// START_NOT_STICKY: the service is not restarted after its process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Gives the staff roles that sent new messages, or null when the pass changed nothing.
	 */
	private Set<Integer> deliver() {
		DatabaseHelper db = new DatabaseHelper(this);
		String cms = StaticConfig.getCMSUrl();
		String own = "?phone=" + new MyJSONData(this, MyJSONData.TYPE_OWN).fetchData(MyJSONData.FIELD_OWN_NUMBER);
		// Taken before sending, so the fetch below also covers answers stored while sending.
		int since = db.getLargestServerMsgId();
		boolean changed = false;
		for (ChatMessages msg : db.selectForSending()) {
			// The row is first stored as pending, with its start time. The flag in cv is then
			// switched to FAILED, so every path that does not reach the success lines stores
			// FAILED.
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.COL_CHAT_DELIVERY_FLAG, ChatMessages.DELIVERY_PENDING);
			cv.put(DatabaseHelper.COL_CHAT_SENDING_STARTED_AT, DatabaseHelper.getCurrentServerTime());
			db.update(msg.getUid(), cv);
			cv.put(DatabaseHelper.COL_CHAT_DELIVERY_FLAG, ChatMessages.DELIVERY_FAILED);
			try {
				// A type 1 message names a photo file in the album folder. A missing file throws
				// IOException, and the row is stored as FAILED.
				byte[] photo = (msg.getMessageType() == 1) ? MyIO.readBytes(new FileInputStream(
						new File(ChatAdvisorFragment.getAlbumDir(), msg.getMessage()))) : null;
				// The city and message are URL-encoded. Photo bytes turn the request into a POST;
				// otherwise it is a GET.
				String reply = AsyncInvokeURLTask.request(cms + "chat-send.php" + own + "&receiver=" + msg.getReceiverId()
						+ "&type=" + msg.getMessageType() + "&city=" + URLEncoder.encode(msg.getCity(), "UTF-8")
						+ "&message=" + URLEncoder.encode(msg.getMessage(), "UTF-8") + "&" + StaticConfig.getCMSPass(), photo);
				if (reply != null) {
					JSONObject sent = new JSONObject(reply);
					// DELIVERY_SUCCESS is put last, so a reply that lacks "time" keeps FAILED,
					// even though the id was already put.
					cv.put(DatabaseHelper.COL_CHAT_SERVER_MSG_ID, sent.getInt("id"));
					cv.put(DatabaseHelper.COL_CHAT_TIMESTAMP, DatabaseHelper.getServerTimeString(sent.getString("time")));
					cv.put(DatabaseHelper.COL_CHAT_DELIVERY_FLAG, ChatMessages.DELIVERY_SUCCESS);
				}
			} catch (IOException e) {
			} catch (JSONException e) {
			}
			db.update(msg.getUid(), cv);
			changed = true;
		}
		Set<Integer> newFrom = new HashSet<Integer>();
		String reply = AsyncInvokeURLTask.request(cms + "chat-fetch.php" + own + "&since=" + since + "&"
				+ StaticConfig.getCMSPass(), null);
		try {
			// A failed fetch parses as an empty array, so changes made while sending still count.
			JSONArray fetched = new JSONArray((reply == null) ? "[]" : reply);
			for (int i = 0; i < fetched.length(); i++) {
				JSONObject m = fetched.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put(DatabaseHelper.COL_CHAT_SERVER_MSG_ID, m.getInt("id"));
				cv.put(DatabaseHelper.COL_CHAT_SENDER, m.getInt("sender"));
				cv.put(DatabaseHelper.COL_CHAT_RECEIVER, m.getInt("receiver"));
				cv.put(DatabaseHelper.COL_CHAT_TYPE, m.getInt("type"));
				cv.put(DatabaseHelper.COL_CHAT_MSG, m.getString("message"));
				cv.put(DatabaseHelper.COL_CHAT_CITY, m.getString("city"));
				cv.put(DatabaseHelper.COL_CHAT_TIMESTAMP, DatabaseHelper.getServerTimeString(m.getString("time")));
				cv.put(DatabaseHelper.COL_CHAT_READ_FLAG, 0);
				cv.put(DatabaseHelper.COL_CHAT_DELIVERY_FLAG, ChatMessages.DELIVERY_SUCCESS);
				// Only rows that insertServerMessages reports as stored (not -1) mark the pass as
				// changed.
				if (db.insertServerMessages(cv) != -1) {
					changed = true;
					// The user's own messages coming back from the server raise no notification.
					if (m.getInt("sender") != ChatMessages.SENDER_USER) {
						newFrom.add(m.getInt("sender"));
					}
				}
			}
		} catch (JSONException e) {
		}
		// An empty set still means the database changed, so the broadcast goes out; null means no
		// broadcast at all.
		return changed ? newFrom : null;
	}

	/**
	 * The tag differs per chat and the id is always 1, so a newer notice for a role replaces the
	 * older one. The role used as request code keeps one PendingIntent per role.
	 */
	private void notifyUnread(int role) {
		String tag = (role == ChatMessages.SENDER_CEO) ? ChatCEOFragment.CHAT_NOTIFICATION_IDENTIFIER
				: ChatAdvisorFragment.CHAT_NOTIFICATION_IDENTIFIER;
		Intent open = new Intent(this, ContentWithTabsActivity.class);
		open.putExtra(ContentWithTabsActivity.EXTRA_TAB_INDEX_KEY, StaticConfig.getTabPositionFromName("messages"));
		Notification n = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle((role == ChatMessages.SENDER_CEO) ? "Message from the GM" : "Message from your Service Advisor")
				.setContentText(new DatabaseHelper(this).getUnreadCountForRole(role) + " unread")
				.setContentIntent(PendingIntent.getActivity(this, role, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(tag, 1, n);
	}

	private class DeliveryTask extends AsyncTask<Void, Void, Set<Integer>> {
		@Override
		protected Set<Integer> doInBackground(Void... params) {
			return deliver();
		}

		@Override
		protected void onPostExecute(Set<Integer> newFrom) {
			if (newFrom != null) {
				LocalBroadcastManager.getInstance(BackgroundService.this).sendBroadcast(new Intent(ACTION_CHAT_MESSAGE_UPDATE));
				for (int role : newFrom) {
					// The chat that is open already shows the new messages, so it gets no
					// notification.
					if (role != observedRole) {
						notifyUnread(role);
					}
				}
			}
			// Repeats only while a chat is observed; unsetChatRoleObserver lets the chain end
			// after the current pass.
			if (delay > 0 && observedRole != 0) {
				handler.postDelayed(pass, delay);
			}
		}
	}
}
