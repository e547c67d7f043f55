/*
 * Holds one offer, made of an id, text fields, a type key, an image name and a list of
 * CallForAction entries, and carries it between Android components as a Parcelable. The TYPE_
 * constants are the type keys, and TYPE_RESOURCE_MAP links each of them to a drawable.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, and
 * the platform rebuilds instances through CREATOR.
 */
package com.valtevex.appcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtevex.chowgule.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Offers implements Parcelable {
	
	public static final String TYPE_NEW_CAR = "sales";
	public static final String TYPE_USED_CAR = "true_value";
	public static final String TYPE_INSURANCE = "insurance";
	public static final String TYPE_SERVICE = "service";
	public static final String TYPE_DRIVING_SCHOOL = "school";
	public static final String TYPE_ACCESSORIES = "accessories";

	/**
	 * Anonymous HashMap subclass filled by an instance initializer; the serialVersionUID is
	 * present because HashMap is Serializable. A type key with no entry gets null from get.
	 */
	public static final Map<String, Integer> TYPE_RESOURCE_MAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put(TYPE_NEW_CAR, R.drawable.hotline_new_car);
			put(TYPE_DRIVING_SCHOOL, R.drawable.hotline_learn_driving);
			put(TYPE_INSURANCE, R.drawable.hotline_renew_insurance);
			put(TYPE_SERVICE, R.drawable.hotline_book_service);
			put(TYPE_USED_CAR, R.drawable.hotline_used_car);
			put(TYPE_ACCESSORIES, R.drawable.hotline_accessories);
		}
	};

	private int _ID;
	private String _subject = "";
	private String _body = "";
	private String _type = "";
	private String _ribbonText = "";
	private String _teaser = "";
	private String _img = "";
	private ArrayList<CallForAction> _CFAList = new ArrayList<CallForAction>();

	/**
	 * Arguments replace the field defaults, null included, and the list reference is stored as
	 * given, so changes made through the caller's list or getCFAList are shared with this object.
	 */
	public Offers(int id, String sub, String body, String teaser, String type, String ribbonText, String imgName, ArrayList<CallForAction> cfaList) {
		_ID = id;
		_subject = sub;
		_body = body;
		_type = type;
		_teaser = teaser;
		_ribbonText = ribbonText;
		_img = imgName;
		_CFAList = cfaList;
	}

	public void setID(int id) {
		_ID = id;
	}

	public int getID() {
		return this._ID;
	}

	public void setSubject(String sub) {
		_subject = sub;
	}

	public String getSubject() {
		return this._subject;
	}

	public void setBody (String body) {
		_body = body;
	}

	public String getBody() {
		return this._body;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getType() {
		return this._type;
	}

	public void setTeaser (String teaser) {
		_teaser = teaser;
	}

	public String getTeaser() {
		return this._teaser;
	}

	public void setRibbonText(String ribbon) {
		_ribbonText = ribbon;
	}

	public String getRibbonText () {
		return this._ribbonText;
	}

	public void setImage(String name) {
		_img = name;
	}

	public String getImage() {
		return this._img;
	}

	public void setCFAList(ArrayList<CallForAction> cfaList) {
		_CFAList = cfaList;
	}

	public ArrayList<CallForAction> getCFAList() {
		return this._CFAList;
	}

	public int getCFACount() {
		return this._CFAList.size();
	}

	/**
	 * With two actions, index 1 returns the second one and index 2 returns an empty placeholder
	 * with id 0, so callers can ask past the end without checking the count first.
	 */
	public CallForAction getCFAatIndex(int index) {
		if(index < getCFACount())
			return this._CFAList.get(index);
		else
			return new CallForAction(0, "", "");
	}

	/**
	 * The platform calls createFromParcel to rebuild an Offers from a parcel that writeToParcel
	 * filled.
	 */
	public static final Parcelable.Creator<Offers> CREATOR = new Parcelable.Creator<Offers>() {

		@Override
		public Offers createFromParcel(Parcel source) {
			return new Offers(source);
		}

		@Override
		public Offers[] newArray(int size) {
			return new Offers[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes: id, type, subject, teaser, ribbon text,
	 * body, image, then the action list; reordering either side shifts every later field.
	 */
	private Offers(Parcel in) {
		_ID = in.readInt();
		_type = in.readString();
		_subject = in.readString();
		_teaser = in.readString();
		_ribbonText = in.readString();
		_body = in.readString();
		_img = in.readString();
		_CFAList = in.readArrayList(null);
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcel contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_ID);
		dest.writeString(_type);
		dest.writeString(_subject);
		dest.writeString(_teaser);
		dest.writeString(_ribbonText);
		dest.writeString(_body);
		dest.writeString(_img);
		// writeList records each element by its runtime type, which readArrayList on the reading
		// side uses to decode it.
		dest.writeList(_CFAList);
	}
}
