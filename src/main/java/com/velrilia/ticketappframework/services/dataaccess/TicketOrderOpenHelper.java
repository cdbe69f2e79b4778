/*
 * Keeps a local SQLite table of ticket orders through SQLiteOpenHelper, which creates it on first
 * use. Callers insert an order, change its state by row id, check for a recent matching order, and
 * purge finished ones. Each public method opens the database, wraps its work in a transaction, and
 * marks it successful only after the work ran without an SQLException. On failure it logs the
 * error and returns its default: null, false or nothing.
 */
package com.velrilia.ticketappframework.services.dataaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrilia.ticketappframework.services.model.TicketOrder;
import com.velrilia.ticketappframework.services.model.TicketOrderState;

public class TicketOrderOpenHelper extends SQLiteOpenHelper {

	/**
	 * The column names here must match the constants below, since every query builds its clauses
	 * from those constants rather than from this text.
	 */
	private static final String ORDERS_TABLE_CREATE = 
    	"CREATE TABLE orders (id integer primary key autoincrement, product_id INTEGER, state TEXT, timestamp LONG, startzone TEXT, zones INTEGER);";
	
    private static final String ORDERS_TABLE_NAME 	= "orders";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which as written leaves the
     * existing table unchanged.
     */
    private static final int 	DATABASE_VERSION 	= 1;
    private static final String DATABASE_NAME 		= "ticketOrders";
    private static final String STATE 				= "state";
    private static final String PRODUCT_ID 			= "product_id";
    private static final String _ID 				= "id";
    private static final String TIMESTAMP 			= "timestamp";
    private static final String STARTZONE 			= "startzone";
    private static final String ZONECOUNT 			= "zones";
	
	public TicketOrderOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ORDERS_TABLE_CREATE);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	
	/**
	 * Returns the new row id, or null when saveOrder threw an SQLException; in that case
	 * setTransactionSuccessful is skipped and endTransaction rolls the insert back.
	 */
	public Long insertOrder(TicketOrder order) {
        Long orderId = null;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            orderId =  saveOrder(order, db);
            db.setTransactionSuccessful();
        } 
        catch (SQLException sqle) {
        	Log.e(getClass().getSimpleName(), "insertOrder failed", sqle);
		} 
        finally {
            db.endTransaction();
        }
        return orderId;
    }

	/**
	 * Writes every column except id, which SQLite autoincrements; the state is stored as its enum
	 * constant name. insertOrThrow raises SQLException on failure instead of returning -1, which
	 * lets insertOrder's catch see it.
	 */
	private Long saveOrder(TicketOrder order, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID, 	order.getProductId());
		values.put(STATE, 		order.getState().name());
		values.put(TIMESTAMP, 	order.getTimestamp());
		values.put(STARTZONE, 	order.getStartZone());
		values.put(ZONECOUNT, 	order.getZoneCount());
        return db.insertOrThrow(ORDERS_TABLE_NAME, null, values);
	}

	
	/*
	 * Returns true if a completed order with the same productId and zoneCount
	 * exists within the buy interval before the order's timestamp.
	 */
	public boolean isOtherOrderPresent(TicketOrder order) {
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// For an order stamped 1,000,000 ms the window is 680,000 to 1,000,000; BETWEEN includes
		// both ends.
		long minTimeBetweenBuy = order.getTimestamp() - 320000L; // 5 minutes + 20 sec
		
		try {
            db.beginTransaction();
            // The lower bound is written into the SQL text, while product id, upper bound, zone
            // count and the DONE state are bound as string arguments. Only the row count of the
            // result is used.
            Cursor result = db.query(ORDERS_TABLE_NAME, 
                                       null, 
                                       PRODUCT_ID + " = ? AND (" + TIMESTAMP + " BETWEEN " + minTimeBetweenBuy + " AND ?) AND " + ZONECOUNT + " = ? AND " + STATE + " = ?", 
                                       new String[]{order.getProductId() + "", order.getTimestamp() + "", order.getZoneCount() + "", TicketOrderState.DONE.name()}, 
                                       null, null, _ID);
            count = result.getCount();
            result.close();
            db.setTransactionSuccessful();
        } 
        catch (SQLException sqle) {
        	Log.e(getClass().getSimpleName(), "updateOrder failed", sqle);
		} 
        finally {
            db.endTransaction();
        }
        
        return count > 0;
	}
	
	/**
	 * Only the state column is rewritten, on the row whose id matches the order; if no row
	 * matches, nothing changes and no error is raised.
	 */
	public void updateOrder(TicketOrder order) {
		SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues args = new ContentValues();
            args.put(STATE, order.getState().name());
            db.update(ORDERS_TABLE_NAME, args, _ID + "=" + order.getId(), null);
            db.setTransactionSuccessful();
        } 
        catch (SQLException sqle) {
        	Log.e(getClass().getSimpleName(), "updateOrder failed", sqle);
		} 
        finally {
            db.endTransaction();
        }
	}

	/**
	 * Of the order, only its zone count feeds the filter; every DONE row with that zone count is
	 * removed, whatever its product or timestamp.
	 */
	public void deleteOldOrders(TicketOrder order) {
		SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues args = new ContentValues();
            args.put(STATE, order.getState().name());
            db.delete(ORDERS_TABLE_NAME,  STATE + " = ? AND " + ZONECOUNT + " = ?", new String[]{TicketOrderState.DONE.name(), order.getZoneCount() + ""});
            db.setTransactionSuccessful();
        } 
        catch (SQLException sqle) {
        	Log.e(getClass().getSimpleName(), "deleteOrder failed", sqle);
		} 
        finally {
            db.endTransaction();
        }
	}
}
