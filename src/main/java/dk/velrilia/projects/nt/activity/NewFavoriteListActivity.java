/*
 * Lets the user name a favorite destination, pick the destination from Rejseplanen suggestions or
 * from a map, and save it through the favorites service. Tapping the destination field opens a
 * drop-down search dock (showBlinds), which hides the form and sets inSearchMode. Each text change
 * in the dock posts a delayed getSuggestions message; that handler queries Rejseplanen, and
 * gottenSuggestions fills the list. Choosing a suggestion, pressing enter or cancelling closes the
 * dock (hideBlinds). These callbacks share selectedLocation and suggestedLocations, which feed
 * getChosenLocation when saving. A favorite to edit and a map result both arrive through fields on
 * the application object, and each field is cleared once read.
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

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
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

import java.util.ArrayList;

/*
 * Creates a new favorite or edits an existing one.
 * onDestinationMapClicked calls DestinationMapActivity with the favorite flag.
 */
public class NewFavoriteListActivity extends BaseListActivity {
	/**
	 * Delay before typed text is sent for suggestions; multiplied by 1000 and rounded, it gives
	 * 800 ms.
	 */
	public static final float SECONDS_TO_SUGGESTION = 0.8f;
	private RejseplanenInterface rejseplanen;
	private FavoritesInterface favorites;
	private mTicketInterface mTicket;
	
	/**
	 * Location the user explicitly chose, either from the list or from the map. It is null until
	 * then and reset by onCancelClicked, and it takes priority over suggestedLocations in
	 * getChosenLocation.
	 */
	private RejseplanenLocation selectedLocation;
	/**
	 * Suggestions from the most recent response, kept so getChosenLocation can match the
	 * destination text against them after the list has closed.
	 */
	private ArrayList<RejseplanenLocation> suggestedLocations;
	
	private Animation fadeInAnimation,fadeOutAnimation,slideDownAnimation,slideUpAnimation;
	private View blindDock;
	private EditText blindsInputField;
	private TabController tabbar;
	
	private EditText inputField,nameField;
	private DestinationAdapter adapter;
	private Button mapBtn, findBtn;
	private TextView text1,text2,text3;
	private HeaderController headerCon;
	/**
	 * Favorite being edited, or null when creating a new one; it decides the header title and
	 * which branch onSaveClicked takes.
	 */
	private Favorite editFavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // setup layout
		  setContentView(R.layout.new_favorite_list_view);
		  
		  rejseplanen = ((MobilbilletterApplication)getApplication()).rejseplanen;
		  favorites = ((MobilbilletterApplication)getApplication()).favorites;
		  mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		  
		  headerCon = (HeaderController) findViewById(R.id.new_favorit_header);
		  headerCon.setTitle(getString(R.string.confirm_your_order));
		  
		  inputField = (EditText)findViewById(R.id.find_edit_text);
		  // Tapping the destination field does not edit it directly; it opens the search dock
		  // instead.
		  inputField.setOnClickListener(textFieldShouldBeginEditing);
		  text1 = (TextView)findViewById(R.id.textView4);
		  mapBtn = (Button)findViewById(R.id.find_button);
		  
		  text2 = (TextView)findViewById(R.id.textView2);
		  findBtn = (Button)findViewById(R.id.continue_button);
		  nameField = (EditText)findViewById(R.id.name_edit_text);
		  text3 = (TextView)findViewById(R.id.textView3);
		  
		  
		  fadeInAnimation=AnimationUtils.loadAnimation(this, R.anim.fadein);
		  fadeOutAnimation=AnimationUtils.loadAnimation(this, R.anim.fadeout);
		  slideDownAnimation=AnimationUtils.loadAnimation(this, R.anim.dock_slide_down);
		  slideUpAnimation=AnimationUtils.loadAnimation(this, R.anim.dock_slide_up);
		
		  blindDock = findViewById(R.id.drop_down_dock);
		  blindsInputField=(EditText)findViewById(R.id.blinds_edit_text);
		  blindsInputField.setOnEditorActionListener(enterPressed);
		  blindsInputField.addTextChangedListener(shouldChangeCharacters);
		  
		  tabbar=(TabController)findViewById(R.id.navi_tab_view);
		  
		  selectedLocation=null;
		  
