/*
 * Builds the parameter maps that an analytics tracker sends, keyed by hit parameters such as "&t"
 * (hit type), "&cd" (screen), "&ec", "&ea" and "&el" (event category, action, label). Each
 * constant is a single map built when the class loads, so every send of that hit passes the same
 * instance. The workshop event is built fresh on each call because its label varies.
 */
package com.valtevex.appcore;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics hits that the screens send: a screen view or an event each.
 */
public class GATrackerMaps {
	/**
	 * Screen views: an "appview" hit that carries the screen name.
	 */
	public static final Map<String, String> VIEW_SERVICE = view("Book Service");
	public static final Map<String, String> VIEW_MYCAR_DOCS_INSURANCE = view("Car Insurance");
	public static final Map<String, String> VIEW_MYCAR_DOCS_PUC = view("Car PUC");
	public static final Map<String, String> VIEW_MYCAR_SERVICE_HISTORY = view("Service History");
	public static final Map<String, String> VIEW_LIVE_QUOTE = view("Live Quote Chat");
	public static final Map<String, String> VIEW_CEO_CHAT = view("GM Chat");

	/**
	 * Events created with a null label have no "&el" key at all.
	 */
	public static final Map<String, String> EVENT_SERVICE_ALREADY_SERVICED = event("Service", "Already Serviced", null);
	public static final Map<String, String> EVENT_SERVICE_SET_DATE_SERVICE = event("Service", "Set Next Service Date", null);
	public static final Map<String, String> EVENT_SERVICE_BOOK_INAPP = event("Service", "Book In App", null);
	public static final Map<String, String> EVENT_SERVICE_BOOK_BY_CALL = event("Service", "Book By Call", null);
	public static final Map<String, String> EVENT_CAR_DOCS_INSURANCE_VIEW_DOC = event("My Car", "View Document", "Insurance");
	public static final Map<String, String> EVENT_CAR_DOCS_PUC_VIEW_DOC = event("My Car", "View Document", "PUC");
	public static final Map<String, String> EVENT_CAR_DOCS_EDIT_DATE_INSURANCE = event("My Car", "Edit Expiry Date", "Insurance");
	public static final Map<String, String> EVENT_CAR_DOCS_EDIT_DATE_PUC = event("My Car", "Edit Expiry Date", "PUC");
	public static final Map<String, String> EVENT_CAR_SET_DATE_INSURANCE = event("My Car", "Set Expiry Date", "Insurance");
	public static final Map<String, String> EVENT_CAR_SET_DATE_PUC = event("My Car", "Set Expiry Date", "PUC");
	public static final Map<String, String> EVENT_CAR_INSURANCE_CALL = event("My Car", "Renew Call", "Insurance");
	public static final Map<String, String> EVENT_CAR_PUC_CALL = event("My Car", "Renew Call", "PUC");
	public static final Map<String, String> EVENT_LIVE_QUOTE_CLICK_SNAP = event("Live Quote", "Click Snap", null);
	public static final Map<String, String> EVENT_LIVE_QUOTE_SEND_SNAP = event("Live Quote", "Send Snap", null);
	public static final Map<String, String> EVENT_LIVE_QUOTE_SEND_TEXT = event("Live Quote", "Send Text", null);
	public static final Map<String, String> EVENT_CEO_CHAT_SEND = event("GM Chat", "Send", null);

	/**
	 * For example, "North Gate" gives &t=event, &ec=Service, &ea=Choose Workshop and &el=North
	 * Gate.
	 */
	public static Map<String, String> getServiceWorkshopChooseEvent(String workshop) {
		return event("Service", "Choose Workshop", workshop);
	}

	private static Map<String, String> view(String screenName) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "appview");
		hit.put("&cd", screenName);
		return hit;
	}

	private static Map<String, String> event(String category, String action, String label) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		// A null label is left out rather than stored as a null value.
		if (label != null) {
			hit.put("&el", label);
		}
		return hit;
	}
}
