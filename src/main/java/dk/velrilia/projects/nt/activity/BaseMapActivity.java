/*
 * Gives map screens the shared resume routine: a reload when the language has changed, an optional
 * jump to the active ticket, and a tab bar refresh of voucher and active-ticket counts. State such
 * as mTicket, activeTicket, buyTicketContext and lastUpdateTimestamp is held on
 * MobilbilletterApplication and shared with all other screens. onResume leads to
 * determineNextAction and getActiveTicketCount, which starts two threads whose replies are handled
 * by voucherCount and activeTickets. The voucher handler here counts only the payment whose id is
 * 1.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.MapActivity;
import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketNumActiveTicketsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.ui.Localizer;
import dk.velrilia.projects.nt.ui.TabController;

import java.util.Date;

public class BaseMapActivity extends MapActivity implements mTicketInterface.mTicketInterfaceCallBack {

	private String activityName = "";
	
	private boolean mayLaunchActiveTicket = false;
	private mTicketInterface mTicket;

	/**
	 * The single slot lets isSameActivityName write an extra result that isReturningFromBackground
	 * exposes later.
	 */
	private boolean[] returningFromBackground = new boolean[1];
	
	private String currentLanguage = null;
	
	private TabController naviTabBar; 

	private Thread tabbarPaymentThread;
	private Thread tabbarTicketsThread;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = this.getClass().getSimpleName();

        mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
        
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
    }	

    @Override 
	protected void onResume() { 
    	// No reload on the first resume, because currentLanguage starts as null; it is stored
    	// after super.onResume for the next comparison.
    	if (currentLanguage != null && !getResources().getConfiguration().locale.getLanguage().equals(currentLanguage)){
			reload();
		}
		super.onResume(); 
		
		currentLanguage = getResources().getConfiguration().locale.getLanguage();
		
		// Refreshed each resume; the handlers skip tab bar updates while it is null.
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		mayLaunchActiveTicket = ((MobilbilletterApplication)getApplication())
				.isSameActivityName(activityName, returningFromBackground);

		Log.d(getClass().getSimpleName(), "clear mayLaunchActiveTicket: "
				+ mayLaunchActiveTicket);

		determineNextAction();
	}

	/**
	 * Relaunches the current class with its extras under a short fade, replacing this finished
	 * instance.
	 */
	protected void reload() {
		finish();
		Intent myIntent = new Intent(this, getClass());
		myIntent.putExtras(getIntent());
		startActivity(myIntent);
		overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);

	}
	    
    @Override
	protected void onPause() {
		super.onPause();
		// An interrupt does not cancel messages already queued for voucherCount or activeTickets.
		if (tabbarPaymentThread != null)
			tabbarPaymentThread.interrupt();
		if (tabbarTicketsThread != null)
			tabbarTicketsThread.interrupt();
	}
    
    private void determineNextAction() {

		// Only TicketHistoryListActivity can redirect to ShowTicketActivity here; other screens go
		// straight to the count refresh.
		if (this.getClass().equals(TicketHistoryListActivity.class)) {
			// check if we should show active ticket
			Bundle extras = getIntent().getExtras();
			if (extras != null || mayLaunchActiveTicket) {
				boolean openShowTicket = mayLaunchActiveTicket;

				if (extras != null) {
					// getBoolean returns false when the key is absent, so a present bundle without
					// showTicket turns auto-opening off for this resume.
					openShowTicket = extras.getBoolean("showTicket");
					// Removed so that a later resume of the same intent does not redirect again.
					getIntent().removeExtra("showTicket");
				}

				if (openShowTicket
						&& ((MobilbilletterApplication) getApplication()).activeTicket != null) {
					((MobilbilletterApplication) getApplication()).buyTicketContext = ((MobilbilletterApplication) getApplication()).activeTicket;

					// Returning after the redirect leaves the counts unrefreshed on this pass.
					Intent intent = new Intent(this, ShowTicketActivity.class);
					startActivity(intent);
					return;
				}

			}

			getActiveTicketCount();
		} else {

			getActiveTicketCount();
		}
	}

	private void getActiveTicketCount() {
    	Log.i("TAG", "Getting new active ticket count from server");
		// we keep a timestamp when the last update was made
    	long now = (new Date()).getTime();
    	long lastUpdateTimestamp = ((MobilbilletterApplication)getApplication()).lastUpdateTimestamp;

    	if (mayLaunchActiveTicket && ((MobilbilletterApplication)getApplication()).activeTicket != null) {
    		displayActiveTicket();
    	}

    	// Example: lastUpdateTimestamp 100000 and now 125000 gives 25000, not over 30000, so no
    	// fetch; at 131000 it fetches and stores 131000 for all screens.
    	if(lastUpdateTimestamp == -1 || now - lastUpdateTimestamp > 30000) {
    		((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = now;
    		
    		// Replies come back through handlers built with this activity, so they run on its
    		// thread rather than on these workers.
    		tabbarPaymentThread = new Thread(new Runnable() {
    			public void run() {
    				mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_VOUCHER, null, false, false, voucherCount, BaseMapActivity.this);
    			}
    		});
			tabbarPaymentThread.start();
			
			tabbarTicketsThread = new Thread(new Runnable() {
    			public void run() {
    				mTicket.getNumActiveTickets(activeTickets);
    			}
    		});
    		tabbarTicketsThread.start();
    	}
    }

    Handler voucherCount = new Handler() {
		public void handleMessage(Message m) {
			mTicketPaymentMethodsResponse result = (mTicketPaymentMethodsResponse) m.obj;

			if (result.getReturnCode() == mTicketInterface.STATUS_OK) {
				for (mTicketPayment payment : result.getPayments()) {
					// Besides the voucher type, the payment must have id 1; other voucher entries
					// leave the count unchanged.
					if (payment.getId() == 1 && payment.getType() == NTConstants.PAYMENT_VOUCHER) {
						if (payment.getInfo() != null && naviTabBar != null) {
							naviTabBar.setVoucherCount(payment.getInfo());
						}
					}
				}
			}
		}
    };
    
	/**
	 * With auto-opening allowed, a count of 0 clears the application's active ticket, and a
	 * positive count replaces it with the reply's ticket.
	 */
	Handler activeTickets = new Handler() {
		public void handleMessage(Message m) {
			Log.i("TAG", "Updating ticket count with new info from server: "+mayLaunchActiveTicket);			
			mTicketNumActiveTicketsResponse response = (mTicketNumActiveTicketsResponse) m.obj;

			if (response.getReturnCode() == mTicketInterface.STATUS_OK) {
				int numTickets = response.getNumTickets();
				if (naviTabBar != null) {
					naviTabBar.setTicketCount(numTickets + "");
				}
				
				if(mayLaunchActiveTicket) {
					if(numTickets > 0) {
						Log.i("TAG", "displayActiveTicket");
						// A cached ticket was already opened on resume; the reply then only refreshes it.
						boolean openedFromCache = ((MobilbilletterApplication)getApplication()).activeTicket != null;
						((MobilbilletterApplication)getApplication()).activeTicket = response.getTicket();
						if (!openedFromCache)
							displayActiveTicket();
					} else {
						((MobilbilletterApplication)getApplication()).activeTicket = null;
					}
				}
			}			
		} 
	};

	
    
    /**
     * Does nothing on ShowTicketActivity; elsewhere it opens TicketHistoryListActivity with
     * showTicket set, which leads to the ticket screen if a ticket is cached.
     */
    private void displayActiveTicket() {
		if (this.getClass().equals(ShowTicketActivity.class)) {
			return;
		}
		
		Intent intent = new Intent(this, TicketHistoryListActivity.class);
		intent.putExtra("showTicket", true);
		startActivity(intent);
	}

    
	public boolean isReturningFromBackground() {
		return returningFromBackground[0];
	}
    
    @Override
    public String getNameForPaymentMethod(int paymentMethodId) {
    	// Supplies localized payment names to mTicket on request.
    	return Localizer.getLocalizedPaymentName(this, paymentMethodId);
    }

	/**
	 * No route is displayed on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    
}
