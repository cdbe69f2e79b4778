/*
 * A product row for other tickets that shows an mTicketProduct's name and exposes the product to
 * click handling through tags. setItem stores the product, puts it on the info button's tag and
 * puts its id on the row's own tag. setBackground restyles the row by its place in the group, with
 * two blue fill variants. Child views come from onFinishInflate, which must have run before
 * setItem or setBackground.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

public class OtherTicketsListItem extends RelativeLayout
{
    private Context context;

    private TextView name;

    /**
     * The info button area is cast to RelativeLayout, so the layout must declare
     * product_info_button as one.
     */
    private RelativeLayout button;

    private mTicketProduct item;

    private View container;

    private View fill;

    private static final int TURN_ORANGE_SECONDS_LEFT = 86400;

    public enum BACKGROUND
    {
        SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
    }

    public OtherTicketsListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        name = (TextView) findViewById(R.id.otherticket_name);
        button = (RelativeLayout) findViewById(R.id.product_info_button);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
    }

    public void setItem(mTicketProduct item)
    {
        this.item = item;
        // The application object must be a MobilbilletterApplication, or this cast throws
        // ClassCastException; for example, 1000 local seconds with an offset of 5 give 1005.
        long now = (System.currentTimeMillis() / 1000) + ((MobilbilletterApplication)context.getApplicationContext()).mTicket.getServerTimeOffset();//get current time and adjust to server time

        name.setText(item.getName());

        // The info button's tag holds the whole product, while the row's own tag holds only its id
        // as an Integer, so code reading either tag must cast to the matching type.
        button.setTag(item);

        setTag(Integer.valueOf(item.getId()));
    }

    public mTicketProduct getItem()
    {
        return item;
    }

    public void setBackground(BACKGROUND backGround)
    {
        switch (backGround)
        {
            // SINGLE pads 1 dip top and bottom, TOP 2 dip, and the middle and bottom cases 0 on
            // top and 2 dip below; the two blue cases reuse the plain container frames with blue
            // fill drawables.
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

            case MIDDLE_BLUE:
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2f)));
                container.setBackgroundResource(R.drawable.cell_container_middle);
                fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
                break;

            case BOTTOM_BLUE:
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2f)));
                container.setBackgroundResource(R.drawable.cell_container_bottom);
                fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
                break;
        }
    }

}
