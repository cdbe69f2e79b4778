/*
 * Confirms a ticket purchase. It builds a Ticket from the launching intent's extras, lets the user
 * set a count per product, pick a payment method and accept the terms, and then passes the ticket
 * on to the ticket or voucher screen. Each time the window gains focus, payment methods are loaded
 * on a worker thread; onPaymentResponse builds the list adapter and starts the product catalog
 * load, whose callback refreshes the payment method and then asks for the price. Network answers
 * come back through Handler fields created with the activity on the main looper, so their UI work
 * runs on the UI thread. The Ticket object is shared with the application object, and
 * launchedError and dontRefreshDataWhenAppearing decide whether the next focus gain reloads
 * anything.
 */
package dk.velrilia.projects.nt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketChangePasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketGetPriceResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderPaymentItem;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderPropertiesItem;
import dk.velrilia.projects.nt.adapters.ConfirmOrderAdapter;
import dk.velrilia.projects.nt.dataaccess.DBSharedPreferencesHelper;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.interfaces.mticket.GetProductCatalogSorter;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.Localizer;
import dk.velrilia.projects.nt.ui.TabController;
import dk.velrilia.projects.nt.utils.Assertion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfirmOrderListActivity extends BaseListActivity {

	private HeaderController header;
	private TabController tabBarController;
	private TextView priceView, leftText, rightText;
	private Button btnConfirm;
	private CheckBox check;
	private ConfirmOrderAdapter adapter;

	private mTicketInterface mTicket;
	private View activityWheel;
	private mTicketPayment selectedPayment;
	private Thread workerThread;
	/**
	 * propertyListSetAtInitTime holds the maps parsed from the "productData" extra; propertyList
	 * is the working copy rebuilt from it in setupDefaultProperties and handed to the adapter.
	 */
	private ArrayList<HashMap<String, String>> propertyList, propertyListSetAtInitTime;
	/**
	 * The same instance is stored on the application object, and onResume reads it back from
	 * there.
	 */
	private Ticket buyTicketContext = null;
	/**
	 * Once true, focus gains stop reloading payment methods and only hide the progress wheel;
	 * onPaymentCellClicked sets it, and no shown code clears it.
	 */
	private boolean dontRefreshDataWhenAppearing = false;
	/**
	 * Holds the typed password while verifyPassword runs, because onPasswordVerified only receives
	 * the response and not the password.
	 */
	private String tmpPass = null;
	/**
	 * Set each time an error dialog is shown, so that the focus gain which follows closing the
	 * dialog skips one reload instead of failing again in a loop.
	 */
	private boolean launchedError = false;
	private boolean nightTicket = false;

	private Animation fadeInAnimation;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order_view);

		this.activityWheel = this.findViewById(R.id.progressBar);		
		this.tabBarController = (TabController)findViewById(R.id.navi_tab_view);
		this.fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);


		final ListView lv = this.getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup tblHeader = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(tblHeader, null, false);
		
		ViewGroup tblFooter = (ViewGroup)inflater.inflate(R.layout.confirm_order_footer, lv, false);
		lv.addFooterView(tblFooter, null, false);
		
		// The list stays hidden until onProductCatalogResponse shows it with the fade-in
		// animation.
		lv.setVisibility(View.GONE);
		
		priceView = (TextView) findViewById(R.id.priceView); 
		btnConfirm = (Button) findViewById(R.id.button_continue);
		check = (CheckBox)findViewById(R.id.checkBox);
		leftText = (TextView)findViewById(R.id.leftText);
		rightText = (TextView)findViewById(R.id.rightText);
		
		TextView terms = (TextView)findViewById(R.id.terms);
		
		// Html.fromHtml renders the terms part of the sentence underlined, so it reads as the
		// tappable link handled by termsClicked.
		terms.setText(Html.fromHtml(getString(R.string.confirm_i_accept) + " <u>" + getString(R.string.confirm_terms) + "</u>"));
		
		header = (HeaderController)findViewById(R.id.header);
		header.setTitle(getString(R.string.confirm_your_order));

		// The caller must pass productId, fromZone, numZonesToBuy, productName and productData.
		// parseProductData needs productData to be non-null.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.d(this.getClass().getSimpleName(), "klipklip - extras: " + extras.toString());
			buyTicketContext = new Ticket();
			buyTicketContext.setToBuyFromZone("?");
			buyTicketContext.setToBuyProductId(extras.getInt("productId"));
			buyTicketContext.setToBuyFromZone(extras.getString("fromZone"));
			buyTicketContext.setToBuyNumberOfZonesToBuy(extras.getInt("numZonesToBuy"));
			buyTicketContext.setProductDuration(1000000000L);
			buyTicketContext.setProductId(extras.getInt("productId"));
			buyTicketContext.setLabel(extras.getString("productName"));
			Log.d(this.getClass().getSimpleName(), "klipklip - buyTicketContext: " + buyTicketContext);
			((MobilbilletterApplication)getApplication()).buyTicketContext = buyTicketContext;
			propertyListSetAtInitTime = parseProductData(extras.getString("productData"));
			propertyList = new ArrayList<HashMap<String, String>>();

		}else{
			Assertion._assert(false, "Remember to set extras!!");
		}

		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;

		btnConfirm.setText(R.string.confirm_buy_ticket);
		// reset runs before any count is set, so the zone count below and the product defaults
		// from setupDefaultProperties are the first values on the context.
		buyTicketContext.reset();
		buyTicketContext.setValueOfKey(4, buyTicketContext.getToBuyNumberOfZonesToBuy());

		// The buy button stays disabled until getPriceCallback reports a positive price while the
		// terms box is checked.
		btnConfirm.setEnabled(false);
		check.setOnCheckedChangeListener(checkBoxChanged);
		setupDefaultProperties();

	}

	public void onPause()
	{
		super.onPause();
		// Clearing the flag on pause means a stale error state cannot suppress the reload after
		// the user returns from another screen.
		launchedError = false;
	}

	public void onResume()
	{
		super.onResume();

		buyTicketContext = ((MobilbilletterApplication)getApplication()).buyTicketContext;
	}
	
	@Override
	protected void reload(){
		// For this screen, a reload request closes it instead of refreshing it in place.
		finish();
	}
	

	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, or gaining it while the payment selector flag is set, falls through to the
		// else branch, which interrupts the latest worker and hides the wheel.
		if(hasFocus && !dontRefreshDataWhenAppearing) {
			if(launchedError){
				launchedError = false;
			}else{

				// A zone count of -1 marks a product bought without zones, so the header shows the
				// product label instead of the zone text.
				if(buyTicketContext.getToBuyNumberOfZonesToBuy() == -1){
					buyTicketContext.updateProductList();

					String productName = buyTicketContext.getLabel();

					leftText.setText(productName);
					rightText.setText("");

				}else{
					String fromZone = buyTicketContext.getToBuyFromZone();
					// Zone names are padded to two digits for display. For example "3" becomes
					// "03", and "3/12" is split, padded and rejoined as "03/12".
					if(fromZone != null && fromZone.length() == 1){
						fromZone = "0" + fromZone;
					}

					if(fromZone != null && fromZone.indexOf('/') != -1){
						String[] arr = fromZone.split("/");
						String firstZone = arr[0];
						String secondZone = arr[1];
						if(firstZone.length() == 1) firstZone = "0" + firstZone;
						if(secondZone.length() == 1) secondZone = "0" + secondZone;
						fromZone = firstZone + "/" + secondZone;
					}

					leftText.setText(getString(R.string.confirm_header_youareinzone) + " " + fromZone);
					rightText.setText(getString(R.string.ticket_ticket_to) + " " + buyTicketContext.getToBuyNumberOfZonesToBuy() + " " + getString(R.string.ticket_zones));
				}
				
				// With false, this only re-prices with the payment already chosen, if any. On the
				// first appearance selectedPayment is still null, so nothing is sent.
				updatePriceAndBuyButton(false);
				activityWheel.setVisibility(View.VISIBLE);
				workerThread = new Thread(new Runnable() {
					public void run() {
						// The worker only starts the request; onPaymentResponse handles the answer
						// on the UI thread.
						mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_ORDERED, buyTicketContext.getProductList(), onPaymentResponse, ConfirmOrderListActivity.this);
					}
				});
				workerThread.start();
			}
		}else{
			if(workerThread != null){
				workerThread.interrupt();
			}

			activityWheel.setVisibility(View.GONE);
		}
	}



	/**
	 * true asks the server again for payment methods, which may change the chosen method, before
	 * pricing. false prices straight away with the current selectedPayment.
	 */
	private void updatePriceAndBuyButton(boolean doUpdateSelectedPayment) {
		Log.d(this.getClass().getSimpleName(), "doUpdateSelectedPayment: " + doUpdateSelectedPayment + " selectedPayment: " + selectedPayment);
		if (doUpdateSelectedPayment) {
			updateSelectedPayment();
		}else{
			if (buyTicketContext != null && selectedPayment != null) {
				buyTicketContext.setPayment(selectedPayment.getId());
				mTicket.getPrice(buyTicketContext.getProductList(), selectedPayment.getType(), getPriceCallback);
			}
		}
	}

	private void updateSelectedPayment() {
		// The product list is rebuilt from the current counts first, so the payment methods
		// returned fit what is being bought now.
		buyTicketContext.updateProductList();
		mTicket.getPaymentMethods(NTConstants.M_TICKET_PAYMENTMETHODS_ORDERED, buyTicketContext.getProductList(), true,  true, getPaymentMethodsCallbackWhenUpdatingPaymentMethods, this);
	}
	
	/**
	 * Expects selectedPayment to be set. A failed refresh, or one with no payment methods, shows
	 * the error as the first load does and keeps the current choice. Otherwise the current choice
	 * is kept when its id is still offered, and the first method is taken when it is not.
	 */
	Handler getPaymentMethodsCallbackWhenUpdatingPaymentMethods = new Handler() {
		public void handleMessage(Message msg) {
			mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse)msg.obj;
			
			if(ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)){
				launchedError = true;
				return;
			}else if(response.getReturnCode() != mTicketInterface.STATUS_OK){
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
				return;
			}else if(response.getPayments().size() == 0){
				ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.confirm_no_pay_method_short), getString(R.string.confirm_no_pay_method_long), ConfirmOrderListActivity.this);
				launchedError = true;
				return;
			}
			
			boolean selectedPaymentFound = false;
			for(mTicketPayment pay: response.getPayments()){
				// Methods are matched by id, not by reference, because each response brings new
				// payment objects.
				if(pay.getId() == selectedPayment.getId()){
					selectedPaymentFound = true;
					break;
				}
			}
			
			// The selector screen opened by onPaymentCellClicked is handed this refreshed list.
			productPaymentMethods = new ArrayList<mTicketPayment>(response.getPayments());
			
			
			//If the selected payment was not found in the new list, select the first one in the list
			if(!selectedPaymentFound){
				selectedPayment = response.getPayments().get(0);
				ConfirmOrderPaymentItem paymentCell = (ConfirmOrderPaymentItem)findViewById(R.id.paymentItem);
				paymentCell.setPaymentText(Localizer.createLocalizedPaymentMethod(ConfirmOrderListActivity.this, selectedPayment));
			}
			
			if(buyTicketContext != null && selectedPayment != null) {
				buyTicketContext.setPayment(selectedPayment.getId());
				ArrayList<String> productList = buyTicketContext.getProductList();

				// With night tickets on, each day product id is mapped to its night counterpart
				// before pricing. When exactly one product remains, it also becomes the ticket's
				// product id, which showTicket uses to pick the next screen.
				if(nightTicket){
					Log.e("NIGHT", "updating id's to night tickets..");
					GetProductCatalogSorter sort = new GetProductCatalogSorter(getApplicationContext(), GetProductCatalogSorter.ALLOW_ALL, false);
					// The day ids are read afresh, as an answer to an earlier tap may have swapped them.
					buyTicketContext.updateProductList();
					productList = sort.getNightTicketIds(buyTicketContext.getProductList());
					buyTicketContext.setProductList(productList);
					
					Log.e("NIGHT", "productList: " + productList);
					Log.e("NIGHT", "productList: " + buyTicketContext.getProductList());
					Log.e("NIGHT", "product: " + buyTicketContext.getProductId());
					
					if(buyTicketContext.getProductList().size() == 1){
						Log.e("NIGHT", "product: " + Integer.valueOf(buyTicketContext.getProductList().get(0)));
						buyTicketContext.setProductId(Integer.valueOf(buyTicketContext.getProductList().get(0)));
						buyTicketContext.setToBuyProductId(Integer.valueOf(buyTicketContext.getProductList().get(0)));
						Log.e("NIGHT", "product: " + buyTicketContext.getProductId());
					}
				
				}
				
				// productList is the night list when nightTicket is set and the freshly updated
				// day list otherwise.
				mTicket.getPrice(productList, selectedPayment.getType(), getPriceCallback);
			}  
		};
	};
	
	

	Handler getPriceCallback = new Handler() {
		public void handleMessage(Message msg) {
			mTicketGetPriceResponse response = (mTicketGetPriceResponse)msg.obj;
			if(ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)){
				launchedError = true;

			}else if(response.getReturnCode() == mTicketInterface.STATUS_OK || response.getReturnCode() == 1025){
				float price = response.getPrice();
				// Clip prices are whole units, for example 12.0 shows as "12" followed by the
				// zones-on-card text. Money shows two decimals, for example 1234.5 as "1,234.50"
				// with the currency, using the default locale's separators.
				if(response.isClips()){
					String currencyDesc = getString(R.string.ticket_zones_on_card);
					DecimalFormat df = new DecimalFormat("#,###,###,##0");
					priceView.setText(" " + df.format(price) + " "+ currencyDesc);
				}else{
					DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
					priceView.setText(" " + df.format(price) + " " + getString(R.string.ticket_currency));
				}
				// check.isSelected mirrors the checkbox state because checkBoxChanged copies it
				// across. A zero price keeps the button off even after the terms are accepted.
				boolean enabled = check.isSelected() && price > 0;
				if(enabled){
					btnConfirm.setEnabled(true);
				}else{
					btnConfirm.setEnabled(false);
				}
				Log.d(this.getClass().getSimpleName(), "btnConfirm.enabled: " + enabled + " check.isSelected(): " + check.isSelected());
				// onButtonClicked later compares this stored estimate against a card balance.
				buyTicketContext.setEstimatedPrice(price);


			}else{
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
			}
		};
	};


	CompoundButton.OnCheckedChangeListener checkBoxChanged  = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The checked state is copied into the selected state that getPriceCallback reads, and
			// then payment and price are refreshed.
			check.setSelected(isChecked);
			updatePriceAndBuyButton(true);
		}
	};

	Handler onProductCatalogResponse = new Handler() {
		public void handleMessage(Message msg) {
			// It runs once the catalog has loaded, so the first full payment refresh and price
			// query happen only after that.
			updatePriceAndBuyButton(true);
			activityWheel.setVisibility(View.GONE);

			getListView().setVisibility(View.VISIBLE);
			getListView().startAnimation(fadeInAnimation);
		}
	};

	private ArrayList<mTicketPayment> productPaymentMethods;
	Handler onPaymentResponse = new Handler() {
		public void handleMessage(Message msg) {
			mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse)msg.obj;

			if(ErrorHandler.handleMTicketResponse(response, ConfirmOrderListActivity.this, ErrorHandler.HANDLE_ALL)){
				activityWheel.setVisibility(View.GONE);

				launchedError = true;
				
			}else if(response.getReturnCode() == mTicketInterface.STATUS_OK){
				// The first method becomes the default choice. The wheel stays visible until
				// onProductCatalogResponse hides it.
				if(response.getPayments().size() > 0){

					productPaymentMethods = new ArrayList<mTicketPayment>(response.getPayments());
					selectedPayment = response.getPayments().get(0);

					adapter = new ConfirmOrderAdapter(ConfirmOrderListActivity.this, propertyList, selectedPayment);
					ConfirmOrderListActivity.this.setListAdapter(adapter);

					Log.d(this.getClass().getSimpleName(), "getCount: " + adapter.getCount());

					// Adult is the default unless the stored standard ticket type is child.
					boolean defaultToAdult = new DBSharedPreferencesHelper(ConfirmOrderListActivity.this).getIntData(DBSharedPreferencesHelper.DB_STD_TICKET_TYPE) != NTConstants.TICKET_TYPE_CHILD ? true : false;
					
					//Now we load the product catalog using the correct payment type
					workerThread = new Thread(new Runnable() {
						public void run() { 
							mTicket.getProductCatalog(false, true, false, false, new GetProductCatalogSorter(ConfirmOrderListActivity.this, GetProductCatalogSorter.ALLOW_ALL,
									false, defaultToAdult),
									onProductCatalogResponse);
						}
					});
					workerThread.start();

				}else{
					ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.confirm_no_pay_method_short), getString(R.string.confirm_no_pay_method_long), ConfirmOrderListActivity.this);
					launchedError = true;
					activityWheel.setVisibility(View.GONE);
				}
			}else{
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), ConfirmOrderListActivity.this);
				launchedError = true;
				activityWheel.setVisibility(View.GONE);
			}
		};
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 7 is the payment selector started in onPaymentCellClicked. Only a positive
		// result code is accepted, so neither RESULT_OK (-1) nor RESULT_CANCELED (0) takes this
		// path.
		if(requestCode == 7){
			if(resultCode > 0){
				// The chosen method arrives through the application's transferObj, which is
				// cleared at once so a later read cannot pick up a stale value.
				selectedPayment = (mTicketPayment)((MobilbilletterApplication)getApplication()).transferObj;
				((MobilbilletterApplication)getApplication()).transferObj = null;

				if(adapter != null){
					adapter.setSelectedPayment(selectedPayment);
				}
				updatePriceAndBuyButton(true);
			}
		} 
	}	

	private void setupDefaultProperties(){
		// Every map must carry numeric productId and defaultValue entries, because
		// Integer.parseInt throws on a missing or non-numeric value. Entries with productId 0 or
		// less are skipped.
		propertyList = new ArrayList<HashMap<String, String>>(propertyListSetAtInitTime);
		if (propertyList != null) {
			for (HashMap<String, String> property : propertyList) {
				String strProductId = property.get("productId");
				String defaultValueAsString = property.get("defaultValue");
				int val = Integer.parseInt(defaultValueAsString);
				int pid = Integer.parseInt(strProductId);
				if(pid > 0){
					buyTicketContext.setValueOfKey(pid, val);
				}
			}
		}
		buyTicketContext.updateProductList();
	}

	/**
	 * Parses text in the HashMap.toString form, for example "[{a=1, b=2}]". Each brace pair
	 * becomes one map, all spaces are removed from keys and values, and an empty string gives an
	 * empty list.
	 */
	private ArrayList<HashMap<String, String>> parseProductData(String data) {
		ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();

		int hashStart = data.indexOf('{');
		int hashEnd = data.indexOf('}');

		while (hashStart != -1 && hashEnd != -1) {
			// hashEnd is moved past '}' so the substring includes it, and the next search for '{'
			// or '}' starts after this map.
			String propertyString = data.substring(hashStart, ++hashEnd);

			HashMap<String, String> property = new HashMap<String, String>();

			int index = 0, equalIndex = propertyString.indexOf('=', index);
			for (;equalIndex != -1; equalIndex = propertyString.indexOf('=', index)) {
				// Trace with "{a=1, b=2}": the first '=' is at 2, so the key is "a". The next ','
				// is at 4, so the value is "1". The next '=' is at 7 and gives the key " b", which
				// becomes "b".
				String key = propertyString.substring(index + 1, equalIndex).replaceAll(" ", "");
				index = propertyString.indexOf(',', equalIndex);
				// The last pair has no comma after it, so its value ends just before the closing
				// '}'. In the trace, index 9 gives the value "2".
				if (index == -1)
					index = propertyString.length() - 1;
				String value = propertyString.substring(equalIndex + 1, index).replaceAll(" ", "");
				property.put(key, value);
			}
			array.add(property);
			hashStart = data.indexOf('{', hashEnd);
			hashEnd = data.indexOf('}', hashEnd);
		}
		return array;
	}

	public void onMinusClicked(View v){
		ConfirmOrderPropertiesItem cell = (ConfirmOrderPropertiesItem)v.getTag();
		int newVal = cell.getAmount();
		int productId = Integer.parseInt(cell.getItem().get("productId"));
		int maxValue = Integer.parseInt(cell.getItem().get("maxValue"));

		Log.d(this.getClass().getSimpleName(), "maxValue " + maxValue);
		// At zero the count stays at zero and nothing is stored, but the price is still refreshed
		// below.
		if(newVal-1 < 0){
			newVal = 0;
		}else{
			cell.setAmountText("" + (newVal-1));
			buyTicketContext.setValueOfKey(productId, newVal-1);
		}
		// The buttons are set from the new count. For example, going from 1 to 0 disables minus
		// and enables plus whenever maxValue is above 0.
		cell.setPlusEnabled(newVal-1 < maxValue);
		cell.setMinusEnabled(newVal-1 > 0);
		updatePriceAndBuyButton(true);
	}

	public void onPlusClicked(View v){
		ConfirmOrderPropertiesItem cell = (ConfirmOrderPropertiesItem)v.getTag();
		int newVal = cell.getAmount();
		int productId = Integer.parseInt(cell.getItem().get("productId"));
		int maxValue = Integer.parseInt(cell.getItem().get("maxValue"));
		boolean ignored = false;
		newVal++;
		// A tap at the limit is clamped and skips the price refresh. For example, with maxValue 5
		// and count 5, newVal becomes 6, is set back to 5, and plus is disabled.
		if(newVal > maxValue){
			newVal = maxValue;
			ignored = true;
		}

		cell.setAmountText("" + newVal);
		buyTicketContext.setValueOfKey(productId, newVal);

		cell.setPlusEnabled(newVal < maxValue);
		cell.setMinusEnabled(newVal > 0);
		if(!ignored){
			updatePriceAndBuyButton(true);
		}
	}

	public void onPaymentCellClicked(View v){
		Intent intent = new Intent(this, PaymentSelectorActivity.class);
		((MobilbilletterApplication)getApplication()).transferObj = productPaymentMethods;
		startActivityForResult(intent, 7);
		// This stops the focus gain after the selector closes from reloading payment methods and
		// replacing the chosen one. onActivityResult re-prices instead.
		dontRefreshDataWhenAppearing = true;
	}

	public void onButtonClicked(View v){ 
		// The button is disabled at once to block a second tap. Each branch below either
		// re-enables it or leaves the screen.
		btnConfirm.setEnabled(false);
		buyTicketContext.setPaymentType(selectedPayment.getType());

		Log.d(this.getClass().getSimpleName(), "klipklip - onButtonClicked: buyTicketContext: " + buyTicketContext);
		Log.d(this.getClass().getSimpleName(), "klipklip - onButtonClicked: selectedPayment: " + selectedPayment);

		boolean payingWithKlippekortOrSavedCard = true;
		boolean payingWithOtherCard = false;
		boolean payingWithFaktura = false;
		boolean payingUsingSavedCard = false;

		boolean onlyBikes = true;

		// onlyBikes stays true only when every product id is "2060", which includes an empty list.
		// In that case the zone count is forced to 9.
		for(String s : buyTicketContext.getProductList()){
			if(!s.equalsIgnoreCase("2060")){
				onlyBikes = false;
			}
		}

		if(onlyBikes) {
			buyTicketContext.setNumZones(9);
		}


		// A type 10 method whose info holds a balance is refused when the estimated price exceeds
		// it. For example, price 30 against info "25" shows the not-enough alert.
		if(selectedPayment.getType() == 10 && selectedPayment.getInfo() != null && buyTicketContext.getEstimatedPrice() > Integer.parseInt(selectedPayment.getInfo())){
			btnConfirm.setEnabled(true);
			ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.confirm_not_enough_on_card), this);
			launchedError = true;
		}else{

			// A negative type goes to the card entry screen. Type 11 counts as an invoice, and
			// types 3 to 9 count as saved cards.
			if(selectedPayment.getType() < 0){
				payingWithKlippekortOrSavedCard = false;
				payingWithOtherCard = true;

			}else if(selectedPayment.getType() == 11){
				payingWithKlippekortOrSavedCard = false;
				payingWithOtherCard = true;
				payingWithFaktura = true;

			}
			int type = selectedPayment.getType();
			if(payingWithKlippekortOrSavedCard && ( (type >= 3 && type <= 9))  ) payingUsingSavedCard = true;

			Log.d(this.getClass().getSimpleName(), "klipklip - onButtonClicked: payingWithKlippekortOrSavedCard: " + payingWithKlippekortOrSavedCard + " payingWithFaktura: " + payingWithFaktura + " payingWithOtherCard: " + payingWithOtherCard);

			if(!payingWithKlippekortOrSavedCard && !payingWithFaktura) {
				if(payingWithOtherCard){
					payUsingOtherCard();
				}else{
					Log.e(this.getClass().getSimpleName(), "Error unknown paymentType");
					btnConfirm.setEnabled(true);
				}
			}else{
				// Saved cards, invoices and the remaining non-negative types all take the same
				// path here, with no password prompt.
				if(payingUsingSavedCard) {
					payUsingVoucherInvoiceOrSavedCard(false);

				}else{
					if(payingWithFaktura){
						payUsingVoucherInvoiceOrSavedCard(false);

					}else{
						payUsingVoucherInvoiceOrSavedCard(false);
					}
				}
			}
		}
	}

	private void payUsingOtherCard(){
		Log.d(this.getClass().getSimpleName(), "klipklip - payUsingOtherCard");
		Intent intent = new Intent(this, SaveCreditCardActivity.class);
		// Request code 9 is not handled in onActivityResult, and the button is re-enabled as soon
		// as the card screen is started.
		startActivityForResult(intent, 9);
		btnConfirm.setEnabled(true);
	}

	private void payUsingVoucherInvoiceOrSavedCard(boolean askForPassword){
		Log.d(this.getClass().getSimpleName(), "klipklip - payUsingVoucherInvoiceOrSavedCard");
		// With true, the password check goes through hasPassCallback before paying. With false,
		// payment goes ahead at once with an empty password.
		if(askForPassword){

			mTicket.hasPassword(hasPassCallback);
		}else{
			payUsingVoucherInvoiceOrSavedCardImpl("");
		}
	}
	public void payUsingVoucherInvoiceOrSavedCardImpl(String password){
		// The start time is in epoch seconds, so the product duration is added in the same unit to
		// get the estimated end.
		buyTicketContext.setEstimatedStart(System.currentTimeMillis()/1000L);
		buyTicketContext.setEstimatedEnd(buyTicketContext.getEstimatedStart() + buyTicketContext.getProductDuration());

		// An empty password is stored as null, so the ticket carries a password only when one was
		// typed.
		if(!password.equalsIgnoreCase("")){
			buyTicketContext.setToBuyWithThisPassword(password);
		}else{
			buyTicketContext.setToBuyWithThisPassword(null);
		}

		showTicket();
		btnConfirm.setEnabled(true);
	}

	Handler hasPassCallback = new Handler() {
		public void handleMessage(Message msg) {
			mTicketHasPasswordResponse response = (mTicketHasPasswordResponse)msg.obj;
			// An account with a default password pays without a prompt. Otherwise the user is
			// asked for a password.
			if(response.isHasDefaultPass()){
				payUsingVoucherInvoiceOrSavedCardImpl("");
			}else{
				showPasswordDialog();
			}
		};
	};

	private void showPasswordDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmOrderListActivity.this);
		alert.setTitle(getString(R.string.confirm_password));
		alert.setMessage(getString(R.string.confirm_enter_password));

		final EditText input = new EditText(ConfirmOrderListActivity.this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.requestFocus();
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.reg1_button_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String password = input.getText().toString();

				// An empty entry reopens the dialog instead of sending an empty password.
				if(password.length() == 0){
					showPasswordDialog();
				}else{
					tmpPass = password;
					mTicket.verifyPassword(password, onPasswordVerified);
				}
			} 
		});

		alert.setNegativeButton(getString(R.string.stored_cards_list_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				btnConfirm.setEnabled(true);
			}
		});

		alert.show();
	}

	Handler onPasswordVerified = new Handler(){
		public void handleMessage(Message msg) {
			mTicketChangePasswordResponse response = (mTicketChangePasswordResponse)msg.obj;

			if(response.wentThrough()){
				// tmpPass is cleared after use, so the password does not stay in the field.
				payUsingVoucherInvoiceOrSavedCardImpl(tmpPass);
				tmpPass = null;
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmOrderListActivity.this);
				alert.setTitle("");
				alert.setMessage(getString(R.string.confirm_wrong_password));

				alert.setPositiveButton(getString(R.string.confirm_order_dialog_try_again_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						tmpPass = null;
						showPasswordDialog();
					} 
				});

				alert.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						tmpPass = null;
						btnConfirm.setEnabled(true);
					}
				});
				alert.show();
			}
		};
	};

	public void showTicket(){
		// Product id 12035 opens the voucher list instead of the ticket screen. Both screens get a
		// flag telling them to buy.
		if(buyTicketContext.getProductId() == 12035){
			Intent intent = new Intent(this, VoucherListActivity.class);
			intent.putExtra("buyTheVoucher", true);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, ShowTicketActivity.class);
			intent.putExtra("buyTheTicket", true);
			startActivity(intent);
		}
		// Finishing removes this screen from the back stack, so going back from the purchase
		// screen does not return here.
		this.finish();
	}

	public void termsClicked(View v){
		Intent intent = new Intent(this, TermsActivity.class);
		startActivity(intent);
	}
	
	public void nightTicketClicked(View v){
		// Only the flag is stored here. The id swap to night products happens in the payment
		// refresh callback that the call below triggers.
		nightTicket = ((CheckBox)v).isChecked();
		Log.e("NIGHT", "nightTicket: " + nightTicket);
		updatePriceAndBuyButton(true);
	}

}
