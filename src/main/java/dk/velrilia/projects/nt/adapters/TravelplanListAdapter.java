/*
 * Shows trips in a ListView, one row per entry of a caller-supplied list that is shared rather
 * than copied. getView reuses or inflates a row, picks its background from the row's position, and
 * binds the trip to it. A list changed from outside stays out of sync with the screen until
 * forceReload is called.
 */
package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.TravelplanListItem;

import java.util.ArrayList;

public class TravelplanListAdapter extends BaseAdapter{
	private ArrayList<RejseplanenTrip> items;
	private Context context;

	public TravelplanListAdapter(Context context, ArrayList<RejseplanenTrip> _items){
		this.items = _items;
		this.context = context; 
	}
	
	/**
	 * False here means every row's clickability comes from isEnabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// With no list the adapter reports zero rows.
		return items == null ? 0: items.size();
	}

	public ArrayList<RejseplanenTrip> getItems() {
		return items;
	}
	
	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null rather than an exception.
		return items != null && items.size() > 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// A row is enabled exactly when its position lies inside the current list.
		return items != null && items.size() > 0 && position < items.size() ? true : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(getClass().getSimpleName(), "getView");
		TravelplanListItem tli = null;
		// Views left over from another row type are not reused; a fresh row is inflated, and the
		// cast relies on the layout's root being this class.
		if(convertView != null && convertView instanceof TravelplanListItem)
			tli = (TravelplanListItem)convertView;
		else
			tli = (TravelplanListItem)View.inflate(context, R.layout.travel_plan_list_item, null);
			
		// A list of one gets SINGLE before the first/last tests run, since position 0 would also
		// match TOP; in a four-row list, rows 1 and 2 both get MIDDLE.
		if(getCount() == 1)
			tli.setBackground(TravelplanListItem.BACKGROUND.SINGLE);
		else if(position == 0)
			tli.setBackground(TravelplanListItem.BACKGROUND.TOP);
		else if(position == getCount()-1)
			tli.setBackground(TravelplanListItem.BACKGROUND.BOTTOM);
		else 
			tli.setBackground(TravelplanListItem.BACKGROUND.MIDDLE);
		
		tli.setItem(items.get(position));
			
		return tli;
	}
	
	/**
	 * notifyDataSetChanged makes the ListView re-query getCount and getView, which picks up edits
	 * made through getItems.
	 */
	public void forceReload(){
		notifyDataSetChanged();
	}
}
