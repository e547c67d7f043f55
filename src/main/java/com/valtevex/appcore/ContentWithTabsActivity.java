/*
 * Hosts a tab bar fragment and a content container, and swaps the container's fragment whenever a
 * tab is chosen. Choosing a tab makes a new instance of that tab's fragment class and hands it the
 * int extra from the launching intent. A photo capture result is handled here: the image at the
 * path kept in the own data file is rotated by its EXIF orientation, halved in size and written
 * back in place. If a city is set, a chat row is then added, and the activity switches to the
 * messages tab unless the chat fragment is already showing.
 */
package com.valtevex.appcore;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevex.chowgule.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragments reach this activity through the two listener interfaces, both of which end in
 * replaceFragment on the content container.
 */
public class ContentWithTabsActivity extends MyFragmentedActivityBase implements TabBarFragment.MyOnTabChangeListener, MyFragment.MyOnFragmentReplaceListener {
	public static final String EXTRA_TAB_INDEX_KEY = "tabIndex";
	public static final String EXTRA_TAB_FRAGMENT_INIT_EXTRA_KEY = "tabFragInitKey";
	
	/**
	 * Read once in onCreate and copied into every tab fragment created afterwards; once
	 * onActivityResult sets it, the new value stays for all later tab changes too.
	 */
	private int fragmentInitExtraValue=0;
	private static final String TAG = "ContentWithTabsActivity";
	
	/**
	 * The tab bar fragment's view; it is hidden with GONE so the content can take its space.
	 */
	View tabBarLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sign-in that makes the own data file isn't part of this app; the chats and the photo
		// flow only store into an existing file.
		if(!MyJSONData.dataFileExists(this, MyJSONData.TYPE_OWN)){
			// Only written when absent, so data already in an existing file is kept.
			MyJSONData.createMyData(this, "{}", MyJSONData.TYPE_OWN);
		}
		setContentView(R.layout.activity_frag_content_with_tabbar);
		tabBarLayout = findViewById(R.id.tabbar_fragment);
		// With no extra, tab position 0 is selected.
		int tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX_KEY, 0);
		fragmentInitExtraValue = getIntent().getIntExtra(EXTRA_TAB_FRAGMENT_INIT_EXTRA_KEY, 0);
		// Must run after setContentView, because it looks up the tab bar fragment by id to mark
		// the active tab before building the content.
		onTabChangeRequest(tabIndex);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onTabChanged(ConfigInfo.Tab selectedTab) {
		try {
			// newInstance needs a public no-argument constructor; if it fails, both catches leave
			// the current content fragment in place.
			MyFragment fgmt = (MyFragment)selectedTab.getBaseFragmentClass().newInstance();
			//Store the extra int for this tab
			fgmt.initExtraInt = this.fragmentInitExtraValue;
			// Tab switches skip the back stack, so Back does not step through earlier tabs.
			replaceFragment(fgmt,false);
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	}
	
	@Override
	public void onFragmentReplaceRequest(SherlockFragment sFgmt,boolean addToBackStack) {
		replaceFragment(sFgmt,addToBackStack);
	}

	@Override
	public void onTabChangeRequest(int newTabID) {
		((TabBarFragment)this.getSupportFragmentManager().findFragmentById(R.id.tabbar_fragment)).setActiveTab(newTabID);
		this.onTabChanged(StaticConfig.getTabInfoAtPosition(newTabID));
	}
	
	@Override
	public void onTabBarVisiblityChangeRequest(boolean showTabBar) {
		if(showTabBar){
			tabBarLayout.setVisibility(View.VISIBLE);
		}else{
			tabBarLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the photo capture's result is handled here; every other result goes to the fragment
		// in fragment_container.
		if(requestCode == ChatAdvisorFragment.REQUEST_CODE_CLICK_PHOTO){
			MyJSONData ownData = new MyJSONData(this, MyJSONData.TYPE_OWN);
	    	// The path of the captured image, read from the own data file under this key.
	    	String attemptPath = ownData.fetchData("live_quote_attempt_path");
	    	boolean doSendMessage = true;
			if(resultCode==RESULT_OK){
				// decodeFile gives null for a file it can't decode; then nothing is rewritten or
				// sent, but the tab check below still runs.
				Bitmap bitmap = BitmapFactory.decodeFile(attemptPath);
				if(bitmap!=null){
					String fName = new File(attemptPath).getName();
					
					
					// If reading EXIF, parsing the tag or writing the file fails, the error is
					// dropped, the file stays as it was, and the message is still recorded.
					try {
						ExifInterface exif;
						exif = new ExifInterface(attemptPath);
						String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						Matrix matrix = new Matrix();
						
						// A missing tag counts as 0; under the EXIF standard, 3, 6 and 8 mean 180,
						// 90 and 270 degree rotations, and every other value leaves the image
						// unrotated.
						int orientInt = 0;
						if(orient!=null){
							orientInt = Integer.parseInt(orient);
						}
						switch (orientInt) {
						case 3:
							matrix.postRotate(180);
							break;
						case 6:
							matrix.postRotate(90);
							break;
						case 8:
							matrix.postRotate(270);
							break;
						default:
							matrix.postRotate(0);
						}

						// Scaling follows the rotation, so a 4000x3000 photo tagged 6 ends up
						// 1500x2000.
						matrix.postScale(0.5f,0.5f);
						//Create a smaller version under same name
						bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
						
						// Overwrites the captured file, so the stored file name now points to the
						// smaller JPEG at quality 75.
						FileOutputStream imgFOS = new FileOutputStream(attemptPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, imgFOS);
						imgFOS.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					catch (NumberFormatException e) {
					}
					
					String city = ownData.fetchData("own_chat_city_name");
					if(city.equalsIgnoreCase("")){
						Toast.makeText(this, "Please set a city of your choice and then send this message!", Toast.LENGTH_SHORT).show();
						doSendMessage = false;
			    	}
					
					if(doSendMessage){
						tracker.send(GATrackerMaps.EVENT_LIVE_QUOTE_SEND_SNAP);
						// The delivery flag is left out, so the column default of -2 applies,
						// which selectForSending picks up because it is below 0.
						ContentValues cv = new ContentValues();
						cv.put(DatabaseHelper.COL_CHAT_MSG, fName);
						cv.put(DatabaseHelper.COL_CHAT_SENDER, ChatMessages.SENDER_USER);
						cv.put(DatabaseHelper.COL_CHAT_RECEIVER, ChatMessages.SENDER_SERVICE_ADVISOR);
						cv.put(DatabaseHelper.COL_CHAT_READ_FLAG, 1);
						cv.put(DatabaseHelper.COL_CHAT_TYPE, 1);
						cv.put(DatabaseHelper.COL_CHAT_CITY, city);
						(new DatabaseHelper(this)).insert(cv);
					}
				}
			}
			else{
				//Delete the file that is created
				new File(attemptPath).delete();
			}
			
				// Runs for both a kept and a cancelled photo; the fragment class is matched by
				// simple name.
				if(!getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName().equalsIgnoreCase(ChatAdvisorFragment.class.getSimpleName()))
				{
					// Becomes initExtraInt of the messages fragment built next.
					this.fragmentInitExtraValue = 333;
					this.onTabChangeRequest(StaticConfig.getTabPositionFromName("messages"));
				}
		}
		else{
			// Passed on by hand, since this override does not call super.
			getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode,resultCode,data);
		}
	}
}
