/*
 * Shows one payment line on the order confirmation screen as a row inflated from XML, and keeps
 * the row's backing string map so it can be read back with getItem. Its child views are looked up
 * in onFinishInflate, which also gives the row the single-cell frame, so setPaymentText only works
 * after inflation has finished.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

import java.util.HashMap;

public class ConfirmOrderPaymentItem extends RelativeLayout
{

    private Context context;

    private TextView paymentText;

    private HashMap<String, String> item;

    private View container;

    private View fill;

    public ConfirmOrderPaymentItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        paymentText = (TextView) findViewById(R.id.paymentText);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);

        // Top and bottom padding are set from a 1 dip value rounded to whole pixels by Math.round;
        // left and right padding keep what the layout declared.
        container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1f)), container.getPaddingRight(), Math.round(Tools
                .dipToPx(context, 1f)));
        container.setBackgroundResource(R.drawable.cell_container_single);
        fill.setBackgroundResource(R.drawable.cell_fill_single);
    }

    public void setPaymentText(String text)
    {
        paymentText.setText(text);
    }

    public HashMap<String, String> getItem()
    {
        return item;
    }

    public void setItem(HashMap<String, String> item)
    {
        this.item = item;
    }
}
