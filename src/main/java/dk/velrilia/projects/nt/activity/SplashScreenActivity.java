/*
 * Leaves the splash screen only after two things have both happened: a worker thread's version
 * lookup has answered through the onVersion handler, and the 5 s CountDownTimer started in
 * onResume has finished. Each completion sets its own flag (networkdone, timerdone), and whichever
 * arrives second calls nextStep. nextStep then opens the update screen, the GPS dialog or
 * MainActivity. The door animation runs alongside and does not affect this hand-over.
 */
package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.onlinedata.PortalInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.OpenDoorAnimation;
import dk.velrilia.projects.nt.utils.Logger;

/**
 * Shows a door-opening animation while it asks the portal for the newest Android version, then
 * after a fixed delay opens NeedUpdateActivity for a version above the app's versionCode, or checks
 * GPS and hands over to MainActivity.
 */
public class SplashScreenActivity extends Activity
{	
	protected static final int CONTINUE = 0;
	protected static final int UPDATE_NEEDED = 1;
	protected static final int NO_GPS = 2;
	private static final String VERSION_URL = "http://portal.example/_editor_content/root/version/android.xml";


	private LocationGetter location;
	private Logger logger;
	private PortalInterface portalInterface;

	private boolean timerdone=false;
	private boolean networkdone=false;
	/**
	 * Stays -1 until onVersion runs, which sets CONTINUE or UPDATE_NEEDED.
	 */
	private int state=-1;
	/**
	 * Replaced by a new timer on each onResume, so onPause always cancels the latest one.
	 */
	private CountDownTimer cd;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splashscreen);
		
		logger = new Logger(this);
		
    	location = ((MobilbilletterApplication)getApplication()).location;

        	Log.i(getClass().getSimpleName(),"RUN ANIM");
    		final RelativeLayout parent = (RelativeLayout)findViewById(R.id.splash_frame);
    		final OpenDoorAnimation anim = new OpenDoorAnimation(this, null);
    		parent.addView(anim);
    		anim.setVisibility(View.VISIBLE);
    		anim.setOnDoorAnimationListner(new OpenDoorAnimation.OnDoorAnimationListner() 
    		{
    			@Override
    			public void onAnimationEnd() 
    			{
                	Log.i(getClass().getSimpleName(),"END ANIM");
    				anim.endAnimation();
    				parent.removeView(anim);
    				
    				System.gc();
    			}
    		});
    		anim.startAnimation();
    		// A tap ends the animation early by the same two calls as the end listener.
    		anim.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					anim.endAnimation();
    				parent.removeView(anim);
				}
			});
                
		portalInterface = new PortalInterface();
		// The portal request runs off the main thread so the animation keeps drawing, and the
		// answer comes back through onVersion.
		new Thread(new Runnable() {
			public void run() {
				portalInterface.getAndroidVersion(onVersion, System.getProperty("portal.version.url", VERSION_URL));
			}
		}).start();

	}

	Handler onVersion = new Handler() {
		public void handleMessage(Message msg) {
			networkdone = true;
			state = CONTINUE;
			try {
				// "0" when the portal could not be read, so the app goes on.
				if (Double.parseDouble((String) msg.obj) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
					state = UPDATE_NEEDED;
			} catch (NumberFormatException e) {
			} catch (PackageManager.NameNotFoundException e) {
			}
			// If the timer has not finished yet, its onFinish makes the call instead.
			if (timerdone)
				nextStep();
		}
	};

	private void nextStep()
	{
		// Waits for the version answer, which calls again once the timer is done.
		if (!networkdone)
			return;
		// An update takes priority, so the GPS check is skipped.
		if (state == UPDATE_NEEDED)
		{
			startActivity(new Intent(this, NeedUpdateActivity.class));
			finish();
			return;
		}

		// "Yes" opens location settings without finishing this screen, and on return onResume
		// restarts the timer so this check runs again. "No" goes on without GPS.
		if(!location.isGpsAvailable())
		{
			ErrorHandler.launchFancyAlertWithoutErrorCode(
			getString(R.string.main_loc_deactivated)
					,getString(R.string.main_activate_gps_mess)
					, this
					,getString(R.string.gen_no)
					,noCallback
					, getString(R.string.gen_yes),
					okCallback);
		}
		else
		{
			logger.info("No update needed, continue");
			continueFlow();
		}
	}


    private void continueFlow() {
    	Intent intent = new Intent(this, MainActivity.class);
    	// Tells MainActivity to run its opening animation.
    	intent.putExtra("anim", true);
    	startActivity(intent);
    	// Removes the splash from the back stack so Back does not return to it.
    	finish();
	}

	Handler okCallback =   new Handler() 

	    {

		        @Override

		        public void handleMessage(Message msg)

		        {

		        	launchGPSOptions();


		        }

		    };

		    Handler noCallback =   new Handler() 

		    {

		        @Override

		        public void handleMessage(Message msg)

		        {

		        	continueFlow();

		        }

		    };

	public void launchGPSOptions() 
	{
	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

	    startActivity(intent);

	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// A new 5 s timer starts on every resume, so coming back from location settings waits
		// again and re-runs the GPS check. onPause cancels it.
		cd=
				new CountDownTimer(5000, 1000) 
		{
			@Override
			public void onTick(long millisUntilFinished) 
			{
				
			}
			
			@Override
			public void onFinish() 
			{
				// Set before nextStep so that a version answer arriving later also proceeds.
				timerdone=true;
				nextStep();		
			}
		};
		cd.start();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Stops the timer from calling nextStep while the user is away, for example in location
		// settings.
		cd.cancel();
	}
	
}
