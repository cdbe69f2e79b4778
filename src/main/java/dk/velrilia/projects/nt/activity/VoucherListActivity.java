/*
 * Lists the user's vouchers and, when opened with a buy request, buys a voucher, polls for the
 * issued ticket, then reloads the list. Each network call runs on a new worker thread that calls
 * an mTicket method, and the result comes back through one of the Handler fields, which update the
 * wheel, dialogs and list on the thread that created them. Window focus drives the work: gaining
 * it starts either the purchase or a voucher load, and losing it interrupts the current worker and
 * hides the wheel. The runBuy, launchedError, buyThisVoucher and retriesBeforeFail fields carry
 * state between these callbacks.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketVoucherResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.VoucherListAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoucherListActivity extends BaseListActivity {

	/* Progress wheel */
	private View activityWheel;
	/**
	 * Shown in place of the list when a load returns no vouchers.
	 */
	private TextView noItemsText;
	private ViewGroup header;
	private ViewGroup footer;
	/**
	 * Once a loaded list has been laid out, exactly one of these two buttons is made visible,
	 * depending on whether the rows fit on screen.
	 */
	private Button footerContinueBtn;
	private Button continueBtn;
	private VoucherListAdapter adapter;
	/**
	 * Purchase in progress: first the application's buy context, then the ticket returned by the
	 * purchase, whose serial is polled; reset to null when the flow ends.
	 */
	private Ticket buyThisVoucher = null;
	/**
	 * Read from the intent in onCreate and consumed on the next focus gain, so the purchase starts
	 * at most once per request.
	 */
	private boolean runBuy = false;
	private mTicketInterface mTicket;
	/**
	 * Only the most recently started worker is kept, so only that one is interrupted on focus
	 * loss.
	 */
	private Thread workerThread;
	/**
	 * Counts empty getTicket replies; the poll gives up once it has reached 3.
	 */
	private int retriesBeforeFail = 0;
	/**
	 * Set whenever an error alert is shown, so the focus gain that follows the alert closing skips
	 * one reload instead of hitting the server again.
	 */
	private boolean launchedError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_list_view);

		activityWheel = findViewById(R.id.progressBar);
		noItemsText = (TextView) findViewById(R.id.noItemsText);

		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();

		// Inflated with the list as parent but not attached, so the layout params fit the list;
		// the false selectable flag keeps the header and footer rows from being clicked.
		header = (ViewGroup) inflater.inflate(R.layout.voucher_list_header, lv, false);
		lv.addHeaderView(header, null, false);
		footer = (ViewGroup) inflater.inflate(R.layout.voucher_list_footer, lv, false);
		lv.addFooterView(footer, null, false);

		// One mTicket instance is shared through the application object.
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;

		footerContinueBtn = (Button) findViewById(R.id.button_continue_1);
		continueBtn = (Button) findViewById(R.id.button_continue_2);

		HeaderController headerCon = (HeaderController) findViewById(R.id.voucher_list_header);
		Log.d(getClass().getSimpleName(), "headerCon: " + headerCon);
		headerCon.setTitle(getString(R.string.voucher_view_title));

		// Handle explicit intents
		Bundle extras = this.getIntent().getExtras();
		if(extras != null) {
			// The purchase is not started here but on the next focus gain, once the window is
			// shown.
			if(extras.containsKey("buyTheVoucher")) {
				runBuy = extras.getBoolean("buyTheVoucher");
				// Remove key, so we dont trigger every time from onWindowFocusChanged
				this.getIntent().removeExtra("buyTheVoucher");
			} else if(extras.containsKey("boughtVoucher")) {
				// The OK button only closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(VoucherListActivity.this)
				.setTitle(getString(R.string.voucher_list_bought_title))
				.setMessage(getString(R.string.voucher_list_bought_text))
				.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				dialog.setOwnerActivity(VoucherListActivity.this);
				dialog.show();
			}
		}
	}

	@Override
	public void onPause() {
		// When we resume, we want the activity wheel to run again
		super.onPause();
		launchedError = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// A dialog owned by this activity takes window focus, so showing one runs the else branch
		// below and closing one brings focus back here.
		if (hasFocus) {
			// An error alert has just been closed: skip one reload and clear the flag.
			if (launchedError) {
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			} else {
				// Run get tickets and show activity wheel
				activityWheel.setVisibility(View.VISIBLE);

				if (runBuy) {
					runBuy = false;

					// The buy context is read from the application, where it was stored before
					// this activity was started.
					buyThisVoucher = ((MobilbilletterApplication)getApplication()).buyTicketContext;
					// Two payment cases are refused with the same alert and no purchase: payment
					// type 10 with "12035" in the product list, or a payment type from -999 to -1.
					// For example -5 is refused, while -1000 and 0 go on to buy.
					if(buyThisVoucher.getPaymentType() == 10 && buyThisVoucher.getProductList().contains("12035")) {
						ErrorHandler.launchFancyAlertWithErrorCode(900, getString(R.string.error), getString(R.string.err_card_pay_with_card_not_legal), this);
					} else if(buyThisVoucher.getPaymentType() < 0 && buyThisVoucher.getPaymentType() > -1000) {
						ErrorHandler.launchFancyAlertWithErrorCode(900, getString(R.string.error), getString(R.string.err_card_pay_with_card_not_legal), this);
					} else {

						// Resetting the counter gives the poll that follows this purchase its full
						// three retries.
						retriesBeforeFail = 0;
						workerThread = new Thread(new Runnable() {
							public void run() {
								mTicket.buyTicket(buyThisVoucher, onBoughtVoucherResponse);
							}
						});
						workerThread.start();
					}
				} else {

					// Get vouchers
					workerThread = new Thread(new Runnable() {
						public void run() {
							mTicket.getVouchers(onVouchersResponse);
						}
					});
					workerThread.start();
				}
			}
		} else {
			// Stop all workers when loosing focus
			if(workerThread != null) {
				workerThread.interrupt();
			}

			activityWheel.setVisibility(View.GONE);
		}
		
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top and closes the
	 * activities above it, including this one.
	 */
	public void onButtonClicked(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("productId", NTConstants.PRODUCT_ID_VOUCHER);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * The description arrives in productDescriptionResponse, which hides the wheel and shows it;
	 * the last string is passed as the text to use when none is available.
	 */
	public void onVoucherInfoClicked(View v) {
		activityWheel.setVisibility(View.VISIBLE);
		mTicket.getProductDescriptionForProduct(NTConstants.PRODUCT_ID_VOUCHER, getString(R.string.voucher_view_title),
				productDescriptionResponse, getString(R.string.products_description_not_available));
	}

	/**
	 * Parses the description markup into a title and body; the dialog can't be cancelled, so only
	 * OK closes it.
	 */
	public void showInfo(String s) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getTitleFromInfo(s)).setMessage(getBodyFromInfo(s))
		.setCancelable(false)
		.setNeutralButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Line breaks are removed first because '.' does not match them. The greedy group runs from
	 * the first opening tag to the last closing one, and the inner boundaries become blank lines:
	 * "<Paragraph>A</Paragraph>\n<Paragraph>B</Paragraph>" yields "A\n\nB". Null input or no match
	 * gives "".
	 */
	private String getBodyFromInfo(String s) {
		if(s != null) {

			s = s.replaceAll("\\n|\\r|\\r\\n", "");

			Pattern pattern = Pattern.compile("<Paragraph>(.*)</Paragraph>");
			Matcher m = pattern.matcher(s);
			boolean found = m.find();
			if (found){
				Log.w(getClass().getSimpleName(), "Match: {" + found + "}");
				return m.group(1).replaceAll("</Paragraph><Paragraph>", "\n\n").replaceAll("</Paragraph>", "")
				.replaceAll("<Paragraph>", "");
			}
		}

		return "";
	}

	/**
	 * Returns the text between the first opening and the last closing LargeHeader tag, after
	 * removing line breaks; null input or no match gives "".
	 */
	private String getTitleFromInfo(String s) {
		if(s != null) {

			s = s.replaceAll("\\n|\\r|\\r\\n", "");

			Pattern pattern = Pattern.compile("<LargeHeader>(.*)</LargeHeader>");
			Matcher m = pattern.matcher(s);
			boolean found = m.find();
			if (found){
				Log.w(getClass().getSimpleName(), "Match: {" + found + "}");
				return m.group(1);
			}
		}

		return "";
	}

	/**
	 * Shown when the server flags a possible duplicate purchase. Yes repeats the purchase from the
	 * application's buy context with the duplicate check bypassed; No reloads the voucher list.
	 */
	public void launchFancyNotification() {
		try {
			AlertDialog dialog = new AlertDialog.Builder(VoucherListActivity.this)
			.setTitle(getString(R.string.confirm_recent_order_warning_title))
			.setMessage(getString(R.string.confirm_recent_voucher_order_warning))
			.setPositiveButton(getString(R.string.gen_yes),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Try to buy ticket
					buyThisVoucher = ((MobilbilletterApplication)getApplication()).buyTicketContext;
					buyThisVoucher.setBypassDoubleBuyCheck(true);
					mTicket.buyTicket(buyThisVoucher, onBoughtVoucherResponse);
				}
			}).setNegativeButton(getString(R.string.gen_no),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Run get tickets and show activity wheel
					activityWheel.setVisibility(View.VISIBLE);
					workerThread = new Thread(new Runnable(){
						public void run(){
							mTicket.getVouchers(onVouchersResponse);
						}
					});

					workerThread.start();
					dialog.dismiss();

				}
			}).create();
			dialog.setOwnerActivity(VoucherListActivity.this);
			dialog.show();
		} catch(WindowManager.BadTokenException ex) {
			// Window is no longer valid; skip the dialog
		}
	}

	/**
	 * Handles the purchase reply. When ErrorHandler.handleMTicketResponse returns true, nothing
	 * more is done here.
	 */
	Handler onBoughtVoucherResponse = new Handler() {
		public void handleMessage(final Message msg) {
			activityWheel.setVisibility(View.GONE);

			// Cleared at once; it is set again only when the purchase succeeds.
			buyThisVoucher = null;


			mTicketBuyTicketResponse response = (mTicketBuyTicketResponse) msg.obj;
			if(!ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL)) {

				// Three outcomes: any code other than OK or possible double buy shows the error,
				// possible double buy asks the user, and OK starts polling for the ticket.
				if(response.getReturnCode() != mTicketInterface.STATUS_OK && response.getReturnCode() != mTicketInterface.STATUS_POTENTIAL_DOUBLE_BUY) {
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error),
							response.getErrorMsg(), VoucherListActivity.this);
					launchedError = true;
				} else if (response.getReturnCode() == mTicketInterface.STATUS_POTENTIAL_DOUBLE_BUY) {

					launchFancyNotification();

				} else  {

					((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = -1;
					// The returned ticket supplies the serial used to fetch the issued ticket.
					buyThisVoucher = response.getTicket();
					
					// We have to show a activity wheel while we try to get the ticket
					activityWheel.setVisibility(View.VISIBLE);

					// Make a query for it
					workerThread = new Thread(new Runnable() {

						@Override
						public void run() {
							mTicket.getTicket(buyThisVoucher.getSerial(), onGetTicketResponse);
						}
					});

					// Get ticket

					workerThread.start();
				}

			}


		}
	};

	/**
	 * Handles each poll for the bought ticket: error codes end the flow, an empty ticket triggers
	 * a retry, and a ticket shows the confirmation and reloads the list.
	 */
	Handler onGetTicketResponse = new Handler() {
		public void handleMessage(final Message msg) {
			activityWheel.setVisibility(View.GONE);
			mTicketGetTicketResponse response = (mTicketGetTicketResponse) msg.obj;
			if(ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL)) {

				buyThisVoucher = null;

			}
			else if(response.getReturnCode() != mTicketInterface.STATUS_OK) {

				buyThisVoucher = null;
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error),
						response.getErrorMsg(), VoucherListActivity.this);
				launchedError = true;
			} else if(response.getTicket() == null) {
				// Retry if server did not yet create ticket. Only try 3 times
				if(retriesBeforeFail < 3) {
					// Each empty reply raises the counter before asking again: 0 becomes 1 on the
					// first, and an empty reply that finds 3 gives up. A buy started on focus gain
					// thus makes at most four getTicket calls.
					retriesBeforeFail++;

					workerThread = new Thread(new Runnable() {
						public void run() {
							mTicket.getTicket(buyThisVoucher.getSerial(), onGetTicketResponse);
						}
					});
					workerThread.start();
				} else {
					// Give up
					ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), 
							getString(R.string.err_could_not_find_ticket_ex_date), VoucherListActivity.this);

					buyThisVoucher = null;
					launchedError = true;
				}
			} else {
				// Ticket received! Show notification
				AlertDialog dialog = new AlertDialog.Builder(VoucherListActivity.this)
				.setTitle(getString(R.string.voucher_list_bought_title))
				.setMessage(getString(R.string.voucher_list_bought_text))
				.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				dialog.setOwnerActivity(VoucherListActivity.this);
				dialog.show();

				// The list is reloaded so the new voucher appears.
				buyThisVoucher = null;
				activityWheel.setVisibility(View.VISIBLE);

				// Update voucher list
				workerThread = new Thread(new Runnable() {
					public void run() {
						mTicket.getVouchers(onVouchersResponse);
					}
				});
				workerThread.start();
			}
		}
	};

	/**
	 * Handles a voucher load: shows the error, the empty text, or a new adapter over the returned
	 * vouchers.
	 */
	Handler onVouchersResponse = new Handler() {
		public void handleMessage(final Message msg) {
			activityWheel.setVisibility(View.GONE);

			mTicketVoucherResponse response = (mTicketVoucherResponse) msg.obj;
			if(!ErrorHandler.handleMTicketResponse(response, VoucherListActivity.this, ErrorHandler.HANDLE_ALL)) {

				if(response.getReturnCode() != mTicketInterface.STATUS_OK) {
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error),
							response.getErrorMsg(), VoucherListActivity.this);
					launchedError = true;
				} else {
					if(response.getVouchers().size() <= 0) {
						// We got no vouchers, only show noItemsText
						noItemsText.setVisibility(View.VISIBLE);
						// INVISIBLE hides the list but keeps its space in the layout.
						getListView().setVisibility(View.INVISIBLE);
					} else {
						// Remove the noItemsText
						noItemsText.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						// A new adapter is built on every load and replaces the previous one.
						adapter = new VoucherListAdapter(VoucherListActivity.this, response.getVouchers());
						setListAdapter(adapter);
						
						// The check waits for a layout pass, since row heights are zero until the
						// new rows have been measured.
						getListView().getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									public void onGlobalLayout() {
										// Show the continue button inside the list only if the whole list fits on screen
										float childHeights = 0;

										// Only rows on screen are children, so a list longer than
										// the screen sums to about its height or more, and the
										// footer button is chosen.
										for (int i = 0; i < getListView().getChildCount(); i++) {
											childHeights += getListView().getChildAt(i).getHeight();
										}

										Log.d(getClass().getSimpleName(), "childHeights: " + childHeights 
												+ " < getListView().getHeight(): " + getListView().getHeight());
										// The header and the footer are counted among the children.
										// For example, three rows of 100 plus a footer of 80 and a
										// header of 60 make 440. That is less than a list height
										// of 600, so the in-list button is shown and the footer
										// button is hidden.
										if(childHeights < getListView().getHeight()) {
											continueBtn.setVisibility(View.VISIBLE);
											footerContinueBtn.setVisibility(View.GONE);
										} else {
											footerContinueBtn.setVisibility(View.VISIBLE);
											continueBtn.setVisibility(View.GONE);
										}

										// Only run once
										getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
								});
					}
				}
			}
		}
	};

	/**
	 * The reply object is the description markup, which showInfo splits into title and body.
	 */
	Handler productDescriptionResponse = new Handler() {
		public void handleMessage(final Message msg) {
			final String info = (String) msg.obj;
			activityWheel.setVisibility(View.GONE);
			showInfo(info);
		}
	};
}
