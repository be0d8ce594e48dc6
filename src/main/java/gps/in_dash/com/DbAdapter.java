package gps.in_dash.com;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database access helper for the autodns, autotethering, wifi_status and
 * user_data tables.
 */
public class DbAdapter {

	/**
	 * Column names are instance fields, so callers need a DbAdapter to reach them, as
	 * AutoTethering does for KEY_ACTIVATE_AUTO_TETHERING.
	 */
	public final String KEY_FIELD_I = "field_I";
	public final String KEY_TIMESTAMP = "timestamp";
	//autodns fields
	public final String KEY_ROWID = "id";
	public final String KEY_AUTOMATICA_ID = "automatica_id";
	public final String KEY_AUTOMATICA_IP = "automatica_ip";
	public final String KEY_AUTOMATICA_TYPE = "automatica_type";
	public final String KEY_ORDER = "order_value";
	public final String KEY_ACTIVATE_AUTO_TETHERING = "activate_auto_tethering";
	public final String KEY_STATUS = "status";
	//
	public final String KEY_BLUETOOTH_DEV_NAME = "bluetooth_dev_name";
	public final String KEY_BLUETOOTH_DEV_ID = "bluetooth_dev_id";
	
	public final String KEY_USERNAME = "username";
	public final String KEY_PASSWORD = "password";
	
	public final String KEY_STATUS_NAME = "status_name";
	public final String KEY_WIFI_STATUS = "wifi_status";
	
	//
	private static final String LOG_TAG = "DbAdapter";   
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	//Database creation sql statement
	private final String TABLE_CREATE_AUTODNS =
		"CREATE TABLE IF NOT EXISTS autodns (id integer primary key autoincrement," +
		"automatica_id text not null unique default '', automatica_ip text default '', automatica_type text default '', order_value int default 0, status text default 'UP', timestamp long default -1)";
	
	//
	private final String TABLE_CREATE_AUTOTETHERING =
			"CREATE TABLE IF NOT EXISTS autotethering (id integer primary key autoincrement," +
			"bluetooth_dev_name text default '', bluetooth_dev_id text not null unique default '', activate_auto_tethering text default 'no', timestamp long default -1)";

	
	private final String TABLE_CREATE_WIFI_STATUS =
			"CREATE TABLE IF NOT EXISTS wifi_status (id integer primary key autoincrement," +
			"status_name text default 'no', wifi_status integer default 0, field_I text default 'no', timestamp long default -1)";

