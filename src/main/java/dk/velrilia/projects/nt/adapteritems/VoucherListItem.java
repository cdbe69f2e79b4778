/*
 * Shows one ticket voucher as a list row: setItem picks a status lamp from the expiry time,
 * measured against a server-adjusted clock, and from the remaining tokens, then prints the expiry
 * date, expiry time, and remaining and initial token counts. Views are looked up once in
 * onFinishInflate, so setItem and setBackground must come after inflation. setBackground chooses
 * drawables and vertical padding by the row's position, with blue fill variants for middle and
 * bottom rows.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoucherListItem extends RelativeLayout {

    /**
     * Enum for background states.
     */
    public enum BACKGROUND {

        /**
         * This is a single row
         */
        SINGLE,

        /**
         * This is the first row
         */
        TOP,

        /**
         * This is a middle row
         */
        MIDDLE,

        /**
         * This is the last row
         */
        BOTTOM,

        /**
         * This is a middle blue row
         */
        MIDDLE_BLUE,

        /**
         * This is the last blue row
         */
        BOTTOM_BLUE
    }

    /**
     * 24 hours in seconds; within this many seconds before expiry a voucher with tokens left gets
     * the yellow lamp instead of the green one.
     */
    private static final int TURN_ORANGE_SECONDS_LEFT = 24 * 60 * 60;

    private TextView dateText;

    private TextView timeText;

    private TextView balanceText;

    private TextView amountText;

    private ImageView lampView;

    private View container;

    private View fill;

    private Context context;

    /**
     * Voucher bound by setItem and returned by getItem; null until setItem runs.
     */
    private mTicketVoucher item;

    /**
     * Default constructor.
     * @param newcontext The context
     * @param attrs The attributes.
     */
    public VoucherListItem(Context newcontext, AttributeSet attrs) {
        super(newcontext, attrs);

        this.context = newcontext;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // grab the views
        dateText = (TextView) findViewById(R.id.dateText);
        timeText = (TextView) findViewById(R.id.timeText);
        balanceText = (TextView) findViewById(R.id.balanceText);
        amountText = (TextView) findViewById(R.id.amountText);
        lampView = (ImageView) findViewById(R.id.lamp);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);

    }

    /**
     * Token counts below are appended to "" so setText gets text; an int argument would be read as
     * a string resource id.
     */
    public void setItem(mTicketVoucher item) {

        this.item = item;

        // Current time in epoch seconds shifted by the server time offset, so expiry, also held in
        // seconds, is judged by server time.
        final long nowTime = System.currentTimeMillis() / 1000
                + ((MobilbilletterApplication) context.getApplicationContext()).mTicket.getServerTimeOffset();
        final long expireDateServerDontAbuse = item.getExpireDate()
                - System.currentTimeMillis()
                / 1000
                + ((MobilbilletterApplication) context.getApplicationContext()).mTicket.getServerTimeOffset();

        // is voucher about to expire
        if (item.getExpireDate() - TURN_ORANGE_SECONDS_LEFT < nowTime && nowTime < item.getExpireDate()) {
            if (item.getTokensRemaining() > 0) {
                lampView.setImageResource(R.drawable.lampyellow_icon);
            } else {
                lampView.setImageResource(R.drawable.lampred_icon);
            }
        } else if (nowTime < item.getExpireDate()) {
            if (item.getTokensRemaining() > 0) {
                lampView.setImageResource(R.drawable.lampgreen_icon);
            } else {
                lampView.setImageResource(R.drawable.lampred_icon);
            }
        } else {
            lampView.setImageResource(R.drawable.lampred_icon);
        }

        // date formatter
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
        // Expiry seconds are multiplied to milliseconds for Date; both strings use the device's
        // default time zone.
        String currentDateString = formatter.format(new Date(item.getExpireDate() * 1000));

        // time formatter
        formatter = new SimpleDateFormat("HH:mm");
        String currentTimeString = formatter.format(new Date(item.getExpireDate() * 1000));

        // date string
        dateText.setText(currentDateString);
        // time string
        timeText.setText(currentTimeString);
        // balance
        balanceText.setText(item.getTokensRemaining() + "");
        // amount
        amountText.setText(item.getInitialTokens() + "");

    }

    public mTicketVoucher getItem() {
        return item;
    }

    /**
     * Set background.
     * @param background The {@link BACKGROUND}
     */
    public void setBackground(BACKGROUND background) {
        // Left and right padding are kept; SINGLE gets 1 dp top and bottom, TOP 2 dp each, the
        // other four 0 top and 2 dp bottom. The blue cases reuse the middle and bottom container
        // drawables and change only the fill.
        switch (background) {
        case SINGLE:
            container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)),
                    container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
            container.setBackgroundResource(R.drawable.cell_container_single);
            fill.setBackgroundResource(R.drawable.cell_fill_single);
            break;
        case TOP:
            container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2)),
                    container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
            container.setBackgroundResource(R.drawable.cell_container_top);
            fill.setBackgroundResource(R.drawable.cell_fill_top);
            break;
        case MIDDLE:
            container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(
                    context, 2)));
            container.setBackgroundResource(R.drawable.cell_container_middle);
            fill.setBackgroundResource(R.drawable.cell_fill_middle);
            break;
        case BOTTOM:
            container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(
                    context, 2)));
            container.setBackgroundResource(R.drawable.cell_container_bottom);
            fill.setBackgroundResource(R.drawable.cell_fill_bottom);
            break;
        case MIDDLE_BLUE:
            container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(
                    context, 2)));
            container.setBackgroundResource(R.drawable.cell_container_middle);
            fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
            break;
        case BOTTOM_BLUE:
            container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(
                    context, 2)));
            container.setBackgroundResource(R.drawable.cell_container_bottom);
            fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
            break;
        default:
            break;
        }
    }

}
