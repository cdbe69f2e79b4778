/*
 * Shows the third mobile registration screen. Continuing finishes with RESULT_FIRST_USER for the
 * caller. The payment button opens SettingsActivity with the myCards extra, bringing an existing
 * instance to the front of the stack.
 */
package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dk.velrilia.projects.nt.R;

public class MobileRegPart3Activity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_reg_part_3);
	}

	
	public void onContinue(View v) {
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}
	
	public void onPayment(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("myCards", true);
		intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
