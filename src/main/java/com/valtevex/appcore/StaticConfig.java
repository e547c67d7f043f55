package com.valtevex.appcore;

import com.valtevex.chowgule.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dealer's configuration of the app: its tabs, workshops, chat cities, hotlines and CMS.
 */
public class StaticConfig {

	private static final ConfigInfo.Tab[] TABS = {
			new ConfigInfo.Tab("service", "Service", R.drawable.tab_service, ServiceBaseFragment.class),
			new ConfigInfo.Tab("mycar", "My Car", R.drawable.tab_mycar, MyCarBaseFragment.class),
			new ConfigInfo.Tab("messages", "Messages", R.drawable.tab_messages, MessagesBaseFragment.class)
	};

	public static final String[] SERVICE_STATIONS = {
			"Lakeside Motors, Harbour Road", "Lakeside Motors, North Gate", "Lakeside Motors, Hill Park"
	};

	public static final String[] CHAT_CITY_LIST = {
			"Lakeside", "Northgate", "Hill Park"
	};

	public static final ArrayList<ConfigInfo.Hotline.GroupEntity> SERVICE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>(Arrays.asList(
			new ConfigInfo.Hotline.GroupEntity("Harbour Road Workshop", "09000000011"),
			new ConfigInfo.Hotline.GroupEntity("North Gate Workshop", "09000000012")));

	public static final ArrayList<ConfigInfo.Hotline.GroupEntity> INSURANCE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>(Arrays.asList(
			new ConfigInfo.Hotline.GroupEntity("Insurance Desk", "09000000001")));

	public static final ArrayList<ConfigInfo.Hotline.GroupEntity> PUC_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>(Arrays.asList(
			new ConfigInfo.Hotline.GroupEntity("PUC Desk", "09000000002")));

	/**
	 * The CMS base URL, ending in "/": the Java system property "cms.url" when it is set.
	 */
	public static String getCMSUrl() {
		return System.getProperty("cms.url", "https://www.dealer-cms.example/cms/lakeside/");
	}

	/**
	 * The credential pair appended to every CMS request.
	 */
	public static String getCMSPass() {
		return "cms_user=customer_app&cms_pass=lakeside";
	}

	public static int getTabCount() {
		return TABS.length;
	}

	public static ConfigInfo.Tab getTabInfoAtPosition(int position) {
		return TABS[position];
	}

	/**
	 * Gives -1 for a name that no tab has.
	 */
	public static int getTabPositionFromName(String name) {
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i].getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
