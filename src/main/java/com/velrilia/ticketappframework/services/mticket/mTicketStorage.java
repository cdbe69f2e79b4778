/*
 * Keeps the SDK's local SQLite state: activation credentials, tickets, the product catalog and its
 * per-product descriptions, payment methods and vouchers, each in its own table created by the
 * constructor. Every method that touches the database follows the same cycle inside
 * synchronized(this): open it through the Context into the shared database field, run one or a few
 * statements, then close it in a finally block, so no connection stays open between calls. Caught
 * SQLite and encoding failures are logged, reported through BugSenseHandler when
 * mTicketInterface.enableBugSense is set, and turned into a false, zero, empty or null result
 * instead of being thrown. Free-text values such as JSON and names are URL-encoded before they are
 * written and URL-decoded when read back, so a query that compares such a value has to encode it
 * the same way.
 */
package com.velrilia.ticketappframework.services.mticket;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketPayment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * 
 * Class responsible for storing, deleting and querying different tables  used by the mTicketSDK. 
 * 
 *
 */
public class mTicketStorage 
{
	/**
	 * Reassigned by every method to a freshly opened handle and closed in that method's finally
	 * block; the synchronized(this) blocks keep two calls from swapping or closing it under each
	 * other, so a new method has to open, use and close it inside the same lock.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Name passed to openOrCreateDatabase by every method, so all six tables live in one database
	 * file of the app.
	 */
	private final String DATABASENAME = "ticket_database";
	/**
	 * Kept from the constructor and used by each method to reopen the database.
	 */
	private Context androidContext = null;
	
	/**
	 * Constructor that also ensures the necessary tables in the database
	 * @param c
	 */
	public mTicketStorage(Context c) 
	{
		synchronized(this) {
			androidContext = c;
			try {
				// CREATE_IF_NECESSARY makes the first run create the file and later runs open the
				// existing one; each CREATE TABLE IF NOT EXISTS below leaves an existing table and
				// its rows untouched.
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// The localProperties column is part of this definition, so a tickets table
				// created on this run already has it.
				database.execSQL("CREATE TABLE IF NOT EXISTS tickets " +
						"(serial TEXT PRIMARY KEY, " +
						"start REAL, " +
						"end REAL, " +
						"price INTEGER, " +
						"isexpired BOOLEAN, " +
						"properties TEXT, " +
						"updatetime REAL, " +
						"lastStatus INTEGER, " +
						"localProperties TEXT)");
				
				// Create database column for backwardcompatibility with old database with table 'tickets' but no 'localProperties' column
				try {
					// On a table that already has localProperties, including one just created
					// above, SQLite rejects the duplicate column and the inner catch logs and
					// ignores it; only an older table without the column is altered. Keeping this
					// in its own try lets the remaining CREATE statements run either way.
					database.execSQL("ALTER TABLE tickets ADD COLUMN localProperties TEXT");									
				}
				catch (SQLiteException se) {
					Log.d(this.getClass().getSimpleName(), "Could not create or Open the database: " + se.toString());
				}
				database.execSQL("CREATE TABLE IF NOT EXISTS productCatalog " +
						"(id INTEGER PRIMARY KEY, " +
						"productjson TEXT )");
				database.execSQL("CREATE TABLE IF NOT EXISTS productCatalogDescription " +
						"(id INTEGER PRIMARY KEY, " +
						"description TEXT, " +
						"updated INTEGER, " +
						"title TEXT )");				

				database.execSQL("CREATE TABLE IF NOT EXISTS paymentMethods " +
						"(paymentId INTEGER PRIMARY KEY, " +
						"ordering INTEGER, " +
						"name TEXT, " +
						"info TEXT, " +
						"type INTEGER )");

				database.execSQL("CREATE TABLE IF NOT EXISTS vouchers " +
						"(id INTEGER PRIMARY KEY, " +
						"vouchersjson TEXT )");
				
				// msisdn is the primary key, so saveActivationInfo replaces the row for the same
				// handle and adds a second row for a different one.
				database.execSQL("CREATE TABLE IF NOT EXISTS auth " +
						"(msisdn TEXT PRIMARY KEY, " +
						"userid TEXT, " +
						"key TEXT, " +
						"timeoffset REAL, " +
						"isvalid BOOLEAN)");
			}
			catch (SQLiteException se) {
				// A failure here skips the rest of the table creation but the constructor still
				// completes; later methods that touch a missing table then get their own
				// SQLiteException and return their failure value.
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database: " + se.toString());
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("mTicketStorage()", se);				
			}
			finally {
				// Closes the handle even after a failure; the null check covers
				// openOrCreateDatabase throwing on the first call before database was ever
				// assigned.
				if (database != null)
					database.close();
			}
		}
	}

