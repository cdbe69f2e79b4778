/*
 * Drives card storage as a chain of worker threads and Handlers built on the main thread: each
 * network call runs on a new workerThread and posts its response to a Handler field, which updates
 * the views and starts the next step. Gaining window focus starts the chain with hasPassword.
 * onHasPassword either shows the password form, whose Continue leads through changePassword back
 * to startupDIBSView, or calls startupDIBSView directly. setupDIBSPreAuthView stores the order
 * values in fields that openPayWin reads to configure and load the DibsPayment view. launchedError
 * and cardAccepted are shared by the error paths, the payment listener and onWindowFocusChanged to
 * decide whether a focus gain restarts the chain.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import dk.dorvatec.android.library.DibsPayment;
import dk.dorvatec.android.library.PaymentData;
import dk.dorvatec.android.library.PaymentResultListener;
import dk.dorvatec.android.library.PreAuthorizationPaymentData;
import dk.dorvatec.android.library.Theme;
import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.TabController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the card-storage flow: it queries whether a password exists (without one, the user sets
 * it first), requests a store-card order from mTicket, then loads a DIBS pre-authorization
 * window with the returned merchant, order and callback values.
 */
public class StoreCreditCardActivity extends BaseActivity{

	private mTicketInterface mTicket;
	private EditText inputPassword;
	private EditText inputRepeatPassword;
	private View activityWheel;
	private Button backBtn;
	/**
	 * Holds the most recent worker, which onWindowFocusChanged interrupts when focus is lost.
	 */
	private Thread workerThread;
	private boolean launchedError = false;
	private DibsPayment dp;
	private String merchantId;
	private String orderId;
	private String getUrl;
	private View viewContainer;
	private String callbackURL;
	private TabController naviTabBar;
	/**
	 * Set by showBackBtn after a successful payment and never cleared.
	 */
	private boolean cardAccepted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_credit_card_view);
		activityWheel = findViewById(R.id.progressBar);
		viewContainer = findViewById(R.id.viewContainer);
		dp = (DibsPayment) findViewById(R.id.dibsPayment);
		dp.setBackgroundColor(Color.TRANSPARENT);
		backBtn = (Button) findViewById(R.id.back_button);
		inputPassword = (EditText) findViewById(R.id.password_edit);
		inputRepeatPassword = (EditText) findViewById(R.id.password_repeat_edit);
		inputPassword.setOnEditorActionListener(enterPressed);
		inputRepeatPassword.setOnEditorActionListener(enterPressed);
		// Sets the main thread's context class loader to the one that loaded DibsPayment.
		fixClassLoaderIssue();
		
		mTicket = ((MobilbilletterApplication) this.getApplication()).mTicket;
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		 
		// The right-hand button only shows the DIBS image; it is disabled and has no text, so
		// pressing it does nothing.
		Button rBtn 			= (Button) findViewById(R.id.rbutton);
		rBtn.setBackgroundResource(R.drawable.dibs_image);
		rBtn.setVisibility(View.VISIBLE);
		rBtn.setEnabled(false);
		rBtn.setText("");
		
		rBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
			}
		});
	}
	
	@Override
    public void onPause()
    {
    	super.onPause();
    	// Clears the flag on pause so that one left over from before pausing cannot swallow the
    	// restart after coming back.
    	launchedError = false;
    }
	
	/**
	 * Every focus gain, including the one after a dialog closes, restarts the flow. launchedError
	 * skips exactly one such restart so an error dialog's dismissal does not reload the window.
	 * Once the card is accepted, focus changes leave the screen as it is.
	 */
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (cardAccepted){
			return;
		}
		if (hasFocus){
			
			if (launchedError)
			{
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
				return;
			}
			
			// The form stays hidden behind the spinner until onHasPassword decides what to show.
			viewContainer.setVisibility(View.GONE);
			activityWheel.setVisibility(View.VISIBLE);
			
			workerThread = new Thread(new Runnable() {
			
				@Override
				public void run() {
					mTicket.hasPassword(onHasPassword);
				}
			});
		
			workerThread.start();
		}
		else
		{
			// Losing focus stops any running request and shows the form again with no spinner.
			if (workerThread!=null){
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
			
			viewContainer.setVisibility(View.VISIBLE);
		}
		// Hidden on every focus change until paymentAccepted shows it.
		backBtn.setVisibility(View.GONE);
	}
	
	Handler onHasPassword = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			activityWheel.setVisibility(View.GONE);
			mTicketHasPasswordResponse response = (mTicketHasPasswordResponse)msg.obj;
			// Without a password the form to set one shows; Continue sets it, then stores the card.
			if (response.isHasDefaultPass()){
				viewContainer.setVisibility(View.VISIBLE);
			} else {
				startupDIBSView();
			}
			
		}
	};
	
	public void startupDIBSView(){
		// The spinner stays until the payment window reports it has loaded or an error path hides
		// it.
		activityWheel.setVisibility(View.VISIBLE);
		workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The answer goes to setupDIBSPreAuthView.
				mTicket.storeCreditCard("123456",setupDIBSPreAuthView);
			}
		});
	
		workerThread.start();
	}
	
	Handler setupDIBSPreAuthView = new Handler(){
		@Override
		public void handleMessage(Message msg){
			mTicketStoreCreditCardResponse response = (mTicketStoreCreditCardResponse)msg.obj;
			// Only a return code of -1 proceeds. Any other code is shown with its number.
			if (response.getReturnCode()==mTicketInterface.STATUS_OK)
			{
				// merchant, orderid and callbackurl feed openPayWin. A missing key gives null.
				HashMap<String,String> properties = response.getProperties();
				merchantId  = properties.get("merchant");
				orderId = properties.get("orderid");
				getUrl = properties.get(("getUrl"));
				callbackURL = properties.get("callbackurl");
				dp.setVisibility(View.VISIBLE);
				openPayWin(dp);
				viewContainer.setVisibility(View.GONE);
			} else {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), StoreCreditCardActivity.this);
				// Marks that the next focus gain comes from this dialog closing, so the flow is
				// not restarted.
				launchedError = true;
				activityWheel.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Hides the spinner. The payment listener reaches it by message, and the message value is not
	 * read.
	 */
	Handler removeActivityView = new Handler(){
		@Override
		public void handleMessage(Message msg){
			activityWheel.setVisibility(View.GONE);
		}
	};

	/**
	 * OK on the load-failure dialog cancels the payment in the DibsPayment view.
	 */
	Handler onFailedOkPressed = new Handler(){
		@Override
		public void handleMessage(Message msg){
			dp.cancelPayment();
		}
	};
	
	public void openPayWin(DibsPayment dp){		
	
		// make the payment window's web view transparent
		for (int i = 0; i<dp.getChildCount();i++){
			View v = dp.getChildAt(i);
			if (v.getClass().equals(WebView.class)){
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			Log.d(getClass().getSimpleName(), "view class: " + v.getClass().getSimpleName());
			
		}
		
		if (mTicketInterface.BASE_URL.indexOf("staging")!=-1 || mTicketInterface.BASE_URL.indexOf("qa")!=-1){
		}
		final PreAuthorizationPaymentData pd;
		
		// Pre-authorization in Danish kroner for the order returned by mTicket.
		pd = new PreAuthorizationPaymentData(merchantId, "DKK", orderId, PaymentData.PAYMENT_TYPES);
		// prod is a constant true, so this code always calls setTest(false).
		final boolean prod = true;
		if (prod){
			pd.setTest(false);
		}
		else
		{
			pd.setTest(true);
		}
		
		
		// "en" gives en_DK; every other language, such as "da" or "de", gives da_DK.
		String currentLocale = getResources().getConfiguration().locale.getLanguage();
      if (currentLocale.equals("en")){
          pd.setLanguage("en_DK");
  	}
      else {
          pd.setLanguage("da_DK");
      }
		pd.setTheme(Theme.DEFAULT);
		try
		{
			// The cancel URL is set first, so a malformed callback URL still leaves it set. The
			// error is only printed and the window loads anyway.
			pd.setCancelUrl(new URL("http://www.cancel.com"));
			pd.setCallbackUrl(new URL(callbackURL));
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		
		// An accepted payment shows Back through a message. A cancel, or the cancel URL loading,
		// closes the activity, and the window loading hides the spinner.
		dp.setPaymentResultListener(new PaymentResultListener() {
			
			@Override
			public void paymentAccepted(Map<String,String> paymentData) {
				showBackBtn.sendEmptyMessage(0);
			}
			
			@Override
			public void paymentCancelled(Map<String,String> paymentData) {
				finish();
			}
			
			@Override
			public void paymentWindowLoaded() {
				removeActivityView.sendEmptyMessage(1);
			}
			
			@Override
			public void cancelUrlLoaded() {
				finish();
			}

			@Override
			public void failedLoadingPaymentWindow() {
				// The dialog also sets launchedError, so closing it does not restart the flow
				// before OK cancels the payment.
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.store_credit_card_fail_loading_window), StoreCreditCardActivity.this,onFailedOkPressed);
				launchedError = true;
				activityWheel.setVisibility(View.GONE);
			}
		});
		
		
		dp.requestFocus(View.FOCUS_DOWN);
		// A press or release gives the payment view focus if it lacks it. Returning false lets the
		// touch continue to the view.
		dp.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				
				return false;
			}
		});
		
		
		// Loads only after the listener is set, so the load and result callbacks reach it.
		dp.loadPaymentWindow(pd);
	}
	
	Handler showBackBtn = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// From here on, focus changes no longer restart the flow, and Back is the way out.
			cardAccepted = true;
			backBtn.setVisibility(View.VISIBLE);
		}
	};

	public void onBackClicked(View v) {
	
		finish();
		
	}
	
	/**
	 * Checks run in this order: empty password, empty repeat, shorter than 6, then an exact
	 * match, and the text may hold only word characters (letters, digits, underscore). Any
	 * other pair is a mismatch. A non-zero bailOut shows its message instead of submitting.
	 */
	public void onContinueClicked(View v) {
		Log.d(getClass().getSimpleName(), "onContinueClicked");
		
		// Zero means the input passed. For example, "abc"/"abc" gives 3 (too short),
		// "abcdef"/"abcdeg" gives 4, and "abc-def" typed twice gives 5 because '-' is not a word
		// character.
		int bailOut = 0;
		String bailOutText = "";
		// The anchored pattern also matches empty text, but empty input is already rejected before
		// it is used.
		Pattern pattern = Pattern.compile("^\\w*$");
		Matcher passwordMatcher = pattern.matcher(inputPassword.getText());
		
		
		if (inputPassword.getText().length() == 0) {
			bailOut = 1;
			bailOutText = getString(R.string.err_no_pass_given);
		} else if (inputRepeatPassword.getText().length() == 0){
			bailOut = 2;
			bailOutText = getString(R.string.err_pass_not_repeated);
		} else if (inputPassword.getText().length() < 6){
			bailOut = 3;
			bailOutText = String.format(getString(R.string.stored_card_invalid_password_start) + " %d " + getString(R.string.stored_card_invalid_password_end),6);
		} else if (inputPassword.getText().length()==inputRepeatPassword.getText().length() && inputPassword.getText().toString().equals(inputRepeatPassword.getText().toString())) {
			if (!passwordMatcher.find()) {
				bailOut = 5;
				bailOutText = getString(R.string.err_pass_must_be_numbers_chars);
			}
		} else {
			bailOut = 4;
			bailOutText = getString(R.string.err_pass_not_repeated_correctly);
		}
		
		Log.d(getClass().getSimpleName(), "bailOut " + bailOut);
		if( bailOut != 0) {
		
			// The flag keeps the dialog's dismissal from restarting the flow.
			ErrorHandler.launchFancyAlertWithoutErrorCode("", bailOutText, this);
			launchedError = true;
			
		} else {
			activityWheel.setVisibility(View.VISIBLE);
			
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The result goes to onChangedPassword.
					mTicket.changePassword(inputPassword.getText().toString(),"",onChangedPassword);
				}
			});
			workerThread.start();
			Log.d(getClass().getSimpleName(), "workerThread.start();");
		}
		
	}
	
	Handler onChangedPassword = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Log.d(getClass().getSimpleName(), "onChangedPassword");
			mTicketChangePasswordResponse response = (mTicketChangePasswordResponse)msg.obj;
			// Success goes straight on to the card order. Failure shows a dialog and leaves the
			// form up for another try.
			if (response.wentThrough()){
				startupDIBSView();								
			} else {
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.store_credit_card_fail_password),StoreCreditCardActivity.this);
				launchedError = true;
			}
		}
	};
	
	private static void fixClassLoaderIssue() {
		ClassLoader myClassLoader = DibsPayment.class.getClassLoader();
		// Changes the loader only for the thread this runs on.
		Thread.currentThread().setContextClassLoader(myClassLoader);
	}
	
	
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only key events with Enter are handled. Enter in the first field moves to the repeat
			// field, and Enter in the repeat field hides the keyboard.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
		          if (v == inputPassword){
		        	  inputRepeatPassword.requestFocus();
		          }
		          else if (v == inputRepeatPassword)
		          {
					  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

					  imm.hideSoftInputFromWindow(inputRepeatPassword.getWindowToken(), 0);
		          }
			}
			

			// Returning false leaves the default editor action handling in place.
			return false;
		
		}
	};
}
