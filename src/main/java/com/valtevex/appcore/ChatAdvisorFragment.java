/*
 * Shows the chat thread between the user and the service-advisor role, stores each text the user
 * sends in the local database, and starts the camera to save a photo into a public pictures
 * folder. onResume registers a local broadcast receiver, tells BackgroundService to observe this
 * role (passing a "new_delay" extra of 10000), cancels this chat's notification and redraws.
 * onPause reverses the receiver and the observer, then starts the service again without the extra.
 * A send, a broadcast, a resume or a city choice each ends in refreshListView. That method reads
 * the stored city and opens the city picker when no city is stored; the picker's answer comes back
 * through onSendResult, is saved, and triggers another refresh.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdvisorFragment extends MyFragment implements View.OnClickListener, MyPickerDialogFrag.onSendResultListener {
	private static final String TAG = "ChatAdvisorFragment";
	/**
	 * Role whose messages selectForRole loads and markAllReadForRole clears, and which
	 * BackgroundService observes while this screen is resumed.
	 */
	private static final int ROLE_ID = ChatMessages.SENDER_SERVICE_ADVISOR;
	/**
	 * Used as the notification tag, together with id 1, when onResume cancels the pending chat
	 * notification.
	 */
	public static final String CHAT_NOTIFICATION_IDENTIFIER = "NewChatByAdvisor";
	
	TextView tvTitle, tvExtra, tvListEmptyNote;
	ListView listMessages;
	
	LinearLayout chatCityChanger;
	TextView chatCityName, chatCityChangeButton; 
	/**
	 * Given to the picker dialog as its target request code; onSendResult acts only on this value.
	 */
	private static final int REQUEST_CODE_CHAT_CITY_CHOICE = 744;
	
	/**
	 * The capture intent is started from the activity, not this fragment, so its result goes to
	 * the activity's onActivityResult and never reaches this fragment's empty override.
	 */
	public static final int REQUEST_CODE_CLICK_PHOTO = 782;
	ImageView takePhotoButton, sendButton;
	EditText chatCompose;
	
	/**
	 * Created in onCreate, which runs before onResume, so it is ready when the first
	 * refreshListView reads from it.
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
		
		// The city label starts blank; refreshListView fills it in, or shows "--", when the
		// fragment resumes.
		chatCityChanger.setVisibility(View.VISIBLE);
		chatCityName.setText("");
		
		chatCityChangeButton.setOnClickListener(this);
		
		sendButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		
		listMessages.setDividerHeight(0);
		
		tvTitle.setText("Chat with Service Advisor");
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_quote_list_logo, 0, 0, 0);
		
		actionBarTitleView.setText("Get a Service Quote");
		tvExtra.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.chat_city_change_button:
				// The dialog targets this fragment, so the chosen city is returned through
				// onSendResult with REQUEST_CODE_CHAT_CITY_CHOICE.
				SherlockDialogFragment pickerFragDialog = MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_CHAT_CITY_LIST_PICKER);
				pickerFragDialog.setTargetFragment(this, REQUEST_CODE_CHAT_CITY_CHOICE);
				pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), "listPicker");
				break;
			case R.id.take_photo_button:
				tracker.send(GATrackerMaps.EVENT_LIVE_QUOTE_CLICK_SNAP);
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    File f;
				try {
					// The empty file is created first so that its Uri can be passed as
					// EXTRA_OUTPUT; the camera app writes the picture into that file.
					f = createImageFile();
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					// The path is saved in own data before the camera is launched, because this
					// fragment keeps no field that points at the file.
					MyJSONData.editMyData(getSherlockActivity(), 
										  new String[] { "live_quote_attempt_path" },
										  new String[] { f.getAbsolutePath() },
										  MyJSONData.TYPE_OWN);
					getSherlockActivity().startActivityForResult(cameraIntent, REQUEST_CODE_CLICK_PHOTO);
				} catch (ActivityNotFoundException exc) {
					Toast.makeText(getSherlockActivity(), "Sorry! Camera not available.", Toast.LENGTH_LONG).show();
				} catch (IOException exc2) {
					Toast.makeText(getSherlockActivity(), "Problem creating image location!", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.chat_message_send:
				// The input is trimmed and the box is cleared at once. For example, "  hi " is
				// sent as "hi", while text made only of spaces becomes "" and reaches the
				// else-branch toast.
				String msg = chatCompose.getText().toString().trim();
				chatCompose.setText("");
				if(!msg.equalsIgnoreCase("")) {
					boolean doSendMessage = true;
					MyJSONData ownData = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);
					String city = ownData.fetchData("own_chat_city_name");
					// Without a city the typed text is put back into the box and nothing is
					// inserted.
					if(city.equalsIgnoreCase("")) {
						Toast.makeText(getSherlockActivity(), "Please set a city of your choice and then send this message!", Toast.LENGTH_SHORT).show();
						chatCompose.setText(msg);
						doSendMessage = false;
					}
					if(doSendMessage) {
						tracker.send(GATrackerMaps.EVENT_LIVE_QUOTE_SEND_TEXT);
						ContentValues cv = new ContentValues();
						cv.put("message", msg);
						cv.put("sender", ChatMessages.SENDER_USER);
						cv.put("receiver", ChatMessages.SENDER_SERVICE_ADVISOR);
						// The user's own message is stored with read_flag 1, and the receiver is
						// this screen's role, which is how selectForRole can include it.
						cv.put("read_flag", 1);
						cv.put("type", 0);
						cv.put("city_name", city);
						dbHelper.insert(cv);
					}
					// This runs even when the send was blocked. With no city stored,
					// refreshListView opens the picker.
					refreshListView();
				} else {
					Toast.makeText(getSherlockActivity(), "Please enter your message to send!", Toast.LENGTH_SHORT).show();
				}
				break;
		}		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(getSherlockActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		tracker.send(GATrackerMaps.VIEW_LIVE_QUOTE);
		
		// Registered here and unregistered in onPause, so list updates arrive only while the
		// screen is resumed.
		LocalBroadcastManager
			.getInstance(getSherlockActivity())
			.registerReceiver(broadcastReceiver, new IntentFilter("com.valtevex.actions.chatMessageUpdate"));
		
		// The observer is set before the service is started, so the run that this intent starts
		// already knows which role is being watched.
		BackgroundService.setChatRoleObserver(ROLE_ID);
		Intent i = new Intent(getSherlockActivity(), BackgroundService.class);
		i.putExtra("new_delay", 10000);
		getSherlockActivity().startService(i);

		parentActivity.onTabBarVisiblityChangeRequest(false);
		NotificationManager notificationManager = (NotificationManager) ((SherlockFragmentActivity) parentActivity).getSystemService(Context.NOTIFICATION_SERVICE);   
        // Uses the same tag and id 1 pair that a notification for this chat must have been posted
        // with.
        notificationManager.cancel(ChatAdvisorFragment.CHAT_NOTIFICATION_IDENTIFIER, 1);
		
        // This runs last, after the receiver and the service are set up.
        refreshListView();
	}
	
	@Override 
	public void onPause() {
		LocalBroadcastManager
			.getInstance(getSherlockActivity())
			.unregisterReceiver(broadcastReceiver);
				
		BackgroundService.unsetChatRoleObserver();
		// This start has no "new_delay" extra, unlike the one in onResume.
		getSherlockActivity().startService(new Intent(getSherlockActivity(), BackgroundService.class)); // Trigger this for a normal run
		super.onPause();
	}
	
	/**
	 * Any local broadcast with the chatMessageUpdate action redraws the whole list.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshListView();
		}
	};
	
	/**
	 * Rebuilds the screen from stored data each time it is called. The city key must both exist
	 * and be non-empty; otherwise the labels read "--" and "Set Location" and the picker is
	 * opened.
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
				// A new adapter is built from a fresh array on every refresh. The adapter is given
				// a left-row and a right-row layout.
				ChatAdapter mListAdapter = new ChatAdapter(getSherlockActivity().getLayoutInflater(), 
						   R.layout.chat_row_left, 
				    	   R.layout.chat_row_right,
				    	   chatData.toArray(new ChatMessages[chatData.size()]));
				listMessages.setAdapter(mListAdapter);
				// Scrolls to the newest entry. For example, with 5 messages it selects position 4.
				listMessages.setSelection(chatData.size() - 1);
			} else {
				listMessages.setVisibility(View.GONE);
				tvListEmptyNote.setText("1. Click a Photo of your car damage\n\n2. Send it to our Service Advisor\n\n3. Get a service repair quote!");
				tvListEmptyNote.setVisibility(View.VISIBLE);
			}
			// Runs after the list is drawn, even when the list is empty, so that every message for
			// this role counts as seen.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}

	@Override
	public void onSendResult(String result, int requestCode) {
		switch(requestCode) {
			case REQUEST_CODE_CHAT_CITY_CHOICE:
				MyJSONData.editMyData(getSherlockActivity(), 
						 			  new String[] { "own_chat_city_name" }, 
						 			  new String[] { result },
						 			  MyJSONData.TYPE_OWN);
				refreshListView();
				break;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "LiveQuote_" + timeStamp + "_";
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        getAlbumDir()      /* directory */
	    );

	    return image;
	}

	/**
	 * Resolves the LiveQuote folder under the public Pictures directory. When the folder is
	 * missing, it creates it along with any missing parents, and it returns the path in both
	 * cases.
	 */
	public static File getAlbumDir() {
	    File ret;
		ret = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), "/Accessbox/LiveQuote");
	    if (!ret.exists()){
	        //If there is no folder it will be created.
	        ret.mkdirs();
	    }
	    return ret;
	}
}
