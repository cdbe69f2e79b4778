/*
 * Row view for the ticket history list. setItem shows a ticket's end date, end time and label, and
 * colours a status lamp red, yellow or green from the ticket's last status and how far its end
 * lies from the current, server-adjusted time. The row itself is tagged with the ticket serial,
 * and setBackground styles it by its position in a grouped list. Child views are resolved in
 * onFinishInflate, so setItem and setBackground must run only after inflation.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketHistoryItem extends RelativeLayout
{
	public static enum BACKGROUND
	{
		SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
	}
	
	/**
	 * Kept to reach the application object for the server time offset and to convert dp to pixels.
	 */
	private Context context;
	private Ticket item;
	private View container, fill;
	private TextView dateText, timeText, typeText;
	private ImageView lampView;
	
	public TicketHistoryItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		dateText = (TextView)findViewById(R.id.dateText);
		timeText = (TextView)findViewById(R.id.timeText);
		typeText = (TextView)findViewById(R.id.typeText);
		lampView = (ImageView)findViewById(R.id.lamp);
		
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);
	}

	public void setItem(Ticket item)
	{
		this.item = item;
		
		Log.d(getClass().getSimpleName(), "lastStatus: " + item.getLastStatus() + " error:" + item.getError());
		
		// The checks run in order: a status flagged as a visible error wins, then an ordered
		// status shows yellow, and only after both is the remaining time used.
		if (item.isLastStatusIndicatesSomethingThatShouldBeDisplayedAsVisibleError())
			lampView.setImageResource(R.drawable.lampred_icon);
		else if (item.getLastStatus() == NTConstants.TICKETSTATUS_ORDERED)
			lampView.setImageResource(R.drawable.lampyellow_icon);
		else
		{
			// Seconds until the ticket's end, taken from the ticket end in epoch seconds minus the
			// device clock in seconds, plus the server offset. For example, end 1000, now 900 and
			// offset 0 give 100.
			long timeLeft = (item.getEnd()) - (System.currentTimeMillis()/1000L) + ((MobilbilletterApplication)context.getApplicationContext()).mTicket.getServerTimeOffset(); 
			// A positive value on a ticket not marked expired is green. A value in the open range
			// from minus getTimeBeforeInvalid to zero is yellow, so with 60 a value of -30 is
			// yellow. Anything else is red, including exactly 0 or -60.
			if (0 < timeLeft && !item.isExpired())
				lampView.setImageResource(R.drawable.lampgreen_icon);
			else if (-item.getTimeBeforeInvalid() < timeLeft && timeLeft < 0)
				lampView.setImageResource(R.drawable.lampyellow_icon);
			else
				lampView.setImageResource(R.drawable.lampred_icon);
		}
		
		// getEnd is in seconds, so it is multiplied by 1000 for Date. Both strings are formatted
		// in the device's default time zone.
		String currentDateString = new SimpleDateFormat("dd.MM.yy").format(new Date(item.getEnd() * 1000L));
		String currentTimeString = new SimpleDateFormat("HH:mm").format(new Date(item.getEnd() * 1000L));
		
		dateText.setText(currentDateString);
		timeText.setText(currentTimeString);
		typeText.setText(item.getLabel());
		
		
		// The tag on the whole row is the serial rather than the Ticket, so code reading getTag on
		// the row gets the serial.
		setTag(item.getSerial());
	}

	public Ticket getItem() {
		return item;
	}
	
	/**
	 * Padding is in dp, converted with Tools.dipToPx and rounded, with left and right padding
	 * kept. SINGLE gets 1 dp above and below, TOP gets 2 dp on both sides, and the rest get 0
	 * above and 2 dp below. The _BLUE values swap only the fill drawable.
	 */
	public void setBackground(BACKGROUND type)
	{
		switch (type)
		{
			case SINGLE:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
				container.setBackgroundResource(R.drawable.cell_container_single);
				fill.setBackgroundResource(R.drawable.cell_fill_single);
				break;
			case TOP:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_top);
				fill.setBackgroundResource(R.drawable.cell_fill_top);
				break;
			case MIDDLE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_fill_middle);
				break;
			case BOTTOM:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_fill_bottom);
				break;
			case MIDDLE_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
				break;
			case BOTTOM_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
				break;
		}
	}
}
