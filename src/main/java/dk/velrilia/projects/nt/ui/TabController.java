/*
 * Builds a five-button tab bar by inflating a layout into this view and tagging the buttons 1 to
 * 5. A touch-down marks the touched button pressed and starts the matching activity, unless the
 * hosting context already is that activity. The view's own tag, a string holding 1 to 5, picks
 * which button shows pressed whenever inflation finishes or the window visibility changes. Ticket
 * and voucher counts live on the application object, so every tab bar reads them back in
 * updateCounts, and the setters write to it before refreshing the badges.
 */
package dk.velrilia.projects.nt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.activity.FavoritesListActivity;
import dk.velrilia.projects.nt.activity.MainActivity;
import dk.velrilia.projects.nt.activity.SettingsActivity;
import dk.velrilia.projects.nt.activity.TicketHistoryListActivity;
import dk.velrilia.projects.nt.activity.VoucherListActivity;

/**
 * TabController is a custom LinearLayout that loads a tab menu.
 * 
 * Remember: When creating a new Activity, remember to set the tag to the correct ID on this tabmenu
 * 5 tags are possible: Tag number 1-Main, 2-Ticket history, 3-Vouchers, 4-Favorites and 5-Settings.
 * 
 * Touching the tab of the current activity does not start it again; other tabs are started with clear top and single top flags.
 *
 */
public class TabController extends LinearLayout implements View.OnTouchListener
{
	private static final String TAG = "TabController";
	private LayoutInflater mInflater;
	private View tabView;
	private LinearLayout tabRootView;
	private RelativeLayout tabButton1;
	private RelativeLayout tabButton2;
	private RelativeLayout tabButton3;
	private RelativeLayout tabButton4;
	private RelativeLayout tabButton5;
	private TextView tabButton2CircleText;
	private TextView tabButton3CircleText;
	
	private Context mContext;
	/**
	 * Stays null in the layout editor, where isInEditMode skips the application lookup.
	 */
	private mTicketInterface mTicketInterfaceImpl;
	
	/**
	 * Holds the counts last copied from or written to the application; stays empty until a setter
	 * or a non-editor updateCounts runs.
	 */
	private String lastTicketCount = "";
	private String lastVoucherCount = "";
	


	public TabController(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		if (!isInEditMode()) {
			// The context must be an Activity whose application is MobilbilletterApplication, or
			// these casts throw ClassCastException.
			mTicketInterfaceImpl = ((MobilbilletterApplication)((Activity)context).getApplication()).mTicket;
		}
		// findViewElements must run first, because setupViewElements uses the button fields it
		// assigns.
		findViewElements();
		setupViewElements();
	}

	private void setupViewElements()
	{
		 tabButton1.setOnTouchListener(this);
		 // These integer tags are what onTouch reads back to choose a destination, so they must
		 // stay in the 1 to 5 range that changeState accepts.
		 tabButton1.setTag(Integer.valueOf(1));
		 
		 tabButton2.setOnTouchListener(this);
		 tabButton2.setTag(Integer.valueOf(2));
		 
		 tabButton3.setOnTouchListener(this);
		 tabButton3.setTag(Integer.valueOf(3));
		 
		 tabButton4.setOnTouchListener(this);
		 tabButton4.setTag(Integer.valueOf(4));
		 
		 tabButton5.setOnTouchListener(this);
		 tabButton5.setTag(Integer.valueOf(5));
	}

