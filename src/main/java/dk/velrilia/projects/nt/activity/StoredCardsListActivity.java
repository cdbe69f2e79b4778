/*
 * Shows the user's stored payment cards from the mTicket service in a list that can be reordered
 * by dragging. A focus gain with shouldRefresh set starts a worker thread that calls
 * getPaymentMethods, and its reply on onPaymentMethods fills the adapter and decides which copy of
 * the reset and new buttons to show. The header's right button toggles edit mode, and leaving edit
 * mode renumbers and saves every card. Deleting one card goes through a confirmation dialog,
 * onDelete and onRemovedCreditCard, while the reset button removes all cards and resets the
 * password through onRemoveCreditcardsAndResetPasswordDone. workerThread, adapter and both flags
 * are shared by these callbacks.
 */
package dk.velrilia.projects.nt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketRemoveCreditCardResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.StoredCardsListAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.DragListener;
import dk.velrilia.projects.nt.ui.DropListener;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;
import dk.velrilia.projects.nt.views.DraggableListView;

/**
 * Displays the list of stored credit cards
 *
 */
public class StoredCardsListActivity extends BaseListActivity {

    /**
     * Taken from the application object in onCreate, which runs before any focus change can start
     * a load that uses it.
     */
    private mTicketInterface mTicket; 

    /**
     * Null until a non-empty list arrives and set back to null after a successful reset, so every
     * callback checks it before use.
     */
    private StoredCardsListAdapter adapter;

	private HeaderController headerCon;
	private TabController naviTabBar; // Tool bar at buttom
		
	/**
	 * Thread of the current remote call; it is interrupted and cleared on focus loss, on a load
	 * reply and on a reset reply.
	 */
	private Thread workerThread;
	
	/**
	 * When true, the next window focus gain starts a reload; onNewButtonClicked sets it so that
	 * the list reloads on return from the card creation screen.
	 */
	private boolean shouldRefresh = true;
	/**
	 * Set when a load reply showed an error; if a refresh is pending, the next focus gain only
	 * clears it instead of loading, and onPause also clears it.
	 */
	private boolean launchedError = false;

	private View activityWheel; // The acitivity wait indicator
	private TextView noItemsText; // The text indicating that no items has been found 

	private ViewGroup header;
	private ViewGroup footer;

	/**
	 * Each button comes in two copies, and the layout listener in onPaymentMethods shows exactly
	 * one of each pair.
	 */
	private Button footerResetBtn;
	private Button footerNewBtn;
	
