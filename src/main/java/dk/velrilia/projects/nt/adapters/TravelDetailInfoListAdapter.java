/*
 * Feeds a ListView with one row per subtrip from a list that the adapter holds by reference and
 * does not copy. Each row view is either reused or inflated, given a background based on its place
 * in the list, and then bound to its subtrip. After changing the list, callers must call
 * forceReload so the view asks again for the count and the rows.
 */
package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.TravelDetailInfoListItem;

import java.util.ArrayList;

public class TravelDetailInfoListAdapter extends BaseAdapter{
	private ArrayList<RejseplanenSubtrip> items;
	private Context context;

	public TravelDetailInfoListAdapter(Context context, ArrayList<RejseplanenSubtrip> _items){
		this.items = _items;
		this.context = context; 
	}
	
	/**
	 * Returning false makes the ListView ask isEnabled about each row separately.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are drawn and getView is not reached.
		return items == null ? 0: items.size();
	}

	public ArrayList<RejseplanenSubtrip> getItems() {
		return items;
	}
	
	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return items != null && items.size() > 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return items != null && items.size() > 0 && position < items.size() ? true : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(getClass().getSimpleName(), "getView");
		TravelDetailInfoListItem tli = null;
		// A recycled view is reused only if it is this row class; otherwise the layout is
		// inflated, and the cast requires that layout's root to be that class.
		if(convertView != null && convertView instanceof TravelDetailInfoListItem)
			tli = (TravelDetailInfoListItem)convertView;
		else
			tli = (TravelDetailInfoListItem)View.inflate(context, R.layout.travel_detail_info_list_item, null);
			
		// The single-row case is checked first because a lone row is both first and last; with
		// three rows, positions 0, 1 and 2 get TOP, MIDDLE and BOTTOM.
		if(getCount() == 1)
			tli.setBackground(TravelDetailInfoListItem.BACKGROUND.SINGLE);
		else if(position == 0)
			tli.setBackground(TravelDetailInfoListItem.BACKGROUND.TOP);
		else if(position == getCount()-1)
			tli.setBackground(TravelDetailInfoListItem.BACKGROUND.BOTTOM);
		else 
			tli.setBackground(TravelDetailInfoListItem.BACKGROUND.MIDDLE);
		
		tli.setItem(items.get(position));
			
		return tli;
	}
	
	public void forceReload(){
		notifyDataSetChanged();
	}
}