	private void findViewElements()
	{
		 // With this view as root, inflate attaches the layout's children to this LinearLayout and
		 // returns this view, so tabRootView is the controller itself.
		 tabRootView = (LinearLayout) mInflater.inflate( R.layout.tabmenu, this );
		 tabButton1 = (RelativeLayout) tabRootView.findViewById( R.id.navi_tab_button_1 );
		 tabButton2 = (RelativeLayout) tabRootView.findViewById( R.id.navi_tab_button_2 );
		 tabButton3 = (RelativeLayout) tabRootView.findViewById( R.id.navi_tab_button_3 );
		 tabButton4 = (RelativeLayout) tabRootView.findViewById( R.id.navi_tab_button_4 );
		 tabButton5 = (RelativeLayout) tabRootView.findViewById( R.id.navi_tab_button_5 );
		 tabButton5.setFocusable(false);
		 tabButton5.setFocusableInTouchMode(false);
		 
		 // Badge text views that show the ticket count on tab 2 and the voucher count on tab 3.
		 tabButton2CircleText = (TextView) tabRootView.findViewById( R.id.navi_tab_button_2_circel );
		 tabButton3CircleText = (TextView) tabRootView.findViewById( R.id.navi_tab_button_3_circel);
		 
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// isShown and toggleShown dereference tabView, so a missing id fails here at inflation
		// rather than later.
		tabView = findViewById( R.id.navi_tab_view );
		
		if( tabView == null )
		{
			throw new RuntimeException( "Your tabbar must have id attribute as 'navi_tab_view'" );
		}
		// The view's tag must be set in the layout, because parseInt throws NumberFormatException
		// on a null or non-numeric tag.
		setButtonState();
		updateCounts();
	}


