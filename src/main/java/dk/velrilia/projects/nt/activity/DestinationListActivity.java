/*
 * Lets the user pick a travel destination by searching place-name suggestions or by handing off to
 * the map screen, then starts the travel plan from the current position. Tapping the main field
 * opens a search dock; typing there queues delayed messages on getSuggestions, which ask the
 * suggestions service only while inSearchMode is true and deliver results to gottenSuggestions,
 * which rebuilds the list. Picking a row sets selectedLocation and closes the dock. Continuing
 * needs both a selection and a location fix from onLocation.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSuggestionsResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.DestinationAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;

public class DestinationListActivity extends BaseListActivity {
	
	// Handles LocationGetter thread
	Handler onLocation = new Handler() {
		public void handleMessage(Message m) {
			// When location access is unavailable, the origin coordinates are left as they were (-1
			// until the first fix arrives).
			if(!location.noAccess) {
				// Degrees are scaled to millionths and cast to int, which truncates toward zero: a
				// longitude of 10.5 gives 10500000. X holds longitude and Y latitude, matching the
				// coordinate extras sent in onContinueClicked.
				originCoordX = (int) (location.getLocation().getLongitude()*1E6);
				originCoordY = (int) (location.getLocation().getLatitude()*1E6);
			}
		}
	};

	/**
	 * Shared application-wide object; updates start in onCreate and each fix is posted to
	 * onLocation.
	 */
	private LocationGetter location;
	
	private HeaderController headerCon;
	private TabController tabbar;
	private Button findBtn, mapBtn;
	private EditText inputField, blindsInputField;
	private TextView text1, text2;
	
	private View blindDock, activityWheel;
	private Animation fadeInAnimation, fadeOutAnimation, slideDownAnimation, slideUpAnimation;
	
	private DestinationAdapter adapter;
	
	private mTicketInterface mTicket;
	private RejseplanenInterface rejseplanen;

	/**
	 * Converted to a delay with Math.round(1000 * 0.8), so each query waits 800 ms.
	 */
	public static final float SECONDS_TO_SUGGESTION = 0.8f;
	
	/**
	 * Null until a suggestion row is tapped and reset to null by onCancelClicked; it decides the
	 * button states on Enter and whether onContinueClicked may proceed.
	 */
	private RejseplanenLocation selectedLocation;
	
	/**
	 * -1 is the "no fix yet" marker that onContinueClicked checks before starting the travel plan.
	 */
	private int originCoordX = -1, originCoordY = -1;

	/**
	 * True only between showBlinds and hideBlinds; the suggestion handlers and onResume read it to
	 * drop or replay queries.
	 */
	private boolean inSearchMode = false;
	
	private static final int myLocCoordX = 12573411, myLocCoordY = 55710849;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.destination);
	    
	    mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
	    rejseplanen = ((MobilbilletterApplication) getApplication()).rejseplanen;
	    location = ((MobilbilletterApplication) getApplication()).location;
	    // Fixes arrive as messages on the onLocation handler, which runs on the main thread.
	    location.startUpdatingWithCallBack(onLocation);
	    
	    inputField = (EditText) findViewById(R.id.find_edit_text);
	    inputField.setOnClickListener(textFieldShouldBeginEditing);
	    text1 = (TextView) findViewById(R.id.textView123);
	    mapBtn = (Button) findViewById(R.id.find_button);
	    text2 = (TextView) findViewById(R.id.textView2);
	    findBtn = (Button) findViewById(R.id.continue_button);
	    
	    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
	    fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	    slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_down);
	    slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.dock_slide_up);
	    
	    blindDock = findViewById(R.id.drop_down_dock);
	    blindsInputField = (EditText) findViewById(R.id.blinds_edit_text);
	    blindsInputField.setOnEditorActionListener(enterPressed);
	    // Each text change in the dock schedules a suggestion query through
	    // shouldChangeCharacters.
	    blindsInputField.addTextChangedListener(shouldChangeCharacters);
	    
	    tabbar = (TabController) findViewById(R.id.navi_tab_view);
	    headerCon = (HeaderController) findViewById(R.id.dest_header);
	    headerCon.setTitle(getString(R.string.dest_view_title));

	    selectedLocation = null;

	    // spaceheader, to remove the default margin above the cell-list
		ListView lv = getListView();

		LayoutInflater inflater = getLayoutInflater();

		// The header and footer are added as non-selectable views, so the header takes list
		// position 0 and real rows start at 1.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(header, null, false);
		
		ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Queued queries are sent with obtainMessage(), whose what is 0, so this drops every
		// pending one; onResume asks again if the dock is still open.
		getSuggestions.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A suggestion query dropped at pause is asked again while the search dock is open.
		if(inSearchMode)
			shouldChangeCharacters.afterTextChanged(blindsInputField.getText());
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Request 7 is the map screen; a positive result code is passed back to this activity's
		// caller and this screen closes too.
		if(requestCode == 7 && resultCode > 0) {
			setResult(resultCode);
			finish();
		}
	}
		

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The header occupies position 0, so the adapter index is position - 1: tapping the first
		// suggestion gives position 1 and item 0.
		super.onListItemClick(l, v, position, id);

		// Fetch location from adapter
		RejseplanenLocation location = (RejseplanenLocation)adapter.getItem(position - 1);
		selectedLocation = location;
		inputField.setText(location.getName());
		
		// Update blindsinputfield
		blindsInputField.setText(location.getName());

		// Destination has been selected
		findBtn.setEnabled(true);
		// Setting the dock field above fires shouldChangeCharacters and queues a query, but
		// hideBlinds clears inSearchMode, so getSuggestions drops it.
		mapBtn.setEnabled(false);

		// Reset inSearchMode
		hideBlinds();
	}
	
	
	public void onDestinationMapClicked(View v) {
		
		Intent intent = new Intent(this, DestinationMapActivity.class);
		// The request code must stay 7 to match the check in onActivityResult.
		startActivityForResult(intent, 7);
	}
	
	
	private void findDestination() {
	}
	
	private void showBlinds() {
		
		Log.d(getClass().getSimpleName(),"showBlinds");
		
		// The visibility check makes repeated taps do nothing while the dock is already open.
		if(blindDock.getVisibility() == View.GONE) {

			blindDock.setVisibility(View.VISIBLE);
			blindDock.startAnimation(slideDownAnimation);
			blindsInputField.requestFocus();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The dock field is focused first so the soft keyboard opens on it.
			imm.showSoftInput(blindsInputField, 0);
			
			tabbar.setVisibility(View.GONE);

			inputField.startAnimation(fadeOutAnimation);
			inputField.setVisibility(View.GONE);
			text1.startAnimation(fadeOutAnimation);
			text1.setVisibility(View.GONE);
			text2.startAnimation(fadeOutAnimation);
			text2.setVisibility(View.GONE);
			mapBtn.startAnimation(fadeOutAnimation);
			mapBtn.setVisibility(View.GONE);
			findBtn.startAnimation(fadeOutAnimation);
			findBtn.setVisibility(View.GONE);

			// Set last, after the dock is shown, so queries queued from now on are allowed through
			// getSuggestions.
			inSearchMode = true;
		}
	}
	
	
	private void hideBlinds() {
		
		Log.d(getClass().getSimpleName(),"hideBlinds");
		
		// Closing is skipped when the dock is already hidden, so inSearchMode and the button views
		// are left as they are.
		if(blindDock.getVisibility() == View.VISIBLE) {
			blindDock.startAnimation(slideUpAnimation);
			blindDock.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(blindsInputField.getWindowToken(), 0);

			tabbar.setVisibility(View.VISIBLE);

			inputField.setVisibility(View.VISIBLE);
			inputField.startAnimation(fadeInAnimation);
			text1.setVisibility(View.VISIBLE);
			text1.startAnimation(fadeInAnimation);
			text2.setVisibility(View.VISIBLE);
			text2.startAnimation(fadeInAnimation);
			mapBtn.setVisibility(View.VISIBLE);
			mapBtn.startAnimation(fadeInAnimation);
			findBtn.setVisibility(View.VISIBLE);
			findBtn.startAnimation(fadeInAnimation);
			
			// The list is hidden on close; gottenSuggestions shows it again only for results that
			// arrive while the dock is open.
			getListView().startAnimation(fadeOutAnimation);
			getListView().setVisibility(View.GONE);

			inSearchMode = false;
		}
	}
	
	
	Handler getSuggestions = new Handler() {  
		// m.obj carries the search text snapshot; when the dock has closed since the message was
		// queued, the query is dropped.
		public void handleMessage(Message m) {
			Log.d(getClass().getSimpleName(),"getSuggestions");
			// Do querying if not cancelled
			if(inSearchMode) {
				String searchString = (String)m.obj;
				Log.d(getClass().getSimpleName(),"doing getSuggestions: '" + searchString + "'");
				// The response comes back as a message on gottenSuggestions, which reads it from
				// m.obj.
				rejseplanen.getSuggestions(searchString, "NT", gottenSuggestions);
			}

		}  
	};  


	Handler gottenSuggestions = new Handler() {  
		public void handleMessage(Message m) { 
			Log.d(getClass().getSimpleName(),"gottenSuggestions");
			RejseplanenSuggestionsResponse response = (RejseplanenSuggestionsResponse)m.obj;
			
			// An empty dock field starts the fade-out, but the visibility is not changed here.
			if(blindsInputField.getText().length() <= 0) {
				getListView().startAnimation(fadeOutAnimation);
			}
			
			// After the alert, the list is still rebuilt from the response's suggestions.
			if(response.getReturnCode() != RejseplanenInterface.STATUS_OK) {
				// Show error to user
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(),
						getString(R.string.error),
						response.getErrorMsg(),
						DestinationListActivity.this);
			}
			
			Log.d(getClass().getSimpleName(),"setListAdapter size: " + response.getSuggestions().size() + " response: " + response.getSuggestions());

			// A new adapter replaces the old one on each response, so onListItemClick always reads
			// the latest suggestions.
			adapter = new DestinationAdapter(DestinationListActivity.this, response.getSuggestions());
			setListAdapter(adapter);

			// The list only fades in when it is hidden and the search dock is still open, so
			// consecutive results don't replay the animation.
			if(inSearchMode && getListView().getVisibility() == View.GONE) {
				Log.d(getClass().getSimpleName(),"startAnimation");
				getListView().setVisibility(View.VISIBLE);
				getListView().startAnimation(fadeInAnimation);
			}

		}  
	};



	View.OnClickListener textFieldShouldBeginEditing = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBlinds();
			// Reopening the dock with text already typed cancels any pending query and schedules a
			// fresh one 800 ms later.
			if(blindsInputField.getText().length() > 0) {
				getSuggestions.removeMessages(0);
				Message msg = getSuggestions.obtainMessage();
				msg.obj = blindsInputField.getText().toString();
				getSuggestions.sendMessageDelayed(msg, Math.round(1000 * SECONDS_TO_SUGGESTION));
			}
		}
	};
	



	TextWatcher shouldChangeCharacters = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable text) {
			if(text.length() > 0) {
				Message msg = getSuggestions.obtainMessage();
				// getSuggestions casts m.obj to String, and the Editable keeps changing as the
				// user types, so a String copy of the current text is stored.
				msg.obj = new String(""+text);
				getSuggestions.sendMessageDelayed(msg, Math.round(1000 * SECONDS_TO_SUGGESTION));
			}

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Editor actions that come without a key event are ignored.
			if(event != null)
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					hideBlinds();
					// Without a selection, only the map route stays open; with one, only
					// continuing is possible.
					if(selectedLocation == null) {
						findBtn.setEnabled(false);
						mapBtn.setEnabled(true);
					} else {
						findBtn.setEnabled(true);
						mapBtn.setEnabled(false);
					}
				}
			return false;
		}
	};
	

	/**
	 * Clearing the dock field fires the watcher with empty text, so no query is queued.
	 */
	public void onCancelClicked(View v) {
		// Reset
		selectedLocation = null;
		blindsInputField.setText("");
		inputField.setText("");
		findBtn.setEnabled(false);
		mapBtn.setEnabled(true);

		hideBlinds();
	}
	
	
	
	/**
	 * Needs both a selection and a location fix; each failed check shows an alert and returns.
	 */
	public void onContinueClicked(View v) {
		
		// Check if destination is valid
		if(selectedLocation == null) {
			
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_no_dest), this);
			return;
		}
		
		// Check if GPS signal was found
		if(originCoordX == -1 || originCoordY == -1) {
			
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.warn_no_loc_found), this);
			return;			
		}
		
		// Data is verified, continue with travelplan activity

		Log.d(getClass().getSimpleName(),"locationName: " + selectedLocation.getName() + ", locationId: " + selectedLocation.getLocationId());
		
		Intent intent = new Intent(this, TravelplanListActivity.class);
		
		// A suggestion with a location ID is sent by ID; otherwise its coordinates are sent. The
		// origin and destName go in both cases.
		if(selectedLocation.getLocationId() != null) {
			
			intent.putExtra("originCoordX", originCoordX);
			intent.putExtra("originCoordY", originCoordY);
			intent.putExtra("destId", selectedLocation.getLocationId());
			intent.putExtra("destName", selectedLocation.getName());
			
		} else {
			
			intent.putExtra("originCoordX", originCoordX);
			intent.putExtra("originCoordY", originCoordY);
			intent.putExtra("destCoordX", selectedLocation.getCoordX());
			intent.putExtra("destCoordY", selectedLocation.getCoordY());
			intent.putExtra("destName", selectedLocation.getName());
		}
	
		intent.putExtra("flowType", 1);
		// Request code 2; the input field is cleared once the travel plan activity is started.
		startActivityForResult(intent, 2);

		// Clear the input field
		inputField.setText("");
	}
}
