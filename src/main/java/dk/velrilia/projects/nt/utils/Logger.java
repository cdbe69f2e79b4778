/*
 * Wraps android.util.Log so callers can log at debug, info, warn and error level under a default
 * tag or under an explicit one. The default tag is the simple class name of the object passed to
 * the constructor. Only debug output is gated: it is turned off when that object is a Context
 * whose application lacks the debuggable flag. Each shorter overload passes a null tag to the full
 * overload, which falls back to the default tag.
 */
package dk.velrilia.projects.nt.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger {

	private final static String TAG = "Logger";
	
	
	private String tagName = TAG;
	/**
	 * Stays true unless the constructor can read application flags from a Context, so a
	 * non-Context sender, a null sender or a null ApplicationInfo keeps debug logging on.
	 */
	private boolean isDebuggable = true;
	

	public Logger(Object sender){
		if(sender!=null){
			this.tagName  = sender.getClass().getSimpleName();
			
			 if (sender instanceof Context){
				 Context ctx = (Context)sender;
				 if(ctx.getApplicationInfo()!=null){
					 // Masks FLAG_DEBUGGABLE out of the application flags: a nonzero result means
					 // a debuggable build, while zero turns debug output off.
					 this.isDebuggable =  ( 0 != ( ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
				 }else{
					 Log.w(TAG, "ApplicationInfo is null so debug log is disabled("+!isDebuggable+") and Log tag set to "+tagName);
				 }
			 }
		}else{
			Log.w(TAG, "The parameter is null so debug log is disabled("+!isDebuggable+") and Log tag set to "+tagName);
		}
		
	}
	
	//***************************************** DEBUG 
	
    public void debug(Object msg) {
        debug(null, msg);
    }
    
    public void debug(String tag, Object msg) {
    	if(isDebuggable){
    		// A null or empty tag both fall back to tagName, and msg+"" turns a null message into
    		// the text "null" instead of throwing.
    		if (tag != null && tag.length() > 0) {
    			Log.d(tag, msg+"");
    		} else {
    			Log.d(tagName, msg+"");
    		}
    	}
    }
    
    public void debug(Object msg, Exception cause) {
        debug(null, msg, cause);
    }
    
    public void debug(String tag, Object msg, Exception cause) {
    	if(isDebuggable){
    		if (tag != null && tag.length() > 0) {
    			Log.d(tag, msg+"", cause);
    		} else {
    			Log.d(tagName, msg+"", cause);
    		}
    	}
    }
    
	//***************************************** INFO 
    

    public void info(Object msg) {
        info(null, msg);
    }
    
    /**
     * Unlike debug, info ignores isDebuggable and logs in every build; error and warn behave the
     * same way.
     */
    public void info(String tag, Object msg) {
		if (tag != null && tag.length() > 0) {
			Log.i(tag, msg+"");
		} else {
			Log.i(tagName, msg+"");
		}
    }
    
    public void info(Object msg, Exception cause) {
        info(null, msg, cause);
    }
    
    public void info(String tag, Object msg, Exception cause) {
    	if (tag != null && tag.length() > 0) {
    		Log.i(tag, msg+"", cause);
    	} else {
    		Log.i(tagName, msg+"", cause);
    	}
    }
    
	//***************************************** ERROR 
    
    public void error(Object msg) {
        error(null, msg);
    }
    
    public void error(String tag, Object msg) {
	    if (tag != null && tag.length() > 0) {
			Log.e(tag, msg+"");
		} else {
			Log.e(tagName, msg+"");
		}
    }
    
    public void error(Object msg, Exception cause) {
        error(null, msg, cause);
    }
    
    public void error(String tag, Object msg, Exception cause) {
		if (tag != null && tag.length() > 0) {
			Log.e(tag, msg+"", cause);
		} else {
			Log.e(tagName, msg+"", cause);
		}
    }

    //***************************************** WARN 
    
    public void warn(Object msg) {
        warn(null, msg);
    }
    
    public void warn(String tag, Object msg) {
	    if (tag != null && tag.length() > 0) {
			Log.w(tag, msg+"");
		} else {
			Log.w(tagName, msg+"");
		}
    }
    
    public void warn(Object msg, Exception cause) {
        warn(null, msg, cause);
    }
    
    public void warn(String tag, Object msg, Exception cause) {
		if (tag != null && tag.length() > 0) {
			Log.w(tag, msg+"", cause);
		} else {
			Log.w(tagName, msg+"", cause);
		}
    }
}
