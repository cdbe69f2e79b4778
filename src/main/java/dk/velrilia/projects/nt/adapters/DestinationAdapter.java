package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.DestinationItem;

import java.util.ArrayList;

/**
 * Adapter for a list of RejseplanenLocation rows. The rows are drawn as one grouped block, so the
 * first and last rows get their own backgrounds.
 */
public class DestinationAdapter extends BaseAdapter {

	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<RejseplanenLocation> items;
	
	private Context context;

	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param _items
	 */
	public DestinationAdapter( Context context, ArrayList<RejseplanenLocation> _items )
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
		// A null list counts as empty, so the adapter can be created before data has arrived.
		return this.items == null ?
				0 :
				this.items.size();
	}

	
	/**
	 * Returns the backing list.
	 * 
	 * @return
	 */
	public ArrayList<RejseplanenLocation> getItems()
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
		DestinationItem tli;
		
		// Try recycling an existing cell
		if( convertView != null && convertView instanceof DestinationItem )
		{
			tli = (DestinationItem)convertView;

		// If this is the first time we've populated
		} else {
	
			tli = (DestinationItem)View.inflate( this.context, R.layout.destination_item, null );
		}
		
		// The SINGLE check must come first, because with one item position 0 is also the last.
		// With 3 items the backgrounds are TOP, MIDDLE, BOTTOM.
		if( this.getCount() == 1 ) {
			
			tli.setBackground( DestinationItem.BACKGROUND.SINGLE );

		} else if( position == 0 ) {
			
			tli.setBackground( DestinationItem.BACKGROUND.TOP );
		
		} else if( position == this.getCount()-1 ) {
		
			tli.setBackground( DestinationItem.BACKGROUND.BOTTOM );
			
		} else {
			
			tli.setBackground( DestinationItem.BACKGROUND.MIDDLE );
		}
		
		tli.setItem( this.items.get( position ) );
		
		return tli;
	}

	
	public void forceReload()
	{
		notifyDataSetChanged();
	}
}
