package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.OtherTicketsListItem;

import java.util.ArrayList;

/**
 * Adapter for mTicketProduct rows, drawn as one grouped block with separate first and last
 * backgrounds.
 */
public class OtherTicketsListAdapter extends BaseAdapter {

	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<mTicketProduct> items;
	
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param items
	 */
	public OtherTicketsListAdapter( Context context, ArrayList<mTicketProduct> items )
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
		// A null list counts as empty, so the adapter can exist before products are loaded.
		return this.items == null ?
				0 :
				this.items.size();
	}

	
	/**
	 * Returns the backing list.
	 * 
	 * @return
	 */
	public ArrayList<mTicketProduct> getItems()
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
	 * Builds or recycles the cell for the given position.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override 
	public View getView( int position, View convertView, ViewGroup parent )
	{
		OtherTicketsListItem tli;
		
		// Try recycling an existing cell
		if( convertView != null && convertView instanceof OtherTicketsListItem )
		{
			tli = (OtherTicketsListItem)convertView;

		// If this is the first time we've populated
		} else {
	
			tli = (OtherTicketsListItem)View.inflate( this.context, R.layout.other_ticket_list_item, null );
		}
		
		// SINGLE is tested before the first-row check, because one item is both first and last.
		// With 2 items the backgrounds are TOP and BOTTOM.
		if( this.getCount() == 1 ) {
			
			tli.setBackground( OtherTicketsListItem.BACKGROUND.SINGLE );

		} else if( position == 0 ) {
			
			tli.setBackground( OtherTicketsListItem.BACKGROUND.TOP );
		
		} else if( position == this.getCount()-1 ) {
		
			tli.setBackground( OtherTicketsListItem.BACKGROUND.BOTTOM );
			
		} else {
			
			tli.setBackground( OtherTicketsListItem.BACKGROUND.MIDDLE );
		}
		
		tli.setItem( this.items.get( position ) );
		
		return tli;
	}

	
	public void forceReload()
	{
		notifyDataSetChanged();
	}


	/**
	 * 
	 * @param list
	 */
	public void setItems( ArrayList<mTicketProduct> list )
	{
		// Only the reference is replaced. Later changes made to the passed list appear after the
		// next forceReload.
		this.items = list;
		
		this.forceReload();
	}
}