	private Button resetBtn;
	private Button newBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stored_cards_list_view);

		// OBS must be called after layout inflation
		activityWheel = findViewById(R.id.progressBar);
		noItemsText = (TextView) findViewById(R.id.noItemsText);
		headerCon = (HeaderController)findViewById(R.id.stored_cards_header);
		headerCon.setTitle( getString(R.string.stored_cards_title) );
		headerCon.setRightButton( getString(R.string.fav_edit), onRightNavBtnPressed );

		// Initialize header and footer
		DraggableListView lv = (DraggableListView)getListView();
		LayoutInflater inflater = getLayoutInflater();

		// Inflated against the list without attaching it, so the list's layout params apply but
		// the view is only added as a non-selectable header.
		header = (ViewGroup) inflater.inflate(R.layout.stored_cards_list_header, lv, false);
		lv.addHeaderView(header, null, false);
		
		footer = (ViewGroup) inflater.inflate(R.layout.stored_cards_list_footer, lv, false);
		lv.addFooterView(footer, null, false);

		this.mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		this.footerResetBtn = (Button)findViewById(R.id.button_reset_1);
		this.resetBtn = (Button)findViewById(R.id.button_reset_2);
		
		this.footerNewBtn = (Button)findViewById(R.id.button_new_1);
		this.newBtn = (Button)findViewById(R.id.button_new_2);
		
		// Dragging stays disabled until edit mode is switched on together with the adapter's
		// editing flag.
		lv.setDropListener(mDropListener);
		lv.setDragListener(mDragListener);
		lv.setEditable(false);

		shouldRefresh = true;

		this.naviTabBar = (TabController)findViewById(R.id.navi_tab_view);
	}
	
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Launch MainActivity with the returned zones
		if (requestCode == 7 && resultCode>0) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("zones", resultCode);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	public void onPause() {
		super.onPause();

		launchedError = false;
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only a focus gain with a pending refresh loads; any other change, including a gain after
		// a dialog closes, stops the running call and hides the wheel.
		if (hasFocus && shouldRefresh) {
			// Cleared before the thread starts, so repeated focus gains cannot start parallel
			// loads.
			shouldRefresh = false;

			if (launchedError) {
				Log.d(this.getClass().getSimpleName(), "launchedError");
				launchedError = false;
			} else {			
				activityWheel.setVisibility(View.VISIBLE);
				workerThread = new Thread( new Runnable(){
					public void run() {
						// Runs off the UI thread with the stored-cards filter, and the reply goes
						// to onPaymentMethods, whose Handler is bound to the main thread because
						// it is created with the activity.
						mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_STOREDCARDS, null, onPaymentMethods, StoredCardsListActivity.this);
					}
				} );
				workerThread.start();				
			}	
		} else {
			if (workerThread!=null) {
				workerThread.interrupt();
				workerThread = null;
			}
			
			activityWheel.setVisibility(View.GONE);			
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Handlers
	////////////////////////////////////////////////////////////////////////
	
    Handler onPaymentMethods = new Handler() {
        // Order: hide the wheel, drop the worker, let ErrorHandler deal with the response first,
        // then alert on a non-OK code, and only then fill the list.
        public void handleMessage(Message m) {

        	// Hide wheel
        	activityWheel.setVisibility(View.GONE);
    		
    		if (workerThread!=null) {
    			workerThread.interrupt();
    			workerThread = null;
    		}
    		
    		// Analyse the payment methods response
        	mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse)m.obj;
        	// A true result means ErrorHandler already reacted, and launchedError makes the next
        	// pending refresh skip one load.
        	if (ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL)) {
        		launchedError = true;
        		return;
        	} 

        	if (response.getReturnCode()!=mTicketInterface.STATUS_OK) {
        		ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), StoredCardsListActivity.this);
        		launchedError = true;
        		return;
        	}

        	header.setVisibility(View.VISIBLE);
        	
        	// An empty list shows the no-items text, and INVISIBLE keeps the list's space in the
        	// layout.
        	if (response.getPayments().size()<=0) {
        		noItemsText.setVisibility(View.VISIBLE);
        		getListView().setVisibility(View.INVISIBLE);        		
        	} else {
        		// Create the adapter
        		noItemsText.setVisibility(View.GONE);
        		getListView().setVisibility(View.VISIBLE);
        		// onDeleteClicked reads the tag of the view it is attached to as the row's
        		// payment.
        		adapter = new StoredCardsListAdapter(StoredCardsListActivity.this, response.getPayments(), onDeleteClicked);                
        		setListAdapter(adapter);
        		
        		
        		// Implement an on global layout listener so we are able to decide whether to have a fixed footer or not
        		// when the list has been laid out
        		getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        		    public void onGlobalLayout() {
	        			// Sums the heights of the child views attached after layout, which are
	        			// only the rows on screen plus the header or footer when visible. For
	        			// example, a 40 px header and three 80 px rows give 280 < 600, so the
	        			// in-list buttons are shown; a list that overflows reaches at least its
	        			// own height, so the footer copies are shown.
	        			float childHeights = 0;
	        			for (int i=0; i<getListView().getChildCount(); i++) {
		        			childHeights += getListView().getChildAt(i).getHeight();
	        			}
		        		Log.d(this.getClass().getSimpleName(), "childHeights: "+childHeights+" < getListView().getHeight(): "+getListView().getHeight());
	        			if (childHeights < getListView().getHeight()) {
	        				// Need dynamic footer
	                		resetBtn.setVisibility(View.VISIBLE);
	                		footerResetBtn.setVisibility(View.GONE);
	                		
	                		newBtn.setVisibility(View.VISIBLE);
	                		footerNewBtn.setVisibility(View.GONE);
	        			} else {
	        				// Need fixed footer
	                		resetBtn.setVisibility(View.GONE);
	                		footerResetBtn.setVisibility(View.VISIBLE);
	                		
	                		newBtn.setVisibility(View.GONE);
	                		footerNewBtn.setVisibility(View.VISIBLE);
	        			}

	        			// Removed after its first run, so the choice is made once for each load.
	        			getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        			}
        		});
        	}
        	  	
        }
    };     
    

	View.OnClickListener onRightNavBtnPressed = new View.OnClickListener(){
		public void onClick(View view) {

			Log.d(this.getClass().getSimpleName(), "onRightNavBtnPressed");
			
			// Does nothing before a non-empty list has loaded; otherwise it flips edit mode,
			// redraws the rows and enables or disables dragging to match.
			if (adapter!=null) {
				adapter.editing = !adapter.editing;
				adapter.forceReload();
				
				DraggableListView lv = (DraggableListView)getListView();
				lv.setEditable(adapter.editing);
				
				if (adapter.editing) {
					headerCon.setRightButton( getString(R.string.ok), onRightNavBtnPressed );
				} else {
					headerCon.setRightButton( getString(R.string.fav_edit), onRightNavBtnPressed );

					// Save the creditcards
					// - find the lowest tag
					// - update all the cards so they increase by one
					
					int lowestOrdering = 99999;
					for (mTicketPayment pay : adapter.getItems()) {
						if (pay.getOrdering()<lowestOrdering) lowestOrdering = pay.getOrdering();
					}
					
					
					Log.d(this.getClass().getSimpleName(), "saved creditCards");
					
					int index=0;
					for (mTicketPayment pay : adapter.getItems()) {
						pay.setOrdering(lowestOrdering+index++);
						Log.d(this.getClass().getSimpleName(), "payment # "+pay.getName()+" has ordering "+pay.getOrdering());						
						mTicket.updateStoredPaymentMethod(pay);
					}
				}
			}
		}
	};

	/**
	 * Asks for confirmation before deleting the card tagged on the clicked view
	 */
	View.OnClickListener onDeleteClicked = new View.OnClickListener() { 
        public void onClick(View view) { 
        	Log.d(this.getClass().getSimpleName(), "onDeleteClicked");
        	
        	// Create the item to delete
        	final mTicketPayment deletePayment = (mTicketPayment)view.getTag();
        		
        	AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
            .setTitle(StoredCardsListActivity.this.getString(R.string.delete_cred_card))
            .setMessage(StoredCardsListActivity.this.getString(R.string.credit_delete_message))
            .setNegativeButton(StoredCardsListActivity.this.getString(R.string.gen_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setPositiveButton(StoredCardsListActivity.this.getString(R.string.gen_yes), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		if (onDelete!=null) {
            			Message msg = onDelete.obtainMessage();
            			msg.obj = deletePayment;
            			// dispatchMessage calls handleMessage directly on the dialog's thread
            			// instead of queueing the message.
            			onDelete.dispatchMessage(msg);
            		}
                }
            })
            .create();
        	
        	dialog.setOwnerActivity(StoredCardsListActivity.this);
        	dialog.show();    		                 	
        }        
	};
	
    final Handler onDelete = new Handler() {
        public void handleMessage(Message m) {
    		// Sync delete from adapter and remote db
    		mTicketPayment deletePayment = (mTicketPayment)m.obj;
    		if (adapter!=null) {
    			// The card leaves the adapter before the remote removal is requested, so the list
    			// does not wait for its outcome; a failed removal is shown as an error.
    			adapter.deleteItem(deletePayment);
    		}
    	   	// The reply arrives on onRemovedCreditCard, and the card is not added back to the list
    	   	// on failure.
    	   	mTicket.removeCreditCard(deletePayment.getId(), onRemovedCreditCard);
        }
    };
	
    Handler onRemovedCreditCard = new Handler() {
        public void handleMessage(Message m) {        	
        	Log.d(this.getClass().getSimpleName(), "remove card called back");
        	mTicketRemoveCreditCardResponse response = (mTicketRemoveCreditCardResponse)m.obj;
        	// The coded alert is shown only when ErrorHandler did nothing and the code is not OK,
        	// so one failure never gives two dialogs.
        	if (!ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL) && response.getReturnCode()!=mTicketInterface.STATUS_OK) {
        		ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), StoredCardsListActivity.this);
        	}
        }
    };   
    
    Handler onRemoveCreditcardsAndResetPasswordDone = new Handler() {
    	public void handleMessage(Message m) {
            
    		if (workerThread!=null) {
    			workerThread.interrupt();
    			workerThread = null;
    		}

    		// A failed removal is shown as an error, and the cards stay listed.
    		mTicketRemoveCreditCardResponse response = (mTicketRemoveCreditCardResponse)m.obj;
    		if (ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL)) {
    			return;
    		}
    		if (response.getReturnCode()!=mTicketInterface.STATUS_OK) {
    			ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), StoredCardsListActivity.this);
    			return;
    		}

    		// After a successful reset, the list is cleared only when the user dismisses this
    		// dialog.
    		AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
    		.setTitle("")
    		.setMessage(getString(R.string.remove_card_rest_complete))
    		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
                    // Remove all from adapter
                    if (adapter!=null) {
                        // The items are cleared and the list redrawn before the adapter is
                        // dropped, so the rows vanish; with adapter null, the edit button and
                        // drops do nothing until the next load.
                        adapter.getItems().clear();
                        adapter.forceReload();
                    }
                    
                    adapter = null;
                    
                    // Puts back the edit label in case the reset happened while edit mode was on.
                    headerCon.setRightButton( getString(R.string.fav_edit), onRightNavBtnPressed );
                    
                    // Re-show the message for no content
                    noItemsText.setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.INVISIBLE);

    			}
    		})
    		.create();

    		dialog.setOwnerActivity(StoredCardsListActivity.this);
    		dialog.show();    		                 
    	}	
    };


    ////////////////////////////////////////////////////////////////////////
    // Helper method for handling clicks
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Called when edit button clicked
     * @param v Button that was clicked
     */
	public void onEditClicked(View v) {
    	Log.d(this.getClass().getSimpleName(), "onEditClicked");
		
		// The tag is the row's payment, and without one nothing happens.
		final mTicketPayment payment = (mTicketPayment)v.getTag();		
		if (payment!=null) {
			// Ask for a new name
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.fav_edit));
			alert.setMessage(getString(R.string.enter_name));
			
			final EditText input = new EditText(this);
			input.setText( payment.getName() );
			alert.setView(input);
	
			alert.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					
					// Only the local object is renamed and no service call is made here; an empty
					// name is accepted as is.
					payment.setName(value);
					
					if (adapter!=null) {
						adapter.forceReload();
					}
				}
			});
	
			alert.setNegativeButton(getString(R.string.stored_cards_list_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
	
			alert.show();			
		}
	}
	
	/**
	 * Opens the credit card creation screen
	 * @param v
	 */
	public void onNewButtonClicked( View v ) {
		// Set before leaving so that the focus gain on return reloads the list, including a newly
		// stored card.
		shouldRefresh = true;
		
		Intent intent = new Intent(this, StoreCreditCardActivity.class);
		startActivity(intent);				
	}

    ////////////////////////////////////////////////////////////////////////
    // Listeners for dragging
    ////////////////////////////////////////////////////////////////////////
	
	private DropListener mDropListener = 
        new DropListener() {
        public void onDrop(int from, int to) {
        	if (adapter!=null) {
        		// The from and to positions come from the list view and are passed to the adapter
        		// unchanged.
        		adapter.rearrangeItemInList(from, to);
        	}
        }
    };
    private DragListener mDragListener =
        new DragListener() {
        
            public void onDrag(int x, int y, ListView listView) {
                
            }

            public void onStartDrag(View itemView) {
                // The row at its original place is hidden during the drag, and onStopDrag shows it
                // again.
                itemView.setVisibility(View.INVISIBLE);
                
            }

            public void onStopDrag(View itemView) {
                itemView.setVisibility(View.VISIBLE);
            }
        
    };
        
	/**
	 * Called if remove all button is pressed.
	 * Removes all stored credit cards and resets the password
	 * 
	 * @param v The button pressed
	 */	
	public void onResetButtonClicked( View v ) {
	    
	    
		AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
		.setTitle("")
		.setMessage(getString(R.string.remove_card_message))
		.setNegativeButton(getString(R.string.gen_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setPositiveButton(getString(R.string.gen_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Any running call, such as a load, is interrupted before the reset call takes
				// over the shared field, and its reply arrives on
				// onRemoveCreditcardsAndResetPasswordDone.
				if (workerThread!=null) {
					workerThread.interrupt();
				}
				workerThread = new Thread(new Runnable(){
					public void run() {
						//Make remote call
						mTicket.removeAllCreditCardsAndResetPassword(onRemoveCreditcardsAndResetPasswordDone);
					}			
				});
				workerThread.start();
			}
		})
		.create();

		dialog.setOwnerActivity(StoredCardsListActivity.this);
		dialog.show();    		                 		
	}
}
