/*
 * Holds one chat message: sender and receiver ids, type, text, date, read flag, delivery status
 * and city. The shorter constructors chain to the full one, using false for read, 0
 * (DELIVERY_PENDING) for status and "" for city. getSenderName and getDate turn the stored codes
 * into display text.
 */
package com.valtevex.appcore;

import android.content.Context;

public class ChatMessages {
	/**
	 * Sender and receiver ids: the user is 1 and the staff roles are negative. The chat fragments
	 * use the staff values as their role ids.
	 */
	public static final int SENDER_USER = 1;
	public static final int SENDER_CEO = -1;
	public static final int SENDER_SERVICE_ADVISOR = -2;
	
	/**
	 * Values for _deliveryStatus, which getDate reads to decide what text to show.
	 */
	public static final int DELIVERY_FAILED = -1;
	public static final int DELIVERY_PENDING = 0;  
	public static final int DELIVERY_SUCCESS = 1;
	
	private boolean _read = false;
	private int _uid;
	private int _sender = 0;
	private int _receiver = 0;
	private int _type = -1;
	private int _deliveryStatus;
	private String _msg = "";
	private String _date = "";
	private String _city = "";
	
	
	
	public ChatMessages(int uid, int senderId, int receiverId, int msgType, String message, String date, boolean read, int deliveryStatus, String city) {
		this._uid = uid;
		this._sender = senderId;
		this._receiver = receiverId;
		this._type = msgType;
		this._msg = message;
		this._date = date;
		this._read = read;
		this._deliveryStatus = deliveryStatus;
		this._city = city;
	}
	
	public ChatMessages(int uid, int senderId, int receiverId, int msgType, String message, String date, boolean read, int deliveryStatus) {
		this(uid, senderId, receiverId, msgType, message, date, read, deliveryStatus, "");
	}
	
	public ChatMessages(int uid, int senderId, int receiverId, int msgType, String message, String date) {
		this(uid, senderId, receiverId, msgType, message, date, false, 0, "");
	}
	
	public void setUid(int newUid) {
		this._uid = newUid;
	}
	
	public int getUid() {
		return this._uid;
	}
	
	public int getSenderId() {
		return this._sender;
	}
	
	public int getReceiverId() {
		return this._receiver;
	}
	
	public int getMessageType() {
		return this._type;
	}
	
	public String getCity() {
		return this._city;
	}
	
	public void setCity(String city) {
		this._city = city;
	}
	
	public void setReadFlag(boolean readFlag) {
		this._read = readFlag;
	}
	
	public boolean isRead() {
		return this._read;
	}
	
	public String getMessage() {
		return this._msg;
	}
	
	public String getSenderName() {
		// Maps the sender id to a label. Any id other than the three constants gives "Unknown",
		// and the advisor label contains a line break.
		switch(this.getSenderId()) {
			case ChatMessages.SENDER_USER: return "You"; 
			case ChatMessages.SENDER_CEO: return "Example Motors GM";
			case ChatMessages.SENDER_SERVICE_ADVISOR: return "Service\nAdvisor";
			default: break;
		}
		return "Unknown";
	}
	
	public void setDate(String date) {
		this._date = date;
	}
	
	public String getDate() {		
		// Returns the stored date only when delivery succeeded. A status of -1 gives "Failed!",
		// and 0 or any other value gives "Pending".
		return (this._deliveryStatus == ChatMessages.DELIVERY_SUCCESS) ? this._date :
			   (this._deliveryStatus == ChatMessages.DELIVERY_FAILED) ? "Failed!" :
				   "Pending";
	}
	
	public void setDeliveryStatus(int deliveryStatus) {
		this._deliveryStatus = deliveryStatus;
	}
	
	public int getDeliveryStatus() {
		return this._deliveryStatus;
	}
	
	public void markAsRead(Context ctxt) {
		
	}
}
