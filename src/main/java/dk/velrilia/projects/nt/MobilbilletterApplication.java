/*
 * Sets up the application at startup. It picks the UI locale from the device language and stored
 * preferences, applies it to the base context's resources and to Locale.getDefault(), and
 * reapplies it after configuration changes. It then creates the service objects that activities
 * reach through public fields. Other public fields pass tickets, places, trips and favorites
 * between activities. isSameActivityName keeps the last activity name it was given and the time of
 * the last call.
 */
package dk.velrilia.projects.nt;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;
import com.velrilia.ticketappframework.services.zones.ZoneInterface;

import dk.velrilia.projects.nt.dataaccess.DBSharedPreferencesHelper;

import java.util.Date;
import java.util.Locale;

public class MobilbilletterApplication extends Application {

	/**
	 * Measured in milliseconds: 300000 ms is 5 minutes.
	 */
	private static final long CHECKTIME = 300000; // 5 minutes

	//The Velrilia services
	public RejseplanenInterface rejseplanen = null;
	public mTicketInterface mTicket = null;
	public FavoritesInterface favorites = null;
	public LocationGetter location = null;
	public ZoneInterface zone = null;

	// Ticket received from the execute buyticket activty to show it in the tab activity
	public Ticket buyTicketContext = null;

	//Active ticket
	public Ticket activeTicket = null;

	// Transfer object to set a place (for favorites/nearby etc)
	public RejseplanenLocation transferLoc = null;

	// Selected trip
	public RejseplanenTrip selectedTrip = null;

	// Transfer object to set a favourite object
	public Favorite transferFav = null;

	// Transfer object to set a travel suggestion
	public RejseplanenTrip transferTrip = null;

	// Transfer object
	public Object transferObj = null;

	/**
	 * An empty string means no name has been stored yet; isSameActivityName treats that as a
	 * match.
	 */
	private String activityName = "";

	public long lastUpdateTimestamp = -1;

	public String lastTicketCount = "";
	public String lastVoucherCount = "";

	/**
	 * Set when the application object is created, so the first isSameActivityName call measures
	 * its elapsed time from that moment.
	 */
	private long lastTimestamp = new Date().getTime();

	/**
	 * Only null before onCreate finishes, because onCreate always falls back to Danish when
	 * nothing else is chosen.
	 */
	private Locale locale = null;

	@Override
	public void onCreate() {
		super.onCreate();

		DBSharedPreferencesHelper prefsDb = new DBSharedPreferencesHelper(this);

		//Store device locale (key 2 = device language, key 1 = override language)
		Locale actualLocale = getResources().getConfiguration().locale;
		String storedDeviceLanguage = prefsDb.getData(DBSharedPreferencesHelper.DB_LAST_DEVICE_LANGUAGE_SELECTED);
		// This branch runs on the first start or when the device language has changed since the
		// last start. It records the new device language and drops any chosen override. For
		// example, device "de" stores "de", selects "en" and gives en_DK. Device "sv" leaves
		// locale null, so the fallback below picks da_DK.
		if (storedDeviceLanguage == null || storedDeviceLanguage.length() < 1 || !actualLocale.getLanguage().equals(storedDeviceLanguage)) {

			prefsDb.addData(DBSharedPreferencesHelper.DB_LAST_DEVICE_LANGUAGE_SELECTED, actualLocale.getLanguage());
			prefsDb.removeData(DBSharedPreferencesHelper.DB_LANGUAGE_SELECTED);

			if (!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_DANISH) && 
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_NORWEGIAN) && 
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_NORWEGIAN_BOOK) && 
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_NORWEGIAN_NEW) && 
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_SWEDISH) &&
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_ICELANDIC) &&
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_FAROESE) &&
					!actualLocale.getLanguage().equals(NTConstants.LANGUAGE_GREENLANDIC)) {
				// Kept as the chosen language, so the next start (same device language) stays English.
				prefsDb.addData(DBSharedPreferencesHelper.DB_LANGUAGE_SELECTED, NTConstants.LANGUAGE_ENGLISH);
				locale = new Locale(NTConstants.LANGUAGE_ENGLISH, NTConstants.COUNTRY_DENMARK);
			}

		} else {

			// The device language is unchanged, so the stored choice applies. Null, empty or "da"
			// keeps the Danish fallback, while for example "en" gives en_DK.
			String overrideLocale = prefsDb.getData(DBSharedPreferencesHelper.DB_LANGUAGE_SELECTED);

			if (overrideLocale == null || overrideLocale.length() < 1 || NTConstants.LANGUAGE_DANISH.equals(overrideLocale)) {

			} else {
				locale = new Locale(overrideLocale, NTConstants.COUNTRY_DENMARK);
			}
		}


		// The braced block after this line is not part of the if; it runs on every start.
		if (locale == null) locale = new Locale(NTConstants.LANGUAGE_DANISH, NTConstants.COUNTRY_DENMARK);
		{
			// The chosen locale is written into the base context's configuration and pushed back
			// with updateConfiguration, so resources resolve in that language.
			getBaseContext().getResources().getConfiguration().locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(getBaseContext().getResources().getConfiguration(), getBaseContext().getResources().getDisplayMetrics());
		}

		// The services are created after the locale has been applied and receive this application
		// as their context.
		rejseplanen = new RejseplanenInterface(this);
		mTicket = new mTicketInterface(this, R.raw.mticket_settings);
		favorites = new FavoritesInterface(this);
		location = new LocationGetter(this);
		zone = new ZoneInterface(this, R.raw.zonedata);
	}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (locale != null) {
				newConfig.locale = locale;
				Locale.setDefault(newConfig.locale);
				getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
			}
		}

		/**
		 * Returns true when the name equals the stored one, ignoring case, or when nothing is
		 * stored. The same value goes into isFirstTime[0], so the array needs at least one slot.
		 * The new name is then stored. For example, "" then "Main" gives true, "Tickets" gives
		 * false and "tickets" gives true. The elapsed milliseconds are only logged.
		 */
		public boolean isSameActivityName(String name, boolean[] isFirstTime) {

			long newTimeStamp = new Date().getTime();

			long milis = newTimeStamp - this.lastTimestamp;

			this.lastTimestamp = newTimeStamp;


			isFirstTime[0] = activityName.equalsIgnoreCase(name) || activityName.equalsIgnoreCase("");


			boolean result = activityName.equalsIgnoreCase(name) || activityName.equalsIgnoreCase("");



			Log.d("MobilbilletterApplication", "Saved Name: " + activityName + " New name: " + name + " milis since last call: " + milis +  " returning: " + result);

			activityName = name;
			return result;
		}
	}
