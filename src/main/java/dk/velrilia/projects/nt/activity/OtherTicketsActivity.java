/*
 * Lists the products shown under other tickets. The catalog is reloaded from mTicket on every
 * resume, with adult or child defaults chosen from the stored standard ticket type, and the
 * response handler fills the adapter that onCreate created empty. An info button asks mTicket for
 * a product description. productDescriptionResponse turns that description into a dialog, using
 * the LargeHeader text as title and the Paragraph texts as body. Tapping a product opens
 * MainActivity with that product's id.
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
import android.widget.ListView;

import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.OtherTicketsListAdapter;
import dk.velrilia.projects.nt.dataaccess.DBSharedPreferencesHelper;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.interfaces.mticket.GetProductCatalogSorter;
import dk.velrilia.projects.nt.ui.HeaderController;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherTicketsActivity extends BaseListActivity {

	private mTicketInterface mTicket;
	private OtherTicketsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_tickets);
		
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		// setup header
		HeaderController headerCon = (HeaderController)findViewById(R.id.other_tickets_header);
		headerCon.setTitle(getString(R.string.other_tickets));
		
		ListView lv=getListView();
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        lv.addHeaderView(header, null, false);
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        lv.addFooterView(footer, null, false);
       
		adapter = new OtherTicketsListAdapter(this, new ArrayList<mTicketProduct>());
		setListAdapter(adapter);
		
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Any stored type other than the child type counts as adult.
		boolean defaultToAdult = (new DBSharedPreferencesHelper(this)).getIntData(DBSharedPreferencesHelper.DB_STD_TICKET_TYPE) != NTConstants.TICKET_TYPE_CHILD;
		// The catalog is fetched again on each resume, and the reply lands in
		// productCatalogResponse.
		mTicket.getProductCatalog(false, true, false, false, new GetProductCatalogSorter(this, GetProductCatalogSorter.OTHER_TICKETS_FILTER, false, defaultToAdult), productCatalogResponse);
	}
	
	Handler productCatalogResponse = new Handler() {
		@Override
		public void handleMessage(Message m) {
			mTicketProductCatalogResponse response = (mTicketProductCatalogResponse)m.obj;
			// The response is used here only when handleMTicketResponse returns false. A non-OK
			// code still shows an alert, and the adapter is still filled from getProducts.
			if(!ErrorHandler.handleMTicketResponse(response, OtherTicketsActivity.this, ErrorHandler.HANDLE_ALL)) {
				if(response.getReturnCode() != mTicketInterface.STATUS_OK) {
					ErrorHandler.launchFancyAlertWithErrorCode(
						response.getReturnCode(), 
						getString(R.string.error), 
						response.getErrorMsg(), 
						OtherTicketsActivity.this
					);
				}
				
				for(mTicketProduct prod : response.getProducts()){
					Log.d(getClass().getSimpleName(), "prod.productId = " + prod.getId() + " prod.name = " + prod.getName());
				}

				adapter.setItems(response.getProducts());
			}
		}
	};
	
	/**
	 * Maps a product id to a description text. The branches are tested in order and the first
	 * match wins; unmatched ids keep the unknown-ticket text. Ids 2000 to 2019 count as normal
	 * tickets except the two additional-ticket constants, which fall through to the add-on branch.
	 * For example, 2019 gives the normal text unless it equals one of those two.
	 */
	public String getProductDescriptionForProduct(final int fProductId) {
		String sDescription = getString(R.string.products_description_unknown_ticket);
		
		// Normal billet
		if(fProductId >= 2000 && fProductId <= 2019 && fProductId != NTConstants.PRODUCT_ID_ADDITINAL_TICKET_ADULT && fProductId != NTConstants.PRODUCT_ID_ADDITINAL_TICKET_CHILD) {
			sDescription = getString(R.string.products_description_normal_ticket);
		}
		// Gavekort
		else if (fProductId == NTConstants.PRODUCT_ID_VOUCHER) {
			sDescription = getString(R.string.products_description_voucher_ticket);
		}
		// 24 timers billet. 
		else if (fProductId == NTConstants.PRODUCT_ID_24_HOURS_TICKET_ADULT || fProductId == NTConstants.PRODUCT_ID_24_HOURS_TICKET_CHILD ) 
		{
			sDescription = getString(R.string.products_description_24_hour_ticket);
		}
		else if (fProductId == NTConstants.PRODUCT_ID_CITY_PASS_24_ADULT || fProductId == NTConstants.PRODUCT_ID_CITY_PASS_24_CHILD || fProductId == NTConstants.PRODUCT_ID_CITY_PASS_72_ADULT || fProductId == NTConstants.PRODUCT_ID_CITY_PASS_72_CHILD) 
		{
			sDescription = getString(R.string.products_description_city_pass_ticket);
		} 
		// Søndagsbillet
		else if (fProductId == NTConstants.PRODUCT_ID_SUNDAY_TICKET)
		{
			sDescription = getString(R.string.products_description_sunday_ticket);
		} 
		// 1. klasse billet
		else if (fProductId == NTConstants.PRODUCT_ID_ADDITINAL_TICKET_FIRST) 
		{
			sDescription = getString(R.string.products_description_first_class_ticket);
		} 
		// Tillægsbillet
		else if (fProductId == NTConstants.PRODUCT_ID_ADDITINAL_TICKET_ADULT || fProductId == NTConstants.PRODUCT_ID_ADDITINAL_TICKET_CHILD) 
		{
			sDescription = getString(R.string.products_description_addon_ticket);
		}
		// Cykel billet
		else if (fProductId == NTConstants.PRODUCT_ID_BIKE) {
			sDescription = getString(R.string.products_description_bike_ticket);
		}
		
		
		return sDescription;
	}
	
	/**
	 * The button's tag must hold the mTicketProduct, and a view without a tag does nothing. The
	 * not-available string is passed to the request along with the product's id and name.
	 */
	public void onProductInfoClicked(View v) {
		Object tag = v.getTag();
		if (tag!=null) {
			mTicketProduct product = (mTicketProduct)tag;
			mTicket.getProductDescriptionForProduct(product.getId(), product.getName(), productDescriptionResponse, getString(R.string.products_description_not_available));
		}
	}
	
	Handler productDescriptionResponse = new Handler() {
		@Override
		public void handleMessage(Message m) {			
			String s = (String)m.obj;
			Log.d(getClass().getSimpleName(), "ProductDescription: " + s);
			showInfo(s);
		}
	};	
	
	/**
	 * The dialog cannot be cancelled; only the OK button closes it.
	 */
	public void showInfo(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getTitleFromInfo(info))
				.setMessage(getBodyFromInfo(info))
				.setCancelable(false)
				.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String getBodyFromInfo(String info) {
		if (info==null) return "";
		info = info.replace("\\n|\\r|\\r\\n", "");
		// DOTALL lets the match span line breaks. The greedy group runs from the first opening tag
		// to the last closing tag, so inner boundaries are turned into blank lines. Example:
		// <Paragraph>A</Paragraph><Paragraph>B</Paragraph> gives A, a blank line, then B.
		final Pattern pattern = Pattern.compile("<Paragraph>(.*)</Paragraph>", Pattern.DOTALL);
		final Matcher matcher = pattern.matcher(info);
		boolean bIsFound = matcher.find();
		if (bIsFound) {
			Log.w(getClass().getSimpleName() , "Match Body: {" + bIsFound + "}");
			return matcher.group(1).replaceAll("</Paragraph><Paragraph>", "\n\n").replaceAll("</Paragraph>", "").replaceAll("<Paragraph>", "");
		} else {
			return "";
		}	
	}
	
	private String getTitleFromInfo(String info) {
		if (info==null) return "";
		// Removes carriage returns and line feeds before matching.
		info = info.replaceAll("\\n|\\r|\\r\\n", "");
		// Line breaks are removed above, so the title matches without DOTALL.
		final Pattern pattern = Pattern.compile("<LargeHeader>(.*)</LargeHeader>");
		final Matcher matcher = pattern.matcher(info);
		boolean bIsFound = matcher.find();
		if (bIsFound) {
			Log.w(getClass().getSimpleName() , "Match Title: {" + bIsFound + "}");
			// Example: <LargeHeader>Bike</LargeHeader> yields Bike. With two headers the greedy
			// group spans both and keeps the tags between them.
			return matcher.group(1);
		} else {
			return "";
		}
	}

	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object tag = v.getTag();
		if(tag != null) {
			
			// Rows carry the product id as an Integer tag; rows without a tag are ignored.
			final int idTag = (Integer)tag;
			Log.d("TAG", "Product id: " + idTag);
			
			Intent intent = new Intent(OtherTicketsActivity.this, MainActivity.class);
			intent.putExtra("productId", (Integer)v.getTag());
			intent.putExtra("newIntent", true);
			intent.putExtra("finish", true);
			intent.putExtra("otherTicket", true);
			// NO_HISTORY keeps the started MainActivity out of the back stack once the user leaves
			// it.
			intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}




}
