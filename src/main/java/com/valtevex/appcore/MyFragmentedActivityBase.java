package com.valtevex.appcore;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valtevex.chowgule.R;

/**
 * Base of the app's activities: the analytics tracker, an action bar whose title is a custom
 * marquee view, and one content fragment in fragment_container.
 */
public class MyFragmentedActivityBase extends SherlockFragmentActivity {
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = EasyTracker.getInstance(this);
	}

	/**
	 * Shows the layout holding titleText in place of the action bar's own title.
	 */
	public void setActionBarCustomView() {
		ActionBar abar = getSupportActionBar();
		abar.setDisplayShowTitleEnabled(false);
		abar.setDisplayShowCustomEnabled(true);
		abar.setCustomView(R.layout.action_bar_title);
	}

	/**
	 * On the back stack when asked, so the back key returns to the fragment before.
	 */
	public void replaceFragment(SherlockFragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
