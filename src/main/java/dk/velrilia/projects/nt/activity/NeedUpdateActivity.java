package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.os.Bundle;

import dk.velrilia.projects.nt.R;

/*
 * Tells the user that the app needs an update,
 * using need_update.xml.
 */
public class NeedUpdateActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity only inflates the layout and defines no handlers of its own.
		setContentView(R.layout.need_update);
	}
}
