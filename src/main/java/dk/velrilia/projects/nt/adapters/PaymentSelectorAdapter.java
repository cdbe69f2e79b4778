package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.PaymentSelectorItem;
import dk.velrilia.projects.nt.utils.Tools;

import java.util.ArrayList;

/**
 * Payment options list. Entries named "space" (any case) are spacer rows that split the options
 * into visual groups.
 */
public class PaymentSelectorAdapter extends BaseAdapter {

	private static final int PaymentOptionsSpaceCell			= 0;
	private static final int PaymentOptionsCell					= 1;
	
	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<mTicketPayment> items;
	
	private Context context;

	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param items
	 */
	public PaymentSelectorAdapter( Context context, ArrayList<mTicketPayment> items )
	{
		// Set the list
		this.items = items;
		
		// Set the context
		this.context = context;
	}

	
	/**
	 * Overridden, since not every position is enabled.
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
		return this.items == null ?
				0 :
				this.items.size();
	}

	
	/**
	 * Returns the backing list.
	 * 
	 * @return
	 */
	public ArrayList<mTicketPayment> getItems()
	{
		return this.items;
	}
	
	/**
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem( int position ) 
	{
		// Spacer entries return null, so a caller never gets a spacer as a selected payment.
		return this.items == null ||
			   this.items.size() <= 0 ||
			   position >= this.items.size() ?

			null : // If any of the above are true, return null
				this.items.get(position).getName().equalsIgnoreCase("space") ?
				null : // Also, if it's the space cell, return null
				this.items.get( position ); // Otherwise return the item at the given position
	}
	
	
	/**
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId( int position ) 
	{
		return position;
	}

	
	/**
	 * Only positions that hold an item other than a space cell are enabled.
	 * 
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled( int position )
	{
		// Spacer rows are disabled, so they cannot be selected.
		return this.items == null ||
			   this.items.size() <= 0 ||
			   position >= this.items.size() ?

			false :
			this.items.get(position).getName().equalsIgnoreCase("space") ?
			false : // If they're the space cell, disable the cells
			true; // else, keep the cell active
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
		PaymentSelectorItem item;
		int type = this.getItemViewType( position );
		
		if( type == PaymentOptionsSpaceCell ) {
			
			Log.d( this.getClass().getSimpleName(), "type == PaymentOptionsSpaceCell" );
			
			// Spacer rows are always inflated fresh and ignore convertView.
			cell = (RelativeLayout)View.inflate( this.context, R.layout.confirm_order_space_item, null );
			
		} else {
			
			mTicketPayment nextItem;
			mTicketPayment currentItem = this.items.get( position );

			// On the last row nextItem is null, so the checks below either test it for null or
			// test the position first.
			if( position == this.getCount()-1 )
				nextItem = null;
			
			else
				nextItem = this.items.get( position + 1 );
			
			
			// Try recycling an existing cell
			if( convertView != null && convertView instanceof PaymentSelectorItem ) {

				cell = item = (PaymentSelectorItem)convertView;
				// The cell may have been the container row, whose top padding is set below.
				item.setPadding( item.getPaddingLeft(), 0, item.getPaddingRight(), item.getPaddingBottom() );

			// If this is the first time we've populated
			} else {

				cell = item = (PaymentSelectorItem)View.inflate( this.context, R.layout.payment_selector_item, null );
			}

			// A row right after a spacer starts a new group, as the first row does.
			boolean groupStart = position == 0 || this.items.get( position - 1 ).getName().equalsIgnoreCase("space");

			// && binds tighter than ||. A row gets SINGLE if the list has one entry, if there are
			// exactly three entries and the next one is a spacer, if it starts a group that ends
			// with it, or if it is the "new creditcard container". For example, in
			// [card, space, card] both cards are SINGLE.
			if( this.getCount() == 1 ||
				 this.getCount() == 3 && nextItem != null && nextItem.getName().equalsIgnoreCase("space") ||
				 groupStart && ( nextItem == null || nextItem.getName().equalsIgnoreCase("space") ) ||
				 currentItem.getName().equalsIgnoreCase("new creditcard container") ) {

				 item.setBackground( PaymentSelectorItem.BACKGROUND.SINGLE );
				 
				 if( currentItem.getName().equalsIgnoreCase("new creditcard container") ) {
					 // The container row gets a 3dp top padding, converted to pixels for this
					 // screen.
					 item.setPadding( item.getPaddingLeft(), Math.round( Tools.dipToPx( this.context, 3.0F ) ), item.getPaddingRight(), item.getPaddingBottom() );
				 }

			} else if( groupStart ) {

				item.setBackground( PaymentSelectorItem.BACKGROUND.TOP );

			} else if( position == this.getCount()-1 || nextItem.getName().equalsIgnoreCase("space") ) {

				item.setBackground( PaymentSelectorItem.BACKGROUND.BOTTOM );

			} else {

				item.setBackground( PaymentSelectorItem.BACKGROUND.MIDDLE );
			}

			item.setItem( currentItem );
		}
		
		return cell;
	}
	
	
	/**
	 * Space items get their own view type.
	 * 
	 * @see android.widget.ListAdapter#getItemViewType(int)
	 */
	@Override 
	public int getItemViewType( int position )
	{
		// Every entry needs a non-null name, because it is read here for every position.
		mTicketPayment item = this.items.get( position );
		
		return item.getName().equalsIgnoreCase("space") ?
			PaymentOptionsSpaceCell :
			PaymentOptionsCell;
	}
	
	
	public void forceReload()
	{
		notifyDataSetChanged();
	}


	/**
	 * 
	 * @param list
	 */
	public void setItems( ArrayList<mTicketPayment> list )
	{
		this.items = list;
		
		this.forceReload();
	}
}
