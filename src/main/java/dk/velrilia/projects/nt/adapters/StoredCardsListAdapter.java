package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.StoredCardsListItem;

import java.util.ArrayList;

/**
 * List of stored payment cards with an editing mode and a shared delete listener.
 */
public class StoredCardsListAdapter extends BaseAdapter {

	
	/**
	 * A list representing all the on-screen items.
	 */
	private ArrayList<mTicketPayment> items;
	
	private Context context;

	private View.OnClickListener onDelete;

	/**
	 * A change to this flag only appears when rows are rebound, for example after forceReload.
	 */
	public boolean editing = false;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param data
	 * @param onDelete
	 */
	public StoredCardsListAdapter( Context context, ArrayList<mTicketPayment> data, View.OnClickListener onDelete )
	{
		// Set the list
		this.items = data;
		
		// Set the context
		this.context = context;

		// Set delete listener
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
		StoredCardsListItem tli;
		
		// Try recycling an existing cell
		if( convertView != null && convertView instanceof StoredCardsListItem )
		{
			tli = (StoredCardsListItem)convertView;

		// If this is the first time we've populated
		} else {
	
			tli = (StoredCardsListItem)View.inflate( this.context, R.layout.stored_cards_list_item, null );
		}
		

		// The listener and editing state are set on every bind, because a recycled row keeps the
		// state of its previous row.
		tli.setOnDeleteListener(this.onDelete);
		tli.setEditing( this.editing );

		// With one item the row is SINGLE. Otherwise the first row is TOP, the last is BOTTOM and
		// the rest are MIDDLE.
		if( this.getCount() == 1 ) {

			tli.setBackground( StoredCardsListItem.BACKGROUND.SINGLE );

		} else if( position == 0 ) {

			tli.setBackground( StoredCardsListItem.BACKGROUND.TOP );

		} else if( position == this.getCount()-1 ) {

			tli.setBackground( StoredCardsListItem.BACKGROUND.BOTTOM );

		} else {

			tli.setBackground( StoredCardsListItem.BACKGROUND.MIDDLE );
		}

		tli.setItem( this.items.get( position ) );
		return tli;
	}

	
	public void forceReload()
	{
		this.notifyDataSetChanged();
	}

	
	/**
	 * 
	 * @param deleteFav
	 */
	public void deleteItem( mTicketPayment deleteFav )
	{
		// Removes the first card equal to deleteFav. The break is needed, because continuing the
		// for-each after a removal throws ConcurrentModificationException.
		for( mTicketPayment f : this.items ) {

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
		Log.d( this.getClass().getSimpleName(), "from: " + from + " to: " + to );

		// Callers pass one-based positions.
		to--;
		from--;

		// Sanity checks
		if( to < 0 || to > items.size()-1 || from < 0 || from > items.size()-1 )
			return;

		// Unlike FavoritesListAdapter, either index out of range makes the call a no-op and
		// nothing is clamped.
		mTicketPayment tmp = items.get( from );

		// Elements are shifted by chaining set(), which returns the replaced value. Moving index 2
		// to 0 in [A,B,C]: set(0,C) gives A, set(1,A) gives B, and set(2,B) leaves [C,A,B].
		if( from < to ) {

			for( int i = to; i>from; i-- )
				tmp = items.set( i, tmp );

			tmp = items.set( from, tmp );

		} else {

			for( int i = to; i<from; i++ )
				tmp = items.set( i, tmp );

			tmp = items.set( from, tmp );
		}

		notifyDataSetChanged();
	}

}
