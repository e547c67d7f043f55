/*
 * Checks how ContentWithTabsActivity switches screens: the tab bar, My Car's entries with back
 * navigation, the Messages list with unread counts, and a launch extra that opens the advisor chat
 * directly. The helpers read the title bar and tab views of whichever activity start last set.
 */
package com.valtevex.appcore;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.valtevex.chowgule.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTestBase {

	private View tab(int i) {
		return activity.findViewById(new int[] {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5}[i]);
	}

	private String title() {
		return text(R.id.titleText);
	}

	private void openAndBack(int entry, String expectedTitle) {
		click(entry);
		assertEquals(expectedTitle, title());
		activity.onBackPressed();
		idle();
		assertEquals("My Car", title());
	}

	@Test
	public void tabsSwitchScreensAndMyCarOpensItsScreens() {
		start(0);
		// Starting creates an empty own-data file but no car file.
		assertEquals("{}", MyIO.fileToString(activity, MyJSONData.OWN_DATA_FILE));
		assertFalse(MyJSONData.dataFileExists(activity, MyJSONData.TYPE_CAR));
		assertEquals("Book Service", title());
		assertTrue(content() instanceof ServiceBaseFragment);
		assertTrue(tab(0).isSelected());
		// Tabs 4 and 5 are hidden, leaving three.
		assertEquals(View.GONE, tab(3).getVisibility());
		assertEquals(View.GONE, tab(4).getVisibility());

		tab(1).performClick();
		idle();
		assertEquals("My Car", title());
		assertTrue(tab(1).isSelected());
		assertFalse(tab(0).isSelected());
		Object myCar = content();
		tab(1).performClick();
		idle();
		// Clicking the already-selected tab keeps the same fragment instance.
		assertSame(myCar, content());

		openAndBack(R.id.mycar_insurance, "Car Insurance");
		openAndBack(R.id.mycar_puc, "Car PUC");
		openAndBack(R.id.mycar_service_history, "Service History");

		ContentWithTabsActivity first = activity;
		// A second activity starts on tab 2; clicks in the first change only the first one's tab
		// selection.
		start(2);
		first.findViewById(R.id.tab1).performClick();
		idle();
		assertTrue(first.findViewById(R.id.tab1).isSelected());
		assertFalse(first.findViewById(R.id.tab2).isSelected());
		assertTrue(tab(2).isSelected());
		assertFalse(tab(0).isSelected());
	}

	@Test
	public void messagesListsBothChatsWithUnreadCountsAndTheChatsHideTheTabBar() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		int[] senders = {ChatMessages.SENDER_SERVICE_ADVISOR, ChatMessages.SENDER_SERVICE_ADVISOR, ChatMessages.SENDER_CEO};
		for (int sender : senders) {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.COL_CHAT_SENDER, sender);
			cv.put(DatabaseHelper.COL_CHAT_RECEIVER, ChatMessages.SENDER_USER);
			cv.put(DatabaseHelper.COL_CHAT_MSG, "hi");
			db.insert(cv);
		}
		start(2);
		assertEquals("Messages", title());
		// Unread counts come from the database rows above: two from the advisor, one from the GM.
		assertEquals("Chat with Service Advisor\n2 unread", text(R.id.messages_advisor));
		assertEquals("Talk to the GM\n1 unread", text(R.id.messages_ceo));

		click(R.id.messages_ceo);
		assertTrue(content() instanceof ChatCEOFragment);
		// Chat screens hide the tab bar, and going back restores it.
		assertFalse(shown(R.id.tabbar_fragment));
		activity.onBackPressed();
		idle();
		assertTrue(content() instanceof MessagesBaseFragment);
		assertTrue(shown(R.id.tabbar_fragment));
		click(R.id.messages_advisor);
		assertTrue(content() instanceof ChatAdvisorFragment);
	}

	@Test
	public void afterAPhotoMessagesOpensTheAdvisorChatOnce() {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ContentWithTabsActivity.class)
				.putExtra(ContentWithTabsActivity.EXTRA_TAB_INDEX_KEY, 2)
				.putExtra(ContentWithTabsActivity.EXTRA_TAB_FRAGMENT_INIT_EXTRA_KEY, 333);
		// With this init extra the Messages tab opens the advisor chat at once, and back returns
		// to the list rather than reopening it.
		activity = Robolectric.buildActivity(ContentWithTabsActivity.class, launch).setup().get();
		idle();
		assertTrue(content() instanceof ChatAdvisorFragment);
		activity.onBackPressed();
		idle();
		assertTrue(content() instanceof MessagesBaseFragment);
	}
}
