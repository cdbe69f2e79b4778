/*
 * Completes a ticket purchase, or shows a ticket already held, using the ticket placed in the
 * application's buyTicketContext. onCreate picks a state. With the "buyTheTicket" extra it shows
 * the issuing overlay and calls buyTicket. Otherwise it reads the stored ticket, shows it or waits
 * for it, and then requests fresh data with getTicket. Server answers pass from buyTicketCallback
 * to onGetTicketResponse and then to showTicketViewAndDetermineNextAction. That method polls every
 * 5 seconds through recheckValidity while the status is ordered; otherwise it shows the ticket and
 * starts the shared countdown, whose ticks run displayExpireTime. onPause and onDestroy stop the
 * countdown and cancel pending polls.
 */
package dk.velrilia.projects.nt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TicketView;
import dk.velrilia.projects.nt.utils.TicketCountDown;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This activity is the last activity doing the buying of ticket
 * param ((MobilbilletterApplication)getApplication()).buyTicketContext - holds ticket to buy 
 * param 'buyTheTicket' - in intent: if it is set, this activity will call mTicket.buyTicket with buyTicketContext set in (MobilbilletterApplication)getApplication()
 * Alt. - if ticket is already bought, this activity will show ticket if buyTheTicket is not set
 */
public class ShowTicketActivity extends BaseActivity {

	/**
	 * Each status is a distinct power of two, but every check in this class compares getLastStatus
	 * with == against one value at a time.
	 */
	public static final int TICKETSTATUS_ORDER_REQUEST_RECIEVED=1;
	public static final int TICKETSTATUS_CONFIRMATION_NEEDED=2;
	public static final int TICKETSTATUS_CANCELED=4;
	public static final int TICKETSTATUS_ORDERED=8;
	public static final int TICKETSTATUS_ERROR=16;
	public static final int TICKETSTATUS_DELIVERED=32;
	public static final int TICKETSTATUS_RETURNED=64;
	public static final int TICKETSTATUS_USED=128;
	
	private TicketView ticketView;
	private Ticket ticket;
	
	private mTicketInterface mTicket;
	private HeaderController header;

	private LinearLayout workingOverlay;	
	private TextView labelShowingIssueingStatus;
	
		
	private TicketCountDown countdownTimer;
	
	/**
	 * Always reset in onCreate. It holds one of the three SHOWTICKET_STATE values below and
	 * decides how each server answer is shown.
	 */
	private int state=SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
	
