/*
 * Shows the user's chat thread with the GM (CEO role) and stores each text the user sends in the
 * local database; this screen has no photo capture. onResume registers a local broadcast receiver,
 * sets BackgroundService to observe this role with a "new_delay" extra of 10000, cancels this
 * chat's notification and redraws. onPause removes the receiver and the observer, then restarts
 * the service without the extra. Sending, broadcasts, resuming and city choice all end in
 * refreshListView. That method needs a stored city; when none is stored it opens the picker, whose
 * result onSendResult saves before refreshing again.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevex.chowgule.R;

import java.util.ArrayList;

public class ChatCEOFragment extends MyFragment implements View.OnClickListener, MyPickerDialogFrag.onSendResultListener {
	private static final String TAG = "ChatCEOFragment";
	/**
	 * Role used to filter and mark messages in dbHelper, and passed to BackgroundService as the
	 * observed role.
	 */
	private static final int ROLE_ID = ChatMessages.SENDER_CEO;
	/**
	 * Tag that, together with id 1, is cancelled in onResume to clear this chat's notification.
	 */
	public static final String CHAT_NOTIFICATION_IDENTIFIER = "NewChatByCEO";
	
	TextView tvTitle, tvExtra, tvListEmptyNote;
	ListView listMessages;
	
	LinearLayout chatCityChanger;
	TextView chatCityName, chatCityChangeButton; 
	/**
	 * Target request code for the city picker; onSendResult reacts only to this value.
	 */
	private static final int REQUEST_CODE_CHAT_CITY_CHOICE = 744;
	
	ImageView takePhotoButton, sendButton;
	EditText chatCompose;
	
	/**
	 * Built in onCreate, which runs before the first onResume reads through it.
	 */
	DatabaseHelper dbHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_chat,
				container, false);		
		
		tvTitle = (TextView) v.findViewById(R.id.frag_list_title);
		tvExtra = (TextView) v.findViewById(R.id.frag_list_extra);
		
		listMessages = (ListView) v.findViewById(R.id.list);
		tvListEmptyNote = (TextView) v.findViewById(R.id.textListEmptyNote);
		
		takePhotoButton = (ImageView) v.findViewById(R.id.take_photo_button);
		chatCompose = (EditText) v.findViewById(R.id.chat_message_edit);
		sendButton = (ImageView) v.findViewById(R.id.chat_message_send);
		
		chatCityChanger = (LinearLayout) v.findViewById(R.id.chat_citi_pick_holder);
		chatCityName = (TextView) v.findViewById(R.id.chat_city_name);
		chatCityChangeButton = (TextView) v.findViewById(R.id.chat_city_change_button);
		
		chatCityChanger.setVisibility(View.VISIBLE);
		chatCityName.setText("");
		
		chatCityChangeButton.setOnClickListener(this);
		
		sendButton.setOnClickListener(this);
		
		listMessages.setDividerHeight(0);
		
		tvTitle.setText("Talk to the GM");
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.talk_ceo, 0, 0, 0);
		
		actionBarTitleView.setText("Feedback");
		tvExtra.setVisibility(View.GONE);
		// The shared frag_chat layout includes a photo button; it is hidden here, and no click
		// listener is attached to it.
		takePhotoButton.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.chat_message_send) {
			// The trimmed text is taken and the box is cleared before validation. Text made only
			// of spaces becomes "" and shows the empty-message toast.
			String msg = chatCompose.getText().toString().trim();
			chatCompose.setText("");
			if(!msg.equalsIgnoreCase("")) {
				boolean doSendMessage = true;
				MyJSONData ownData = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);
				String city = ownData.fetchData("own_chat_city_name");
				// With no stored city, the text is put back into the box so the user can send it
				// after picking a city.
				if(city.equalsIgnoreCase("")) {
					Toast.makeText(getSherlockActivity(), "Please set a city of your choice and then send this message!", Toast.LENGTH_SHORT).show();
					chatCompose.setText(msg);
					doSendMessage = false;
				}
				if(doSendMessage) {
					tracker.send(GATrackerMaps.EVENT_CEO_CHAT_SEND);
					ContentValues cv = new ContentValues();
					cv.put("message", msg);
					cv.put("sender", ChatMessages.SENDER_USER);
					cv.put("receiver", ChatMessages.SENDER_CEO);
					// The user's own message is stored already read, addressed to this screen's
					// role.
					cv.put("read_flag", 1);
					cv.put("type", 0);
					cv.put("city_name", city);
					dbHelper.insert(cv);
				}
				// This also runs when the send was blocked, which opens the picker if no city is
				// stored.
				refreshListView();
			} else {
				Toast.makeText(getSherlockActivity(), "Please enter your message to send!", Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId() == R.id.chat_city_change_button) {
			// The picker targets this fragment, so its choice returns through onSendResult.
			SherlockDialogFragment pickerFragDialog = MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_CHAT_CITY_LIST_PICKER);
			pickerFragDialog.setTargetFragment(this, REQUEST_CODE_CHAT_CITY_CHOICE);
			pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), "listPicker");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before onResume, because refreshListView queries it there.
		dbHelper = new DatabaseHelper(getSherlockActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		tracker.send(GATrackerMaps.VIEW_CEO_CHAT);
		
		// This registration is paired with the unregister call in onPause, so updates are handled
		// only while the screen is resumed.
		LocalBroadcastManager
			.getInstance(getSherlockActivity())
			.registerReceiver(broadcastReceiver, new IntentFilter("com.valtevex.actions.chatMessageUpdate"));
		
		// The observer is set first, so the service run started just below knows the role.
		BackgroundService.setChatRoleObserver(ROLE_ID);
		Intent i = new Intent(getSherlockActivity(), BackgroundService.class);
		i.putExtra("new_delay", 10000);
		getSherlockActivity().startService(i);

		parentActivity.onTabBarVisiblityChangeRequest(false);
		NotificationManager notificationManager = (NotificationManager) ((SherlockFragmentActivity) parentActivity).getSystemService(Context.NOTIFICATION_SERVICE);   
        notificationManager.cancel(ChatCEOFragment.CHAT_NOTIFICATION_IDENTIFIER, 1);
		
		refreshListView();
	}
	
	@Override 
	public void onPause() {
		LocalBroadcastManager
			.getInstance(getSherlockActivity())
			.unregisterReceiver(broadcastReceiver);
		
		BackgroundService.unsetChatRoleObserver();
		// This start carries no "new_delay" extra, unlike the start in onResume.
		getSherlockActivity().startService(new Intent(getSherlockActivity(), BackgroundService.class)); // Trigger this for a normal run
		super.onPause();
	}
	
	/**
	 * Every chatMessageUpdate local broadcast rebuilds the list from the database.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshListView();
		}
	};
	
	/**
	 * Redraws from stored state. When the city key is present and non-empty, it loads this role's
	 * messages or shows the empty note, then marks them read. Otherwise it shows "--" and opens
	 * the picker.
	 */
	private void refreshListView() {
		MyJSONData ownData = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);
		if(ownData.keyNameExistsInData("own_chat_city_name") 
				&& !ownData.fetchData("own_chat_city_name").equalsIgnoreCase("")) { // City chosen/assigned, all OK!
			chatCityName.setText(ownData.fetchData("own_chat_city_name"));
			chatCityChangeButton.setText("Change Location");
			ArrayList<ChatMessages> chatData = dbHelper.selectForRole(ROLE_ID);
			if(chatData.size() > 0) {
				listMessages.setVisibility(View.VISIBLE);
				tvListEmptyNote.setVisibility(View.GONE);
				ChatAdapter mListAdapter = new ChatAdapter(getSherlockActivity().getLayoutInflater(), 
						   R.layout.chat_row_left, 
				    	   R.layout.chat_row_right,
				    	   chatData.toArray(new ChatMessages[chatData.size()]));
				listMessages.setAdapter(mListAdapter);
				// Moves to the last row. For example, 3 messages put the selection at position 2.
				listMessages.setSelection(chatData.size() - 1);
			} else {
				listMessages.setVisibility(View.GONE);
				tvListEmptyNote.setText("Send your feedback directly to the GM!");
				tvListEmptyNote.setVisibility(View.VISIBLE);
			}
			// Runs whether or not any messages were shown.
			dbHelper.markAllReadForRole(ROLE_ID);
		} else {
			chatCityName.setText("--");
			chatCityChangeButton.setText("Set Location");
			SherlockDialogFragment pickerFragDialog = MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_CHAT_CITY_LIST_PICKER);
			pickerFragDialog.setTargetFragment(this, REQUEST_CODE_CHAT_CITY_CHOICE);
			pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), "listPicker");
		}
	}
	
	@Override
	public void onSendResult(String result, int requestCode) {
		switch(requestCode) {
			case REQUEST_CODE_CHAT_CITY_CHOICE:
				// The result is stored under the key that onClick and refreshListView read, so the
				// next refresh takes the new city branch.
				MyJSONData.editMyData(getSherlockActivity(), 
						 			  new String[] { "own_chat_city_name" }, 
						 			  new String[] { result },
						 			  MyJSONData.TYPE_OWN);
				refreshListView();
				break;
		}
	}

}
