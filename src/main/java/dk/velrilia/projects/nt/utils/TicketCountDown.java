/*
 * Process-wide singleton that calls a listener once per second through an Android CountDownTimer
 * until it is stopped. The started flag guards both start and stop, so a repeated start, or a stop
 * before any start, returns false and leaves the running timer alone.
 */
package dk.velrilia.projects.nt.utils;

import android.os.CountDownTimer;

import com.velrilia.ticketappframework.services.model.Ticket;

public class TicketCountDown {

	public static interface CountdownListener{
		abstract void onCountdownChange();
		abstract void onCountdownFinish();
	}

	private final static int COUNTDOWN_INTERVAL = 1000;
	private final static TicketCountDown instance = new TicketCountDown();
	
	public  static TicketCountDown getInstance(){
		return instance;
	}
	
	private CountdownListener countdownListener = null;
	private CountDownTimer currentTimer = null;
	private boolean started = false;
	private Ticket currentTicket = null;
	
	
	public void setCountdownListener(CountdownListener countdownListener) {
		this.countdownListener = countdownListener;
	}
	
	public boolean isStarted() {
		return started;
	}

	public boolean start(){
		if(started){
			return false;
		}else{
			started = true;
			// With Long.MAX_VALUE as the total duration, the timer in practice ends only through
			// stop, and onTick fires every COUNTDOWN_INTERVAL milliseconds.
			currentTimer = new CountDownTimer(Long.MAX_VALUE, COUNTDOWN_INTERVAL) {
				@Override
				public void onTick(long millisUntilFinished) {
					if(countdownListener!=null)
						countdownListener.onCountdownChange();
				}
				@Override
				public void onFinish() {
					countdownListener.onCountdownFinish();
					started = false;
				}
			}.start();
			return true;
		}
	}
	
	public boolean stop(){
		if(!started || currentTimer==null){
			return false;
		}else{
			currentTimer.cancel();
			currentTicket = null;
			started = false;
			return true;
		}
	}
	
	
}
