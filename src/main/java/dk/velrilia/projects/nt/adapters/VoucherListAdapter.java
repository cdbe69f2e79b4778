/*
 * Lists vouchers in a ListView from a shared list, binding each row view to one voucher.
 * Backgrounds mark the first and last rows, and the inner and last rows alternate plain and blue
 * by position. Changes made to the list show up only after forceReload.
 */
package dk.velrilia.projects.nt.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.VoucherListItem;

import java.util.ArrayList;

public class VoucherListAdapter extends BaseAdapter{
	private ArrayList<mTicketVoucher> items;
	private Context context;

	public VoucherListAdapter(Context context, ArrayList<mTicketVoucher> _items){
		this.items = _items;
		this.context = context; 
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Forces per-row isEnabled checks.
		return false;
	}

	@Override
	public int getCount() {
		return items == null ? 0: items.size();
	}

	public ArrayList<mTicketVoucher> getItems() {
		return items;
	}
	
	@Override
	public Object getItem(int position) {
		// Null list or a position past the end yields null.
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
		VoucherListItem tli = null;
		// Only a VoucherListItem is recycled; any other view is replaced by a freshly inflated
		// voucher row.
		if(convertView != null && convertView instanceof VoucherListItem)
			tli = (VoucherListItem)convertView;
		else
			tli = (VoucherListItem)View.inflate(context, R.layout.voucher_list_item, null);
			
		// Odd positions take the blue variant, even ones the plain variant; with four rows,
		// positions 0 to 3 get TOP, MIDDLE_BLUE, MIDDLE and BOTTOM_BLUE. Row 0 is never blue
		// because TOP and SINGLE have no blue form.
		if(getCount() == 1)
			tli.setBackground(VoucherListItem.BACKGROUND.SINGLE);
		else if(position == 0)
			tli.setBackground(VoucherListItem.BACKGROUND.TOP);
		else if(position == getCount()-1)
			if(position % 2 == 0) 
				tli.setBackground(VoucherListItem.BACKGROUND.BOTTOM);
			else 
				tli.setBackground(VoucherListItem.BACKGROUND.BOTTOM_BLUE);
		else 
			if(position % 2 == 0) 
				tli.setBackground(VoucherListItem.BACKGROUND.MIDDLE);
			else
				tli.setBackground(VoucherListItem.BACKGROUND.MIDDLE_BLUE);
		
		tli.setItem(items.get(position));
			
		return tli;
	}
	
	public void forceReload(){
		// Makes the list redraw after the shared list was changed.
		notifyDataSetChanged();
	}
}
