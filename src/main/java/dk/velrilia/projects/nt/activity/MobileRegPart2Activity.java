/*
 * Second registration step: the user enters an activation code, which is checked for exactly four
 * characters and sent to activateWithToken. A successful response opens MobileRegPart3Activity
 * with request code 1 for a new registration. For a reactivation it returns result 1 and closes.
 * Whatever step 3 returns is passed back to the caller as this screen's result, and this screen
 * finishes.
 */
package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketActivationResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.utils.Logger;

public class MobileRegPart2Activity extends Activity {

	Logger logger;
	private EditText inputField;
	private Button btn;
	private ProgressBar progress;
	private boolean reactivate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean returns false when the key is missing.
			reactivate = extras.getBoolean("reactivate");
		} else {
			reactivate = false;
		}
		setContentView(R.layout.mobile_reg_part_2);
		logger = new Logger(this);
		logger.info("onCreate");
		
		btn = (Button) findViewById(R.id.reg2_button_continue);
		progress = (ProgressBar)findViewById(R.id.progressBar);
		inputField = (EditText) findViewById(R.id.reg2_input_otp);
		inputField.addTextChangedListener(textWatcher);
		

		if (reactivate) {
			((TextView)findViewById(R.id.reg2_text_part_status)).setText(getString(R.string.rereg2_text_part_status));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, whatever its request code, is passed back unchanged and this screen closes.
		setResult(resultCode);
		finish();
		if (requestCode == 1) {
			setResult(resultCode);
			finish();
		}

	}

	Handler onActivationResponse = new Handler() {
		public void handleMessage(Message msg ) {

			//Stop spinner
			btn.setEnabled(true);

			progress.setVisibility(View.GONE);
			mTicketActivationResponse response = (mTicketActivationResponse) msg.obj;
			
			// Only when the error handler doesn't consume the response is the return code checked
			// here.
			if(!ErrorHandler.handleMTicketResponse(response, MobileRegPart2Activity.this, ErrorHandler.HANDLE_ALL))
			{

				if (response.getReturnCode() != mTicketInterface.STATUS_OK) {

					// All return codes except -1 are error codes
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), MobileRegPart2Activity.this); // alert user

				} else {
					if (!reactivate) {
						Intent intent = new Intent(MobileRegPart2Activity.this, MobileRegPart3Activity.class);
						startActivityForResult(intent, 1);
					} else {
						// Result 1 is not the 2 that makes MobileRegPart1Activity reopen this
						// step, so the caller just finishes.
						setResult(1);
						finish();
					}

				}
			}
		}
	};


	public void onButtonClicked(View v) {
		
		Editable input = inputField.getText();

		// The activation code must be exactly four characters.
		if (input.length() != 4) {
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.err1026b), getString(R.string.activationcodeshouldbefour), MobileRegPart2Activity.this);
		} else {
			
			mTicketInterface mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
			// Unlike step 1, the code is sent exactly as typed, with no digit filtering.
			mTicket.activateWithToken(input.toString(), onActivationResponse);


			// Start spinner
			btn.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
		}
    }
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() >= 4) {
				btn.setEnabled(true);
			} else {
				btn.setEnabled(false);
			}
		}
	};
}
