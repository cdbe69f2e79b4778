/*
 * A confirm-order row that shows a product and an amount with plus and minus buttons, backed by a
 * string map that must hold integer maxValue and defaultValue entries. setItem clamps the default
 * into 0..maxValue, writes it to the amount text and disables a button at either end; getAmount
 * and getMaxValue parse those values back as ints. setBackground restyles the row by its place in
 * a group, and every setter depends on the views found in onFinishInflate.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

import java.util.HashMap;

public class ConfirmOrderPropertiesItem extends RelativeLayout
{

    private Context context;

    private HashMap<String, String> item;

    private Button plus;

    private Button minus;

    private TextView amountText;

    private TextView productText;

    private View container;

    private View fill;

    /**
     * Position of the row within a grouped list; it picks the padding and the drawables that
     * setBackground applies.
     */
    public enum BACKGROUND
    {
        SINGLE, TOP, MIDDLE, BOTTOM
    }

    public ConfirmOrderPropertiesItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        amountText = (TextView) findViewById(R.id.amountText);
        productText = (TextView) findViewById(R.id.productText);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
        plus = (Button) findViewById(R.id.plus);
        minus = (Button) findViewById(R.id.minus);

        // Every row starts as a stand-alone cell until setBackground picks a grouped look.
        container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1f)), container.getPaddingRight(), Math.round(Tools
                .dipToPx(context, 1f)));
        container.setBackgroundResource(R.drawable.cell_container_single);
        fill.setBackgroundResource(R.drawable.cell_fill_single);
    }

    public void setPlusEnabled(boolean p)
    {
        plus.setEnabled(p);
    }

    public void setMinusEnabled(boolean m)
    {
        minus.setEnabled(m);
    }

    public void setProductText(String text)
    {
        productText.setText(text);
    }

    public void setAmountText(String text)
    {
        amountText.setText(text);
    }

    /**
     * Reads the amount back from the shown text, so that text must still hold a plain integer such
     * as the one written by setItem; any other text makes parseInt throw NumberFormatException.
     */
    public int getAmount()
    {
        return Integer.parseInt((String) amountText.getText());
    }

    public int getMaxValue()
    {
        // Needs setItem to have run with a map whose maxValue is an integer string; a missing map
        // or entry makes this throw.
        return Integer.parseInt(item.get("maxValue"));
    }

    public void setBackground(BACKGROUND backGround)
    {
        switch (backGround)
        {
            case SINGLE:
                container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1f)), container.getPaddingRight(), Math
                        .round(Tools.dipToPx(context, 1f)));
                container.setBackgroundResource(R.drawable.cell_container_single);
                fill.setBackgroundResource(R.drawable.cell_fill_single);
                break;

            // TOP gets 2 dip above and below, while MIDDLE and BOTTOM set the top padding to 0 so
            // their content starts at the row's top edge.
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

    public HashMap<String, String> getItem()
    {
        return item;
    }

    public void setItem(HashMap<String, String> item)
    {
        this.item = item;

        // In case max value is less than default value
        int maxValue = Integer.parseInt(item.get("maxValue"));
        int defaultValue = Integer.parseInt(item.get("defaultValue"));
        // Clamp example: maxValue 3 and defaultValue 5 gives 3, which then disables plus;
        // defaultValue -2 gives 0, which disables minus. If maxValue is itself negative the second
        // check wins, so the amount becomes 0 and plus is disabled.
        if (defaultValue > maxValue) defaultValue = maxValue;
        if (defaultValue <= 0) defaultValue = 0;

        Log.d(getClass().getSimpleName(), "maxValue: " + maxValue + " defaultValue: " + defaultValue);

        setAmountText("" + defaultValue);
        // Buttons are only disabled here; for an amount strictly between 0 and maxValue their
        // enabled state is left as it was, and setPlusEnabled or setMinusEnabled change it
        // afterwards.
        if (defaultValue >= maxValue) plus.setEnabled(false);
        if (defaultValue <= 0) minus.setEnabled(false);
    }
}
