/*
 * Stores chat messages in one SQLite table and maps rows to ChatMessages objects. Each public
 * query method opens the database, runs one statement and closes the database again. Rows from the
 * server are told apart by server_msg_id, and the largest such id is available to callers. Locally
 * created rows start with a negative delivery flag and no sending start time, and selectForSending
 * uses both columns to choose rows to send or send again. Times are written in a server pattern
 * that SQLite date functions can read, and can be turned into a display pattern.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this runs onUpgrade on installs that already have the database.
	 */
	private static final int DB_VERSION = 34;
	private static final String DB_NAME = "chat_database";
	private static final String TABLE_CHAT_NAME = "chat_list";
	private static final String TAG = "DatabaseHelper";
	
	public static final String COL_CHAT_MSG_ID = "_id";
	public static final String COL_CHAT_SERVER_MSG_ID = "server_msg_id";
	public static final String COL_CHAT_MSG = "message";
	public static final String COL_CHAT_SENDER = "sender";
	public static final String COL_CHAT_RECEIVER = "receiver";
	public static final String COL_CHAT_TYPE = "type";
	public static final String COL_CHAT_CITY = "city_name";
	public static final String COL_CHAT_READ_FLAG = "read_flag";
	public static final String COL_CHAT_DELIVERY_FLAG = "delivery_flag";
	public static final String COL_CHAT_TIMESTAMP = "timestamp";
	public static final String COL_CHAT_SENDING_STARTED_AT = "sending_started_at";
	
	public static final String DERIVED_COL_LARGEST_MSG_ID = "largest_msg_id";
	
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm\ndd MMM yyyy");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String query  = "CREATE TABLE "+TABLE_CHAT_NAME+" (";
			   query += COL_CHAT_MSG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
			   // Rows created locally keep -1 here; rows from the server carry their own id.
			   query += COL_CHAT_SERVER_MSG_ID + " INTEGER DEFAULT -1, ";
			   query += COL_CHAT_MSG + " TEXT, ";
			   query += COL_CHAT_SENDER + " INTEGER, ";
			   query += COL_CHAT_RECEIVER + " INTEGER, ";
			   query += COL_CHAT_TYPE + " INTEGER, ";
			   query += COL_CHAT_CITY + " VARCHAR(100) DEFAULT '', ";
			   query += COL_CHAT_READ_FLAG + " INTEGER DEFAULT 0, ";
			   // New rows default to -2, so they count as unsent in selectForSending.
			   query += COL_CHAT_DELIVERY_FLAG + " INTEGER DEFAULT -2, ";
			   // No default, so it stays NULL until set; JULIANDAY(NULL) is NULL, so such rows
			   // never pass the stuck-in-sending test.
			   query += COL_CHAT_SENDING_STARTED_AT + " TIMESTAMP, ";
			   query += COL_CHAT_TIMESTAMP	 + " VARCHAR(20) DEFAULT '00:00, 00 Xxx 0000');";
		db.execSQL(query);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		//On version change alter tables for necessary changes
		try {
			// The version numbers are ignored, so both ALTERs are retried on every upgrade, and an
			// existing column only causes a logged SQLException.
			db.execSQL("ALTER TABLE "+TABLE_CHAT_NAME+" ADD COLUMN "+COL_CHAT_SENDING_STARTED_AT+" TIMESTAMP ");
		} catch (SQLException e) {
			//this means that the column already exists
			Log.e(TAG, "sending_started_at column exists already, I guess!\n"+e.getMessage());
		}
		ContentValues cv = new ContentValues();
		cv.put(COL_CHAT_SENDING_STARTED_AT, getCurrentServerTime());
		// A null where clause updates every row, so all existing messages get the upgrade time as
		// their sending start.
		db.update(TABLE_CHAT_NAME, cv, null, null);
		try {
			db.execSQL("ALTER TABLE "+TABLE_CHAT_NAME+" ADD COLUMN "+COL_CHAT_CITY+" VARCHAR(100) DEFAULT '' ");
		} catch (SQLException e) {
			Log.e(TAG, "city_name column exists already, I guess!\n"+e.getMessage());
		}
	}
	
	public int update(int rowId, ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		// Matches on the local _id and returns how many rows changed.
		int count = db.update(TABLE_CHAT_NAME, cv, COL_CHAT_MSG_ID+"=?", new String[]{""+rowId});
		db.close();
		return count;
	}
	
	public long insert(ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		// Naming _id as the null-column hack lets an empty ContentValues still insert a row;
		// insert returns -1 on error.
		long newRowId = db.insert(TABLE_CHAT_NAME, COL_CHAT_MSG_ID, cv);
		db.close();
		return newRowId;
	}
	
	public long insertServerMessages(ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		// cv must hold a server id, since unboxing a missing value throws NullPointerException.
		int serverMsgId = cv.getAsInteger(COL_CHAT_SERVER_MSG_ID);
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{COL_CHAT_SERVER_MSG_ID}, COL_CHAT_SERVER_MSG_ID+"=?", new String[]{""+serverMsgId}, null, null, null);
		long newRowId;
		// A duplicate server id returns -1 and inserts nothing, which lets callers pass repeated
		// server batches through.
		if(cursor.moveToFirst()){
			//Means a row already exists with this server message ID so we must ignore it
			newRowId = -1;
		}
		else{
			//Means this is a new message, so insert it in the new row
			newRowId = db.insert(TABLE_CHAT_NAME, COL_CHAT_MSG_ID, cv);
			
		}
		cursor.close();
		db.close();
		return newRowId;
	}
	public ArrayList<ChatMessages> selectAll() {
		SQLiteDatabase db = getReadableDatabase();
		String selection 		= null;
		String[] selectionArgs 	= null;
		String groupBy 			= null;
		String having 			= null;
		String orderBy 			= null;
		// No ORDER BY is given, so row order is whatever SQLite returns.
		Cursor cursor = db.query(TABLE_CHAT_NAME, null, selection, selectionArgs, groupBy, having, orderBy);
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		cursor.close();
		db.close();
		return retData;
	}
	
	public ArrayList<ChatMessages> selectForRole(int roleId) {
		SQLiteDatabase db = getReadableDatabase();
		// Matches rows where the role is on either side; sorting by _id keeps insertion order.
		String selection 		= COL_CHAT_RECEIVER+"=? OR "+COL_CHAT_SENDER+"=?";
		String[] selectionArgs 	= new String[]{""+roleId,""+roleId};
		String orderBy 			= COL_CHAT_MSG_ID+" ASC";
		Cursor cursor = db.query(TABLE_CHAT_NAME, null, selection, selectionArgs, null, null, orderBy);
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		cursor.close();
		db.close();
		return retData;
	}
	
	public void markAllReadForRole(int roleId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_CHAT_READ_FLAG, 1);
		//Role of other party
		String whereClause = COL_CHAT_SENDER+"=? AND "+COL_CHAT_READ_FLAG+"=?";
		String whereArgs[] = {""+roleId,"0"};
		db.update(TABLE_CHAT_NAME, cv, whereClause, whereArgs);
		db.close();
		
	}
	
	public int getUnreadCountForRole(int roleId){
		SQLiteDatabase db = getReadableDatabase();
		// COUNT always returns exactly one row, giving 0 when nothing matches.
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{"COUNT("+COL_CHAT_MSG_ID+") AS cnt"}, COL_CHAT_SENDER+"=? AND "+COL_CHAT_READ_FLAG+"=?", new String[]{""+roleId,""+0}, null, null, null);
		int unreadCount = 0;
		if(cursor.moveToFirst()){
			unreadCount = cursor.getInt(cursor.getColumnIndex("cnt"));
		}
		cursor.close();
		db.close();
		return unreadCount;
	}
	
	public ArrayList<ChatMessages> selectForSending(){
		Log.d(TAG, "SelectForSending!");
		String derivedStuckInSending = "stuck_in_sending";
		// Minutes; divided by the 1440 minutes in a day, 15 gives about 0.0104 days, the unit of a
		// JULIANDAY difference.
		double requeueStuckInSendAfter = 15;
		SQLiteDatabase db = getReadableDatabase();
		// Picks unsent rows (flag below 0) and rows left at flag 0 whose sending started over 15
		// minutes ago, for example 20 minutes, about 0.0139 days.
		String selection 		= COL_CHAT_DELIVERY_FLAG+" < 0 " +
								//Also perform stuck in sending while we're at it 
								" OR ("+COL_CHAT_DELIVERY_FLAG+" = 0  AND " +
								derivedStuckInSending+" > "+requeueStuckInSendAfter/1440.0+") ";
		// Empty because the threshold is joined into the SQL text.
		String[] selectionArgs 	= new String[]{};
		String groupBy 			= null;
		String having 			= null;
		String orderBy 			= null;
		
		// Adds the derived age column beside all real columns so the WHERE clause can refer to it;
		// the current time is formatted in Java with the same pattern used to store
		// sending_started_at.
		Cursor cursor = db.query(TABLE_CHAT_NAME, 
				new String[]{"*, "+
						"JULIANDAY('"+DatabaseHelper.getCurrentServerTime()+"') - JULIANDAY("+DatabaseHelper.COL_CHAT_SENDING_STARTED_AT+") AS "+ derivedStuckInSending
						},
				selection, selectionArgs, groupBy, having, orderBy);
		
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		Log.d(TAG, "Selected count: "+retData.size());
		cursor.close();
		db.close();
		return retData;
	}
	
	
	/**
	 * Needs every listed column in the cursor; the caller closes it. A read flag of 1 becomes
	 * true, and each row is also logged column by column.
	 */
	private ArrayList<ChatMessages> getMessagesFromCursor(Cursor cursor){
		ArrayList<ChatMessages> retData = new ArrayList<ChatMessages>();
		if(cursor.moveToFirst()){
			do{
				ChatMessages cMsg = new ChatMessages(
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_MSG_ID)),
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_SENDER)),
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_RECEIVER)),
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_TYPE)),
					cursor.getString(cursor.getColumnIndex(COL_CHAT_MSG)),
					cursor.getString(cursor.getColumnIndex(COL_CHAT_TIMESTAMP)),
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_READ_FLAG))==1,
					cursor.getInt(cursor.getColumnIndex(COL_CHAT_DELIVERY_FLAG)),
					cursor.getString(cursor.getColumnIndex(COL_CHAT_CITY)));
				
				
				retData.add(cMsg);
				
				//Print its content
				String logger = "";
				for(int i=0;i<cursor.getColumnCount();i++){
					logger += cursor.getColumnName(i)+" : "+cursor.getString(i)+", ";
				}
				Log.d(TAG, "Row : "+logger);
				
			}while(cursor.moveToNext());
		}
		return retData;
	}
	
	public static String getCurrentTime() {
		return sdf.format(new Date());
	}
	
	public static String getCurrentServerTime() {
		return sdfServer.format(new Date());
	}
	
	/**
	 * Turns a server-pattern string into the display pattern, giving an empty string if it can't
	 * be parsed.
	 */
	public static String getServerTimeString(String serverTime){
		String result = "";
		try {
			result = sdf.format(sdfServer.parse(serverTime));
		} catch (ParseException e) {
			
		}
		
		return result;
	}

	public int getLargestServerMsgId() {
		
		SQLiteDatabase db = getReadableDatabase();
		// A MAX query yields one row, so moveToFirst succeeds; when only local rows exist, the
		// result is their default of -1.
		String[] projection 	= {"MAX("+DatabaseHelper.COL_CHAT_SERVER_MSG_ID+") AS "+DatabaseHelper.DERIVED_COL_LARGEST_MSG_ID};
		String selection 		= null;
		String[] selectionArgs 	= null;
		String groupBy 			= null;
		String having 			= null;
		String orderBy 			= null;
		Cursor cursor = db.query(TABLE_CHAT_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);
		
		try {
			if(cursor.moveToFirst()){
				return cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DERIVED_COL_LARGEST_MSG_ID));
			}
			else{
				return 0;
			}
		} finally {
			cursor.close();
			db.close();
		}
	}

}
