/*
 * Gives ordinary screens a shared resume routine. On resume it reloads the screen after a language
 * change, decides whether to jump to the active ticket, and refreshes the voucher and
 * active-ticket counts on the tab bar. The mTicket service, active ticket, purchase context and
 * last refresh time are fields of MobilbilletterApplication, so every screen built on this class
 * shares them. Control runs from onResume to determineNextAction and getActiveTicketCount, then to
 * two worker threads. Their replies reach the voucherCount and activeTickets handlers, which may
 * call displayActiveTicket.
 */
package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class BaseActivity extends Activity implements mTicketInterface.mTicketInterfaceCallBack {

	private String activityName = "";
	
	private boolean mayLaunchActiveTicket = false;
	private mTicketInterface mTicket;

	/**
	 * One-element array so that isSameActivityName can write a flag back into it;
	 * isReturningFromBackground reads element 0.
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
		// currentLanguage is null until the first resume, so only a later resume under a different
		// language reloads; the rest of onResume still runs after reload().
		if (currentLanguage != null && !getResources().getConfiguration().locale.getLanguage().equals(currentLanguage)){
			reload();
		}
		super.onResume(); 
		
		currentLanguage = getResources().getConfiguration().locale.getLanguage();

		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		// Computed by the application from this screen's simple class name; it gates both the
		// cached and the fetched automatic opening of the active ticket.
		mayLaunchActiveTicket = ((MobilbilletterApplication)getApplication())
				.isSameActivityName(activityName, returningFromBackground);

		Log.d(getClass().getSimpleName(), "clear mayLaunchActiveTicket: "
				+ mayLaunchActiveTicket);

		determineNextAction();
	}

	/**
	 * Restarts this same activity class with the current intent's extras and a short fade, so the
	 * new instance is built under the new language.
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
		// Interrupting only asks the threads to stop; a reply already posted to a handler is still
		// delivered.
		if (tabbarPaymentThread != null)
			tabbarPaymentThread.interrupt();
		if (tabbarTicketsThread != null)
			tabbarTicketsThread.interrupt();
	}
    
    private void determineNextAction() {

		if (this.getClass().equals(TicketHistoryListActivity.class)) {
			// check if we should show active ticket
			Bundle extras = getIntent().getExtras();
			if (extras != null || mayLaunchActiveTicket) {
				boolean openShowTicket = mayLaunchActiveTicket;

				if (extras != null) {
					// A present bundle overrides mayLaunchActiveTicket: a bundle without
					// showTicket gives false, so the cached ticket stays closed even if the flag
					// was true.
					openShowTicket = extras.getBoolean("showTicket");
					// Removing the extra stops a later resume of the same intent from opening the
					// ticket again.
					getIntent().removeExtra("showTicket");
				}

				// The ticket is passed to ShowTicketActivity through buyTicketContext; returning
				// skips the count refresh for this resume.
				if (openShowTicket
						&& ((MobilbilletterApplication) getApplication()).activeTicket != null) {
					((MobilbilletterApplication) getApplication()).buyTicketContext = ((MobilbilletterApplication) getApplication()).activeTicket;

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

    	// Fetches at most once per 30000 ms across all screens. With the last refresh at 10000 and
    	// now at 35000, nothing is fetched; at 41000 both requests start. Storing now first keeps
    	// other screens from fetching in between.
    	if(lastUpdateTimestamp == -1 || now - lastUpdateTimestamp > 30000) {
    		((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = now;
    		
    		
    		// The handlers were created with the activity, so replies are handled on its thread,
    		// where the tab bar may be changed.
    		tabbarPaymentThread = new Thread(new Runnable() {
    			public void run() {
    				mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_VOUCHER, null, false, false, voucherCount, BaseActivity.this);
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

    /**
     * Sets the voucher count from each voucher-type payment with non-null info, so the last match
     * wins; a non-OK reply changes nothing.
     */
    Handler voucherCount = new Handler() {
		public void handleMessage(Message m) {
			mTicketPaymentMethodsResponse result = (mTicketPaymentMethodsResponse) m.obj;

			Log.d(getClass().getSimpleName(), "dghsd - handleMessage(): "+result.getReturnCode());
			if (result.getReturnCode() == mTicketInterface.STATUS_OK) {
				Log.d(getClass().getSimpleName(), "dghsd - handleMessage() mTicketInterface.STATUS_OK");
				for (mTicketPayment payment : result.getPayments()) {
					Log.d(getClass().getSimpleName(), "dghsd - payment: "+payment.toString());
					if (payment.getType() == NTConstants.PAYMENT_VOUCHER) {
						if (payment.getInfo() != null && naviTabBar != null) {
							Log.d(getClass().getSimpleName(), "dghsd - setVoucherCount(): "
								+payment.getInfo());
							naviTabBar.setVoucherCount(payment.getInfo());
						}
					}
				}
			}
		}
    };
    
	/**
	 * Updates the ticket count and, if auto-opening is allowed, stores the returned ticket, or
	 * clears it when the count is 0.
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
     * Opens TicketHistoryListActivity with showTicket set, which determineNextAction reads to open
     * ShowTicketActivity if a ticket is cached.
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
    	return Localizer.getLocalizedPaymentName(this, paymentMethodId);
    }
    
    
}