		  ListView lv=getListView();
		  LayoutInflater inflater=getLayoutInflater();
		  // Spacer rows. The header takes list position 0, which is why onListItemClick subtracts
		  // one to reach adapter items, and passing false makes neither spacer selectable.
		  ViewGroup header=(ViewGroup)inflater.inflate(R.layout.space_header,lv,false);
		  lv.addHeaderView(header,null,false);
		  ViewGroup footer=(ViewGroup)inflater.inflate(R.layout.space_header,lv,false);
		  lv.addFooterView(footer,null,false);

		 
		  /* If the "editable" extra is set, the favorite to edit
		   * is passed through the application object.
		   */
		  Bundle extra = getIntent().getExtras();
		  if (extra != null && extra.containsKey("editable")) { 
			  // The favorite is read once and the application field is cleared, so it is consumed
			  // by this launch only.
			  editFavorite = ((MobilbilletterApplication)getApplication()).transferFav;
			  ((MobilbilletterApplication)getApplication()).transferFav = null;
		  }
		  
		  if (editFavorite!=null) {
				headerCon.setTitle(getString(R.string.edit_favorite));
				nameField.setText(editFavorite.getName());
				inputField.setText(editFavorite.getDestinationName());
		  } else {
			  headerCon.setTitle(getString(R.string.fav_view_title));
		  }
		  
	}
	    
	@Override
    protected void onPause() {
        super.onPause();
        // Delayed suggestion requests use the default message code 0 from obtainMessage, so this
        // drops any that are still pending while paused.
        getSuggestions.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A suggestion request dropped at pause is sent again while the search dock is open.
		if (inSearchMode)
			shouldChangeCharacters.afterTextChanged(blindsInputField.getText());
	}
	
    /** onActivityResult 
     * Takes the location chosen in DestinationMapActivity
     * and puts it in the destination field.
     **/	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Matches the request code used in onDestinationMapClicked.
			case 7:		// DestinationMapActivity
				// Only codes from RESULT_FIRST_USER (1) upward count as a chosen location;
				// RESULT_OK (-1) and RESULT_CANCELED (0) leave the fields unchanged.
				if (resultCode > 0) {
					/*
					 * First get the passed location
					 * from the call 	
					 */
					selectedLocation=((MobilbilletterApplication)getApplication()).transferLoc;
					((MobilbilletterApplication)getApplication()).transferLoc=null;
					
					/*
					 * Set the destination field with the result 
					 */
					inputField.setText(selectedLocation.getName());
					// Clearing the dock text also fires afterTextChanged, which posts nothing for
					// an empty string.
					blindsInputField.setText("");
					findBtn.setEnabled(true);
					mapBtn.setEnabled(true);
				}
			break;
		}
	}	
	
	/*
	 * Requests suggestions for the typed text while in search mode.
	 */
	Handler getSuggestions = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Log.d(getClass().getSimpleName(), "getSuggestions");
			// A request that fires after the dock has closed is dropped, so no list appears over
			// the form.
			if (inSearchMode) {
				String searchString=(String)m.obj;
				Log.d(getClass().getSimpleName(), "doing getSuggestions: '"+searchString+"'");
				// Results arrive as a message on gottenSuggestions.
				rejseplanen.getSuggestions(searchString,"NT", gottenSuggestions);
			}
		}
	};
	Handler gottenSuggestions = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Log.d(getClass().getSimpleName(), "gottenSuggestions");
			RejseplanenSuggestionsResponse response=(RejseplanenSuggestionsResponse)m.obj;
			
			/*
			 * Fade out the list if the text was deleted
			 * before the response arrived
			 */
			if (blindsInputField.getText().length() <= 0) {
				getListView().startAnimation(fadeOutAnimation);
			}
			// The error is reported, but the list is still rebuilt from the suggestions the
			// response holds.
			if (response.getReturnCode() != RejseplanenInterface.STATUS_OK) {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), NewFavoriteListActivity.this);
			}
			suggestedLocations=response.getSuggestions(); // save in case we need data to chose from in case of a change in the inputfield later.
				Log.d(getClass().getSimpleName(), "setListAdapter size: "+response.getSuggestions().size());
				adapter = new DestinationAdapter(NewFavoriteListActivity.this, response.getSuggestions());
				setListAdapter(adapter);
			// The list fades in only when it is hidden and the dock is still open. Later responses
			// just replace the adapter without replaying the animation.
			if (inSearchMode && getListView().getVisibility() == View.GONE) {
				Log.d(getClass().getSimpleName(), "startAnimation");
				getListView().setVisibility(View.VISIBLE);
				getListView().startAnimation(fadeInAnimation);
			}
		}
	};
	
	
   /** textFieldShouldBeginEditing
	 * Opens the search dock and requests suggestions
	 * for any text already entered.
	 **/		
	View.OnClickListener textFieldShouldBeginEditing = new View.OnClickListener() {
		public void onClick(View v) {
			showBlinds();
			/*
			 * Get any info from the last string
			 */
			if (blindsInputField.getText().length() > 0) {
				// Text left in the dock from an earlier search is searched again after the same
				// 800 ms delay.
				Message msg=getSuggestions.obtainMessage();
				msg.obj=blindsInputField.getText().toString();
				getSuggestions.sendMessageDelayed(msg, Math.round(SECONDS_TO_SUGGESTION*1000));
			}
		}
	};
	
	TextWatcher shouldChangeCharacters = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Each non-empty change posts its own request 800 ms later; an emptied field posts
			// none.
			if (s.length() > 0) {
				Message msg=getSuggestions.obtainMessage();
				msg.obj=new String(s.toString());
				getSuggestions.sendMessageDelayed(msg, Math.round(SECONDS_TO_SUGGESTION*1000));
			} 
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	TextView.OnEditorActionListener enterPressed = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction (TextView v, int actionID, KeyEvent event) {
			/*
			 * User pressed enterkey
			 */
			if (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				/*
				 * Set buttons depending on whether a location is selected
				 */
				if (selectedLocation==null) {
					// With no chosen location only the map button stays enabled; with one, only
					// the continue button does.
					findBtn.setEnabled(false);
					mapBtn.setEnabled(true);
				} else {
					findBtn.setEnabled(true);
					mapBtn.setEnabled(false);
				}
				
				hideBlinds(); 
				findDestination();
			}
			// Returning false leaves the editor's default key handling in place. Actions that
			// arrive without a key event (null) are ignored by the check above.
			return false;
		}
	};
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		  // The position counts the spacer header as 0, so list position 1 maps to adapter item 0.
		  super.onListItemClick(l, v,position, id);
          // set selected destination
    	  RejseplanenLocation location=(RejseplanenLocation)adapter.getItem(position-1);
    	  selectedLocation = location;
    	  
    	  inputField.setText(location.getName());
    	  // Setting the dock text makes its watcher post a new suggestion request, which is
    	  // dropped if hideBlinds has already cleared inSearchMode when it fires.
    	  blindsInputField.setText(location.getName());
    	  findBtn.setEnabled(true);
    	  mapBtn.setEnabled(false);
    	  
          hideBlinds();
	}
	
   /** onDestinationMapClicked
    * Opens DestinationMapActivity to pick the destination on a map.
    **/
    public void onDestinationMapClicked(View v) {
        Intent intent=new Intent(this,DestinationMapActivity.class);
        // The favorite extra and request code 7 tie the map's result back to onActivityResult.
        intent.putExtra("favorite", 1);
        startActivityForResult(intent, 7);
    } 
	
	private void findDestination() {
				
	}

	private void showBlinds() {
		Log.d(getClass().getSimpleName(), "showBlinds");
		// The visibility check makes repeated calls harmless; only the call that finds the dock
		// gone opens it and sets inSearchMode.
		if (blindDock.getVisibility()==View.GONE) {
			blindDock.setVisibility(View.VISIBLE);
			blindDock.startAnimation(slideDownAnimation);
			// Focus and the soft keyboard go to the dock field so typing starts there at once.
			blindsInputField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(blindsInputField, 0);
			tabbar.setVisibility(View.GONE);
			inputField.startAnimation(fadeOutAnimation);
			inputField.setVisibility(View.GONE);
			nameField.startAnimation(fadeOutAnimation);
			nameField.setVisibility(View.GONE);
			
			text1.startAnimation(fadeOutAnimation);
			text1.setVisibility(View.GONE);
			text2.startAnimation(fadeOutAnimation);
			text2.setVisibility(View.GONE);
			text3.startAnimation(fadeOutAnimation);
			text3.setVisibility(View.GONE);
			
			mapBtn.startAnimation(fadeOutAnimation);
			mapBtn.setVisibility(View.GONE);
			findBtn.startAnimation(fadeOutAnimation);
			findBtn.setVisibility(View.GONE);

			inSearchMode=true;
		}
	}
	private void hideBlinds() {
		Log.d(getClass().getSimpleName(), "hideBlinds");
		// The check mirrors showBlinds: only a visible dock is closed, so calling this when the
		// dock is already closed changes nothing.
		if (blindDock.getVisibility()==View.VISIBLE) {
			blindDock.startAnimation(slideUpAnimation);
			blindDock.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(blindsInputField.getWindowToken(), 0);

			tabbar.setVisibility(View.VISIBLE);
			inputField.setVisibility(View.VISIBLE);
			inputField.startAnimation(fadeInAnimation);
			
			nameField.setVisibility(View.VISIBLE);
			nameField.startAnimation(fadeInAnimation);
			text1.setVisibility(View.VISIBLE);
			text1.startAnimation(fadeInAnimation);
			text2.setVisibility(View.VISIBLE);
			text2.startAnimation(fadeInAnimation);
			text3.setVisibility(View.VISIBLE);
			text3.startAnimation(fadeInAnimation);			
			
			mapBtn.setVisibility(View.VISIBLE);
			mapBtn.startAnimation(fadeInAnimation);
			findBtn.setVisibility(View.VISIBLE);
			findBtn.startAnimation(fadeInAnimation);

			
			// The suggestion list is hidden when leaving search mode. gottenSuggestions makes it
			// visible again on a result that arrives while the dock is open.
			getListView().startAnimation(fadeOutAnimation);
			getListView().setVisibility(View.GONE);

			inSearchMode=false;
		}
	}
	
	public void onCancelClicked(View v) {
		//Clean all user entries from Edittext and clean selectedLocation
		selectedLocation=null;
		// Both buttons return to the no-selection state that enterPressed also uses.
		blindsInputField.setText("");
		inputField.setText("");
		
		findBtn.setEnabled(false);
		mapBtn.setEnabled(true);
		
		hideBlinds(); // handles EditText and DropDown Dock
	}
	
	/**
	 * Picks the location to save. An explicit selection comes first; otherwise the suggestion
	 * whose name equals the destination text ignoring case; otherwise the last suggestion. Returns
	 * null when nothing was selected and no suggestions were received. Example: with suggestions
	 * named A and B, the text "b" returns B, and the text "c" also returns B as the last entry.
	 */
	private RejseplanenLocation getChosenLocation() {
		RejseplanenLocation location=null;
		if (selectedLocation!=null) {
			location=selectedLocation;
		} else if (suggestedLocations!=null) {
			for (RejseplanenLocation loc:suggestedLocations)
				if (inputField.getText().toString().equalsIgnoreCase(loc.getName())) {
					location=loc;
				    break;
				}					
			// no name match: fall back to the last suggestion
			if (location==null && !suggestedLocations.isEmpty())
				location=suggestedLocations.get(suggestedLocations.size()-1);

		}
		return location;
	}
	
	/**
	 * Saving without any location is refused only for a new favorite; a favorite being edited may
	 * keep its stored destination.
	 */
	public void onSaveClicked(View v) {
		RejseplanenLocation cLocation = getChosenLocation();
		if (cLocation==null && editFavorite==null) {
  		  	ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_no_dest), this);
		} else {
			String nameString = nameField.getText().toString();
			Favorite fav=null;
			if (editFavorite!=null) {
				if (cLocation!=null) {
					/*
					 * 
					 * Both favorite and new location
					 */
					Favorite editFavorite = new Favorite();
					// A new object replaces the edited one, shadowing the field; only the old
					// favId is carried over, read through this.editFavorite.
					editFavorite.setName(nameString);
					editFavorite.setDestinationName(cLocation.getName());
					editFavorite.setDestinationId(cLocation.getLocationId());
					editFavorite.setLongitude(cLocation.getCoordX());
					editFavorite.setLatitude(cLocation.getCoordY());
					editFavorite.setFavId(this.editFavorite.getFavId());//save old id.
					fav=editFavorite;
				} else {
					/*
					 * 
					 * Only favorite:
					 * Update clicked. Save name only
					 */
				    editFavorite.setName(nameString);
					fav=editFavorite;
				}
			} else {
				// For a new favorite cLocation is non-null here, because the case with no location
				// and no editFavorite was rejected above.
				fav = new Favorite();
				fav.setName(nameString);
				fav.setDestinationName(cLocation.getName());
				fav.setDestinationId(cLocation.getLocationId());
				fav.setLongitude(cLocation.getCoordX());
				fav.setLatitude(cLocation.getCoordY());
				
			}
			// save
			boolean success = false;
			if(fav != null)
				success = favorites.saveFavorite(fav);
			// On success the confirmation alert gets okCallback, which finishes the activity; on
			// failure the screen stays open.
			if (success) {
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.fav_saved), this, okCallback);
			}
			else {
				ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_store_fav), this);
			}
		}
	}

	/**
	 * Handling any message closes the screen; it is used only as the callback of the saved alert.
	 */
	Handler okCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) 
		{
			finish();
		}
		
	};


	
	private static final int myLocCoordX  = 12573411;
	private static final int myLocCoordY  = 55710849; 
	/**
	 * True while the search dock is open. Only showBlinds and hideBlinds set it, and the
	 * suggestion handlers and onResume read it.
	 */
	private boolean inSearchMode=false;

}