    public final static int SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY=0;
    public final static int SHOWTICKET_STATE_FINALIZETICKETBUYING=1;
    public final static int SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET=2;	
    
	
	/**
	 * Set only when the buy extra is present, and cleared just before buying, so one onCreate
	 * sends at most one buy request.
	 */
	private boolean runBuy=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.show_ticket_view);
        	
        workingOverlay = (LinearLayout) findViewById(R.id.work_overlay);
        
        labelShowingIssueingStatus = (TextView)findViewById(R.id.status_text);
        
        Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE); 1" );
        Log.d(getClass().getSimpleName(), "workingOverlay: " + workingOverlay );
        
        // The overlay stays hidden unless a purchase is running or the ticket status is ordered.
        workingOverlay.setVisibility(View.GONE);
        
        mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
        
        ticket = ((MobilbilletterApplication) getApplication()).buyTicketContext;
        Log.d(getClass().getSimpleName(), "taggish showTicket ticket: " + ticket );
        
        countdownTimer = TicketCountDown.getInstance();
        // The countdown is obtained through getInstance. Giving it this listener routes its ticks
        // to this screen's displayExpireTime.
        countdownTimer.setCountdownListener(countdownListener);
        
		findViews();
	    
		state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
	    Log.d(getClass().getSimpleName(), "state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;" );
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			boolean buyTicket = extras.getBoolean("buyTheTicket");
			if (buyTicket) 
			{
				state = SHOWTICKET_STATE_FINALIZETICKETBUYING; 
				runBuy = true;
				// A recreated activity receives the same Intent. Removing the extra stops that
				// recreation from buying the ticket a second time.
				getIntent().removeExtra("buyTheTicket");
				Log.d(getClass().getSimpleName(), "state = SHOWTICKET_STATE_FINALIZETICKETBUYING;" );
			}
		}
		
		// Everything else in onCreate sits in the else branch, so a missing ticket just finishes
		// the activity.
		if( ticket==null )
		{
			Log.e( getClass().getSimpleName(), "Did you start ShowTicketActivty without setting ((MobilbilletterApplication)getApplication()).buyTicketContext?" );
			finish();
		}
		else
		{
			
			Log.e("ShowTicketActibity", "ticket.getLastStatus()="+ ticket.getLastStatus()
					);

			if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )
			{	
			    Log.d(getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY ) " );

				// The ticket is filled from local storage. Only a delivered ticket (32) is shown
				// at once. Ordered, confirmation-needed or order-received tickets switch to the
				// waiting state behind the overlay. Any other status is only logged, and the
				// ticket is still fetched from the server below.
				boolean ok = mTicket.getStoredTicket(ticket, ticket.getSerial() );
				if( ok && ticket.getLastStatus()==TICKETSTATUS_DELIVERED )
				{
					Log.d(getClass().getSimpleName(), "fill ticket with local data" );
					header.setZoneColor(ticket.getNumZones());
					ticketView.showTicket(ticket);					
					Log.d(getClass().getSimpleName(), "if(ok && ticket.getLastStatus() == 32)" );
					countdownTimer.start();
				}
				else if( ok && ( ticket.getLastStatus()==TICKETSTATUS_ORDERED || ticket.getLastStatus()==TICKETSTATUS_CONFIRMATION_NEEDED || ticket.getLastStatus()==TICKETSTATUS_ORDER_REQUEST_RECIEVED ) )
				{
					Log.d(getClass().getSimpleName(), "if(ok && ticket.getLastStatus() == 8 || 2 || 1) - state = SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET;" );
					state = SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET;
					showIssuingTheTicketView();
				}
				else
				{
					Log.d(getClass().getSimpleName(), "ticket.getLastStatus() is none of above" );
				}					
			}
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d(getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )" );
				showIssuingTheTicketView();
			}
			else
			{
				Log.d(getClass().getSimpleName(), "huston we got a problem - there is something that we didnt consider going on in ShowTicket" );
			}
		
		
			// This second check sees the state after the branch above may have changed it. A buy
			// is sent for the finalize state, and both other states fetch the ticket from the
			// server.
			if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d(getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )" );
				if( runBuy )
				{
					runBuy = false;
					Log.d(getClass().getSimpleName(),"BuyTicket using buyTicketContext: "+ticket);
					Log.d("BUYING TICKET", ticket.toString());
					
					// product 12035 may not be paid with payment type 10
					if(ticket.getPaymentType() == 10 
						&& ticket.getProductList().contains("12035"))
					{
						ErrorHandler.launchFancyAlertWithErrorCode(900,
								getString(R.string.error),
								getString(R.string.err_card_pay_with_card_not_legal),
								ShowTicketActivity.this);
					}
					else
					{
						mTicket.buyTicket(ticket, buyTicketCallback);		
					}
				}
				
			}
			else if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )
			{
				Log.d(getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )" );
				Log.d(getClass().getSimpleName(), "ticket.getLastStatus() getTicketInfo()" );
				getTicketInfo();
			}
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET )
			{
				Log.d(getClass().getSimpleName(), "if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET ) " );
				getTicketInfo();
				
			}

		}
				
	}

	private void showIssuingTheTicketView()
	{
		Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE);2" );
		workingOverlay.setVisibility(View.VISIBLE);  
		labelShowingIssueingStatus.setText(getString(R.string.ticket_payment_started));
		
	}
	
	
	private void findViews(){
		ticketView = (TicketView) findViewById(R.id.ticket_view);
		ticketView.setVisibility(View.GONE);
		header = (HeaderController) findViewById(R.id.ticket_header);
		header.setRightButton(getString(R.string.ticket_see_backside), onTurnTicketListener);
		header.setTitle(getString(R.string.ticket_ticket));
	}


	/* Just reload the ticket info from server
	 */
	private void getTicketInfo()
	{
		// The request is asynchronous; its answer arrives in onGetTicketResponse.
		mTicket.getTicket(ticket.getSerial(), onGetTicketResponse );
	}


	/**
	 * The response object arrives in msg.obj. When ErrorHandler reports it has handled the
	 * response itself, nothing more is done here.
	 */
	Handler buyTicketCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) 
		{
			mTicketBuyTicketResponse buyResp = (mTicketBuyTicketResponse) msg.obj;
			Log.d(getClass().getSimpleName(), "response: " + buyResp.toString());
			
			if(ErrorHandler.handleMTicketResponse(buyResp, ShowTicketActivity.this, ErrorHandler.HANDLE_ALL))
			{
				return;
			}
			
			// Return codes other than -1 and 9000 raise an alert and stop here, the overlay gone.
			if(buyResp.getReturnCode() != mTicketInterface.STATUS_OK && buyResp.getReturnCode() != mTicketInterface.STATUS_POTENTIAL_DOUBLE_BUY)
			{
				workingOverlay.setVisibility(View.GONE);
				ErrorHandler.launchFancyAlertWithErrorCode(buyResp.getReturnCode(), getString(R.string.error), buyResp.getErrorMsg(), ShowTicketActivity.this);
				return;
			}
			
			// 9000: a similar ticket was ordered recently, ask the user to confirm
			if(buyResp.getReturnCode() == mTicketInterface.STATUS_POTENTIAL_DOUBLE_BUY)
			{
				launchFancyNotification();
			}
			else
			{
				((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = -1;
				
				// The ticket returned by the buy replaces the local one, so the follow-up fetch
				// uses the serial of the bought ticket.
				ticket = buyResp.getTicket();
				
				mTicket.getTicket( ticket.getSerial(), onGetTicketResponse );
			}
		}
	};		
			
	/**
	 * Server errors and a missing ticket raise alerts. A returned ticket with a null or empty
	 * serial leaves the current ticket in place and re-evaluates it. Otherwise the returned ticket
	 * replaces the current one before evaluation.
	 */
	Handler onGetTicketResponse = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			mTicketGetTicketResponse ticketResp = (mTicketGetTicketResponse) msg.obj;
			
			
			if(ErrorHandler.handleMTicketResponse(ticketResp, ShowTicketActivity.this, ErrorHandler.HANDLE_ALL))
			{
				// the response has already been handled
				return;
			}
			
			if(ticketResp.getReturnCode() != mTicketInterface.STATUS_OK)
			{
				ErrorHandler.launchFancyAlertWithErrorCode(ticketResp.getReturnCode(), getString(R.string.error), ticketResp.getErrorMsg(),ShowTicketActivity.this);
			}
			else
			{	
				if( ticketResp.getTicket()==null )
				{
					ErrorHandler.launchFancyAlertWithErrorCode(
							ticketResp.getReturnCode(), 
							getString(R.string.err_no_ticket_data), 
							getString(R.string.show_ticket_error_missing_serial), 
							ShowTicketActivity.this);
				}
				else
				{
					if( ticketResp.getTicket().getSerial()==null || ticketResp.getTicket().getSerial().equalsIgnoreCase("") )
					{
						showTicketViewAndDetermineNextAction();
					}
					else
					{
						ticket = ticketResp.getTicket();
						// An end time of -1 marks the ticket as an error and cancels any scheduled
						// recheck. The user is alerted, the ticket is still shown, and its texts
						// are refreshed to reflect the error state.
						if( ticket!=null && ticket.getEnd()==-1 )
						{
							ticket.setState(TICKETSTATUS_ERROR);
							recheckValidity.removeMessages(1);
							ErrorHandler.launchFancyAlertWithoutErrorCode(
									getString(R.string.error), 
									getString(R.string.show_ticket_no_expire_time),
									ShowTicketActivity.this);						
							showTicketViewAndDetermineNextAction();
							ticketView.updateTicketTexts();
						}
						else
						{
							showTicketViewAndDetermineNextAction();
						}
					}
				}

			}			
		}
	};	
	
	/**
	 * Every send and remove in this class uses message code 1. Each message triggers one fetch,
	 * and the answer can schedule the next one, which forms the polling loop.
	 */
	Handler recheckValidity = new Handler() {
		
		@Override
		public void handleMessage(Message msg) 
		{
			Log.d(getClass().getSimpleName(), "state = " + state);
			Log.d(getClass().getSimpleName(), "rechecking validity of ticket");
			mTicket.getTicket(ticket.getSerial(), onGetTicketResponse);
		}
	};
	
	private void showTicketViewAndDetermineNextAction()
	{
		Log.d(getClass().getSimpleName(), "ticket.getLastStatus(): " + ticket.getLastStatus() );
		
		// An ordered ticket keeps the overlay up and asks again after 5000 ms. If the ticket is
		// still ordered then, another 5-second recheck is scheduled, and so on.
		if ( ticket.getLastStatus() == TICKETSTATUS_ORDERED ) 
		{
			state = SHOWTICKET_STATE_FINALIZETICKETBUYING;
			
			Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.VISIBLE);3" );
			workingOverlay.setVisibility(View.VISIBLE); 
			labelShowingIssueingStatus.setText("( "+ getString(R.string.payment_completes) + " )");
			Log.d(getClass().getSimpleName(), "ticket.getLastStatus() == DmmConstants.TICKETSTATUS_ORDERED" );
			// Clearing before sending keeps at most one pending recheck, even when onResume and a
			// server answer both get here.
			recheckValidity.removeMessages(1);
			recheckValidity.sendEmptyMessageDelayed(1, 5000);

		} 
		else {
			// In the waiting state the overlay and the state are left as they are, and only the
			// countdown is started. The other two states show the ticket and move to the history
			// state.
			if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING )
			{
				Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);4" );
				workingOverlay.setVisibility(View.GONE);
				header.setZoneColor(ticket.getNumZones());
				ticketView.showTicket(ticket);					
			
				state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
			}
			else if( state == SHOWTICKET_STATE_FINALIZETICKETBUYING_WAITING_FOR_TICKET )
			{
				Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);5" );
			}
			else
			{	
				Log.d(getClass().getSimpleName(), "workingOverlay.setVisibility(View.GONE);6" );
				workingOverlay.setVisibility(View.GONE);
				header.setZoneColor(ticket.getNumZones());
				ticketView.showTicket(ticket);
			
				state = SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY;
			}

			countdownTimer.start();
		}
		
	}

	TicketCountDown.CountdownListener countdownListener  = new TicketCountDown.CountdownListener() {
		
		// Only ticks are acted on; the finish callback does nothing.
		@Override
		public void onCountdownFinish() {
		}
		@Override
		public void onCountdownChange() {
			displayExpireTime();
		}
	};

	/**
	 * The pattern is formatted with the default locale that applies when this activity object is
	 * created.
	 */
	SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss dd.MMM yyyy");

	/**
	 * 2 × 60 × 60 = 7200 seconds, that is two hours.
	 */
	private final static int SECONDS_BEFORE_INVALID_APPEARS = 2 * 60 * 60;
	
	private void displayExpireTime()
	{
		if( ticket!=null )
		{
		}
		
		// Times are in seconds: the end time is multiplied by 1000 only when it is formatted.
		// Example: end 10000, now 9000, server offset 100 gives 900 seconds left, shown as
		// "00:15:00".
		long nowAsTime = new Date().getTime() / 1000;
		long diffAsTime = ticket.getEnd() - nowAsTime - mTicket.getServerTimeOffset();
		
		// Ordered tickets are skipped, since the payment overlay covers them.
		if (ticket.getLastStatus() != TICKETSTATUS_ORDERED) {
			
			// In error the countdown is stopped, so no further ticks reach this method.
			if ( ticket.getErrorState()!=0 || isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError() )
			{
				header.setTitle(getString(R.string.error));
				ticketView.setInvalidImage(true);
				ticketView.stopAnimation();			
				countdownTimer.stop();									
			}
			else
			{
				// Time left on a ticket that is not expired shows as a countdown title.
				if ( diffAsTime >= 0 && !ticket.isExpired() )
				{
					header.setTitle(formatLongTimeToString(diffAsTime));
				}
				else
				{
					header.setRedTitle(getString(R.string.warn_not_valid_for_transfer));
					// show the ticket as expired once it has been invalid for a while
					if ( diffAsTime < (-1)*SECONDS_BEFORE_INVALID_APPEARS ) {
						ticketView.setExpiredImage(true);
						header.setRedTitle(getString(R.string.ticket_expired) + formatTime.format(new Date(ticket.getEnd() * 1000)));
						ticketView.stopAnimation();
						countdownTimer.stop();
					}
				}
			}
		}
		
	}
	
	private boolean isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError()
	{
		// True only for returned (64), error (16) or canceled (4).
		return ticket.getLastStatus() == TICKETSTATUS_RETURNED 
				|| ticket.getLastStatus() == TICKETSTATUS_ERROR
				|| ticket.getLastStatus() == TICKETSTATUS_CANCELED;
	}
	
	View.OnClickListener onTurnTicketListener = new View.OnClickListener() {
		// The ticket can only be turned in the history state, so not while a purchase is running.
		// After each turn the button label offers the other side.
		public void onClick(View v) {
			// turn the ticket over and update the header button
		    if( state == SHOWTICKET_STATE_DISPLAYTICKETFROMHISTORY )
		    {
			ticketView.turnTicket();
				
			if(ticketView.isShowingFrontSide())
				header.setRightButton(getString(R.string.ticket_see_backside), onTurnTicketListener);
			else
				header.setRightButton(getString(R.string.ticket_see_frontside), onTurnTicketListener);
		    }
		}
	};

	/**
	 * Splits seconds into hours, minutes and seconds, so 3725 gives "01:02:05". Hours are not
	 * capped at 24: 90000 gives "25:00:00". The only caller passes values of 0 or more.
	 */
	private String formatLongTimeToString(long secondsUntilFinished)
	{
		long sec= 1L;
		long min =60L*sec;
		long h = 60L*min;
		
		long secondsLeft = secondsUntilFinished;
		
		long hours = secondsLeft/h;
		secondsLeft = secondsLeft-hours*h;
		long minutes =  secondsLeft/min;
		secondsLeft = secondsLeft-minutes*min;
		long seconds = secondsLeft/sec;
		return String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( countdownTimer!=null )
			countdownTimer.stop();
		
		// Cancelling pending rechecks stops a fetch from running for a destroyed screen.
		recheckValidity.removeMessages(1);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The countdown is one for the whole app: it lets go of this screen while paused, and
		// onResume hands it this screen's listener again.
		if( countdownTimer!=null )
		{
			countdownTimer.stop();
			countdownTimer.setCountdownListener(null);
		}
		
		recheckValidity.removeMessages(1);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onResume also runs right after onCreate. Re-evaluating here starts the countdown again
		// after onPause stopped it, except for ordered tickets, which go back to polling.
		countdownTimer.setCountdownListener(countdownListener);
		// A ticket still being bought has no serial yet: buyTicketCallback shows it once bought.
		if( ticket!=null && ticket.getSerial()!=null )
    		showTicketViewAndDetermineNextAction();
	}
	
	
	/**
	 * "Yes" resends the buy with the double-buy check bypassed, and the answer returns to
	 * buyTicketCallback. "No" clears the flag, opens the ticket history and closes this screen. If
	 * the activity's window is no longer valid, the BadTokenException is caught and no dialog
	 * appears.
	 */
	public void launchFancyNotification(){
		try{
			AlertDialog alert = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.confirm_recent_order_warning_title))
			.setMessage(getString(R.string.confirm_recent_ticket_order_warning))
			.setPositiveButton(getString(R.string.gen_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {			

					ticket.setBypassDoubleBuyCheck(true);
					mTicket.buyTicket(ticket, buyTicketCallback);

				}
			}).setNegativeButton(getString(R.string.gen_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				ticket.setBypassDoubleBuyCheck(false);
				Intent intent = new Intent(getApplicationContext(), TicketHistoryListActivity.class);
				startActivity(intent);
				finish();
			}
			}).create(); 
			alert.setOwnerActivity(this);
			alert.show();
		}catch(WindowManager.BadTokenException e){}
		
	}
	

}