	/**
	 * Removes every stored activation row, so getActivationInfo afterwards reads nothing. Returns
	 * false only when SQLite throws.
	 */
	public boolean deleteCurrentActivation()
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("DELETE FROM auth");
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("deleteCurrentActivation()", se);				

				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Fills up the given info object with activation data from the database
	 * @param info
	 * @return
	 */
	public boolean getActivationInfo(mTicketAuthInfo info)
	{
		// These values remain when no row is read: Integer.MIN_VALUE marks a missing offset for
		// the check after the query, and valid stays false.
		info.setTimestampOffset(Integer.MIN_VALUE);
		info.setValid(false);
		boolean success = true;

		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT * FROM auth", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						// Walks all rows, so with several activation rows the one the cursor
						// yields last overwrites the fields; the query has no ORDER BY.
						do {
							info.setMsisdn(c.getString(c.getColumnIndex("msisdn")));
							info.setUserId(c.getString(c.getColumnIndex("userid")));
							info.setKey(c.getString(c.getColumnIndex("key")));
							// timeoffset is declared REAL, but saveActivationInfo writes a whole
							// long into it, which getLong reads back as that long.
							info.setTimestampOffset(c.getLong(c.getColumnIndex("timeoffset")));
							info.setValid(c.getInt(c.getColumnIndex("isvalid")) > 0 ? true : false);
						} while (c.moveToNext());
					}
					c.close();
				}
				else
					success = false;
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getActivationInfo()", se);				
				success = false;
			}
			finally {
				if (database != null)
					database.close();
			}
			// Runs even after a caught exception or on an empty table; fields the query did not
			// set keep the caller's earlier values, so the outcome depends on what info held
			// before the call. isvalid plays no part in this check; callers read it from info.
			if (info.getKey()==null || info.getMsisdn()==null || info.getUserId()==null || info.getTimestampOffset()==Integer.MIN_VALUE) {
				Log.d(this.getClass().getSimpleName(), "info.getKey() == " +  info.getKey() + " || " +
						"info.getMsisdn() == " + info.getMsisdn() + " || " +
						"info.getUserId() == " + info.getUserId() + " || " + 
						"info.getTimestampOffset() == " + info.getTimestampOffset());
				success = false;
			}
			return success;
		}
	}

	/**
	 * Stores the activation result on the device
	 * @param applicationHandle
	 * @param userId
	 * @param key
	 * @param timestampOffset
	 * @return
	 */
	public boolean saveActivationInfo(String applicationHandle, String userId, String key, long timestampOffset)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// msisdn receives applicationHandle. The three strings are bound as arguments,
				// while timestampOffset and the valid flag 1 are written into the SQL text;
				// String.valueOf turns a null argument into the text null, which is stored like
				// any other value, so getActivationInfo does not see it as missing.
				database.execSQL("INSERT OR REPLACE INTO auth " + 
						"(msisdn, userid, key, timeoffset, isvalid) values " + 
						"(" + 
							"?, " + 
							"?, " + 
							"?, " +  
							timestampOffset + ", " +
							1 + 
							");",
						new Object[] { String.valueOf(applicationHandle), String.valueOf(userId), String.valueOf(key) });				 
								
				Log.d(this.getClass().getSimpleName(), "saveActivationInfo - no errors");
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveActivationInfo()", se);				

				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Sets invalid tag on the stored activation entry with the userId
	 * @param userId
	 * @return
	 */
	public boolean makeActivationInvalidOnUserId(String userId)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// Sets isvalid to 0 on every row with this user id and leaves the credentials in
				// place; no matching row is not an error, so the result is true whenever SQLite
				// does not throw.
				database.execSQL("UPDATE auth SET isvalid=0 WHERE userid=?", new Object[] { String.valueOf(userId) });
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);

				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("makeActivationInvalidOnUserId()", se);				

				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Save Ticket information in database
	 *  @param ticket
	 * @return
	 */
	public boolean saveTicket(Ticket ticket)
	{
		synchronized (this) {
			try {
				database = androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// Only serial is bound; numbers and flags are written into the SQL text, and both
				// JSON strings are URL-encoded so any single quote becomes %27 and cannot end the
				// quoted literal. updatetime gets the current time in milliseconds. INSERT OR
				// REPLACE keyed on serial overwrites an earlier copy, e.g. saving serial A twice
				// leaves one row holding the second save's values.
				database.execSQL("INSERT OR REPLACE INTO tickets " + 
						"(serial, start, end, price, isexpired, properties, updatetime, lastStatus, localProperties) values " + 
						"(?, " + 
						ticket.getStart() + ", " + 
						ticket.getEnd() + ", " +  
						ticket.getPrice() + ", " +
						(ticket.isExpired() ? 1 : 0) + ", " + 
						"'" + URLEncoder.encode(ticket.getJsonProperties(), "utf-8") + "', " +
						System.currentTimeMillis() + "," + 
						ticket.getLastStatus() + "," +
						"'" + URLEncoder.encode(ticket.getLocalJsonProperties(), "utf-8") + "');",
						new Object[] { String.valueOf(ticket.getSerial()) });
				Log.d(this.getClass().getSimpleName(), "saveTicket - no errors");
			} 
			catch (UnsupportedEncodingException se) {
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveTicket()", se);
				return false;
			}			
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveTicket()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
		}
		return true;
	}

	/**
	 * Convenience form that marks every loaded ticket as offline data.
	 */
	public boolean getStoredTickets(ArrayList<Ticket> tickets)
	{
		return getStoredTickets(tickets,false);
	}
	
	/**
	 * Appends one Ticket per stored row to tickets without clearing the list, so a reused list
	 * keeps its earlier entries. forSortingOnly true skips setOfflineData. A row whose JSON fails
	 * to decode or parse is still added, with success set to false; an SQLite failure returns
	 * false.
	 */
	public boolean getStoredTickets(ArrayList<Ticket> tickets, boolean  forSortingOnly)
	{
		boolean success = true;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// ORDER BY end DESC puts the latest end first; e.g. rows with ends 100, 300 and
				// 200 come back as 300, 200, 100.
				Cursor c = database.rawQuery("SELECT * FROM tickets ORDER BY end DESC", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						do {
							Ticket ticket=new Ticket();
							ticket.setSerial(c.getString(c.getColumnIndex("serial")));
							ticket.setStart(c.getLong(c.getColumnIndex("start")));
							ticket.setEnd(c.getLong(c.getColumnIndex("end")));
							ticket.setPrice(c.getInt(c.getColumnIndex("price")));
							ticket.setExpired(c.getInt(c.getColumnIndex("isexpired")) > 0 ? true : false);
							ticket.setLastStatus(c.getInt(c.getColumnIndex("lastStatus")));
							if (!forSortingOnly)
								ticket.setOfflineData(true);
							
							// JsonParseException, JsonMappingException and
							// UnsupportedEncodingException all extend IOException, so Java
							// requires them to be caught before IOException; all four handlers do
							// the same thing.
							try {
								String encoded = c.getString(c.getColumnIndex("properties"));
								// URLDecoder reverses saveTicket's encoding, including + back to
								// space, and setJsonProperties parses the result, which is where
								// the Jackson exceptions come from.
								ticket.setJsonProperties(URLDecoder.decode(encoded == null ? "" : encoded, "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);
								success = false;
							} catch (JsonParseException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							} catch (JsonMappingException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							} catch (IOException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							}

							try {
								// A NULL column, as in rows that existed before the ALTER TABLE
								// added localProperties, is decoded as an empty string instead of
								// being passed as null.
								String encoded = c.getString(c.getColumnIndex("localProperties"));
								ticket.setLocalJsonProperties(URLDecoder.decode(encoded == null ? "" : encoded, "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);
								success = false;
							} catch (JsonParseException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							} catch (JsonMappingException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							} catch (IOException e) {
								e.printStackTrace();
								if (mTicketInterface.enableBugSense)
									BugSenseHandler.log("getStoredTickets()", e);								
								success = false;
							}
							// Added whether or not the two decodes succeeded, so a false result
							// can come with every row already in the list.
							tickets.add(ticket);
						} while (c.moveToNext());
					}
					c.close();
				}
				else {
					success = false;
				}					
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredTickets()", se);				

				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return success;
		}
	}

	/**
	 * Fills the caller's ticket from the row with this serial. When no row matches, ticket is left
	 * untouched and the result is still true, so a caller has to look at the ticket itself to tell
	 * whether it was found.
	 */
	public boolean getStoredTicket(Ticket ticket, String serial)
	{
		boolean success = true;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// Unlike the list query this one binds serial; String.valueOf turns a null serial
				// into the text null, which is looked up like any other serial.
				Cursor c = database.rawQuery("SELECT * FROM tickets WHERE serial=?", new String[] { String.valueOf(serial) });
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						ticket.setSerial(c.getString(c.getColumnIndex("serial")));
						ticket.setStart(c.getLong(c.getColumnIndex("start")));
						ticket.setEnd(c.getLong(c.getColumnIndex("end")));
						ticket.setPrice(c.getInt(c.getColumnIndex("price")));
						ticket.setExpired(c.getInt(c.getColumnIndex("isexpired")) > 0 ? true : false);
						ticket.setLastStatus(c.getInt(c.getColumnIndex("lastStatus")));
						// Always set here, unlike getStoredTickets where forSortingOnly can skip
						// it.
						ticket.setOfflineData(true);
						
						try {
							String encoded = c.getString(c.getColumnIndex("properties"));
							ticket.setJsonProperties(URLDecoder.decode(encoded == null ? "" : encoded, "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);
							success = false;
						} catch (JsonParseException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						} catch (JsonMappingException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						} catch (IOException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						}

						try {
							String encoded = c.getString(c.getColumnIndex("localProperties"));
							ticket.setLocalJsonProperties(URLDecoder.decode(encoded == null ? "" : encoded, "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);
							success = false;
						} catch (JsonParseException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						} catch (JsonMappingException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						} catch (IOException e) {
							e.printStackTrace();
							if (mTicketInterface.enableBugSense)
								BugSenseHandler.log("getStoredTicket()", e);								
							success = false;
						}
						
			        	// Hack parse multiride tickets
		        		if (!ticket.hackParseMultirideTicketParameters()) {
		        			// Reached only when hackParseMultirideTicketParameters returns false;
		        			// a false from this fallback too is only logged and does not change
		        			// success.
		        			if (!ticket.hackParseAndSetTicketParametersBasedOnOtherInfo()) {
		        				Log.d(this.getClass().getSimpleName(), "Error - problem resolving the multiple ticket parameter string");
		        			}
		        		}
		        		
		        		// Set the other details of the ticket into the system
		        		String temp = ticket.getProperties().get("startzone");
		        		// The start zone is copied from the parsed properties without any check,
		        		// so an absent value is passed on as it is.
		        		ticket.setFromZone(temp);
		        		
		        		temp = ticket.getProperties().get("zones");			   		        	
		        		try {
		        			// A missing "zones" property makes parseInt(null) throw
		        			// NumberFormatException as well, so both missing and non-numeric
		        			// values store 0 under TICKET_KEY_NUMZONES.
		        			ticket.setValueOfKey(Ticket.TICKET_KEY_NUMZONES, Integer.parseInt(temp));
		        		} catch (NumberFormatException e) {
		        			ticket.setValueOfKey(Ticket.TICKET_KEY_NUMZONES, 0);         		
		        		}
		        		
		        		// Set the product id
		        		String productId = ticket.getProperties().get("product.id");
		        		// ID stays 0 when product.id is missing or not a whole number, since
		        		// parseInt then throws and the empty catch keeps 0; e.g. "12" gives 12,
		        		// while "abc" or null give 0.
		        		int ID = 0;
		        		try {
		        			ID = Integer.parseInt(productId);
		        		} catch (NumberFormatException e) {
		        		}
		        		// setProductId runs only for a non-empty id that parses to a non-zero
		        		// value, so "0", "" and "abc" all leave the ticket's product id as it was.
		        		if (productId==null || productId.equalsIgnoreCase("") || ID==0) 
		        		{}
		        		else {
		        			ticket.setProductId(ID);
		        		}							
					}
					c.close();
				}
				else {
					success = false;
				}					
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredTicket()", se);				

				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return success;
		}
	}

	/**
	 * Deletes the ticket row with this serial; a serial with no row still returns true.
	 */
	public boolean deleteTicket(String serial)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("DELETE FROM tickets WHERE serial=?", new Object[] { String.valueOf(serial) });
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("deleteTicket()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}

	
	/**
	 * Copies the stored catalog JSON into vJson, decoded. The buffer is cleared only when a row
	 * exists, so with an empty table vJson keeps its old contents and the result is still true.
	 */
	public boolean getStoredProductJSON(StringBuffer vJson)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT * FROM productCatalog", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						if (vJson.length() > 0) {
							vJson.delete(0, vJson.length());
						}
						// Reads only the first row; saveProductJSON keeps the table at one row.
						vJson.append(URLDecoder.decode(c.getString(c.getColumnIndex("productjson")), "utf-8"));
					}
					c.close();
				}
				else {
					return false;
				}					
			}
			catch (UnsupportedEncodingException se) {
				Log.d(this.getClass().getSimpleName(), "UnsupportedEncodingException ", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredProductJSON()", se);				
				return false;
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredProductJSON()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Replaces the stored catalog with json, URL-encoded so quotes in it cannot end the SQL
	 * literal.
	 */
	public boolean saveProductJSON(String json)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);

				// We only keep one (1) product catalog at the time
				database.execSQL("DELETE FROM productCatalog");
				// id is an INTEGER PRIMARY KEY left out of the insert, so SQLite assigns it, and
				// since the table was just emptied OR REPLACE finds no conflict. If this insert
				// fails, the delete above has already run, leaving no catalog, and the method
				// returns false.
				database.execSQL("INSERT OR REPLACE INTO productCatalog " + 
						"(productjson) values " + 
						"('" + 
							URLEncoder.encode(json, "utf-8") + 
						"');");
			}
			catch (UnsupportedEncodingException se) {
				Log.d(this.getClass().getSimpleName(), "UnsupportedEncodingException", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveProductJSON()", se);				
				return false;
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveProductJSON()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Looks up the method by payment.getId() and copies its ordering into payment, plus its
	 * decoded name when fullObject is true. success starts false and becomes true only when a row
	 * is found, so an unknown id returns false with payment unchanged.
	 */
	public boolean getPaymentMethodOrdering(mTicketPayment payment, boolean fullObject)
	{
		boolean success = false;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT ordering, name FROM paymentMethods WHERE paymentId=" + payment.getId(), null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						payment.setOrdering(c.getInt(c.getColumnIndex("ordering")));
						if (fullObject) {
							payment.setName(URLDecoder.decode(c.getString(c.getColumnIndex("name")), "utf-8"));
						}
						success = true;
					}
					c.close();
				}
				else {
					success = false;
				}					
			}
			catch (SQLiteException se) {
				Log.d(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getPaymentMethodOrdering()", se);				
				return false;
			} catch (UnsupportedEncodingException e) {				
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getPaymentMethodOrdering()", e);
				e.printStackTrace();
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return success;
		}
	}

	/**
	 * Writes or replaces the row keyed by payment.getId(); name and info are URL-encoded, which is
	 * why getPaymentMethodOrdering decodes the name and getNumberOfLocallyStoredCardsWithName
	 * encodes its argument.
	 */
	public boolean addPaymentMethod(mTicketPayment payment)
	{	
		synchronized(this) {			
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("INSERT OR REPLACE INTO paymentMethods " + 
						"(paymentId,ordering,name,info,type) " +
						"values " + 
						"(" + 
							payment.getId() + "," + 
							payment.getOrdering() + "," + 
						"'" + URLEncoder.encode(payment.getName(), "utf-8") + "','" +
						URLEncoder.encode(payment.getInfo(), "utf-8") + "'," + 
						payment.getType() + 
						");");
			}
			catch (SQLiteException se) {
				// SQLiteException is a subclass of android.database.SQLException, so it has to be
				// caught first; both handlers log and return false the same way.
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", se);				
				return false;
			} catch (SQLException e) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", e);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", e);								
				return false;				 
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", e);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", e);								
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;		
		}
		
	}

	/**
	 * Changes ordering and name of the row with paymentId, encoding the new name as
	 * addPaymentMethod does. An id with no row changes nothing and still returns true.
	 */
	public boolean updatePaymentMethod(int paymentId, int newOrdering, String newName)
	{	
		synchronized(this) {			
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("UPDATE paymentMethods " + 
						"SET ordering=" + newOrdering + ", " +
						"name='" + URLEncoder.encode(newName, "utf-8") + "' " +
						"WHERE paymentId=" + paymentId);
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", se);				
				return false;
			} catch (SQLException e) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", e);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", e);								
				return false;				 
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", e);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("addPaymentMethod()", e);								
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;		
		}
		
	}
	
	
	/**
	 * Works like getStoredProductJSON on the voucher table: an empty table leaves vJson untouched
	 * and returns true, while a row without a vouchersjson column clears vJson and returns false.
	 */
	public boolean getStoredVoucherJSON(StringBuffer vJson)
	{
		boolean success = true;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT * FROM vouchers", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						if (vJson.length() > 0) {
							vJson.delete(0, vJson.length());
						}
						// getColumnIndex returns -1 for a column the cursor lacks, which getString
						// could not read, so that case is reported as false instead.
						if (c.getColumnIndex("vouchersjson")!=-1) {
							vJson.append(URLDecoder.decode(c.getString(c.getColumnIndex("vouchersjson")), "utf-8")); }
						else { 
							success = false; 
						}
					}
					c.close();
				}
				else {
					return false;
				}					
			}
			catch (UnsupportedEncodingException se) {
				Log.e(this.getClass().getSimpleName(), "UnsupportedEncodingException ", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredVoucherJSON()", se);				
				return false;
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getStoredVoucherJSON()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return success;
		}
	}
	
	/**
	 * Keeps a single voucher row the same way saveProductJSON keeps a single catalog: delete
	 * everything, then insert the encoded json.
	 */
	public boolean saveVoucherJSON(String json)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);

				database.execSQL("DELETE FROM vouchers");
				database.execSQL("INSERT OR REPLACE INTO vouchers " + 
						"(vouchersjson) values " + 
						"('" + 
							URLEncoder.encode(json, "utf-8") + 
						"');");
			}
			catch (UnsupportedEncodingException se) {
				Log.e(this.getClass().getSimpleName(), "UnsupportedEncodingException", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveVoucherJSON()", se);				
				return false;
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);	
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("saveVoucherJSON()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Empties the payment method table, after which getNumberOfLocallyStoredCards returns 0.
	 */
	public boolean deleteLocallyStoredPaymentMethods() 
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("DELETE FROM paymentMethods");
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("deleteLocallyStoredPaymentMethods()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Deletes the row with this id; an id with no row still returns true.
	 */
	public boolean deleteLocallyStoredPaymentMethodWithId(int paymentId)
	{
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				database.execSQL("DELETE FROM paymentMethods WHERE paymentId="+paymentId);
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("deleteLocallyStoredPaymentMethodWithId()", se);				
				return false;
			}
			finally {
				if (database != null)
					database.close();
			}
			return true;
		}
	}
	
	/**
	 * Counts every payment method row by stepping the cursor, whatever its type; e.g. three stored
	 * methods give 3. A caught failure returns the count reached so far, which is 0 when the query
	 * itself fails, so 0 does not tell an empty table from a failed query.
	 */
	public int getNumberOfLocallyStoredCards() 
	{
		int numberOfCards = 0;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT * FROM paymentMethods", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						do {
							numberOfCards++;
						} while (c.moveToNext());
					}
					c.close();
				}
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getNumberOfLocallyStoredCards()", se);				
				return numberOfCards;
			}
			finally {
				if (database != null)
					database.close();
			}
			return numberOfCards;
		}
	}

	/**
	 * Counts payment methods whose stored name equals name, returning the count reached so far on
	 * a caught failure.
	 */
	public int getNumberOfLocallyStoredCardsWithName(String name) 
	{
		int numberOfCards = 0;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// The name is URL-encoded before comparing because addPaymentMethod stores it
				// encoded; e.g. "My Card" is looked up as My+Card.
				Cursor c = database.rawQuery("SELECT * FROM paymentMethods WHERE name = '" + URLEncoder.encode(name, "utf-8") + "'", null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						do {
							numberOfCards++;
						} while (c.moveToNext());
					}
					c.close();
				}
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getNumberOfLocallyStoredCardsWithName()", se);				
				return numberOfCards;
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database", e);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getNumberOfLocallyStoredCardsWithName()", e);
				e.printStackTrace();
				return numberOfCards;
			}
			finally {
				if (database != null)
					database.close();
			}
			return numberOfCards;
		}
	}
	
	/**
	 * Builds the description markup, stores it with its update time under productId and returns
	 * it, or returns an empty string when SQLite fails. updated has to be in seconds, since
	 * getProductDescrption compares it with the current milliseconds divided by 1000.
	 */
	public String storeProductDescription(int productId, String title, String desc, long updated, String defaultText) 
	{
		// An empty or null desc is replaced by defaultText, and every literal two-character /n
		// (slash then n, not a newline) becomes <br>; e.g. "Zone A/nZone B" gives Zone A<br>Zone B
		// inside the Paragraph. title goes into the markup as given.
		final String description = "<body>" +
				"<LargeHeader>" + title + "</LargeHeader>" +
				"<Paragraph>" + ((desc == null || "".equals(desc)) ? defaultText : desc).replaceAll("/n", "<br>") + "</Paragraph></body>";		
		synchronized(this) {
			try {
				database = androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY,null);
				// sqlEscapeString wraps the description in single quotes and doubles any quote
				// inside it, while title is bound as an argument; id and updated go into the SQL
				// text. INSERT OR REPLACE on id keeps one description per product.
				database.execSQL("INSERT OR REPLACE INTO productCatalogDescription "
						+ "(id, description, updated, title) values " + "("
						+ productId + "," 
						+ DatabaseUtils.sqlEscapeString(description) + ","
						+ updated + ","
						+ "?);",
						new Object[] { String.valueOf(title) });
			} catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(),
						"Could not create or Open the database", se);
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("storeProductDescription()", se);
				return "";
			} finally {
				if (database != null)
					database.close();
			}
			return description;
		}
	}
	
	/**
	 * Returns the stored description for productId, or null when there is none, the query failed,
	 * or it was stored more than five hours ago.
	 */
	public String getProductDescrption(int productId) 
	{
		String result = null;
		// -1 marks that no row was read, which turns off the age check below.
		int updated = -1;
		synchronized(this) {
			try {
				database=androidContext.openOrCreateDatabase(DATABASENAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = database.rawQuery("SELECT * FROM productCatalogDescription where id = " + productId, null);
				if (c!=null) {
					if  (c.moveToFirst()) {	      
						// id is the primary key, so at most one row matches and the loop reads it
						// once.
						do {
							result = c.getString(c.getColumnIndex("description"));
							updated = c.getInt(c.getColumnIndex("updated"));
						} while (c.moveToNext());
					}
					c.close();
				}
			}
			catch (SQLiteException se) {
				Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
				if (mTicketInterface.enableBugSense)
					BugSenseHandler.log("getProductDescrption()", se);				
				result = null;
			}
			finally {
				if (database != null)
					database.close();
			}
		}
		// Runs after the lock is released, using only local values; diff is the age in seconds,
		// the current milliseconds divided by 1000 minus updated.
		long diff = (new Date().getTime() / 1000) - updated;
		// 5 * 60 * 60 is 18000 seconds, five hours; e.g. updated 1000 with the current time at
		// 20001 seconds gives diff 19001, so the stored description is dropped and null is
		// returned.
		if ((updated != -1) && (diff > (5 * 60 * 60))) 
		{
			result = null;
		}
		return result;
	}
}