	private final String TABLE_CREATE_USER_DATA =
			"CREATE TABLE IF NOT EXISTS user_data (id integer primary key autoincrement," +
			"username text default 'no', password text default 'no', field_I text default 'no', timestamp long default -1)";
	//
	private final Context mCtx;
	private final String DATABASE_NAME = "automatica_app";											//name of database, with no ".sqlite"
	/**
	 * Changing this number runs onUpgrade, which drops autodns, autotethering and wifi_status with
	 * all their rows.
	 */
	private final int DATABASE_VERSION = 10;														//database schema version
	public final String DATABASE_TABLE_AUTODNS = "autodns";
	public final String DATABASE_TABLE_AUTOTETHERING = "autotethering";
	public final String DATABASE_TABLE_STATUS = "wifi_status";
	public final String DATABASE_TABLE_USER_DATA = "user_data";
	//
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The file lives in the app's external files directory, not in internal storage.
			// getExternalFilesDir returns null when that storage is unavailable, and this line
			// then throws NullPointerException.
			super(context, 
					context.getExternalFilesDir(null).getAbsolutePath()+"/"+DATABASE_NAME+".sqlite",
					null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failed CREATE is only logged, so the helper still counts the schema as current,
			// and later queries fail on the missing table.
			try {
				//
				//autodns
				Log.d(LOG_TAG,"onCreate: "+TABLE_CREATE_AUTODNS);
				db.execSQL(TABLE_CREATE_AUTODNS);
				//
				db.execSQL(TABLE_CREATE_AUTOTETHERING);
				//
				db.execSQL(TABLE_CREATE_WIFI_STATUS);
				//
				db.execSQL(TABLE_CREATE_USER_DATA);
				//
			} catch (Exception e) {
				Log.e(LOG_TAG, "onCreate: Error Creating TABLEs: "+e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			//autodns
			db.execSQL("DROP TABLE IF EXISTS autodns");
			db.execSQL(TABLE_CREATE_AUTODNS);
			//
			db.execSQL("DROP TABLE IF EXISTS autotethering");
			db.execSQL(TABLE_CREATE_AUTOTETHERING);
			
			//
			db.execSQL("DROP TABLE IF EXISTS wifi_status");
			db.execSQL(TABLE_CREATE_WIFI_STATUS);
			
			//
			db.execSQL(TABLE_CREATE_USER_DATA);
			//
			onCreate(db);
		}
	}
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Open the database, creating or upgrading it if needed.
	 * 
	 * @return the writable database
	 * @throws SQLException if the database could be neither opened or created
	 */
	public SQLiteDatabase open() throws SQLException {
		// Each open builds a new helper. Calling open twice without close leaves the first helper
		// unclosed.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return mDb;
	}
	
	public void close() throws SQLException {
		try {
			// A NullPointerException when open was never called is also swallowed here.
			mDbHelper.close();
		} catch (Exception e) {
			//already closed
		}
	}
	
	//AUTOTETHERING
	/**
	 * Create a new autotethering record.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createRecordAT(String str_dev_id, String str_dev_name, String str_activate_auto_tethering, long long_timestamp) throws SQLException {
		long long_result = -1;
		Log.d(LOG_TAG,"createRecordAT: "+str_dev_id+", "+str_dev_name);
		try {
			//
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_BLUETOOTH_DEV_ID, str_dev_id);
			initialValues.put(KEY_BLUETOOTH_DEV_NAME, str_dev_name);
			initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, str_activate_auto_tethering);
			//
			if (long_timestamp!=0) {
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			long_result = mDb.insert(DATABASE_TABLE_AUTOTETHERING, null, initialValues);
		} catch (Exception e) {
			Log.e(LOG_TAG, "createUser: "+e.getMessage());
		}
		//
		return long_result;
	}
	
	/**
	 * Returns null if the query throws, so callers must check for null before using the cursor.
	 */
	public Cursor fetchRecordAT(String str_dev_id) throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_BLUETOOTH_DEV_NAME+","+KEY_ACTIVATE_AUTO_TETHERING+","+KEY_TIMESTAMP+" FROM autotethering WHERE bluetooth_dev_id=?";
			c = mDb.rawQuery(sql_select, new String[] {String.valueOf(str_dev_id)});
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR fetchRecord: "+e.getMessage());
		}
		return c;
	}
	
	public Cursor fetchRecordUserData() throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_USERNAME+","+KEY_PASSWORD+","+KEY_TIMESTAMP+" FROM user_data WHERE 1>0";
			c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR fetchRecord: "+e.getMessage());
		}
		return c;
	}


	//
	public Cursor fetchRecordWifiRouter() throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_AUTOMATICA_ID+","+KEY_AUTOMATICA_IP+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_AUTODNS+
					" WHERE "+KEY_AUTOMATICA_TYPE+"='"+"WifiRouter"+"'";
	        Log.d(LOG_TAG,sql_select);
			c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "fetchRecord: "+e.getMessage());
		}
		return c;
	}
	
	//
	public Cursor fetchRecordStatus(String str_status_name) throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_WIFI_STATUS+","+KEY_TIMESTAMP+
					" FROM "+DATABASE_TABLE_STATUS+" WHERE "+KEY_STATUS_NAME+"=?";
			c = mDb.rawQuery(sql_select, new String[] {String.valueOf(str_status_name)});
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR fetchRecord: "+e.getMessage());
		}
		return c;
	}
	
	/**
	 * Return a Cursor over the autotethering record with the given id
	 */
	public Cursor fetchRecordIdAT(int int_record_id) throws SQLException {
		Cursor c = null;
		try {
			// The id is an int concatenated into the SQL, so no quoting is needed.
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_BLUETOOTH_DEV_NAME+","+KEY_ACTIVATE_AUTO_TETHERING+","+KEY_TIMESTAMP+" FROM autotethering WHERE id="+int_record_id;
			c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR fetchRecord: "+e.getMessage());
		}
		return c;
	}
	
	/**
	 * Update the autotethering record of the given device; the activation
	 * value is only stored if it is "yes" or "no".
	 * 
	 * @return true if at least one record was updated, false otherwise
	 */
	public boolean updateRecordAT(String str_dev_id, String str_dev_name, String str_activate_auto_tethering, long long_timestamp) throws SQLException {		
		Log.d(LOG_TAG,"updateRecordAT: "+str_dev_id+", "+str_dev_name);
		try {
			//
			ContentValues initialValues = new ContentValues();
			// Any other value, including "", leaves the stored activation unchanged. A null value
			// throws and the method returns false.
			if ((str_activate_auto_tethering.compareTo("yes")==0)||
					(str_activate_auto_tethering.compareTo("no")==0)) {
				initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, str_activate_auto_tethering);
			}
			if (long_timestamp!=0) {
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			//
			int int_nr_records = mDb.update(DATABASE_TABLE_AUTOTETHERING, initialValues, KEY_BLUETOOTH_DEV_ID + "=?", new String[] {String.valueOf(str_dev_id)});
			Log.d(LOG_TAG,"updateRecordAT: "+str_dev_id+", "+str_dev_name+", "+int_nr_records);
			return int_nr_records >= 1;
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR: updateRecord: "+e.getMessage());
		}
		return false;
	}
	
	
	//
	public boolean update_status(int int_status) throws SQLException {
		try {
			Log.d(LOG_TAG,"update_status: "+int_status);
			//
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WIFI_STATUS, int_status);
			initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			//if not updated, create a new one
			int int_nr_records = mDb.update(DATABASE_TABLE_STATUS, initialValues, KEY_STATUS_NAME + "='device_wifi_status'", null);
			if (int_nr_records<1) {
				initialValues.put(KEY_STATUS_NAME, "device_wifi_status");
				mDb.insert(DATABASE_TABLE_STATUS, null, initialValues);
			}
			//
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR: update_status: "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Replace the stored user data with a new record.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createRecordUserData(String str_username, String str_password, long long_timestamp) throws SQLException {
		long long_result = -1;
		try {
			//
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_USERNAME, str_username);
			initialValues.put(KEY_PASSWORD, str_password);
			if (long_timestamp!=0) {
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			// Every row has id >= 1, so this delete empties the table, leaving only the new row
			// once the insert below succeeds.
			String sql = KEY_ROWID + ">0";
			mDb.delete(DATABASE_TABLE_USER_DATA, sql, null);					//delete all other
			//
			long_result = mDb.insert(DATABASE_TABLE_USER_DATA, null, initialValues);
		} catch (Exception e) {
			Log.e(LOG_TAG, "createUser: "+e.getMessage());
		}
		//
		return long_result;
	}

