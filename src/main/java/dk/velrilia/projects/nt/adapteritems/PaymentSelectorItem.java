/*
 * A selectable payment-method row that stores an mTicketPayment, shows its localized name and tags
 * itself with the payment id. The label text is built by Localizer from the payment. setBackground
 * gives the row a frame that matches its place in a grouped list, with blue fill variants for
 * middle and bottom rows. Views are found in onFinishInflate, so setItem and setBackground must
 * come after inflation.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.ui.Localizer;
import dk.velrilia.projects.nt.utils.Tools;

public class PaymentSelectorItem extends RelativeLayout
{

    private Context context;

    private TextView name;

    private mTicketPayment item;

    private View container;

    private View fill;

    public enum BACKGROUND
    {
        SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
    }

    public PaymentSelectorItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Reuses the otherticket_name id, so the layout inflated for this row must contain a
        // TextView with that id.
        name = (TextView) findViewById(R.id.otherticket_name);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
    }

    public void setItem(mTicketPayment item)
    {
        this.item = item;
        // getContext() here and the context field used by setBackground both refer to the Context
        // passed to the constructor.
        name.setText(Localizer.createLocalizedPaymentMethod(getContext(), item));
        // The row's tag is the payment id boxed as an Integer, so code that finds or matches rows
        // by tag compares Integer values, not payment objects.
        setTag(Integer.valueOf(item.getId()));
    }

    public mTicketPayment getItem()
    {
        return item;
    }

    public void setBackground(BACKGROUND backGround)
    {
        switch (backGround)
        {
            // SINGLE pads 1 dip top and bottom and TOP 2 dip; MIDDLE, BOTTOM and their blue forms
            // set the top padding to 0 and the bottom to 2 dip, and the blue forms change only the
            // fill drawable.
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
