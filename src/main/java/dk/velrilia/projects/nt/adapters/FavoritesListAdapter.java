package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.localappdb.Favorite;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.FavoritesListItem;

import java.util.ArrayList;

/**
 * Favorites list that has an editing mode. Every row is given the same delete listener.
 */
public class FavoritesListAdapter extends BaseAdapter {

	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<Favorite> items;
	
	private Context context;
	
	/**
	 * A change to this flag only appears when rows are rebound, for example after forceReload.
	 */
	public boolean editing = false;
	
	private View.OnClickListener onDelete;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param items
	 * @param onDelete
	 */
	public FavoritesListAdapter( Context context, ArrayList<Favorite> items, View.OnClickListener onDelete )
	{
		// Set the list
		this.items = items;
		
		// Set the context
		this.context = context;
		
		this.onDelete = onDelete;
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
	public ArrayList<Favorite> getItems()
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
		FavoritesListItem tli;
		
		// Try recycling an existing cell
		if( convertView != null && convertView instanceof FavoritesListItem )
		{
			tli = (FavoritesListItem)convertView;

		// If this is the first time we've populated
		} else {
	
			tli = (FavoritesListItem)View.inflate( this.context, R.layout.favorites_list_item, null );
		}
		
		// The listener and editing state are set on every bind, because a recycled row still
		// carries the state of the row it last showed.
		tli.setOnDeleteListener( this.onDelete );
		tli.setEditing( this.editing );

		// With one item the row is SINGLE. Otherwise the first row is TOP, the last is BOTTOM and
		// the rest are MIDDLE.
		if( this.getCount() == 1 ) {
			
			tli.setBackground( FavoritesListItem.BACKGROUND.SINGLE );

		} else if( position == 0 ) {
			
			tli.setBackground( FavoritesListItem.BACKGROUND.TOP );
		
		} else if( position == this.getCount()-1 ) {
		
			tli.setBackground( FavoritesListItem.BACKGROUND.BOTTOM );
			
		} else {
			
			tli.setBackground( FavoritesListItem.BACKGROUND.MIDDLE );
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
	 * @param deleteFav
	 */
	public void deleteItem( Favorite deleteFav )
	{
		// Removes the first favorite equal to deleteFav and refreshes the list. Nothing happens if
		// none match. The break is needed, because advancing the for-each after a removal throws
		// ConcurrentModificationException.
		for( Favorite f : this.items ) {

			if( f.equals( deleteFav ) ) {

				this.items.remove( deleteFav );
				this.forceReload();
				break;
			}
		}
	}
	
	/**
	 * Moves an item to a new position. Both positions are offset by one.
	 * 
	 * @param from
	 * @param to
	 */
	public void rearrangeItemInList( int from, int to )
	{
		Log.d( getClass().getSimpleName(), "from: " + from + " to: " + to );
	
		// Callers pass one-based positions, and these lines turn them into list indexes.
		to = to-1;
		from = from-1;
		
		// Sanity checks
		if( to < 0 )
			to = 0;
		
		// An out-of-range target is clamped to the list ends, while an out-of-range source makes
		// the call a no-op.
		if( to > this.items.size()-1 )
			to = this.items.size()-1;
		
		if( from < 0 || from > this.items.size()-1 ) {
			
			Log.d( getClass().getSimpleName(), "from < 0 || from > items.size()-1" );
			return;
		}

	    // The shift is done by chaining set(), which returns the value it replaced.
	    Favorite tmp = this.items.get( from );
	    
	    // Moving forward, index 1 to 3 in [A,B,C,D]: set(3,B) gives D, set(2,D) gives C, and
	    // set(1,C) leaves [A,C,D,B].
	    if( from < to ) {
	    	
		    for( int i = to; i>from; i-- )
		    	tmp = this.items.set( i, tmp );

		    tmp = this.items.set( from, tmp );
		    
	    } else {
	    	
		    // Moving backward, index 3 to 1 in [A,B,C,D]: set(1,D) gives B, set(2,B) gives C, and
		    // set(3,C) leaves [A,D,B,C].
		    for( int i = to; i<from; i++ )
		    	tmp = this.items.set( i, tmp );

		    tmp = this.items.set( from, tmp );
	    }
	    
		for( Favorite fav : this.items ) {
			
			Log.d( this.getClass().getSimpleName(), fav.toString() );
		}
		
		this.notifyDataSetChanged();
	}
	
}
