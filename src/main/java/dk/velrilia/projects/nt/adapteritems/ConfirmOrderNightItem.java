package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Row for the confirm-order list that offers the night ticket. Its CheckBox calls
 * ConfirmOrderListActivity.nightTicketClicked from the layout.
 */
public class ConfirmOrderNightItem extends RelativeLayout
{

    private HashMap<String, String> item;

    public ConfirmOrderNightItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only stored for callers. Nothing in this view reads it.
     */
    public void setItem(HashMap<String, String> item)
    {
        this.item = item;
    }
}
