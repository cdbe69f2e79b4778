/*
 * Turns service response codes into user-facing actions and shows alert dialogs.
 * handleMTicketResponse either sends the user to re-registration, shows a connection error, or
 * leaves the response to the caller, and returns whether it acted. The alert methods build
 * AlertDialogs on the given Activity, do nothing when it is null, and catch the BadTokenException
 * that show throws when the activity can no longer host a window. Error alerts replace the
 * caller's message with a string resource chosen by getMessageFromCode whenever the code is known.
 */
package dk.velrilia.projects.nt.errorhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.activity.MobileRegPart1Activity;

public class ErrorHandler {

	public static final int HANDLE_ALL = 0;
	public static final int HANDLE_ONLYAUTH = 1;
	
	/**
	 * Returns true when the response was dealt with here, and false for success or for codes the
	 * caller must handle itself. The response must not be null, because it is read before any
	 * check. With HANDLE_ONLYAUTH only the auth branch can act.
	 */
	public static boolean handleMTicketResponse(mTicketBaseResponse response, Activity caller, int allow){
		boolean handled 				= true;
		boolean allowHandleNoConnection	= true;
		
		if(allow == HANDLE_ONLYAUTH)
			allowHandleNoConnection = false;
		
		// Success is tested first, so an OK response never triggers navigation or a dialog.
		if(response.getReturnCode() == mTicketInterface.STATUS_OK)
			return false;
		
		// Code 1027 is treated the same as invalid auth and not-registered: MobileRegPart1Activity
		// starts with the "reactivate" extra set. The method still returns true when caller is
		// null and nothing is started.
		if(response.getReturnCode() == mTicketInterface.STATUS_INVALID_AUTH || response.getReturnCode() == 1027 || response.getReturnCode() == mTicketInterface.STATUS_NOT_REGISTERED) {

			if(caller != null){
				Intent intent = new Intent(caller, MobileRegPart1Activity.class);
				intent.putExtra("reactivate", true);
				caller.startActivity(intent);
			}
			return handled;
		}
		
		// The error code is passed on, so the dialog text comes from the code mapping and not from
		// the server message, unless the code is not mapped.
		if(allowHandleNoConnection && response.getReturnCode() == mTicketInterface.STATUS_NO_CONNECTION){
			launchFancyAlertWithErrorCode(response.getReturnCode(), caller == null ? null : caller.getString(R.string.error), response.getErrorMsg(), caller);
			return handled;
		}

		
		// Any other failure code is left to the caller.
		return false;
	}
	
	public static void launchFancyAlertWithoutErrorCode(String title, String message, Activity caller){
		launchFancyAlertWithoutErrorCode(title, message, caller, null);
	}
	
	public static void launchFancyAlertWithoutErrorCode(String title, String message, Activity caller, final Handler callback){
		// A single OK button, with callback fired when it is pressed.
		launchFancyAlertWithoutErrorCode(title, message, caller, caller == null ? null : caller.getString(R.string.ok), callback, null, null);
	}
	
