/*
 * Stores favorite destinations and two single-row records in an app-private SQLite database. One
 * record is an SMS-wait flag with its context; the other is a last known location. Every method
 * locks the instance, opens the database, does one statement or query, and closes the database in
 * finally. They share the database field only for that span. Failures are logged and reported as a
 * false return. Results go back through caller-supplied lists, arrays and buffers.
 */
package com.velrilia.ticketappframework.services.localappdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FavoritesInterface {
	private Context androidContext = null;
	/**
	 * Seconds; getLastKnownLocation multiplies by 1000, so 5*60 becomes 300,000 ms.
	 */
	public static final long CFG_LOCATION_AND_ZONE_BUFFERTIME = 5*60; // 5 minutes. Buffer time of when using location pooling...
	
	private final String DATABASENAME = "favorites_database";
	
	/**
	 * Holds whichever connection the current method opened; it is closed before the lock is
	 * released, so it is not reused between calls.
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * Creates both tables if absent and then closes the database, so each later method must reopen
	 * it itself.
	 */
	public FavoritesInterface (Context c) {
		synchronized (this) {
		    this.androidContext = c;
			try {
				database = androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("CREATE TABLE IF NOT EXISTS data_map (id INTEGER PRIMARY KEY, keyVal TEXT, value TEXT, timestamp INTEGER, context TEXT, randomToken TEXT, msisdn TEXT )");
				database.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY, name TEXT, destname TEXT, destid TEXT, lon INT, lat INT, sortorderidx INT, updatetime REAL)");
			} catch (SQLiteException se) {
				Log.e(getClass().getSimpleName(), "Could not create or Open the database");
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}
	}
	
	/**
	 * Appends to the caller's list without clearing it, in ascending sortorderidx order. Returns
	 * true once the query ran, including when no favorites exist.
	 */
	public boolean getFavorites(ArrayList<Favorite> alFavs) 
	{
		synchronized (this)
			{
				boolean success = false;
				try {
                    database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					Cursor c = database.rawQuery("SELECT * FROM favorites ORDER BY sortorderidx", null);
					if (c != null ) {
						if  (c.moveToFirst()) {
							Favorite favItem = null;
							do {
								favItem = new Favorite();
								favItem.setFavId(c.getInt(c.getColumnIndex("id")));
								// Names are URL-encoded by saveFavorite, so they are decoded here;
								// destid is stored raw and read back as is.
								favItem.setName(URLDecoder.decode(c.getString(c.getColumnIndex("name"))));
								favItem.setDestinationName(URLDecoder.decode(c.getString(c.getColumnIndex("destname"))));
								favItem.setDestinationId(c.getString(c.getColumnIndex("destid")));
								favItem.setLongitude(c.getInt(c.getColumnIndex("lon")));
								favItem.setLatitude(c.getInt(c.getColumnIndex("lat")));
								favItem.setSortOrderIdx(c.getInt(c.getColumnIndex("sortorderidx")));
								favItem.setUpdateTime(c.getLong(c.getColumnIndex("updatetime")));
								
								alFavs.add(favItem);
								
							} while (c.moveToNext());
						}
						c.close();
					}
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database");
				} finally {
					if (database != null) {
						database.close();
					}
				}
				return success;
			}
	}
	
	/**
	 * The id is put straight into the statement; a favorite with no matching row deletes nothing
	 * and still returns true.
	 */
	public boolean deleteFavorite(Favorite favlItem) 
	{
		synchronized (this)
			{
				boolean success = false;
				try {
					database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					database.execSQL("DELETE FROM favorites WHERE id=" + favlItem.getFavId());
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database", se);
				} finally {
					if (database != null) {
						database.close();
					}
				}
				return success;
			}
	}
	
	/**
	 * Inserts a new favorite or overwrites the row with the same id. The argument list is filled
	 * in the same order as the placeholders, so the id must be added first when it is present.
	 */
	public boolean saveFavorite(Favorite favItem) 
	{
		synchronized (this)
			{
			boolean success = false;
				try {
					database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					
					ArrayList<Object> args = new ArrayList<Object>();
					String query;
					
					// An id of -1 marks an unsaved favorite; leaving id out lets SQLite assign the
					// next rowid.
					if (favItem.getFavId() == -1) {
						query = "INSERT INTO favorites (name, destname, destid, lon, lat, sortorderidx, updatetime) values (?, ?, ?, ?, ?, ?, ?);";
					}
					else {
						query = "INSERT OR REPLACE INTO favorites (id, name, destname, destid, lon, lat, sortorderidx, updatetime) values (?, ?, ?, ?, ?, ?, ?, ?);";
						args.add(favItem.getFavId());
					}
					
					args.add(URLEncoder.encode(favItem.getName()));
					args.add(URLEncoder.encode(favItem.getDestinationName()));
					args.add(favItem.getDestinationId());
			        args.add(favItem.getLongitude());
			        args.add(favItem.getLatitude());
			        args.add(favItem.getSortOrderIdx());
			        // An update time of -1 is replaced by the current time in milliseconds.
			        args.add((favItem.getUpdateTime() == -1) ? System.currentTimeMillis() : favItem.getUpdateTime());
					
					database.execSQL(query, args.toArray());
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database", se);
				} finally {
					if (database != null) {
						database.close();
					}
				}
				return success;
			}
	}	
	
	/**
	 * Keeps the SMS-wait state in the single data_map row with id 1, replacing any earlier one.
	 */
	public boolean setIsWaitingForSMS (boolean isWaiting, int timestamp, String userContext, String sRandomToken, String sMSISDN) 
	{
		final String mID = "1";
		
		synchronized (this)
			{
				boolean success = false;
				try {
					database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
				
					// values are bound as arguments so user data cannot alter the statement
                    database.execSQL("INSERT OR REPLACE INTO data_map (id, keyVal, value, timestamp, context, randomToken, msisdn) values (?, ?, ?, ?, ?, ?, ?);",
                            new Object[]{mID, "wait_for_sms", (isWaiting ? "true" : "false"), timestamp, userContext, sRandomToken, sMSISDN});
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database", se);
				} finally {
					if (database != null) {
						database.close();
					}
				}
				return success;
			}
	}

	/**
	 * Fills the one-element array and appends to the three buffers from row id 1. The buffers are
	 * appended to, not cleared, so callers pass empty ones. The stored value column is selected
	 * but not returned.
	 */
	public boolean getIsWaitingForSMS (int[] currentTimestamp, StringBuffer context, StringBuffer randomToken, StringBuffer msisdn) 
	{
		synchronized (this)
			{
			
				boolean success = false;
				try {
                    database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					Cursor c = database.rawQuery("SELECT value, timestamp, context, randomToken, msisdn FROM data_map WHERE id=1", null);
					if (c != null ) {
						if  (c.moveToFirst()) {
							currentTimestamp[0] = c.getInt(c.getColumnIndex("timestamp"));
							context.append(c.getString(c.getColumnIndex("context")));
							randomToken.append(c.getString(c.getColumnIndex("randomToken")));
							msisdn.append(c.getString(c.getColumnIndex("msisdn")));
						}
						c.close();
						// True whenever the cursor existed, even if row 1 is absent and the
						// outputs were left untouched.
						success = true;
					}
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database");
				} finally {
					if (database != null) {
						database.close();
					}
				}
				
				return success;
			}
	}
	
	// id 2 = last known location - saved in the local DB.
	public boolean setLastKnownLocation (float lon, float lat, long timestamp, int accuracy) 
	{
		synchronized (this)
			{
				boolean success = false;
				try {
					database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
				
					StringBuilder query = new StringBuilder();
					
					// Row id 2 reuses the text columns: context holds longitude, randomToken
					// latitude, msisdn accuracy. getLastKnownLocation parses them back from those
					// columns.
					query.append( "INSERT OR REPLACE INTO data_map (id, keyVal, value, timestamp, context, randomToken, msisdn) values (" );
					query.append("2, 'locationandzonebuffer', 'something', "   ).append(timestamp).append( ", " );
					query.append(lon).append( ", " );
					query.append(lat).append( ", " );
					query.append(accuracy).append( ");" );
					
					database.execSQL(query.toString());
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database", se);
				} finally {
					if (database != null) {
						database.close();
					}
				}
				
				return success;
			}
	}
	
        // removes the last location in database...
	public boolean clearLastKnownLocation() 
	{
		synchronized (this)
			{
				boolean success = false;
				try {
					database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					// Removing row id 2 makes later getLastKnownLocation calls leave the outputs
					// unchanged.
					database.execSQL( "DELETE FROM data_map WHERE id=2" );
					success = true;
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database", se);
				} finally {
					if (database != null) {
						database.close();
					}
				}
				
				return success;
			}

	}
        	
        // id 2 is the default location id... 
	public boolean getLastKnownLocation (float[] lon, float[] lat, long[] timestamp, int[] accuracy, long currentTime) 
	{
		synchronized (this)
			{
				boolean success = false;
				try {
                    database = androidContext.openOrCreateDatabase(DATABASENAME,  SQLiteDatabase.CREATE_IF_NECESSARY, null);
					
					Cursor c = database.rawQuery("SELECT value, timestamp, context, randomToken, msisdn FROM data_map WHERE id=2", null);
					if (c != null ) {
						if  (c.moveToFirst()) {
							timestamp[0] = c.getLong(c.getColumnIndex("timestamp"));
							// Reverses setLastKnownLocation's mapping; a value that does not parse
							// throws NumberFormatException, which the SQLiteException catch does
							// not handle.
							lon[0] = Float.parseFloat(c.getString(c.getColumnIndex("context")));
							lat[0] = Float.parseFloat(c.getString(c.getColumnIndex("randomToken")));
							accuracy[0] = Integer.parseInt(c.getString(c.getColumnIndex("msisdn")));
						}
						c.close();
					}
					
					// Success means fresh enough: stored 1,000,000 and current 1,250,000 gives
					// 250,000 < 300,000, so true; at 1,300,000 it is false. The check also runs
					// when no row was found, using whatever timestamp[0] already held.
					if (currentTime - timestamp[0] < (CFG_LOCATION_AND_ZONE_BUFFERTIME*1000)) {
						success = true;
					}
					
				} catch (SQLiteException se) {
					Log.e(getClass().getSimpleName(), "Could not create or Open the database");
				} finally {
					if (database != null) {
						database.close();
					}
				}
				
				return success;
			}
	}
	        
}
