package com.valtevex.appcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevex.chowgule.R;

/**
 * The "Messages" tab: the chats with the service advisor and the GM, with their unread counts.
 * Opened with initExtraInt 333 (after a photo), it opens the advisor's chat by itself, once.
 */
public class MessagesBaseFragment extends MyFragment implements View.OnClickListener {
	TextView advisorEntry, ceoEntry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_messages_base, container, false);
		advisorEntry = (TextView) v.findViewById(R.id.messages_advisor);
		ceoEntry = (TextView) v.findViewById(R.id.messages_ceo);
		advisorEntry.setOnClickListener(this);
		ceoEntry.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBarTitleView.setText("Messages");
		// The chats hide the tab bar; back here it shows again.
		parentActivity.onTabBarVisiblityChangeRequest(true);
		DatabaseHelper db = new DatabaseHelper(getSherlockActivity());
		advisorEntry.setText("Chat with Service Advisor\n"
				+ db.getUnreadCountForRole(ChatMessages.SENDER_SERVICE_ADVISOR) + " unread");
		ceoEntry.setText("Talk to the GM\n" + db.getUnreadCountForRole(ChatMessages.SENDER_CEO) + " unread");
		if (initExtraInt == 333) {
			initExtraInt = 0;
			parentActivity.onFragmentReplaceRequest(new ChatAdvisorFragment(), true);
		}
	}

	@Override
	public void onClick(View v) {
		parentActivity.onFragmentReplaceRequest(
				(v.getId() == R.id.messages_advisor) ? new ChatAdvisorFragment() : new ChatCEOFragment(), true);
	}
}
