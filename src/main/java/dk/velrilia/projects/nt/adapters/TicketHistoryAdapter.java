package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.Ticket;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.TicketHistoryItem;

import java.util.ArrayList;

/**
 * Ticket history list, drawn as one grouped block whose rows alternate in color.
 */
public class TicketHistoryAdapter extends BaseAdapter {

	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<Ticket> items;
	
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param _items
	 */
	public TicketHistoryAdapter( Context context, ArrayList<Ticket> _items )
	{
		// Set the list
		this.items = _items;
		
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
		// A null list counts as empty, so the adapter can exist before history is loaded.
		return this.items == null ?
				0 :
				this.items.size();
	}

	
	/**
	 * Returns the backing list.
	 * 
	 * @return
	 */
	public ArrayList<Ticket> getItems()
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
		// Positions at or past the end return null instead of throwing.
		return this.items == null ||
			   this.items.size() <= 0 ||
			   position >= this.items.size() ?

			null :
			this.items.get( position );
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
	 * Only positions that hold an item are enabled.
	 * 
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled( int position )
	{
		return this.items == null ||
			   this.items.size() <= 0 ||
			   position >= this.items.size() ?

			false :
			true;
	}
	
	
	
	/**
	 * Builds or recycles the cell for the given position; odd rows use the blue backgrounds.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override 
	public View getView( int position, View convertView, ViewGroup parent )
	{
		TicketHistoryItem tli;
		
		// Try recycling an existing cell
		if( convertView != null && convertView instanceof TicketHistoryItem )
		{
			tli = (TicketHistoryItem)convertView;

		// If this is the first time we've populated
		} else {
	
			tli = (TicketHistoryItem)View.inflate( this.context, R.layout.ticket_history_item, null );
		}
		
		// SINGLE must be tested first, because one row is both first and last. Position 0 is
		// always TOP and never blue.
		if( this.getCount() == 1 ) {
			
			tli.setBackground( TicketHistoryItem.BACKGROUND.SINGLE );

		} else if( position == 0 ) {
			
			tli.setBackground( TicketHistoryItem.BACKGROUND.TOP );
		
		} else if( position == this.getCount()-1 ) {
		
			// Both the last row and the middle rows alternate by position parity. With 4 rows the
			// backgrounds are TOP, MIDDLE_BLUE, MIDDLE, BOTTOM_BLUE.
			if( position % 2 == 0 )
				tli.setBackground( TicketHistoryItem.BACKGROUND.BOTTOM );
	
			else
				tli.setBackground( TicketHistoryItem.BACKGROUND.BOTTOM_BLUE );

		} else {

			if( position % 2 == 0 )
				tli.setBackground( TicketHistoryItem.BACKGROUND.MIDDLE );

			else
				tli.setBackground( TicketHistoryItem.BACKGROUND.MIDDLE_BLUE );
		}
		
		tli.setItem( this.items.get( position ) );
		
		return tli;
	}

	
	public void forceReload()
	{
		notifyDataSetChanged();
	}
}
