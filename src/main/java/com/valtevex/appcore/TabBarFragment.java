/*
 * Builds a tab bar from five fixed layout slots. onCreate sets the slot ids and marks no tab
 * active. onCreateView shows and labels the first tabCount slots from StaticConfig and hides the
 * rest. A click on a different shown slot marks it selected and reports its tab info to the host
 * activity, which must implement MyOnTabChangeListener because onAttach casts it.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevex.chowgule.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabBarFragment extends SherlockFragment implements View.OnClickListener {

    //TabBar Listener
    public interface MyOnTabChangeListener {
        public void onTabChanged(ConfigInfo.Tab activeTabInfo);
    }

    /**
     * Each instance has its own. onCreate replaces the ids and onCreateView rebuilds the views.
     */
    private List<Integer> _tabIds = new ArrayList<Integer>();
    private List<LinearLayout> _tabViews = new ArrayList<LinearLayout>();
    /**
     * -1 means no tab is selected yet, which lets setActiveTab skip clearing a previous tab.
     */
    int _activeTab;

    /**
     * Read once when the fragment object is created.
     */
    int tabCount = StaticConfig.getTabCount();
    MyOnTabChangeListener parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.tabbar_frag_layout, container, false);

        LinearLayout tempLay;
        int count = 0;
        _tabViews = new ArrayList<LinearLayout>();
        for (int tabId : _tabIds) {
            tempLay = (LinearLayout) ret.findViewById(tabId);
            // Shown slots are added in order from index 0, so positions in _tabViews match tab
            // positions in StaticConfig. At most five can show, whatever tabCount is.
            if (count < tabCount) {
                _tabViews.add(tempLay);
                tempLay.setOnClickListener(this);
                ConfigInfo.Tab tInfo = StaticConfig.getTabInfoAtPosition(count);
                ((ImageView) tempLay.findViewById(R.id.tab_icon)).setImageResource(tInfo
                        .getDrawableIconResourceID());
                ((TextView) tempLay.findViewById(R.id.tab_title)).setText(tInfo.getTitle());
                tempLay.setVisibility(View.VISIBLE);
            } else {
                tempLay.setVisibility(View.GONE);
            }
            count++;
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        int tabIndex = getTabIndex(v.getId());
        // Clicking the tab that is already active does nothing and does not notify the parent.
        if (_activeTab != tabIndex) {
            setActiveTab(tabIndex);
            parent.onTabChanged(StaticConfig.getTabInfoAtPosition(_activeTab));
        }
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        parent = (MyOnTabChangeListener) _activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activeTab = -1;
        _tabIds = Arrays.asList(
                R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5
        );
    }

    // Method to set the active icon on a specific TAB
    public void setActiveTab(int tabIndex) {
        // Needs onCreateView to have run, and tabIndex must be below the number of shown tabs, or
        // the get calls throw.
        if (_activeTab != -1)
            _tabViews.get(_activeTab).setSelected(false);
        this._activeTab = tabIndex;
        _tabViews.get(tabIndex).setSelected(true);
    }

    private int getTabIndex(int tabId) {
        // Clicks come only from shown slots, since only those get a listener, so their ids are
        // always in the list.
        return _tabIds.indexOf(tabId);
    }
}
