/*
 * A suggestion row for a destination search that holds one RejseplanenLocation and shows its name.
 * The child views are found in onFinishInflate, so setItem and setBackground must wait until the
 * row has been inflated. Unlike the confirm-order rows, it applies no background of its own until
 * setBackground is called.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

public class DestinationItem extends RelativeLayout
{

    private Context context;

    /**
     * The location last passed to setItem, returned unchanged by getItem.
     */
    private RejseplanenLocation item;

    private TextView suggestionText;

    private View container;

    private View fill;

    public enum BACKGROUND
    {
        SINGLE, TOP, MIDDLE, BOTTOM
    }

    public DestinationItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        suggestionText = (TextView) findViewById(R.id.suggestionText);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
    }

    /**
     * A null item throws here, because its name is read at once.
     */
    public void setItem(RejseplanenLocation item)
    {
        this.item = item;
        suggestionText.setText(item.getName());
    }

    public RejseplanenLocation getItem()
    {
        return item;
    }

    /**
     * SINGLE pads 1 dip top and bottom, TOP 2 dip on both, and MIDDLE and BOTTOM 0 on top and 2
     * dip below. Each case also swaps the container and fill drawables, while left and right
     * padding stay as laid out.
     */
    public void setBackground(BACKGROUND backGround)
    {
        switch (backGround)
        {
            case SINGLE:
                container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1f)), container.getPaddingRight(), Math.round(Tools
                        .dipToPx(context, 1f)));
                container.setBackgroundResource(R.drawable.cell_container_single);
                fill.setBackgroundResource(R.drawable.cell_fill_single);
                break;

            case TOP:
                container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2f)), container.getPaddingRight(), Math
                        .round(Tools.dipToPx(context, 2f)));
                container.setBackgroundResource(R.drawable.cell_container_top);
                fill.setBackgroundResource(R.drawable.cell_fill_top);
                break;

            case MIDDLE:
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2f)));
                container.setBackgroundResource(R.drawable.cell_container_middle);
                fill.setBackgroundResource(R.drawable.cell_fill_middle);
                break;

            case BOTTOM:
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2f)));
                container.setBackgroundResource(R.drawable.cell_container_bottom);
                fill.setBackgroundResource(R.drawable.cell_fill_bottom);
                break;
        }
    }
}
