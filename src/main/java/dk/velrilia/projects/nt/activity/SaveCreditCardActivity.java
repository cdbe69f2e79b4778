/*
 * Lets the user choose whether to store their card, optionally sets a new password, buys the
 * ticket through the shared mTicketInterface, and then loads the card payment window in a
 * DibsPayment view. The service and the order come from MobilbilletterApplication in onCreate.
 * Ticking the checkbox asks the service, through a delayed Handler message, whether a password
 * must be set; the reply decides whether the password fields show and whether needsNewPassword
 * stays true. onContinueClicked validates input and then either changes the password and buys in
 * onChangedPassword, or buys directly. The buy response supplies the payment data for openPayWin,
 * whose listener opens ShowTicketActivity on acceptance or finishes on cancel.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.dorvatec.android.library.DibsPayment;
import dk.dorvatec.android.library.PaymentData;
import dk.dorvatec.android.library.PaymentResultListener;
import dk.dorvatec.android.library.PreAuthPurchasePaymentData;
import dk.dorvatec.android.library.PurchasePaymentData;
import dk.dorvatec.android.library.Theme;
import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SaveCreditCardActivity extends BaseActivity
{

	private Button backBtn;
	private Button continueBtn;
	/**
	 * Each request to this service takes a Handler, which receives the response object in
	 * Message.obj.
	 */
	private mTicketInterface mTicket;
	private View activityWheel;
	/**
	 * The order being bought. It is replaced by the ticket from the buy response once that
	 * response has the payment data, and it is written back to the application when payment is
	 * accepted.
	 */
	private Ticket buyTicketContext;
	/**
	 * Shown only after a successful buy response, when it takes the place of viewContainer.
	 */
	private DibsPayment dp;
	private View viewContainer;
	private CheckBox check;
	/**
	 * Set true when the delayed check runs with the box ticked, and cleared when the box is
	 * unticked or the hasPassword reply hides the fields. While true, continue needs both password
	 * fields, and a password change comes before the buy.
	 */
	private boolean needsNewPassword;
	private EditText inputPassword;
	private EditText inputRepeatPassword;
	private TextView extraInfoText;
	// dibs
	private String merchantId;
	private String orderId;
	private String getUrl;
	private String callbackURL;
	private Thread workerThread;

	private HeaderController header;
	private TextView passwordDescText;
	private TextView repeatPasswordDescText;

	/**
	 * Attached to both password fields, so the continue button's state is recomputed after every
	 * edit.
	 */
	TextWatcher shouldChangeCharacters = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// enable or disable button based on content
			updateStateOnButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};

	// on checkbox changed
	android.widget.CompoundButton.OnCheckedChangeListener checkBoxChanged = new android.widget.CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			check.setSelected(isChecked);
			if(isChecked)
			{
				// fetch the password status after 40ms
				onTriggerFetchHasPass.sendEmptyMessageDelayed(1, 40);
			}
			else
			{
				// Unticking drops any pending fetch, so a tick and untick within 40 ms never
				// queries the service.
				onTriggerFetchHasPass.removeMessages(1);
				needsNewPassword = false;

			}
		}
	};

	/**
	 * Runs 40 ms after ticking and checks the box again, since it may have been unticked
	 * meanwhile. needsNewPassword is set true before the hasPassword request, so continue stays
	 * disabled until both fields are filled or the reply clears the flag.
	 */
	Handler onTriggerFetchHasPass = new Handler()
	{
		public void handleMessage(Message m)
		{
			if(check.isChecked())
			{
				needsNewPassword = true;
				mTicket.hasPassword(hasPassCallback);
			}
			else
			{
				needsNewPassword = false;
			}
			updateStateOnButton();

		}
	};

	// handles the hasPassword response - shows the password setup fields, or hides them when a password exists
	Handler hasPassCallback = new Handler()
	{
		public void handleMessage(Message m)
		{
			mTicketHasPasswordResponse response = (mTicketHasPasswordResponse)m.obj;
			// Without a password, needsNewPassword stays true and the fields to set one show.
			if(response.isHasDefaultPass() && check.isChecked())
			{
				inputPassword.setVisibility(View.VISIBLE);
				inputRepeatPassword.setVisibility(View.VISIBLE);
				passwordDescText.setVisibility(View.VISIBLE);
				repeatPasswordDescText.setVisibility(View.VISIBLE);
				return;
			}
			// A password exists: needsNewPassword is cleared and the password fields are hidden.
			needsNewPassword = false;
			// This refresh enables continue even with empty password fields, because
			// updateStateOnButton enables it whenever needsNewPassword is false.
			updateStateOnButton();

			inputPassword.setVisibility(View.GONE);
			inputRepeatPassword.setVisibility(View.GONE);
			// This is the only place that shows extraInfoText; onCreate hides it.
			extraInfoText.setVisibility(View.VISIBLE);
			// desc
			passwordDescText.setVisibility(View.GONE);
			repeatPasswordDescText.setVisibility(View.GONE);

		}
	};

	/**
	 * Posted to from paymentWindowLoaded, so the wheel is hidden through this Handler rather than
	 * directly from the listener.
	 */
	Handler removeActivityView = new Handler()
	{
		public void handleMessage(Message m)
		{
			activityWheel.setVisibility(View.GONE);
		}
	};

	Handler showBackBtn = new Handler()
	{
		public void handleMessage(Message m)
		{
			backBtn.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Handles the buy response for both purchase paths. A non-OK return code, or a ticket whose
	 * last status is 16, shows an alert and hides the wheel. Otherwise the ticket's property map
	 * supplies the payment fields, and if the required keys are present the payment view replaces
	 * the form.
	 */
	Handler buyTicketCallbackWhenPayingUsingOtherCard = new Handler()
	{
		public void handleMessage(Message m)
		{
			mTicketBuyTicketResponse response = (mTicketBuyTicketResponse)m.obj;

			if(response.getReturnCode() != mTicketInterface.STATUS_OK) // any other return code is an error
			{
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error),
						response.getErrorMsg(),
						SaveCreditCardActivity.this);
				activityWheel.setVisibility(View.GONE);
			}
			else
			{
				// ok-> dibs
				Ticket ticket = response.getTicket();
				
				if(ticket.getLastStatus() == 16)
				{
					// error message
					if(response.getTicket().getError() == 3672)
					{
						// Ticket error 3672 gets the long message without a code; any other ticket
						// error is shown with code 3672 and the short message.
						ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.save_credit_card_ticket_error_msg), SaveCreditCardActivity.this);
					}
					else
					{
						ErrorHandler.launchFancyAlertWithErrorCode(3672, getString(R.string.error), getString(R.string.save_credit_card_ticket_error_short_msg), SaveCreditCardActivity.this);
					}
					activityWheel.setVisibility(View.GONE);
					return;
				}
				
				// reset the timestamp
				((MobilbilletterApplication)getApplication()).lastUpdateTimestamp = -1;

				// Keys are matched exactly, for example "Orderid" and "Callbackurl", and a missing
				// key gives null.
				HashMap<String, String> properties = response.getTicket().getProperties();

				merchantId = properties.get("Merchant");
				orderId = properties.get("Orderid");
				getUrl = properties.get("GetUrl");
				callbackURL = properties.get("Callbackurl");

				String DIBS_Amount = (String)properties.get("Amount");
				String DIBS_URL = (String)properties.get("GetUrl");
				String DIBS_Encoding = (String)properties.get("Encoding");
				String DIBS_Merchant = (String)properties.get("Merchant");
				String DIBS_Paytype = (String)properties.get("Paytype");
				String DIBS_Language = (String)properties.get("Language");
				String DIBS_Accepturl = (String)properties.get("Accepturl");
				String DIBS_Orderid = (String)properties.get("Orderid");
				String DIBS_Currency = (String)properties.get("Currency");
				String DIBS_Ordertext = (String)properties.get("Ordertext");
				String DIBS_Callbackurl = (String)properties.get("Callbackurl");

				Log.d(getClass().getSimpleName(), "DIBS_URL: " + DIBS_URL + " DIBS_Amount: " + DIBS_Amount + " DIBS_Encoding: "
						+ DIBS_Encoding + " DIBS_Merchant: " + DIBS_Merchant + " DIBS_Paytype: " + DIBS_Paytype
						+ " DIBS_Language: " + DIBS_Language + " DIBS_Accepturl: " + DIBS_Accepturl + " DIBS_Orderid: "
						+ DIBS_Orderid + " DIBS_Currency: " + DIBS_Currency + " DIBS_Ordertext: " + DIBS_Ordertext
						+ " DIBS_Callbackurl: " + DIBS_Callbackurl);

				// if ok open payment window, else show error message
				boolean dibsDataOk = false;
				// openPayWin parses Amount with Long.parseLong, so it must be a whole-number string.
				if((DIBS_URL != null && DIBS_Amount != null && DIBS_Merchant != null && DIBS_Language != null
						&& DIBS_Orderid != null && DIBS_Currency != null && DIBS_Callbackurl != null))
				{
					// Encoding, Paytype, Accepturl and Ordertext are not part of this check, so
					// they can reach openPayWin as null. A null Ordertext turns off the unique
					// order id check there.
					dibsDataOk = true;
				}

				if(dibsDataOk)
				{
					// Carries the user's save-card choice over to the returned ticket before it
					// replaces buyTicketContext, because openPayWin reads isSaveCreditcard from
					// the new object.
					response.getTicket().setSaveCreditcard(buyTicketContext.isSaveCreditcard());
					buyTicketContext = response.getTicket();

					// open dibs page
					dp.setVisibility(View.VISIBLE);
					header.setTitle(getString(R.string.payment));
					openPayWin(dp, DIBS_URL, DIBS_Amount, DIBS_Encoding, DIBS_Merchant, DIBS_Paytype, DIBS_Language,
							DIBS_Accepturl, DIBS_Orderid, DIBS_Currency, DIBS_Ordertext, DIBS_Callbackurl); // start view

					viewContainer.setVisibility(View.GONE);
				}
				else
				{
					ErrorHandler.launchFancyAlertWithErrorCode(1034, getString(R.string.error), getString(R.string.err_no_info_to_dibs), SaveCreditCardActivity.this);
					activityWheel.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Handles the reply to the password change started in onContinueClicked. The buy is requested
	 * only after the change went through; a failure hides the wheel and ends the flow with an
	 * alert.
	 */
	Handler onChangedPassword = new Handler()
	{
		public void handleMessage(Message m)
		{
			Log.d(getClass().getSimpleName(), "onChangedPassword");
			mTicketChangePasswordResponse response = (mTicketChangePasswordResponse)m.obj;
			if(!response.wentThrough())
			{
				activityWheel.setVisibility(View.GONE);
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.store_credit_card_fail_password), SaveCreditCardActivity.this);
			}
			else
			{
				// buy the ticket and continue
				if(buyTicketContext.getPaymentType() == 10 && buyTicketContext.getProductList().contains("12035"))
				{
					// With payment type 10 and product "12035" in the list, no buy request is
					// sent.
					ErrorHandler.launchFancyAlertWithErrorCode(900, getString(R.string.error), getString(R.string.err_card_pay_with_card_not_legal), SaveCreditCardActivity.this);
					activityWheel.setVisibility(View.GONE);
				}
				else
				{
					mTicket.buyTicket(buyTicketContext, buyTicketCallbackWhenPayingUsingOtherCard);
				}
			}

		}
	};

	/**
	 * On Enter, moves focus from the password field to the repeat field, or hides the keyboard
	 * when in the repeat field. Returning false leaves the event unconsumed, so the editor's
	 * default action still runs.
	 */
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener()
	{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// If triggered by an enter key, this is the event; otherwise, this
			// is null.
			if(event != null)
			{
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					if(v == inputPassword)
					{
						inputRepeatPassword.requestFocus();
					}
					else if(v == inputRepeatPassword)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE
								);
						imm.hideSoftInputFromWindow(inputRepeatPassword.getWindowToken(), 0);
					}
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.save_credit_card_view);
		activityWheel = findViewById(R.id.progressBar);
		viewContainer = findViewById(R.id.viewContainer);
		dp = (DibsPayment)findViewById(R.id.dibsPayment);
		dp.setBackgroundColor(Color.TRANSPARENT);

		backBtn = (Button)findViewById(R.id.back_button);
		continueBtn = (Button)findViewById(R.id.continue_button);
		inputPassword = (EditText)findViewById(R.id.password_edit);
		inputPassword.addTextChangedListener(shouldChangeCharacters);
		// The password fields and their labels start hidden; only the hasPassword reply makes them
		// visible.
		inputPassword.setVisibility(View.GONE);
		inputRepeatPassword = (EditText)findViewById(R.id.password_repeat_edit);
		inputRepeatPassword.addTextChangedListener(shouldChangeCharacters);
		inputRepeatPassword.setVisibility(View.GONE);
		inputPassword.setOnEditorActionListener(enterPressed);
		inputRepeatPassword.setOnEditorActionListener(enterPressed);
		passwordDescText = (TextView)findViewById(R.id.textView4);
		passwordDescText.setVisibility(View.GONE);
		repeatPasswordDescText = (TextView)findViewById(R.id.textView3);
		repeatPasswordDescText.setVisibility(View.GONE);
		extraInfoText = (TextView)findViewById(R.id.extraInfoText);
		extraInfoText.setVisibility(View.GONE);
		check = (CheckBox)findViewById(R.id.checkBox);
		check.setOnCheckedChangeListener(checkBoxChanged);

		// Runs on the main thread before the service or the payment view is used.
		fixClassLoaderIssue();
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		// Read once here; the accept handler in openPayWin writes the current ticket back to this
		// application field.
		buyTicketContext = ((MobilbilletterApplication)getApplication()).buyTicketContext;

		header = (HeaderController)findViewById(R.id.navigationbar);
		header.setTitle(getString(R.string.store_card));
	}

	@Override
	protected void onDestroy()
	{
		if(workerThread != null)
		{
			workerThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Enables continue only when both password fields hold text, then forces it on whenever no new
	 * password is needed. For example, needsNewPassword true with one empty field gives disabled,
	 * while false gives enabled whatever the fields hold.
	 */
	private void updateStateOnButton()
	{
		String repeatPasswordText = inputRepeatPassword.getText().toString();
		String passwordText = inputPassword.getText().toString();
		if(repeatPasswordText.length() > 0 && passwordText.length() > 0)
		{
			continueBtn.setEnabled(true);
		}
		else
		{
			continueBtn.setEnabled(false);
		}

		if(!needsNewPassword)
		{
			continueBtn.setEnabled(true);
		}
	}

	/**
	 * Builds payment data from the buy response and loads it into the payment view. With save-card
	 * on, it uses PreAuthPurchasePaymentData with the currency fixed to "DKK"; otherwise it uses
	 * PurchasePaymentData with the given currency. The amount is parsed into a long in both cases,
	 * and test mode is turned off.
	 */
	public void openPayWin(DibsPayment dp, String DIBS_URL, String DIBS_Amount, String DIBS_Encoding,
			String DIBS_Merchant, String DIBS_Paytype, String DIBS_Language, String DIBS_Accepturl,
			String DIBS_Orderid, String DIBS_Currency, String DIBS_Ordertext, String DIBS_Callbackurl)
	{
		Log.d(getClass().getSimpleName(), "DIBS_URL: " + DIBS_URL + " DIBS_Amount: " + DIBS_Amount + " DIBS_Encoding: "
				+ DIBS_Encoding + " DIBS_Merchant: " + DIBS_Merchant + " DIBS_Paytype: " + DIBS_Paytype
				+ " DIBS_Language: " + DIBS_Language + " DIBS_Accepturl: " + DIBS_Accepturl + " DIBS_Orderid: "
				+ DIBS_Orderid + " DIBS_Currency: " + DIBS_Currency + " DIBS_Ordertext: " + DIBS_Ordertext
				+ " DIBS_Callbackurl: " + DIBS_Callbackurl);
		PaymentData purchase;

		// make the web view of the payment window transparent
		for(int i = 0; i < dp.getChildCount(); i++)
		{
			View v = dp.getChildAt(i);
			// Only an exact class match counts, so a WebView subclass keeps its own background.
			if(v.getClass().equals(WebView.class))
			{
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			Log.d(getClass().getSimpleName(), "view class: " + v.getClass().getSimpleName());
		}

		if(mTicketInterface.BASE_URL.indexOf("staging") == -1
				&& mTicketInterface.BASE_URL.indexOf("qa") == -1)
		{
		}

		if(buyTicketContext.isSaveCreditcard())
		{
			Log.d(getClass().getSimpleName(), "DIBS PreAuthPurchasePaymentData");

			purchase = new PreAuthPurchasePaymentData(
					DIBS_Merchant,
					"DKK",
					DIBS_Orderid,
					Long.parseLong(DIBS_Amount),
					PaymentData.PAYMENT_TYPES);
		}
		else
		{
			Log.d(getClass().getSimpleName(), "DIBS PurchasePaymentData");

			purchase = new PurchasePaymentData(
					DIBS_Merchant,
					DIBS_Currency,
					DIBS_Orderid,
					Long.parseLong(DIBS_Amount),
					PaymentData.PAYMENT_TYPES);

			((PurchasePaymentData)purchase).setUseUniqueOrderIdCheck(DIBS_Ordertext != null);
		}

		try
		{
			Log.d(getClass().getSimpleName(), "DIBS_Callbackurl: " + DIBS_Callbackurl);
			// If the callback URL is malformed, the exception is printed, neither URL is set, and
			// the window is still loaded below.
			purchase.setCallbackUrl(new URL(DIBS_Callbackurl));
			purchase.setCancelUrl(new URL("http://www.cancel.com"));
		} catch(MalformedURLException e)
		{
			e.printStackTrace();
		}

		String language = getResources().getConfiguration().locale.getLanguage();
		String paymentLanguage = "da_DK";
		// Only the language code is compared, so English in any country gives "en_DK", and every
		// other language gives "da_DK".
		if(language.equals("en"))
		{
			paymentLanguage = "en_DK";
		}
		purchase.setLanguage(paymentLanguage);
		purchase.setTest(false);
		purchase.setTheme(Theme.DEFAULT);

		dp.setPaymentResultListener(new PaymentResultListener()
		{

			@Override
			public void paymentAccepted(Map<String, String> paymentData)
			{
				if(buyTicketContext.isSaveCreditcard())
				{
				}

				((MobilbilletterApplication)getApplication()).buyTicketContext = buyTicketContext;

				buyTicketContext.getProductId();
				if(buyTicketContext.getProductList().size() > 0)
				{
					Integer.parseInt(buyTicketContext.getProductList().get(0));
				}

				// This screen finishes after starting ShowTicketActivity, so going back does not
				// return to the payment window.
				Intent intent = new Intent(SaveCreditCardActivity.this, ShowTicketActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void paymentCancelled(Map<String, String> paymentData)
			{
				finish();
			}

			@Override
			public void paymentWindowLoaded()
			{
				// payment window was loaded and is ready
				removeActivityView.sendEmptyMessage(1);
			}

			@Override
			public void cancelUrlLoaded()
			{
				// Loading the cancel URL set above ends this screen, just as a cancelled payment
				// does.
				finish();
			}

			@Override
			public void failedLoadingPaymentWindow()
			{
				// Only an alert is shown here; the wheel is not hidden and the screen stays open.
				ErrorHandler.launchFancyAlertWithErrorCode(404, getString(R.string.error),
						getString(R.string.err_no_con_to_dibs), SaveCreditCardActivity.this);
			}
		});

		dp.requestFocus(View.FOCUS_DOWN);

		// Gives the view focus on a down or up touch if it lacks it. Returning false leaves the
		// touch to be handled as usual.
		dp.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if(!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}

				return false;
			}
		});

		dp.loadPaymentWindow(purchase); // Loads the payment window asynchronously.
	}

	public void onBackClicked(View v)
	{
		finish();
	}

	/**
	 * Sets the estimated start to the current time in epoch seconds and the end to start plus
	 * getProductDuration; a duration of 3600 on a start of 1000 gives 4600. It then validates
	 * passwords if one is needed, decides the save-card flag, and starts the request chain.
	 */
	public void onContinueClicked(View v)
	{
		Log.d(getClass().getSimpleName(), "onContinueClicked");

		// set start timestamp
		buyTicketContext.setEstimatedStart((System.currentTimeMillis() / 1000));

		// set end timestamp
		buyTicketContext.setEstimatedEnd((buyTicketContext.getEstimatedStart() + buyTicketContext
				.getProductDuration()));

		String bailOutText = "";
		int bailOut = 0;

		if(needsNewPassword)
		// store password...
		{
			// Needing a new password always means the card is stored.
			buyTicketContext.setSaveCreditcard(true);

			// check if password is empty
			if(inputPassword.getText().length() == 0)
			{
				// The checks run in order and the first failure wins: empty password, empty
				// repeat, fewer than 6 characters, then mismatch. For example, "abc" with an empty
				// repeat reports the missing repeat, not the length.
				bailOut = 1; // err
				bailOutText = getString(R.string.err_no_pass_given);

			}
			else if(inputRepeatPassword.getText().length() == 0)
			{
				bailOut = 2; // err
				bailOutText = getString(R.string.err_pass_not_repeated);
			}
			else if(inputPassword.getText().length() < 6)
			{
				// password must have 6+ chars
				bailOut = 3; // err
				// The message is the start string, " 6 ", and the end string joined together.
				bailOutText = String.format(
						getString(R.string.stored_card_invalid_password_start) + " %d "
								+ getString(R.string.stored_card_invalid_password_end),
						6);
			}
			else if(inputPassword.getText().length() != inputRepeatPassword.getText().length() ||
					!inputPassword.getText().toString()
					.equals(inputRepeatPassword.getText().toString()))
			{
				bailOut = 4; // err
				bailOutText = getString(R.string.err_pass_not_repeated_correctly);
			}
		}
		else
		{
			// Without a needed password, the card is stored only if the box is ticked, as when the
			// hasPassword reply found an existing password.
			buyTicketContext.setSaveCreditcard(false);
			if(check.isChecked())
			{
				buyTicketContext.setSaveCreditcard(true);
			}
		}

		Log.d(getClass().getSimpleName(), "bailOut " + bailOut);

		if(bailOut != 0)
		// display error message
		{
			// A validation failure only shows an alert; no request is sent and the wheel is never
			// shown.
			ErrorHandler.launchFancyAlertWithoutErrorCode("", bailOutText, SaveCreditCardActivity.this);
		}
		else
		{
			buyTicketContext.updateProductList();
			// Stays true only if every product equals "2060", ignoring case. An empty list also
			// leaves it true, so the zone count becomes 9.
			boolean justBikes = true;
			for(String product: buyTicketContext.getProductList())
			{
				if(!product.equalsIgnoreCase("2060")) // bike
				{
					justBikes = false;
				}
			}
			// only bikes: set zones to 9
			if(justBikes)
			{
				buyTicketContext.setNumZones(9);
			}

			Log.d(getClass().getSimpleName(), "onButtonClicked: " + buyTicketContext.toString());

			// enable wheel
			activityWheel.setVisibility(View.VISIBLE);

			// With a new password, the change must succeed first; onChangedPassword then makes the
			// buy request.
			if(needsNewPassword)
			{
				mTicket.changePassword(
						inputPassword.getText().toString(),
						"", // old is empty since we are setting a new one..
						onChangedPassword);
			}
			else
			{
				// buy the ticket and continue
				if(buyTicketContext.getPayment() == 1 &&
						buyTicketContext.getProductList().contains("12035"))
				{
					// Payment 1 with product "12035" is refused before any request, and the wheel
					// just shown is hidden again.
					ErrorHandler.launchFancyAlertWithErrorCode(900, getString(R.string.error), getString(R.string.err_card_pay_with_card_not_legal), SaveCreditCardActivity.this);
					activityWheel.setVisibility(View.GONE);
				}
				else
				{
					mTicket.buyTicket(buyTicketContext, buyTicketCallbackWhenPayingUsingOtherCard);
				}
			}
		}
	}

	/**
	 * Sets the current thread's context class loader to the one that loaded the DIBS library.
	 */
	private static void fixClassLoaderIssue()
	{
		// Only the calling thread's loader changes, here the main thread's from onCreate.
		ClassLoader myClassLoader = DibsPayment.class.getClassLoader();
		Thread.currentThread().setContextClassLoader(myClassLoader);
	}
}
