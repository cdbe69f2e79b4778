/*
 * Row view for one leg of a journey plan. setItem shows the leg's origin and destination names and
 * times, then builds a small icon-over-label view for the transport type and appends it to the
 * description layout. The icon and label text are chosen by matching the leg's type string
 * case-insensitively, and for some types a prefix is trimmed from the name. setBackground styles
 * the row by its position in a grouped list. Both setters use views found in onFinishInflate, so
 * inflation must have finished first.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

public class TravelDetailInfoListItem extends RelativeLayout
{
	private static final int SPACE_FOR_DOTS = 15;
	private static final int SPACE_BETWEEN_SUBTRIPVIEWS = 10;

	/**
	 * Unlike the other row views, this enum has no _BLUE variants.
	 */
	public static enum BACKGROUND
	{
		SINGLE, TOP, MIDDLE, BOTTOM
	}

	/**
	 * Used to create the dynamically built icon and label views and for dp conversion.
	 */
	private Context context;
	private View container, fill;
	private RejseplanenSubtrip item;

	private TextView locTimeLbl, locLbl, dstTimeLbl, dstLbl;
	private LinearLayout descContainer;
	private HorizontalScrollView constrainContainer;
	private TextView dots;

	public TravelDetailInfoListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Views are found after inflation. setItem and setBackground throw NullPointerException if
		// called before this runs.
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);

		locTimeLbl = (TextView)findViewById(R.id.locTimeText);
		locLbl = (TextView)findViewById(R.id.locDescText);
		dstTimeLbl = (TextView)findViewById(R.id.dstTimeText);
		dstLbl = (TextView)findViewById(R.id.dstDescText);
		descContainer = (LinearLayout)findViewById(R.id.descLayout);
	}

	public void setItem(RejseplanenSubtrip item)
	{
		this.item = item;

		locTimeLbl.setText(item.getOriginTimeString());
		locLbl.setText(item.getOriginName());
		dstTimeLbl.setText(item.getDestinationTimeString());
		dstLbl.setText(item.getDestinationName());

		dots = new TextView(context);
		dots.setId((int)System.currentTimeMillis());
		dots.setLines(1);
		dots.setText("...");

		// Pick the transport icon from the subtrip type
		View subtripView = null;
		// For bus legs, every occurrence of the literal "Bus " is removed from the name before it
		// goes under the icon. replaceAll takes a regular expression, but "Bus " has no special
		// characters, so it matches literally.
		if (item.getType().equalsIgnoreCase("BUS") || item.getType().equalsIgnoreCase("EXB"))
		{
			subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanbus_icon, item.getName().replaceAll("Bus ", ""));
		}
		else if (item.getType().equalsIgnoreCase("S"))
		{
			subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanstrain_icon, item.getName());
		}
		else if (item.getType().equalsIgnoreCase("TOG") || item.getType().equalsIgnoreCase("REG"))
		{
			// Train legs whose name contains "Privatbane" anywhere get the private-train icon. All
			// other TOG and REG legs get the travleplanic_icon drawable.
			if (item.getName().indexOf("Privatbane") != -1)
				subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanprivatetrain_icon, item.getName());
			else
				subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanic_icon, item.getName());
		}
		else if (item.getType().equalsIgnoreCase("M"))
		{
			// Metro legs have every "Metro " removed from the name, the same way bus names are
			// trimmed.
			subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanmetro_icon, item.getName().replaceAll("Metro ", ""));
		}
		else if (item.getType().equalsIgnoreCase("WALK"))
		{
			subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanwalk_icon, item.getName());
		}
		else if (!item.getType().equalsIgnoreCase(""))
		{
			// Any other non-empty type is logged and shown with the walk icon and the full name.
			// An empty type creates no view, so nothing is appended.
			Log.d(getClass().getSimpleName(), "type: " + item.getType());
			subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanwalk_icon, item.getName());
		}

		// addView places the new view after any children descContainer already holds.
		if (subtripView != null)
			descContainer.addView(subtripView);
	}

	/**
	 * Builds a vertical, centred LinearLayout that fills its parent's width and wraps its height.
	 * It holds the icon, drawn unscaled in the centre, above a one-line black label.
	 */
	private View getSubtripViewFromResidAndName(int resId, String name)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout returnView = new LinearLayout(context);
		returnView.setLayoutParams(lp);
		returnView.setOrientation(LinearLayout.VERTICAL);
		returnView.setGravity(Gravity.CENTER);


		ImageView img = new ImageView(context);
		img.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		img.setScaleType(ImageView.ScaleType.CENTER);
		img.setImageResource(resId);

		TextView label = new TextView(context);
		label.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setLines(1);
		label.setText(name);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(context.getResources().getColor(R.color.black));

		returnView.addView(img);
		returnView.addView(label);
		return returnView;
	}


	public RejseplanenSubtrip getItem()
	{
		return item;
	}

	/**
	 * Padding in dp is converted with Tools.dipToPx and rounded. SINGLE gets 1 dp above and below,
	 * TOP gets 2 dp on both sides, and MIDDLE and BOTTOM get 0 above and 2 dp below. Left and
	 * right padding are unchanged.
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
		}
	}
}