//AUTODNS
	/**
	 * Create a new autodns record with status UP.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createRecord(String str_dev_id, String str_dev_id_ip, String str_dev_type, long long_timestamp) throws SQLException {
		long long_result = -1;
		try {
			//
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_AUTOMATICA_ID, str_dev_id);
			initialValues.put(KEY_AUTOMATICA_IP, str_dev_id_ip);
			initialValues.put(KEY_AUTOMATICA_TYPE, str_dev_type);
			initialValues.put(KEY_STATUS, "UP");
			//
			if (long_timestamp!=0) {
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			long_result = mDb.insert(DATABASE_TABLE_AUTODNS, null, initialValues);
		} catch (Exception e) {
			Log.e(LOG_TAG, "createRecord: "+e.getMessage());
		}
		//
		return long_result;
	}
	
	/**
	 * Delete the autodns record of the given device
	 * 
	 * @return always -1
	 */
	public long deleteRecord(String str_dev_id) throws SQLException {
		long long_result = -1;
		try {
			String str_sql_delete_cond = KEY_AUTOMATICA_ID + "=?";
			Log.d(LOG_TAG,"delete: "+str_sql_delete_cond);
			mDb.delete(DATABASE_TABLE_AUTODNS, str_sql_delete_cond, new String[] {String.valueOf(str_dev_id)});
		} catch (Exception e) {
			Log.e(LOG_TAG, "createUser: "+e.getMessage());
		}
		//
		return long_result;
	}
		
	/**
	 * Return a Cursor over the autodns record of the given device
	 */
	public Cursor fetchRecord(String str_dev_id) throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_AUTOMATICA_ID+","+KEY_AUTOMATICA_IP+","+KEY_TIMESTAMP+" FROM autodns WHERE "+KEY_AUTOMATICA_ID+"=?";
	        Log.d(LOG_TAG,sql_select);
			c = mDb.rawQuery(sql_select, new String[] {String.valueOf(str_dev_id)});
		} catch (Exception e) {
			Log.e(LOG_TAG, "fetchRecord: "+e.getMessage());
		}
		return c;
	}
	
	public Cursor fetchRecordId(int int_record_id) throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_AUTOMATICA_ID+","+KEY_AUTOMATICA_IP+","+KEY_TIMESTAMP+" FROM autodns WHERE id="+int_record_id;
			c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "fetchRecordId: "+e.getMessage());
		}
		return c;
	}
	
	/**
	 * Return a Cursor over all autodns records with status UP
	 */
	public Cursor fetchOnlineRecords() throws SQLException {
		Cursor c = null;
		try {
			String sql_select = "SELECT "+KEY_ROWID+","+KEY_AUTOMATICA_ID+","+KEY_AUTOMATICA_IP+","+KEY_AUTOMATICA_TYPE+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_AUTODNS+ " "+
							               "WHERE status='UP'";
			c = mDb.rawQuery(sql_select, null);
	        Log.d(LOG_TAG,"fetchOnlineRecords: "+sql_select);
		} catch (Exception e) {
			Log.e(LOG_TAG, "fetchOnlineRecords: "+e.getMessage());
		}
		return c;
	}
	
	/**
	 * Update the autodns record of the given device and mark it UP.
	 * 
	 * @return true if at least one record was updated, false otherwise
	 */
	public boolean updateRecord(String str_dev_id, String str_dev_ip, String str_dev_type, long long_timestamp) throws SQLException {
		boolean bool_result = false;
		try {
			ContentValues initialValues = new ContentValues();
			if (str_dev_type.compareTo("WifiRouter")!=0) {		//do not update IP of Wifi Router
				initialValues.put(KEY_AUTOMATICA_IP, str_dev_ip);
			}
			initialValues.put(KEY_AUTOMATICA_TYPE, str_dev_type);
			initialValues.put(KEY_STATUS, "UP");
			
			long long_now_time = System.currentTimeMillis();
			if (long_timestamp!=0) {
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}

			String sql_where;
			if (str_dev_type.compareTo("WifiRouter")==0) {
				sql_where = KEY_AUTOMATICA_ID+"=? AND ((" + long_now_time + "-"+KEY_TIMESTAMP+")>5000)";				//only update records older than 5 sec
			} else {
				sql_where = KEY_AUTOMATICA_ID+"=?";
			}			
			Log.d(LOG_TAG,"UPDATE: "+sql_where);
			int int_nr_records = mDb.update(DATABASE_TABLE_AUTODNS, initialValues, sql_where, new String[] {String.valueOf(str_dev_id)});
			bool_result = int_nr_records >= 1;
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR: updateRecord: "+e.getMessage());
		}
		//
		return bool_result;
	}
}
