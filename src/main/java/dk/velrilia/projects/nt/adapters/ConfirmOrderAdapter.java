/*
 * Feeds a list view of order-confirmation rows, each row a string map whose "type" entry picks one
 * of four cell layouts. getItemViewType maps that entry to a cell type, and getView inflates or
 * reuses the matching cell and fills it from the map. getView also keeps the payment cell it last
 * bound, so setSelectedPayment can relabel that cell in place; this only works after getView has
 * built a payment cell. No row can be selected.
 */
package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderNightItem;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderPaymentItem;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderPropertiesItem;
import dk.velrilia.projects.nt.ui.Localizer;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfirmOrderAdapter extends BaseAdapter {

	/**
	 * Values 0 to 3 match the count of 4 in getViewTypeCount, because the list view uses them as
	 * indexes into its recycle pools.
	 */
	private static final int ConfirmOrderPropertiesCell			= 0;
	private static final int ConfirmOrderPaymentCell			= 1;
	private static final int TableViewCell						= 2;
	private static final int ConfirmOrderNightCell				= 3;
	
	/**
	 * Holds the payment cell that getView bound most recently; setSelectedPayment writes to it
	 * directly.
	 */
	private ConfirmOrderPaymentItem	payItem;
	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<HashMap<String, String>> propertyList;
	private int numProperyCells = 0;
	
	private Context context;

	/**
	 * Turned into the payment cell's text by Localizer each time that cell is bound.
	 */
	private mTicketPayment selectedPayment;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param propertyList
	 * @param selectedPayment
	 */
	public ConfirmOrderAdapter( Context context, ArrayList<HashMap<String, String>> propertyList, mTicketPayment selectedPayment )
	{
		// Set the list
		this.propertyList = propertyList;
		this.selectedPayment = selectedPayment;
		
		// Set the context
		this.context = context;
		
		this.numProperyCells = 0;
		
		// The list must be non-null here, and getCount needs that too.
		Log.d( this.getClass().getSimpleName(), "propertyList: " + propertyList.toString() );
	}

	
	/**
	 * Overridden, since not every item is enabled.
	 * 
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override 
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	/**
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() 
	{
		return propertyList.size();
	}

	
	/**
	 * Returns the backing list.
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getItems()
	{
		return propertyList;
	}
	
	/**
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem( int position ) 
	{
		return propertyList.get( position );
	}
	
	/**
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId( int position ) 
	{
		// Ids are plain positions, so they change whenever rows shift.
		return position;
	}
	
	/**
	 * Maps the item's "type" value to one of the cell types.
	 * 
	 * @see android.widget.ListAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType( int position )
	{
		// Each row map must hold a "type" key. Matching ignores case, so "Payment" gives
		// ConfirmOrderPaymentCell, while any unknown value such as "space" falls through to
		// TableViewCell.
		String typeString = propertyList.get( position ).get( "type" );
		
		return typeString.equalsIgnoreCase( "uint" )
				? ConfirmOrderPropertiesCell
				: typeString.equalsIgnoreCase( "payment" )
				? ConfirmOrderPaymentCell
				: typeString.equalsIgnoreCase( "night" )
				? ConfirmOrderNightCell
				: TableViewCell;
	}
	
	/**
	 * None of the items in this adapter are selectable.
	 * 
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled( int position )
	{
		return false;
	}
	
	/**
	 * 
	 * @param payment
	 */
	public void setSelectedPayment( mTicketPayment payment )
	{
		this.selectedPayment = payment;
		
		// Updates only the cached cell rather than notifying the adapter, so the rest of the list
		// is not rebound; invalidate then asks for a redraw.
		payItem.setPaymentText( Localizer.createLocalizedPaymentMethod( context, this.selectedPayment ) );
		payItem.invalidate();
	}
	
	/**
	 * Returns the number of types of Views that will be created by getView().
	 * 
	 * @see android.widget.ListAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() 
	{
		// Must equal the number of distinct values getItemViewType can return, or the list's view
		// recycling breaks.
		return 4;
	}
	
	/**
	 * Builds or recycles the cell for the given position.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override 
	public View getView( int position, View convertView, ViewGroup parent )
	{
		RelativeLayout cell;
		
		HashMap<String, String> item = propertyList.get( position );
		int type = getItemViewType( position );
		
		// The list passes a convertView from the pool for the same view type, so the cast in each
		// branch matches the layout inflated there.
		switch( type )
		{
			
			case ConfirmOrderPropertiesCell:

				ConfirmOrderPropertiesItem propItem;
				
				if( convertView == null )
				{
					cell = propItem = (ConfirmOrderPropertiesItem)View.inflate( context, R.layout.confirm_order_properties_item, null );

				} else {

					cell = propItem = (ConfirmOrderPropertiesItem)convertView;
				}
				
				propItem.setProductText( item.get( "name" ) );
				// The amount shown is the map's "defaultValue" string.
				propItem.setAmountText( item.get( "defaultValue" ) );

				// Properties rows must hold an "img" key. A value other than these three leaves
				// whatever background a reused cell already had.
				if( item.get( "img" ).equalsIgnoreCase( "OrderOptionTableTop" ) ) {
					
					propItem.setBackground( ConfirmOrderPropertiesItem.BACKGROUND.TOP );
					
				} else if( item.get( "img" ).equalsIgnoreCase( "OrderOptionTableMid" ) ) {
					
					propItem.setBackground( ConfirmOrderPropertiesItem.BACKGROUND.MIDDLE );
					
				} else if( item.get( "img" ).equalsIgnoreCase( "OrderOptionTableLow" ) ) {
					
					propItem.setBackground( ConfirmOrderPropertiesItem.BACKGROUND.BOTTOM );
				}
				
				// Tagging the plus and minus buttons with their row lets a click handler reach the
				// cell from the button view it receives.
				cell.findViewById( R.id.plus ).setTag( cell );
				cell.findViewById( R.id.minus ).setTag( cell );
				
				propItem.setItem( item );
				
				break;


			case ConfirmOrderNightCell:
				
				ConfirmOrderNightItem nightItem;
				
				if( convertView == null )
				{
					cell = nightItem = (ConfirmOrderNightItem)View.inflate( context, R.layout.confirm_order_night_item, null );
					
				} else {
					
					cell = nightItem = (ConfirmOrderNightItem)convertView;
				}
				
				Log.d( this.getClass().getSimpleName(), "getView: " + position + " type: ConfirmOrderNightCell" );

				nightItem.setItem( item );
				
				break;


			case ConfirmOrderPaymentCell:
				
				ConfirmOrderPaymentItem payItem;
				
				if( convertView == null )
				{
					cell = payItem = (ConfirmOrderPaymentItem)View.inflate( context, R.layout.confirm_order_payment_item, null );
					
				} else {
					
					cell = payItem = (ConfirmOrderPaymentItem)convertView;
				}
				
				Log.d( this.getClass().getSimpleName(), "getView: " + position + " type: ConfirmOrderPaymentCell" );

				payItem.setPaymentText( Localizer.createLocalizedPaymentMethod( context, this.selectedPayment ) );
				payItem.setItem( item );
				
				// Overwritten on every payment-cell bind, so with several payment rows the last
				// one bound wins.
				this.payItem = payItem;
				
				break;
			
	
			// TableViewCell rows are blank spacers, and their map contents are never read.
			default:
	
				if( convertView == null )
				{
					cell = (RelativeLayout)View.inflate( context, R.layout.confirm_order_space_item, null );
					
				} else {
					
					cell = (RelativeLayout)convertView;
				}
				
				break;
		}
		
		return cell;
	}

	
	public void forceReload()
	{
		// Clears the counter, then notifies the list so that it rebinds every visible row, which
		// also refreshes payItem.
		this.numProperyCells = 0;
		
		notifyDataSetChanged();
	}
}