	public static void launchFancyAlertWithoutErrorCode(String title, String message, Activity caller, String neegativeTitle, final Handler negativeCallback, String positiveTitle, final Handler positiveCallback){
		if(caller != null)
			try {
				AlertDialog dialog = null;
				// Without a positive callback the dialog has only the negative button, so
				// positiveTitle is ignored.
				if(positiveCallback == null)
					dialog = new AlertDialog.Builder(caller)
						.setTitle(title)
						.setMessage(message)
						.setNegativeButton(neegativeTitle, new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int whichButton) {
				                // The handler gets an empty message with what = 0 before the
				                // dialog closes.
				                if(negativeCallback != null)
				                	negativeCallback.sendEmptyMessage(0);
				                dialog.dismiss();
				             }
				        })
				       .create();
				else
					dialog = new AlertDialog.Builder(caller)
						.setTitle(title)
						.setMessage(message)
						.setNegativeButton(neegativeTitle, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(negativeCallback != null)
									negativeCallback.sendEmptyMessage(0);
								dialog.dismiss();
							}
						})
						.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(positiveCallback != null)
									positiveCallback.sendEmptyMessage(0);
								dialog.dismiss();
							}
						})
						.create();
				// Tying the dialog to caller means it belongs to that activity.
				dialog.setOwnerActivity(caller);
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
			}
	}
	
	public static void launchFancyAlertWithErrorCode(int errorcode, String title, String message, Activity caller){
		if(caller != null)
			try {
				message = getMessageFromCode(errorcode, message, caller);
			
				// The code is put before the title, so code 1000 with title "X" shows "1000 X".
				AlertDialog dialog = new AlertDialog.Builder(caller)
				.setTitle(errorcode + " " + title)
				.setMessage(message)
		        .setNegativeButton(caller.getString(R.string.ok), new DialogInterface.OnClickListener() {
                   // AlertDialog buttons dismiss the dialog on their own, so an empty listener is
                   // enough.
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   //Just close the dialog
                   }
               })
              .create();
			dialog.setOwnerActivity(caller);
			dialog.show();
			} catch (WindowManager.BadTokenException e) {
			}
	}

	private static String getMessageFromCode(int errorcode, String message, Activity ctx){
		// Known codes replace message with a localized resource; any other code, such as 42,
		// returns the caller's message unchanged.
		switch (errorcode) {
		case 900:
			message = ctx.getString(R.string.err900);
			break;

		case 1000:
			message = ctx.getString(R.string.err1000);
			break;	

		case 1001:
			message = ctx.getString(R.string.err1001);
			break;	

		case 1002:
			message = ctx.getString(R.string.err1002);
			break;	

		case 1003:
			message = ctx.getString(R.string.err1003);
			break;	

		case 1004:
			message = ctx.getString(R.string.err1004);
			break;	

		case 1005:
			message = ctx.getString(R.string.err1005);
			break;

		case 1006:
			message = ctx.getString(R.string.err1006);
			break;	

		case 1007:
			message = ctx.getString(R.string.err1007);
			break;	

		case 1008:
			message = ctx.getString(R.string.err1008);
			break;	

		case 1009:
			message = ctx.getString(R.string.err1009);
			break;	

		case 1010:
			message = ctx.getString(R.string.err1010);
			break;	
		case 1012:
			message = ctx.getString(R.string.err1012);
			break;
		case 1014:
			message = ctx.getString(R.string.err1014);
			break;

		case 1015:
			message = ctx.getString(R.string.err1015);
			break;	

		case 1016:
			message = ctx.getString(R.string.err1016);
			break;	

		case 1017:
			message = ctx.getString(R.string.err1017);
			break;	

		case 1019:
			message = ctx.getString(R.string.err1019);
			break;	

		case 1021:
			message = ctx.getString(R.string.err1021);
			break;

		case 1023:
			message = ctx.getString(R.string.err1023);
			break;	

		case 1024:
			message = ctx.getString(R.string.err1024);
			break;	

		case 1025:
			message = ctx.getString(R.string.err1025);
			break;	

		case 1026:
			message = ctx.getString(R.string.err1026);
			break;	

		case 1027:
			message = ctx.getString(R.string.err1027);
			break;

		case 1032:
			message = ctx.getString(R.string.err1032);
			break;

		case 1069:
			message = ctx.getString(R.string.err1069);
			break;
			
		case 1071:
			message = ctx.getString(R.string.err1071);
			break;
		case 1072:
			message = ctx.getString(R.string.err2008);
			break;
		case 1073:
			message = ctx.getString(R.string.err1073);
			break;
		case -123123:
			message = ctx.getString(R.string.err123123);
			break;

		case 2000:
			message = ctx.getString(R.string.err2000);
			break;
		case 2001:
			message = ctx.getString(R.string.err2001);
			break;
		case 2002:
			message = ctx.getString(R.string.err2002);
			break;
		case 2003:
			message = ctx.getString(R.string.err2003);
			break;
		case 2004:
			message = ctx.getString(R.string.err2004);
			break;
		case 2005:
			message = ctx.getString(R.string.err2005);
			break;
		case 2006:
			message = ctx.getString(R.string.err2006);
			break;
		case 2007:
			message = ctx.getString(R.string.err2007);
			break;
		case 2008:
			message = ctx.getString(R.string.err2008);
			break;
		// Some codes reuse another code's text: 3000 shows err1009, and 3001 to 3003 show err2008,
		// just as 1072 does.
		case 3000:
			message = ctx.getString(R.string.err1009);
			break;
		case 3001:
			message = ctx.getString(R.string.err2008);
			break;
		case 3002:
			message = ctx.getString(R.string.err2008);
			break;
		case 3003:
			message = ctx.getString(R.string.err2008);
			break;

		// 7001, 7003 and 7004 share errWrongNumber, while 7002 gets errWrongLength.
		case 7001:
			message = ctx.getString(R.string.errWrongNumber);
			break;
		case 7002:
			message = ctx.getString(R.string.errWrongLength);
			break;
		case 7003:
			message = ctx.getString(R.string.errWrongNumber);
			break;
		case 7004:
			message = ctx.getString(R.string.errWrongNumber);
			break;
			
		case 9000:
			message = ctx.getString(R.string.confirm_recent_ticket_order_warning);
			break;
		}
		
		// If the switch matched, this is the resource text; if not, it is the input message, which
		// may be null.
		return message;
	}
}
