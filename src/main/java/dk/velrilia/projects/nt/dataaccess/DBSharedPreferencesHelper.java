/*
 * Stores small values in one private SharedPreferences file, keyed by integer type constants
 * turned into strings. Each write commits at once, and reads fall back to a default when the key
 * is absent.
 */
package dk.velrilia.projects.nt.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

public class DBSharedPreferencesHelper {
	/**
	 * These constants are the key space; for example, DB_STD_TICKET_TYPE is stored under the key
	 * "3".
	 */
	public static final int DB_STD_TICKET_TYPE = 3;
	public static final int DB_LANGUAGE_SELECTED = 1;
	public static final int DB_LAST_DEVICE_LANGUAGE_SELECTED = 2;
	
	public static final String PREFS_NAME = "dk.velrilia.projects.nt.prefs";
	
	private Context mContext;

	private SharedPreferences mSharedPreferences;

	public DBSharedPreferencesHelper(Context ctx) {
		mContext = ctx;
		mSharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void addData(int type, String data){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(String.valueOf(type), data);
		// commit writes synchronously before returning, so a following read sees the value.
		editor.commit();
	}
	
	public void addData(int type, int data){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The String and int overloads share keys, so reading a key through the getter of the
		// other type makes SharedPreferences throw ClassCastException.
		editor.putInt(String.valueOf(type), data);
		editor.commit();
	}
	
	public String getData(int type){
		// A missing key returns the empty string.
		return mSharedPreferences.getString(String.valueOf(type), "");
	}
	
	public int getIntData(int type){
		// A missing key returns 0.
		return mSharedPreferences.getInt(String.valueOf(type), 0);
	}

	public void removeData(int type){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(String.valueOf(type));
		editor.commit();
	}
}
