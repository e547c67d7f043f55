/*
 * Stores each record type as a JSON object in its own text file, read and written through MyIO,
 * with the type constants mapping to file names. An instance loads one file at construction and
 * answers key lookups from that snapshot, so later writes are not seen until a new instance is
 * made. The static editMyData and deleteMapping methods read the file, change keys and write the
 * whole object back, while createMyData replaces the file outright. Errors are not thrown: a
 * failed parse gives an empty object or a false return, and missing keys give an empty string or
 * null.
 */
package com.valtevex.appcore;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONData
{
	/**
	 * Record types. getFileNameFromType maps each one to its file and any other value to an empty
	 * name, which dataFileExists, createMyData and the editMyData methods treat as failure.
	 */
	public static final int TYPE_OWN=0;
	public static final int TYPE_CAR=1;
	public static final int TYPE_EMERGENCY=2;
	public static final int TYPE_LOGIN=3;
	
	public static final String ALARM_INSURANCE="alarm_insurance";
	public static final String ALARM_PUC="alarm_puc";
	public static final String ALARM_SERVICE="alarm_service";
	
	public static final String EMG_DATA_FILE="emg_data.txt"; 
	public static final String CAR_DATA_FILE="car_data.txt";
	public static final String OWN_DATA_FILE="own_data.txt";
	public static final String LOGIN_DATA_FILE="login_data.txt";
		

	public static final String FIELD_ERROR="error";
	
	public static final String FIELD_LAST_API_CHECK="last_api_check";
	public static final String FIELD_LAST_REMINDER_MESSAGE_ID="last_reminder_message_id";
	public static final String FIELD_LAST_REMIND_CHECK="last_reminder_check";
	public static final String FIELD_RANDOM_HOUR="random_hour";
	public static final String FIELD_SECOND_CHECK="second_check";
		
	public static final String FIELD_EMERGENCY_CONTACT_NAME="emg_name";
	public static final String FIELD_EMERGENCY_CONTACT_NUMBER="emg_number";

	public static final String FIELD_CAR_PHOTO_PATH="car_photo_path";
	public static final String FIELD_CAR_PHOTO_ATTEMPT_PATH="car_photo_attempt_path";
	public static final String FIELD_QUOTE_PHOTO_ATTEMPT_PATH="live_quote_attempt_path";
	public static final String FIELD_CAR_DATA_VERIFIED="data_verified";

	public static final String FIELD_CAR_INSURANCE_DOCUMENT="insurance_document_name";
	public static final String FIELD_CAR_PUC_DOCUMENT="puc_document_name";

	public static final String FIELD_CAR_MODEL="model";
	public static final String FIELD_CAR_REGNUM="reg_num";
	public static final String FIELD_CAR_OWNER="owner";
	public static final String FIELD_CAR_CHASSIS="chassis_num";
	      
	public static final String FIELD_CAR_INSURANCE_PROVIDER="insurance_provider";
	public static final String FIELD_CAR_PUC_EXPIRY="puc_expiry";
	public static final String FIELD_CAR_NEXT_SERVICE_DATE="next_service_date";
	
	public static final String FIELD_CAR_INSURANCE_EXPIRY="insurance_expiry";
	public static final String FIELD_CAR_LAST_SERVICED_AT="service_provider";

	public static final String FIELD_CAR_SERVICE_HISTORY_JSON_ARRAY="service_history";
	
	public static final String FIELD_LOGIN_NUMBER="mobile_number";
	public static final String FIELD_LOGIN_OTP="one_time_password";

	public static final String FIELD_OWN_NUMBER="own_num";
	/**
	 * Same key string as FIELD_LOGIN_OTP; the two live in different files, so they do not collide.
	 */
	public static final String FIELD_OWN_OTP="one_time_password";
	public static final String FIELD_OWN_REFERRAL_CODE="own_referral_code";
	public static final String FIELD_OWN_LATEST_VERSION="latest_version";
	public static final String FIELD_OWN_UPDATE_REMINDED_FOR="app_update_reminded_for";
	public static final String FIELD_OWN_TOOLTIPS_CHANGESET="changeset";
	public static final String FIELD_OWN_OFFERS_CHANGESET="offers_changeset";
	public static final String FIELD_OWN_CHAT_CITY_NAME="own_chat_city_name";
	
	private static final String TAG="MyJSONData";

	private static String getFileNameFromType(int type)
	{
		String fileName="";
		
		switch(type)
		{
		case TYPE_OWN:
			fileName=OWN_DATA_FILE;
			break;
			
		case TYPE_CAR:
			fileName=CAR_DATA_FILE;
			break;
			
		case TYPE_EMERGENCY:
			fileName=EMG_DATA_FILE;
			break;
			
		case TYPE_LOGIN:
			fileName=LOGIN_DATA_FILE;
			break;
		}
		
		return fileName;
	}

	private JSONObject jso;

	/**
	 * Stored dates use day-month-year with dashes; display uses an abbreviated month name in the
	 * default locale. Both formatters are static and shared by every caller.
	 */
	private static SimpleDateFormat fmtFile=new SimpleDateFormat("dd-MM-yyyy"); 
	private static SimpleDateFormat fmtDisplay=new SimpleDateFormat("dd MMM yyyy");
	
	/**
	 * jso is set to an empty object first, so that if the file text is not valid JSON the instance
	 * still answers lookups with empty results rather than holding null.
	 */
	MyJSONData(Context context, int type)
	{
		jso=new JSONObject();

		try 
		{
			jso=new JSONObject(MyIO.fileToString(context, getFileNameFromType(type)));
		} 
		catch (JSONException e) 
		{
		}
	}
		
	public String fetchData(String name)
	{
		String ret="";

		try 
		{
			// A missing key falls into the catch and yields an empty string; found values are
			// trimmed, so a stored " AB " comes back as "AB".
			ret=jso.getString(name).trim();
		} 
		catch (JSONException e) 
		{
		}

		return ret;
	}

	public JSONArray fetchJSONArray(String name)
	{
		JSONArray ret=null;

		try 
		{
			// Returns null instead of throwing when the key is missing or not an array, so callers
			// must check.
			ret=jso.getJSONArray(name);
		} 
		catch (JSONException e) 
		{
		}

		return ret;
	}

	public JSONObject fetchJSONObject(String name)
	{
		JSONObject ret=null;

		try 
		{
			ret=jso.getJSONObject(name);
		} 
		catch (JSONException e) 
		{
		}

		return ret;
	}

	/**
	 * Writes a fresh object holding only name and number, replacing the whole emergency file
	 * rather than merging into it.
	 */
	public static boolean changeEmergencyContact(Context context, String name, String number)
	{
		boolean success=false;

		try 
		{
			JSONObject JSONEmgData=new JSONObject();

			JSONEmgData.put(MyJSONData.FIELD_EMERGENCY_CONTACT_NAME, name);	
			JSONEmgData.put(MyJSONData.FIELD_EMERGENCY_CONTACT_NUMBER, number);			

			success=MyIO.writeStringToFile(context, MyJSONData.EMG_DATA_FILE, JSONEmgData.toString());
		} 
		catch (JSONException e) {}

		return success;
	}

	/**
	 * Arrays of unequal length are rejected without touching the file. Otherwise the current file
	 * is parsed and each name[i] is set to value[i] in order, so a repeated name keeps its last
	 * value; the whole object is then written back. A parse failure returns false without writing.
	 */
	public static boolean editMyData(Context context, String name[], String value[], int type)
	{
		boolean success=false;

		if(name.length==value.length)
		{
			String fileToEdit=getFileNameFromType(type);
			
			if(!fileToEdit.equalsIgnoreCase(""))
			{
				try
				{
					JSONObject jsoTemp=new JSONObject(MyIO.fileToString(context, fileToEdit));

					for(int i=0; i<name.length; i++)
					{
						jsoTemp.put(name[i], value[i]);
					}

					success=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());
				}
				catch(JSONException e)
				{
				}
			}
		}

		return success;
	}
	
	/**
	 * Same read-modify-write as the string version, storing a whole array under one key and
	 * replacing any earlier value there.
	 */
	public static boolean editMyData(Context context, String key, JSONArray jsonArray, int type)
	{
		boolean success=false;

		String fileToEdit=getFileNameFromType(type);
		
		if(!fileToEdit.equalsIgnoreCase(""))
		{
			try
			{
				JSONObject jsoTemp=new JSONObject(MyIO.fileToString(context, fileToEdit));
				
				jsoTemp.put(key, jsonArray);
				
				success=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());
			}
			catch(JSONException e)
			{
			}
		}

		return success;
	}
	
	public static boolean editMyData(Context context, String key, JSONObject jsonObject, int type)
	{
		boolean success=false;

		String fileToEdit=getFileNameFromType(type);
		
		if(!fileToEdit.equalsIgnoreCase(""))
		{
			try
			{
				JSONObject jsoTemp=new JSONObject(MyIO.fileToString(context, fileToEdit));
				
				jsoTemp.put(key, jsonObject);
				
				success=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());
			}
			catch(JSONException e)
			{
			}
		}

		return success;
	}
	
	// Putting a null value removes the key from the stored object
	public static boolean deleteMapping(Context context, String name, int type)
	{
		return editMyData(context, new String[]{name}, new String[1], type);
	}
	
	public static boolean dataFileExists(Context ctxt, int type)
	{
		String fileToChk=getFileNameFromType(type);
		
		if(fileToChk.equalsIgnoreCase(""))
			return false;
		
		return MyIO.fileExistsInContext(ctxt, fileToChk);
	}

	/**
	 * Overwrites the type's file with the given text as is, without checking that it is JSON.
	 */
	public static boolean createMyData(Context context, String value, int type)
	{
		String fileToCreate=getFileNameFromType(type);
		
		if(fileToCreate.equalsIgnoreCase(""))
			return false;
		else
			return MyIO.writeStringToFile(context, fileToCreate, value);
	}

	/**
	 * Builds a new object from the paired arrays and replaces the file with it, so keys not listed
	 * are dropped, unlike editMyData, which merges.
	 */
	public static boolean createMyData(Context context, String key[], String value[], int type)
	{
		boolean success=false;

		try 
		{
			if(key.length==value.length)
			{
				JSONObject keyValue=new JSONObject();

				for(int i=0; i<key.length; i++)
				{
					keyValue.put(key[i], value[i]);
				}

				success=createMyData(context, keyValue.toString(), type);
			}
		} 
		catch (JSONException e) {}

		return success;
	}
	
	/**
	 * Returns null for any text that does not parse with the file format, instead of throwing.
	 */
	public static Date parseFileDate(String fileDate)
	{
		Date ret=null;
		
		try 
		{
			ret=fmtFile.parse(fileDate);
		} 
		catch (ParseException e) 
		{}
		
		return ret;
	}
	
	/**
	 * Converts a stored date to display form, or returns an empty string when it cannot be parsed.
	 */
	public static String formatFileDateToDisplay(String fileDate)
	{
		Date dt=parseFileDate(fileDate);
		
		if(dt!=null)
			return fmtDisplay.format(dt);
		else
			return "";
	}
	
	/**
	 * Checks the snapshot loaded by the constructor, so a key added by a later editMyData call is
	 * not seen by this instance.
	 */
	public boolean keyNameExistsInData(String keyName)
	{
		return jso.has(keyName);
	}
}
