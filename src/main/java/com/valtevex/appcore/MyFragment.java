/*
 * Base fragment that connects subclasses to their host activity when attached. It keeps the
 * activity as a listener for fragment swaps and tab changes, finds the title view in the action
 * bar's custom view and clears it, and obtains the analytics tracker. Subclasses rely on tracker
 * and actionBarTitleView being set by onAttach before their own lifecycle code runs.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valtevex.chowgule.R;

public class MyFragment extends SherlockFragment
{
	/**
	 * Callbacks the host activity must implement; onAttach casts the activity to this type and
	 * fails with ClassCastException if it does not.
	 */
	public interface MyOnFragmentReplaceListener
	{
		public void onFragmentReplaceRequest(SherlockFragment newFrag, boolean isHorizontal);

		public void onTabBarVisiblityChangeRequest(boolean isVisible);

		public void onTabChangeRequest(int tabIndex);
	}

	Tracker tracker;

	TextView actionBarTitleView;

	MyOnFragmentReplaceListener parentActivity;

	int initExtraInt=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return null;
	}

	@Override
	public void onAttach(Activity activity) 
	{	
		super.onAttach(activity);

		parentActivity=(MyOnFragmentReplaceListener) activity;

		ActionBar abar=((SherlockFragmentActivity) activity).getSupportActionBar();

		View v=abar.getCustomView();

		// If the activity has not installed its custom action bar view yet, it must be a
		// MyFragmentedActivityBase so that setActionBarCustomView can create it before the title
		// lookup. That view must contain R.id.titleText.
		if(v==null)
		{
			((MyFragmentedActivityBase) activity).setActionBarCustomView();
			v=((SherlockFragmentActivity) activity).getSupportActionBar().getCustomView();
		}

		actionBarTitleView=(TextView) v.findViewById(R.id.titleText);
		// Cleared so a title left by the previous fragment does not linger until the new one sets
		// its own.
		actionBarTitleView.setText("");		
		actionBarTitleView.setSelected(true); //sets it as marquee

		tracker=EasyTracker.getInstance(activity); 
	}
}
