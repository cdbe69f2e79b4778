/*
 * First registration step: the user types a phone number, and once the field holds at least 8
 * characters the button is enabled. Pressing it strips the number to digits, sends it to
 * registerMsisdn and shows a spinner until onRegisterResponse arrives. On success,
 * MobileRegPart2Activity starts with request code 1. Any result from it finishes this screen, and
 * result 2 first opens step 2 again. The "reactivate" extra swaps in the re-registration texts and
 * is passed on to step 2.
 */
package dk.velrilia.projects.nt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketRegisterResponse;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.utils.Logger;

public class MobileRegPart1Activity extends Activity {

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
		setContentView(R.layout.mobile_reg_part_1);
		logger = new Logger(this);
		logger.info("onCreate");
		
		btn = (Button) findViewById(R.id.reg1_button_continue);
		progress = (ProgressBar)findViewById(R.id.progressBar);
		inputField = (EditText) findViewById(R.id.reg1_input_phone);
		// The formatting watcher adds separators to the text. That is why the length check counts
		// characters, not digits, and why getOnlyNumerics strips the input before it is sent.
		inputField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		inputField.addTextChangedListener(textWatcher);
		
		if (reactivate) {
			findViewById(R.id.reg1_reactivate_img).setVisibility(View.VISIBLE);
			findViewById(R.id.reg1_title_img).setVisibility(View.GONE);
			((TextView)findViewById(R.id.reg1_text_part_status)).setText(getString(R.string.rereg1_text_part_status));
			((TextView)findViewById(R.id.reg1_text_1)).setText(getString(R.string.rereg1_text_1));
			((TextView)findViewById(R.id.reg1_text_2)).setText(getString(R.string.rereg1_text_2));
			((TextView)findViewById(R.id.reg1_text_3)).setText(getString(R.string.rereg1_text_3));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == 2) {
				Intent intent = new Intent(this, MobileRegPart2Activity.class);
				startActivity(intent);
			}
			finish();
			
		}

	}

	Handler onRegisterResponse = new Handler() {
		public void handleMessage(Message msg ) {

			//Stop spinner
			btn.setEnabled(true);

			progress.setVisibility(View.GONE);

			mTicketRegisterResponse response = (mTicketRegisterResponse) msg.obj;
			
			// Only when the error handler doesn't consume the response does this handler check the
			// return code itself.
			if(!ErrorHandler.handleMTicketResponse(response, MobileRegPart1Activity.this, ErrorHandler.HANDLE_ALL))
			{
				
			
				if (response.getReturnCode() != mTicketInterface.STATUS_OK)
				{

					// All return codes except -1 are error codes
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), MobileRegPart1Activity.this); // alert user
				}
				else {
					Intent intent = new Intent(MobileRegPart1Activity.this, MobileRegPart2Activity.class);
					intent.putExtra("reactivate", reactivate);
					startActivityForResult(intent, 1);
				}
			}
		}
	};


	/**
	 * Keeps every character for which Character.isDigit is true: "+45 12 34" becomes "451234". A
	 * null input returns null, and an input with no digits returns an empty string.
	 */
	private String getOnlyNumerics(String str) {

		if (str == null) {
			return null;
		}

		StringBuffer strBuff = new StringBuffer();
		char c;

		for (int i = 0; i < str.length(); i++) {

			c = str.charAt(i);

			if (Character.isDigit(c)) {
				strBuff.append(c);
			}
		}

		return strBuff.toString();
	}

	public void onButtonClicked(View v) {
		
		Editable input = inputField.getText();

		mTicketInterface mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		mTicket.registerMsisdn(getOnlyNumerics(input.toString()), onRegisterResponse);
		// Start spinner
		btn.setEnabled(false);
		progress.setVisibility(View.VISIBLE);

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
			// Example: "12 34 56 78" is 11 characters long and enables the button, while "1234567"
			// keeps it disabled.
			if (s.length() >= 8) {
				btn.setEnabled(true);
			} else {
				btn.setEnabled(false);
			}
		}
	};
}
