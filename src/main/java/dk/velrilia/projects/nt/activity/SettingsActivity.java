/*
 * Shows the settings screen, where the active language and the default ticket type are each shown
 * by disabling their button, and the other button of the pair stays enabled. onCreate reads the
 * current locale and the stored ticket type to set the buttons, then fills in the header title and
 * the app version. Clicks on the selection buttons store the choice through
 * DBSharedPreferencesHelper. A language click also switches the resources' locale and calls
 * reload. Other buttons open the stored cards list or the terms screen.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.dataaccess.DBSharedPreferencesHelper;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

	private TabController naviTabBar;	
	private DBSharedPreferencesHelper mPrefsDb;
	private mTicketInterface mTicket;
		
	private Button mSelectDkBut;
	private Button mSelectEnBut;
	private Button mSelectAdultBut;
	private Button mSelectChildBut;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		
	    // The preferences helper is created before the buttons are marked, because the stored
	    // default ticket type read below comes from it.
	    mPrefsDb = new DBSharedPreferencesHelper(this);
	    
	    // Both language buttons must be looked up before danishSelected or englishSelected runs
	    // below, since those methods toggle them.
	    mSelectDkBut = (Button)findViewById(R.id.lang_sel_button_dk);
	    mSelectEnBut = (Button)findViewById(R.id.lang_sel_button_en);
	    
	    //get current language and mark button...
		if( "da".equals(getBaseContext().getResources().getConfiguration().locale.getLanguage()) )
			danishSelected();
		else
			englishSelected();

		
	    mSelectAdultBut = (Button)findViewById(R.id.std_ticket_sel_button_adult);
	    mSelectChildBut = (Button)findViewById(R.id.std_ticket_sel_button_child);
	    
	    // standard ticket type: 0 = not set, 1 = adult, 2 = child
	    int stdTicket = mPrefsDb.getIntData( DBSharedPreferencesHelper.DB_STD_TICKET_TYPE );
	    // A stored 0 means no choice yet, so adult is shown as the default. Any value other than 0
	    // or adult, child included, marks child: a stored child value (2 by the comment above)
	    // goes to childSelected.
	    if( stdTicket==0 || stdTicket==NTConstants.TICKET_TYPE_ADULT )
	    	adultSelected();
	    else
	    	childSelected();

		
	    HeaderController headerCon = ((HeaderController)findViewById(R.id.settings_header));
	    headerCon.setTitle(getString(R.string.settings));
		
	    TextView version = (TextView) findViewById(R.id.app_version);
	    version.setText(getAppVersion());
	    
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		// With the boolean extra "myCards" set, the stored cards list is opened straight on top of
		// this screen, once: not when the screen is recreated or reloaded for a new language.
		Bundle extras = getIntent().getExtras();
		if (extras != null && savedInstanceState == null) {
			boolean myCards = extras.getBoolean("myCards");
			if (myCards) {
				getIntent().removeExtra("myCards");
				Intent myCard = new Intent(SettingsActivity.this, StoredCardsListActivity.class);
				startActivity(myCard);
			}
		}
				
	}

	/**
	 * These four helpers only toggle enabled states: the chosen button is disabled so it cannot be
	 * pressed again, and its partner is enabled.
	 */
	private void danishSelected() {
		mSelectDkBut.setEnabled(false);
		mSelectEnBut.setEnabled(true);
	}
	private void englishSelected() {
		mSelectDkBut.setEnabled(true);
		mSelectEnBut.setEnabled(false);
	}
	private void adultSelected() {
		mSelectAdultBut.setEnabled(false);
		mSelectChildBut.setEnabled(true);
	}
	private void childSelected() {
		mSelectAdultBut.setEnabled(true);
		mSelectChildBut.setEnabled(false);
	}
	
	/**
	 * The public (View) signature matches what Android needs for a handler named in a layout's
	 * onClick attribute; the same holds for the other click methods below.
	 */
	public void onButton1Clicked(View v)
	{
		Log.d(getClass().getSimpleName(), "onButton1Clicked");
		Intent myCard = new Intent(SettingsActivity.this, StoredCardsListActivity.class);
		startActivity(myCard);
		
	}
	
	public void onButton2Clicked(View v)
	{
		Log.d(getClass().getSimpleName(), "onButton2Clicked");
		Intent terms = new Intent(SettingsActivity.this, TermsActivity.class);
		startActivity(terms);
		
	}
	
	/**
	 * Only the preference and the buttons change here; the ticket type needs no locale switch or
	 * reload.
	 */
	public void onSelAdultClicked( View v )
	{
		mPrefsDb.addData( DBSharedPreferencesHelper.DB_STD_TICKET_TYPE, NTConstants.TICKET_TYPE_ADULT );
		adultSelected();
	}
	
	public void onSelChildClicked( View v )
	{
		mPrefsDb.addData( DBSharedPreferencesHelper.DB_STD_TICKET_TYPE, NTConstants.TICKET_TYPE_CHILD );
		childSelected();
	}
	
	public void onSelDkClicked( View v )
	{
		// The preference is written on every click, but the locale is changed and the screen
		// reloaded only when the current language is not already Danish. If it is already "da",
		// only the preference is stored.
		mPrefsDb.addData( DBSharedPreferencesHelper.DB_LANGUAGE_SELECTED, "da" );
		
		Locale current = getBaseContext().getResources().getConfiguration().locale;

		if ( (current==null) || !current.getLanguage().equals("da") ) {
			Locale locale = new Locale("da", "DK");
			// The configuration object is changed in place and the JVM default is set.
			// updateConfiguration then applies it, so strings loaded after reload() come from the
			// Danish resources.
			getBaseContext().getResources().getConfiguration().locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(
					getBaseContext().getResources().getConfiguration(),
					getBaseContext().getResources().getDisplayMetrics());
			
			danishSelected();
			reload();
		}

	}
	
	public void onSelEnClicked( View v )
	{
		mPrefsDb.addData( DBSharedPreferencesHelper.DB_LANGUAGE_SELECTED, Locale.ENGLISH.getLanguage() );
		
		Locale current = getBaseContext().getResources().getConfiguration().locale;

		if ((current==null) ||!current.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			// English is paired with the country DK. The check above compares only the language
			// part, so "en" in any country counts as already English.
			Locale locale = new Locale("en", "DK");
			getBaseContext().getResources().getConfiguration().locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(
					getBaseContext().getResources().getConfiguration(),
					getBaseContext().getResources().getDisplayMetrics());
			
			englishSelected();
			reload();
		}

	}
	
	/** Get the version name of our app. */
	private String getAppVersion() {
		// If the package lookup throws NameNotFoundException, the empty starting value is what
		// gets returned.
		String versionName = "";

		try {
			PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return versionName;
	}
}
