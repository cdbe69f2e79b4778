/*
 * Shows the payment choices handed over through the application's transferObj as a list, and
 * returns the chosen one the same way. onCreate takes the list and clears the shared slot, copies
 * it with an extra "space" entry before the last item, and adds spacer header and footer views.
 * onListItemClick puts the picked mTicketPayment back into transferObj, sets result 1 and
 * finishes, so the caller reads the choice from the application rather than from an Intent.
 */
package dk.velrilia.projects.nt.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.PaymentSelectorAdapter;
import dk.velrilia.projects.nt.ui.HeaderController;

import java.util.ArrayList;

public class PaymentSelectorActivity extends BaseListActivity
{
	private PaymentSelectorAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.payment_selector);
 
        HeaderController headerCon = (HeaderController)findViewById(R.id.payment_selector_header);
        headerCon.setTitle(getString(R.string.payment));
        
        /* get arraylist and set it to null again */
        ArrayList<mTicketPayment> list = (ArrayList<mTicketPayment>)((MobilbilletterApplication)getApplication()).transferObj;
        ((MobilbilletterApplication)getApplication()).transferObj = null;
        // Recreated (turned, or restored), the list is gone: back to the order, which passes it again.
        if(list == null)
        {
        	finish();
        	return;
        }
        
        // The adapter shows this copy; the list taken from transferObj is only read.
        ArrayList<mTicketPayment> newList = new ArrayList<mTicketPayment>();
        int index = 0;
        /* copy array and add a space view before the last item */
        for(mTicketPayment paym : list)
        {
        	newList.add(paym);
        	index++;
        	/* add a space cell before the last item */
        	
        	if(list.size() >= 2 && (list.size()-1 == index))
        	{
        		// Reached once, right after the second-to-last item is added. For [A, B, C], index
        		// is 2 after B, which equals size-1, so the result is [A, B, space, C]. A one-item
        		// list gets no space entry.
        		mTicketPayment pay = new mTicketPayment();
        		pay.setName("space");
        		newList.add(pay);
        	}
        }

        ListView lv = getListView();
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
        // The false flag makes the spacer unselectable, but it still occupies a list position
        // ahead of the adapter's items.
        lv.addHeaderView(header, null, false);
        
        ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
        lv.addFooterView(footer, null, false);
    	
        adapter = new PaymentSelectorAdapter(this, newList);
    	setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);

    	// position is shifted by one because of the header view
    	mTicketPayment payment = (mTicketPayment)adapter.getItem(position-1);
    	if(payment != null)
    	{
    		Log.d(getClass().getSimpleName(), "payment: " + payment.getName());
    		
    		((MobilbilletterApplication)getApplication()).transferObj = payment;
    		
    		// Result code 1 only signals that a choice was made; the chosen payment travels in
    		// transferObj, set just above.
    		setResult(1);
    		finish();
    	}
    }
}
