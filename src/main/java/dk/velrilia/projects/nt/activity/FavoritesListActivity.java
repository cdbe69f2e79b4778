/*
 * Shows the user's saved favorites as a list and lets them reorder, delete, edit and open them.
 * onResume reads the favorites store and builds a fresh adapter. An edit toggle turns on dragging
 * in the DraggableListView, and leaving edit mode writes the new order back through
 * saveEditorialChangesToDB. Deletions go through a confirm dialog and the onDelete handler, which
 * updates the adapter and the store at once. A tap on a row needs a location fix from the
 * onLocation handler, then opens TravelplanListActivity with request code 7; a positive result
 * from it is sent on to MainActivity.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapteritems.FavoritesListItem;
import dk.velrilia.projects.nt.adapters.FavoritesListAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.DragListener;
import dk.velrilia.projects.nt.ui.DropListener;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;
import dk.velrilia.projects.nt.views.DraggableListView;

import java.util.ArrayList;

public class FavoritesListActivity extends BaseListActivity {
	private FavoritesInterface favorites;
	private RejseplanenInterface rejseplanen;
	private mTicketInterface mTicket;
	private HeaderController headerCon;
	private TextView noItemsText;
	private Button continueBtn;
	private Button footerContinueBtn;
	private FavoritesListAdapter adapter;
	private LocationGetter location;
	/**
	 * Origin coordinates in microdegrees. They stay at -1 until the first usable fix, and
	 * onListItemClick refuses to start a trip search while either one is -1.
	 */
	private int originCoordX = -1;
	private int originCoordY = -1;
	private static final int myLocCoordX = 12573411;
	private static final int myLocCoordY = 55710849;
	private TabController naviTabBar;
	private ViewGroup header;
	private ViewGroup footer;
	
	Handler onLocation = new Handler() {
		public void handleMessage(Message msg ) { 			
			// When location access is denied the origin keeps its previous values, so taps keep
			// showing the no-location warning.
			if (!location.noAccess){
				// Degrees become integer microdegrees: a longitude of 12.5 becomes 12500000. X
				// holds longitude and Y latitude, the same pairing used for destCoordX/Y below.
				originCoordX = (int)(location.getLocation().getLongitude() * 1E6);
				originCoordY = (int)(location.getLocation().getLatitude() * 1E6);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_list_view);
		noItemsText = (TextView) findViewById(R.id.noItemsText);
		headerCon = (HeaderController) findViewById(R.id.favorites_list_header);
		headerCon.setTitle(getString(R.string.fav_header));		
		
		headerCon.setRightButton(getString(R.string.fav_edit), onRightNavBtnPressed);

		
		naviTabBar = (TabController)findViewById(R.id.navi_tab_view);
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;			
		// Header and footer are added here, before onResume sets any adapter, because ListView on
		// older platform versions needs them added before the adapter. The false flag keeps them
		// from being selectable list items.
		DraggableListView lv = (DraggableListView)getListView();
		LayoutInflater inflater = getLayoutInflater();
		header =	(ViewGroup) inflater.inflate(R.layout.favorites_list_header,lv,false);
		lv.addHeaderView(header, null, false);
		footer = (ViewGroup) inflater.inflate(R.layout.favorites_list_footer, lv, false);
		lv.addFooterView(footer, null, false);
		favorites = ((MobilbilletterApplication)getApplication()).favorites;
		rejseplanen = ((MobilbilletterApplication)getApplication()).rejseplanen;
		// Getting references to the rest of the views.
		footerContinueBtn = (Button) findViewById(R.id.button_continue_1);
		continueBtn = (Button) findViewById(R.id.button_continue_2);

		// Setting the drop and drag listener of the DraggableListView
		lv.setDropListener(mDropListener);
		lv.setDragListener(mDragListener);
		// Dragging stays off until the edit button switches it on in onRightNavBtnPressed.
		lv.setEditable(false);
		
		location = ((MobilbilletterApplication)getApplication()).location;
		// The callback Handler was created on the UI thread, so onLocation runs there and can
		// write the origin fields without locking.
		location.startUpdatingWithCallBack(onLocation);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(getClass().getSimpleName(), "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		// Request code 7 is the one onListItemClick uses. The positive resultCode itself is
		// forwarded as the "zones" extra.
		if (requestCode == 7 && resultCode > 0) {
			// Clear the activity stack back to the main activity.
		    Intent intent = new Intent(this, MainActivity.class);
		    intent.putExtra("zones", resultCode);  // int result
		    intent.putExtra("fromZone", ""); 	   // string result
		    // CLEAR_TOP reuses an existing MainActivity and drops every activity above it.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume, so changes made in NewFavoriteListActivity show up
		// when the user returns.
		ArrayList<Favorite> displayList = new ArrayList<Favorite>();
		headerCon.setRightButton(getString(R.string.fav_edit), onRightNavBtnPressed);
		// getFavorites fills the list passed in and returns false on a read failure. Both the
		// failure case and the empty case hide the list.
		if (favorites.getFavorites(displayList)) {
			if (displayList.size() <= 0) {
				noItemsText.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.INVISIBLE);
			} else {
				noItemsText.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
				adapter = new FavoritesListAdapter(this, displayList, onDeleteClicked);
				setListAdapter(adapter);
				// Row heights are only known after layout, so the choice between the two continue
				// buttons waits for the first global layout pass.
				getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						// Only on-screen children are counted. Example: rows totalling 300 px,
						// plus a 60 px footer and an 80 px header, make 440 px; that is less than
						// an 800 px list, so the button below the last item is shown.
						float childHeights = 0;
						for(int i =0; i< getListView().getChildCount();i++){
							childHeights += getListView().getChildAt(i).getHeight();
						}
						Log.d(getClass().getSimpleName(), "childHeights: " + (childHeights + footer.getHeight() + header.getHeight()) + " < getListView().getHeight(): " + getListView().getHeight());
						// Make sure the footer placeement is correct depending on how many items the list has.
						if((childHeights + footer.getHeight() + header.getHeight()) < getListView().getHeight()){
							//Show the continue button below the last item
							continueBtn.setVisibility(View.VISIBLE);
							footerContinueBtn.setVisibility(View.GONE);
						}
						else{
							//Show the continue button in the footer of the listView.
							footerContinueBtn.setVisibility(View.VISIBLE);
							continueBtn.setVisibility(View.GONE);					
						}
						// The listener is removed after its first pass so it runs once per
						// adapter. Without this, every later layout would recheck the heights and
						// toggle the buttons again.
						getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}			
				});
			}
		} else {
			noItemsText.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.INVISIBLE);
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_finding_favs), this);
		}
	}

	/**
	 * Runs when edit mode ends. For each favorite from the store whose id still appears in the
	 * edited list, it deletes the stored copy, then it saves every edited entry with its new
	 * position. Rows removed in the UI were already deleted by onDelete. A failed delete or save
	 * shows an alert but the loop goes on, so the store can end up partly updated.
	 */
	private void saveEditorialChangesToDB() {
		if (adapter != null) {
			// Read out the orginal list from the DB.
			ArrayList<Favorite> originalDisplayList = new ArrayList<Favorite>();
			// Read out the edited displaylist.
			ArrayList<Favorite> displayList = new ArrayList<Favorite>(adapter.getItems());

			// Fill the originalDisplayList.
			if (favorites.getFavorites(originalDisplayList)) {
				/*************************** Removing favorites from DB *****************************/
				for (Favorite orgFav : originalDisplayList) {
					boolean isStillHere = false;
					for (Favorite fav : displayList) {
						if (orgFav.getFavId() == fav.getFavId()) {
							// This original favorite is still in the edited list
							isStillHere = true;
							break;
						}
					}
					if (isStillHere) {
						// Favorites still in the list are removed here and saved again below.
						if (!favorites.deleteFavorite(orgFav)) {
							ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_store_favs), this);
						}
					}
				}
				/************************************************************************************/
				for (int i = 0; i < displayList.size(); i++) {
					Favorite fav = displayList.get(i);
					// The position becomes the sort order: the first row gets 0, the second gets
					// 1, and so on.
					fav.setSortOrderIdx(i);
					if (!favorites.saveFavorite(fav)) {
						ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_store_favs), this);
					}
				}
			}
			else {
				ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_store_favs), this);
			}
			if (displayList.size() <= 0) {
				noItemsText.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.INVISIBLE);
			} else {
				noItemsText.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
				// A new adapter is built from the saved list, using the same layout check that
				// onResume uses.
				adapter = new FavoritesListAdapter(this, displayList, onDeleteClicked);
				setListAdapter(adapter);
				getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						float childHeights = 0;
						for(int i =0; i< getListView().getChildCount();i++){
							childHeights += getListView().getChildAt(i).getHeight();
						}
						Log.d(getClass().getSimpleName(), "childHeights: " + (childHeights + footer.getHeight() + header.getHeight()) + " < getListView().getHeight(): " + getListView().getHeight());
						// Make sure the footer placeement is correct depending on how many items the list has.
						if((childHeights + footer.getHeight() + header.getHeight()) < getListView().getHeight()){
							//Show the continue button below the last item
							continueBtn.setVisibility(View.VISIBLE);
							footerContinueBtn.setVisibility(View.GONE);
						}
						else{
							//Show the continue button in the footer of the listView.
							footerContinueBtn.setVisibility(View.VISIBLE);
							continueBtn.setVisibility(View.GONE);					
						}
						getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}			
				});
			}
		}
	}

	/**
	 * Clicks on the header or footer never get here, because they were added as non-selectable;
	 * the instanceof check also skips any other view type.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (originCoordX != -1 && originCoordY != -1) {
			Log.d(getClass().getSimpleName(), "onListItemClick: " + position);
			if (v instanceof FavoritesListItem) {
				FavoritesListItem cell = (FavoritesListItem) v;
				Favorite fav = cell.getItem();
				if (fav == null) {
					ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_fav_use), this);
				} else {
					Intent intent = new Intent(this, TravelplanListActivity.class);
					// A favorite with a destination id is sent as a stop id. Otherwise its stored
					// longitude and latitude are sent as destination coordinates.
					if (fav.getDestinationId() != null) {
						intent.putExtra("originCoordX", originCoordX);
						intent.putExtra("originCoordY", originCoordY);
						intent.putExtra("destId", fav.getDestinationId());
						intent.putExtra("destName", fav.getDestinationName());
						intent.putExtra("fav", true);
					} else {
						intent.putExtra("originCoordX", originCoordX);
						intent.putExtra("originCoordY", originCoordY);
						intent.putExtra("destCoordX", fav.getLongitude());
						intent.putExtra("destCoordY", fav.getLatitude());
						intent.putExtra("destName", fav.getDestinationName());
						intent.putExtra("fav", true);
					}
					// Request code 7 routes the result back to onActivityResult.
					startActivityForResult(intent, 7);
				}
			}
		} else {
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.warn_no_loc_found), this);
		}
	}
	//Listener for the drop listener of the DraggableListView
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			if (adapter != null) {
				// The new order lives only in the adapter until edit mode ends and
				// saveEditorialChangesToDB stores it.
				adapter.rearrangeItemInList(from, to);
			}
		}
	};

	//Listener for the drag listener of the DraggableListView
	private DragListener mDragListener = new DragListener() {

		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			// The original row is hidden while the user drags it and shown again on stop.
			itemView.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * A confirmed deletion takes effect immediately, in both the adapter and the store, without
	 * waiting for edit mode to end.
	 */
	final Handler onDelete = new Handler() {
		public void handleMessage(Message msg) {
			Favorite deleteFav = (Favorite)msg.obj;
			if (adapter != null) {
				adapter.deleteItem(deleteFav);
			}
			if (!favorites.deleteFavorite(deleteFav)) {
				ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_store_favs), FavoritesListActivity.this);
			}
		}
	};
	
	//Delete one favorite.
	View.OnClickListener onDeleteClicked = new View.OnClickListener(){
		public void onClick(View v) {
			Log.d(getClass().getSimpleName(),"onDeleteClicked");
			// The delete button's tag must hold the Favorite to delete; any other type in the tag
			// throws ClassCastException.
			final Favorite deleteFav = (Favorite) v.getTag();
			AlertDialog dialog =	 new AlertDialog.Builder(FavoritesListActivity.this).setTitle(getString(R.string.fav_del_fav))
			.setMessage(getString(R.string.fav_delete_message))
			.setNegativeButton(getString(R.string.gen_no),
					new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int whichButton) {

					    }
					})
					.setPositiveButton(getString(R.string.gen_yes),
							new DialogInterface.OnClickListener() {
						    @Override
							public void onClick(DialogInterface dialog, int whichButton) {								
						    	if (onDelete != null) {			
									Message msg = onDelete.obtainMessage();
									msg.obj = deleteFav;
									// dispatchMessage calls handleMessage directly on the current
									// thread, so the deletion runs before the dialog callback
									// returns.
									onDelete.dispatchMessage(msg);
								}	
						    }

					}).create();
			dialog.setOwnerActivity(FavoritesListActivity.this);
			dialog.show();		
		}		
	};
	
	View.OnClickListener onRightNavBtnPressed = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(getClass().getSimpleName(), "onRightNavBtnPressed");
			Button editingBtn = (Button) v;
			// While the list is empty there is no adapter, so the button does nothing.
			if (adapter != null) {
				adapter.editing = !adapter.editing;
				adapter.forceReload();
				DraggableListView lv = (DraggableListView) getListView();
				// Dragging is enabled only while the adapter is in editing mode.
				lv.setEditable(adapter.editing);
				
				if (adapter.editing) {
					editingBtn.setText(getString(R.string.ok));
				} else {
					editingBtn.setText(getString(R.string.fav_edit));
					saveEditorialChangesToDB(); // Save all sortorder;
				}
			}
		}
	};
	
	//Edit one favorite.
	public void onEditClicked(View v){	
		Log.d(getClass().getSimpleName(), "onEditClicked");
		Favorite fav = (Favorite)v.getTag();
		if (fav != null) {
			((MobilbilletterApplication)getApplication()).transferFav = fav;
			Intent intent = new Intent(this,NewFavoriteListActivity.class);
			intent.putExtra("editable", 1);
			startActivity(intent);
		} 
	}
	
	/**
	 * Opens NewFavoriteListActivity with no extras, as opposed to the edit path in onEditClicked.
	 * The View parameter matches the signature that android:onClick expects.
	 */
	public void onButtonClicked(View v){		
		Intent intent = new Intent(this,NewFavoriteListActivity.class);
		startActivity(intent);
	}

}
