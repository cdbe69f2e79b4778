/*
 * Gives list screens the same resume routine as the plain base screen: a language-change reload,
 * an optional jump to the active ticket, and a throttled refresh of the tab bar's voucher and
 * ticket counts. The service client and the ticket state are read from and written to
 * MobilbilletterApplication, so list screens share them with every other screen. onResume calls
 * determineNextAction, which calls getActiveTicketCount. That method starts two background
 * requests whose replies arrive in the voucherCount and activeTickets handlers. Unlike the plain
 * variant, displayActiveTicket here also stays put on the history screen and on a
 * ShowTicketActivity already showing the active ticket.
 */
package dk.velrilia.projects.nt.activity;

import android.app.ListActivity;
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

public class BaseListActivity extends ListActivity implements mTicketInterface.mTicketInterfaceCallBack {

	private String activityName = "";

	private boolean mayLaunchActiveTicket = false;
	private mTicketInterface mTicket;

	/**
	 * Passed by reference to isSameActivityName so it can set element 0, which
	 * isReturningFromBackground returns.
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

        // The application's mTicket client is used by both refresh threads below.
        mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
        
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
    }
    
    @Override 
	protected void onResume() { 
		
		// Skips the first resume because currentLanguage is still null; a changed language then
		// calls reload(), and this method still continues to the end.
		if (currentLanguage != null && !getResources().getConfiguration().locale.getLanguage().equals(currentLanguage)){
			reload();
		}
		super.onResume(); 
		
		currentLanguage = getResources().getConfiguration().locale.getLanguage();
		
		// Looked up again on each resume; both handlers check for null before writing counts.
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		mayLaunchActiveTicket = ((MobilbilletterApplication)getApplication())
				.isSameActivityName(activityName, returningFromBackground);

		Log.d(getClass().getSimpleName(), "clear mayLaunchActiveTicket: "
				+ mayLaunchActiveTicket);

		determineNextAction();
	}

    /**
     * Finishes this instance and starts the same class with the same extras, fading between them.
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
		// The threads only get an interrupt request; how they react depends on the mTicket calls.
		if (tabbarPaymentThread != null)
			tabbarPaymentThread.interrupt();
		if (tabbarTicketsThread != null)
			tabbarTicketsThread.interrupt();
	}

	private void determineNextAction() {

		if (this.getClass().equals(TicketHistoryListActivity.class)) {
			// check if we should show active ticket
			Bundle extras = getIntent().getExtras();
			// Runs when the intent carries extras or auto-opening is allowed; extras win. For
			// example, an intent carrying extras without showTicket gives false even when
			// mayLaunchActiveTicket is true.
			if (extras != null || mayLaunchActiveTicket) {
				boolean openShowTicket = mayLaunchActiveTicket;

				if (extras != null) {
					openShowTicket = extras.getBoolean("showTicket");
					// Clears the extra so that resuming with the same intent does not open the
					// ticket twice.
					getIntent().removeExtra("showTicket");
				}

				if (openShowTicket
						&& ((MobilbilletterApplication) getApplication()).activeTicket != null) {
					((MobilbilletterApplication) getApplication()).buyTicketContext = ((MobilbilletterApplication) getApplication()).activeTicket;

					// Nothing opens without a cached activeTicket, which becomes buyTicketContext
					// for the ticket screen.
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

    	// A cached ticket is opened at once, before any reply from the server.
    	if (mayLaunchActiveTicket && ((MobilbilletterApplication)getApplication()).activeTicket != null) {
    		displayActiveTicket();
    	}

    	// -1 forces the first fetch; after that, a fetch runs only if more than 30000 ms have
    	// passed. A gap of exactly 30000 is skipped.
    	if(lastUpdateTimestamp == -1 || now - lastUpdateTimestamp > 30000) {
    		((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = now;
    		// The two requests run concurrently; mTicket reports results to the voucherCount and
    		// activeTickets handlers, which run on the thread that created them.
    		tabbarPaymentThread = new Thread(new Runnable() {
    			public void run() {
    				mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_VOUCHER, null, false, false, voucherCount, BaseListActivity.this);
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
     * Every payment of voucher type with non-null info sets the count, so several matches leave
     * the last one shown.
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
							naviTabBar.setVoucherCount(payment.getInfo());
						}
					}
				}
			}
		}
    };
    
	/**
	 * Only an OK reply is used. It always updates the ticket count, and the application's active
	 * ticket changes only when auto-opening is allowed.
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
     * Compares by reference: ShowTicketActivity returns early only if its buyTicketContext is the
     * same object as activeTicket. After a reply replaces activeTicket with a new object, this
     * screen still starts the history screen.
     */
    private void displayActiveTicket() {
		if (this.getClass().equals(TicketHistoryListActivity.class) ||
				(this.getClass().equals(ShowTicketActivity.class) &&
				(((MobilbilletterApplication) getApplication()).buyTicketContext == 
					((MobilbilletterApplication) getApplication()).activeTicket))) {
			return;
		}
		
		// The showTicket extra is what determineNextAction reads on TicketHistoryListActivity to
		// open the ticket.
		Intent intent = new Intent(this, TicketHistoryListActivity.class);
		intent.putExtra("showTicket", true);
		startActivity(intent);
	}

    
	public boolean isReturningFromBackground() {
		return returningFromBackground[0];
	}
    
    @Override
    public String getNameForPaymentMethod(int paymentMethodId) {
    	// Callback for mTicket, resolving payment names through Localizer with this activity as
    	// context.
    	return Localizer.getLocalizedPaymentName(this, paymentMethodId);
    }
    
    
}
