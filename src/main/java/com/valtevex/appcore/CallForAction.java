package com.valtevex.appcore;

import java.io.Serializable;

/**
 * One call-for-action of an offer. Serializable, so it travels in Offers' Parcel list.
 */
public class CallForAction implements Serializable {
	private static final long serialVersionUID = 1L;

	final int type;
	final String label;
	final String action;

	public CallForAction(int type, String label, String action) {
		this.type = type;
		this.label = label;
		this.action = action;
	}
}