	@Override
	public boolean onTouch(View vi, MotionEvent event)
	{
		// Only the touch-down acts, but returning true for every event consumes the whole gesture,
		// so the buttons get no click handling of their own.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			// Touching tabButton3, for example, gives 3, which highlights tab 3 and opens
			// VoucherListActivity.
			int tag = ((Integer)vi.getTag()).intValue();
			changeState(tag);
			switch (tag)
			{
				case 1:
					// The check uses exact class equality, so touching the current screen's tab
					// only updates the pressed state.
					if (!mContext.getClass().equals(MainActivity.class))
					{
						Intent tab1intent = new Intent(mContext, MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP finishes any activities above an existing
						// instance of the target in the task and delivers the intent to that
						// instance instead of creating a new one.
						tab1intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The fade transition set just after startActivity replaces the default
						// window animation.
						mContext.startActivity(tab1intent);
						((Activity)mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
					}
					break;
					
				case 2:
					if (!mContext.getClass().equals(TicketHistoryListActivity.class))
					{
						Intent tab2intent = new Intent(mContext, TicketHistoryListActivity.class);
						tab2intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(tab2intent);
						((Activity)mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
					}
				break;
				
				case 3:
					if (!mContext.getClass().equals(VoucherListActivity.class))
					{
						Intent tab3intent = new Intent(mContext, VoucherListActivity.class);
						tab3intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(tab3intent);
						((Activity)mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
					}
				break;
					
				case 4:
					if (!mContext.getClass().equals(FavoritesListActivity.class))
					{
						Intent tab4intent = new Intent(mContext, FavoritesListActivity.class);
						tab4intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(tab4intent);
						((Activity)mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
					}
				break;
				
				case 5:
					if (!mContext.getClass().equals(SettingsActivity.class))
					{
						Intent tab5intent = new Intent(mContext, SettingsActivity.class);
						tab5intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(tab5intent);
						
						((Activity)mContext).overridePendingTransition(R.anim.shortfadein, R.anim.shortfadeout);
					}
				break;	
				
				default:
					// Cannot be reached with the tags set in setupViewElements.
					throw new RuntimeException( "button not known" );
				
			}
		}
		return true;
	}

	@Override
	public boolean isShown()
	{
		// Checks only tabView's own visibility, unlike View.isShown, which also checks every
		// ancestor.
		return tabView.getVisibility() == VISIBLE;
	}

	public void toggleShown()
	{
		if( isShown() )
		{
			// GONE also frees the bar's layout space, unlike INVISIBLE.
			tabView.setVisibility( GONE );
		}
		else
		{
			tabView.setVisibility( VISIBLE );
		}
	}

	/**
	 * Leaves exactly one of the five buttons pressed.
	 */
	public void changeState(int butonId)
	{
		switch( butonId )
		{
			case 1:
				tabButton1.setPressed( true );
				tabButton2.setPressed( false );
				tabButton3.setPressed( false );
				tabButton4.setPressed( false );
				tabButton5.setPressed( false );
			break;
			case 2:
				tabButton1.setPressed( false );
				tabButton2.setPressed( true );
				tabButton3.setPressed( false );
				tabButton4.setPressed( false );
				tabButton5.setPressed( false );
			break;
			case 3:
				tabButton1.setPressed( false );
				tabButton2.setPressed( false );
				tabButton3.setPressed( true );
				tabButton4.setPressed( false );
				tabButton5.setPressed( false );
			break;
			case 4:
				tabButton1.setPressed( false );
				tabButton2.setPressed( false );
				tabButton3.setPressed( false );
				tabButton4.setPressed( true );
				tabButton5.setPressed( false );
			break;
			case 5:
				tabButton1.setPressed( false );
				tabButton2.setPressed( false );
				tabButton3.setPressed( false );
				tabButton4.setPressed( false );
				tabButton5.setPressed( true );
				break;
					
			default:
				// Reached when the view's tag in the layout is outside 1 to 5.
				throw new RuntimeException( "set tag in range 1-5" );
		}
	}

	private void setButtonState()
	{
		// The tag must be a String, or this cast throws ClassCastException.
		String tabNumber = (String) this.getTag();
		changeState( Integer.parseInt( tabNumber ) );
	}
	
	private void updateCounts() {
		// In the layout editor there is no application to read from, so the badges keep their
		// layout defaults.
		if (!isInEditMode()) {
	 		// Load the set counts
			lastTicketCount = ((MobilbilletterApplication)((Activity)mContext).getApplication()).lastTicketCount;
			lastVoucherCount = ((MobilbilletterApplication)((Activity)mContext).getApplication()).lastVoucherCount;
			
			// The badge is hidden for a null, empty or "0" count. For example, "3" shows a circle
			// with 3 in it.
			if (lastTicketCount != null && lastTicketCount.length() > 0 && !"0".equalsIgnoreCase(lastTicketCount)) {
				// Set and show the little circle
				tabButton2CircleText.setText(lastTicketCount);
				tabButton2CircleText.setVisibility(View.VISIBLE);
			} else {
				tabButton2CircleText.setVisibility(View.GONE);							
			}
			
			if (lastVoucherCount != null && lastVoucherCount.length() > 0 && !"0".equalsIgnoreCase(lastVoucherCount)) {
				// Set and show the little circle
				tabButton3CircleText.setText(lastVoucherCount);	
				tabButton3CircleText.setVisibility(View.VISIBLE);
			} else {
				tabButton3CircleText.setVisibility(View.GONE);											
			}	
	 	}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Re-reads the pressed state and the shared counts when the window becomes visible again,
		// so changes that another screen made through the setters appear here.
		setButtonState();
		updateCounts();
	}
	
	/** Will set the new VoucherCount value and update the tabview */
	public void setVoucherCount(String newCount) {
		// Writing through to the application lets the tab bars of other activities show this count
		// on their next updateCounts.
		this.lastVoucherCount = newCount;
		((MobilbilletterApplication)((Activity)mContext).getApplication()).lastVoucherCount = lastVoucherCount;
		updateCounts();
	}
	
	/** Will set the new TicketCount value and update the tabview */
	public void setTicketCount(String newCount) {
		this.lastTicketCount = newCount;
		((MobilbilletterApplication)((Activity)mContext).getApplication()).lastTicketCount = lastTicketCount;
		updateCounts();
	}
	
	/**
	 * Set both ticket and voucher count
	 */
	public void setCounts(String ticketCount, String voucherCount) {
		// Both values are stored before a single updateCounts call, so the badges refresh once.
		this.lastTicketCount = ticketCount;
		((MobilbilletterApplication)((Activity)mContext).getApplication()).lastTicketCount = lastTicketCount;
		this.lastVoucherCount = voucherCount;
		((MobilbilletterApplication)((Activity)mContext).getApplication()).lastVoucherCount = lastVoucherCount;
		updateCounts();
	}
	
}
