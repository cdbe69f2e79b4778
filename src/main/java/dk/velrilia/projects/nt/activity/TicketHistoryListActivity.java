/*
 * Shows the user's ticket history in a list and reloads it each time the window gains focus.
 * onWindowFocusChanged starts a worker thread that asks the application's shared mTicket service
 * for tickets back to a cut-off time, passing onTicketsResponse as the handler that receives the
 * result as a Message. That handler hides the spinner, labels each ticket and installs a new
 * TicketHistoryAdapter. The launchedError flag is shared by the handler, onPause and the focus
 * callback so that closing an error alert does not start another fetch. Tapping a ticket row
 * stores that ticket in the application's buyTicketContext and opens ShowTicketActivity.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketTicketsResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.TicketHistoryItem;
import dk.velrilia.projects.nt.adapters.TicketHistoryAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;

import java.util.Date;

/**
 * {@link TicketHistoryListActivity} is the {@link View} where the ticket history is displayed.
 */
public class TicketHistoryListActivity extends BaseListActivity{
        
	private View activityWheel;
	private TextView noItemsText;
	private TicketHistoryAdapter adapter;
	private Thread workerThread;
	private TabController naviTabBar;
	private mTicketInterface mTicket;
	/**
	 * Set when an error alert is shown. The alert takes window focus, so when focus comes back
	 * this flag makes onWindowFocusChanged skip one reload instead of sending another request that
	 * could fail and alert again.
	 */
	private boolean launchedError = false;
	/**
	 * Created as a field during construction, so it is bound to the main thread and may touch
	 * views; m.obj must be an mTicketTicketsResponse.
	 */
	Handler onTicketsResponse = new Handler(){
		public void handleMessage(Message m){
			activityWheel.setVisibility(View.GONE);
			mTicketTicketsResponse response = (mTicketTicketsResponse) m.obj;
			// The response is processed here only when ErrorHandler.handleMTicketResponse returns
			// false; otherwise nothing is done beyond hiding the spinner.
			if (!ErrorHandler.handleMTicketResponse(response, TicketHistoryListActivity.this, ErrorHandler.HANDLE_ALL)) {
				if (response.getReturnCode() != mTicketInterface.STATUS_OK) {
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), TicketHistoryListActivity.this);
					launchedError = true;
				}
				else {
					// An empty result shows the no-items text and hides the list, and no new
					// adapter is set.
					if(response.getTickets().size() <= 0){
						noItemsText.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.INVISIBLE);
					}else{
						noItemsText.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						Log.d(getClass().getSimpleName(), "response.getTickets() size: " + response.getTickets().size());
						// Label each ticket by its product, as a combination ticket, or as a plain ticket
						for (Ticket ticket : response.getTickets()) {
							Log.w("TicketHistoryListActivity", "ticket.Tostring()" + ticket.toString());
							// A ticket with a product id is labelled by its catalogue product
							// name: "12" looks up product 12, while "abc" throws
							// NumberFormatException and falls back to the plain ticket label, as
							// does any exception from the lookup.
							String ticketsTypeId = ticket.getProperties().get(NTConstants.PRODUCT_ID_KEY);
							
							if (ticketsTypeId != null) {
								try {
									int productId = Integer.parseInt(ticketsTypeId);
									if (response.getReturnCode() == 1022)
										ticket.setLabel(getString(R.string.ticket_ticket));
									else {
										ticket.setLabel(mTicket.getProductNameFromCatalog(productId));
									}
								} catch (Exception e) {
									ticket.setLabel(getString(R.string.ticket_ticket));
								}
							} else {
								// Without a product id, a multiple-ticket parameter other than the
								// all-zero counts (compared ignoring case) marks a combination
								// ticket; a missing parameter or all zeros gets the plural tickets
								// label.
								String kombiParameter = ticket.getProperties().get("multiple.ticket.parameter");
								if (kombiParameter != null && !kombiParameter.equalsIgnoreCase("&adults=0&children=0&bicycles=0")) {
									ticket.setLabel(getString(R.string.ticket_kombi_ticket));
								} else {
									ticket.setLabel(getString(R.string.ticket_tickets));
								}
							}

						}
					
						// Each successful response builds a new adapter that replaces the previous
						// list contents.
						adapter = new TicketHistoryAdapter(TicketHistoryListActivity.this, response.getTickets());
						setListAdapter(adapter);
					}
				}
			}
			
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_history_view);

        activityWheel = findViewById(R.id.progressBar);
        noItemsText = (TextView) findViewById(R.id.noItemsText);
        
        ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.ticket_history_header, lv, false);
		// Header and footer are added as non-selectable and count as list positions, so
		// onListItemClick checks the view type rather than relying on position.
		lv.addHeaderView(header, null, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.ticket_history_footer, lv, false);
		lv.addFooterView(footer, null, false);
        
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		// The shared service must be set here before onWindowFocusChanged uses it.
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		HeaderController headerCon = (HeaderController) findViewById(R.id.ticket_history_header);
        headerCon.setTitle(getString(R.string.ticket_view_title));
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Clearing the flag makes a return to this screen always trigger a fresh load.
    	launchedError = false;
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	    if(hasFocus){
	    	if(launchedError){
	    		Log.d(getClass().getSimpleName(), "launchedError");
	    		launchedError = false;
	    	}else{
	    		activityWheel.setVisibility(View.VISIBLE);
	    		workerThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The request runs off the main thread, asking for tickets from now minus
						// a fixed 50065408 milliseconds; the result comes back through
						// onTicketsResponse.
						mTicket.getTicketsBackToDate(new Date().getTime() - 50065408L, onTicketsResponse);
					}
				});
	    		workerThread.start();
	    	}
	    }else{
	    	if(workerThread != null){
	    		// interrupt only sets the thread's interrupt flag, so a response already under way
	    		// can still reach the handler.
	    		workerThread.interrupt();
	    	}
	    	activityWheel.setVisibility(View.GONE);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}


    private void showTicket() {

        Intent intent = new Intent(this, ShowTicketActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Views that are not TicketHistoryItem are ignored. The ticket is handed over through the
        // application object because the Intent carries no extras.
        if (v instanceof TicketHistoryItem) {
            TicketHistoryItem cell = (TicketHistoryItem) v;


            ((MobilbilletterApplication) getApplication()).buyTicketContext = cell.getItem();

            Log.d(getClass().getSimpleName(), "taggish onListItemClick buyTicketContext: " + ((MobilbilletterApplication) getApplication()).buyTicketContext.getSerial());


            Intent intent = new Intent(this, ShowTicketActivity.class);
            startActivity(intent);
        }
    }
}
