/*
 * Static helpers that convert between density-independent pixels and screen pixels, and that call
 * a named no-argument method on an object after a delay through one shared Handler.
 */
package dk.velrilia.projects.nt.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Tools {
	
	public static float dipToPx(Context ctx,float dip){
		// Multiplies by the display density, e.g. 10 dip at density 1.5 gives 15 px; pxToDip
		// divides by the same factor.
		return dip * ctx.getResources().getDisplayMetrics().density;
	}
	
	public static float pxToDip(Context ctx,float px){
		return px / ctx.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Invokes the public no-argument method named methodString on obj after the given delay.
	 */
	public static void runMethodWithDelay(Object obj,String methodString, long delay){
		Message msg = methodHandler.obtainMessage();
		Method method;
		try {
			method = obj.getClass().getMethod(methodString, new Class[0]);
			msg.obj = new Object[]{obj,method};
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// The message is sent even when the method lookup failed; its obj then stays null, and
		// handleMessage returns without doing anything.
		methodHandler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Invokes the method carried in the message as {receiver, method}.
	 */
	static Handler methodHandler = new Handler(){
		// Errors from the invocation, including exceptions thrown by the target method, are
		// printed and then swallowed.
		public void handleMessage(Message msg){
			Object[] objects = (Object[]) msg.obj;
			if (objects == null) {
				return;
			}
			Method method = (Method)objects[1];
			Object reciever = objects[0];
			try {
				method.invoke(reciever);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	};
}
