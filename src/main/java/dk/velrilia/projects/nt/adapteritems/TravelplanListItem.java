/*
 * Renders one trip as a list row: setItem fills the zone label and builds one icon-and-label view
 * per subtrip in a horizontal strip, ending with a "..." marker. onLayout then removes the subtrip
 * views that would overflow the scroll view's width, keeping the marker only when something was
 * dropped. Child views are looked up once in onFinishInflate, so setItem and setBackground need
 * inflation to have finished first. The bound trip is kept in a field and put into view tags,
 * where the touch listener and click handling read it back, and setBackground picks drawables and
 * vertical padding by the row's position in a group.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.activity.TravelplanListActivity;
import dk.velrilia.projects.nt.utils.Tools;

public class TravelplanListItem extends RelativeLayout {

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
        BOTTOM
    }

    /**
     * Extra width in dp, converted with Tools.dipToPx, that a subtrip view must leave free so the
     * "..." marker still fits after it.
     */
    private static final int SPACE_FOR_DOTS = 15;

    /**
     * Left padding in dp given to every subtrip view except the first, spacing the icons apart.
     */
    private static final int SPACE_BETWEEN_SUBTRIPVIEWS = 10;

    private TextView zoneText;

    private LinearLayout descContainer;

    private ImageView detailBtn;

    private View container;

    private View fill;

    private HorizontalScrollView constrainContainer;

    /**
     * Overflow marker recreated by each setItem call and appended last; onLayout keeps it only
     * when it trimmed subtrip views.
     */
    private TextView dots;

    /**
     * Trip bound by setItem, also copied into view tags and returned by getItem; null until
     * setItem runs.
     */
    private RejseplanenTrip item;

    private View trigger;

    /**
     * Context from the constructor, used to build views and read resources, and cast to
     * TravelplanListActivity when a tap ends.
     */
    private Context context;

    /**
     * Default constructor.
     * @param newcontext The context
     * @param attrs The attributes.
     */
    public TravelplanListItem(Context newcontext, AttributeSet attrs) {
        super(newcontext, attrs);

        this.context = newcontext;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // grab the views
        zoneText = (TextView) findViewById(R.id.zoneText);
        descContainer = (LinearLayout) findViewById(R.id.descLayout);
        detailBtn = (ImageView) findViewById(R.id.detailButton);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
        trigger = findViewById(R.id.relativeLayout);
        constrainContainer = (HorizontalScrollView) findViewById(R.id.scrollView);

        // Returning true consumes every touch, so the scroll view itself never scrolls. The finger's
        // lift ends a tap and is forwarded to the activity, so the context must be a
        // TravelplanListActivity.
        constrainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Re-tags the scroll view at touch time so onRowClicked receives the trip bound at
                // that moment.
                v.setTag(item);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((TravelplanListActivity) context).onRowClicked(v);
                return true;
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(getClass().getSimpleName(), "onLayout");
        super.onLayout(changed, l, t, r, b);

        float x = 0;

        // Set at the first child that doesn't fit; from then on every later child except the
        // marker is removed as well, so only a leading run of subtrips stays.
        boolean damage = false;

        // drop the subtrip views that don't fit and keep the dots instead
        for (int i = 0; i < descContainer.getChildCount(); i++) {
            View v = descContainer.getChildAt(i);
            float freeSpace = constrainContainer.getWidth() - x;

            // Example with a 300 px scroll view, a 30 px reserve and children 120, 100 and 90 px
            // wide: 150 <= 300 keeps the first, 130 <= 180 keeps the second, 120 > 80 drops the
            // third, and the marker after it survives.
            if (v.getMeasuredWidth() + Math.round(Tools.dipToPx(context, SPACE_FOR_DOTS)) > freeSpace || damage) {
                Log.d(getClass().getSimpleName(), "DAMN!! " + freeSpace);

                damage = true;

                if (v != dots) {

                    descContainer.removeView(v);
                    // the next child moved into this index
                    i--;
                }

            }

            // This also runs for a removed child; once damage is set the sum no longer decides
            // anything.
            x += v.getMeasuredWidth();

        }

        if (!damage) {
            Log.d(getClass().getSimpleName(), "removeView");
            descContainer.removeView(dots);
        }

    }

    /**
     * Binds a trip: tags the clickable views with it, writes the zone count (4 zones gives "4 "
     * plus the ticket_zones string) and rebuilds the subtrip strip.
     */
    public void setItem(RejseplanenTrip item) {
        this.item = item;

        detailBtn.setTag(item);

        this.constrainContainer.setTag(item);

        trigger.setTag(item);

        zoneText.setText(item.getTicketZones() + " " + context.getString(R.string.ticket_zones));

        // A new marker per call; the previous trip's marker goes with removeAllViews below.
        dots = new TextView(context);
        dots.setId((int) System.currentTimeMillis());
        dots.setLines(1);
        dots.setTextColor(getResources().getColor(R.color.black));
        dots.setText("...");

        // A recycled row still holds the views of the trip it showed before.
        descContainer.removeAllViews();
        for (RejseplanenSubtrip subtrip : item.getSubtrips()) {
            // Walking legs are left out whenever the trip has other legs, so a walk shows only
            // when it is the single subtrip.
            if (subtrip.getType().equalsIgnoreCase("WALK") && item.getSubtrips().size() != 1) {
                continue;
            }

            View subtripView = null;

            // Types compare case-insensitively, but the prefix strip is case-sensitive: "Bus 5A"
            // becomes "5A".
            if (subtrip.getType().equalsIgnoreCase("BUS") || subtrip.getType().equalsIgnoreCase("EXB")) {
                subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanbus_icon, subtrip.getName().replaceAll(
                        "Bus ", ""));
            } else if (subtrip.getType().equalsIgnoreCase("S")) {
                subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanstrain_icon, subtrip.getName());
            } else if (subtrip.getType().equalsIgnoreCase("TOG") || subtrip.getType().equalsIgnoreCase("REG")) {

                // Trains get the private-train icon when the name contains "Privatbane", the
                // travleplanic_icon otherwise.
                if (subtrip.getName().indexOf("Privatbane") != -1) {
                    subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanprivatetrain_icon,
                            subtrip.getName());
                } else {
                    subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanic_icon, subtrip.getName());
                }
            } else if (subtrip.getType().equalsIgnoreCase("M")) {
                subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanmetro_icon, subtrip.getName()
                        .replaceAll("Metro ", ""));
            } else if (subtrip.getType().equalsIgnoreCase("WALK")) {
                subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanwalk_icon, subtrip.getName());
            } else if (!subtrip.getType().equalsIgnoreCase("")) {
                Log.d(this.getClass().getSimpleName(), "type: " + subtrip.getType());
                subtripView = getSubtripViewFromResidAndName(R.drawable.travleplanwalk_icon, subtrip.getName());
            }

            if (subtripView == null) {
                continue;
            }

            if (descContainer.getChildCount() > 0) {
                int padding = Math.round(Tools.dipToPx(context, SPACE_BETWEEN_SUBTRIPVIEWS));
                subtripView.setPadding(padding, 0, 0, 0);

            }

            descContainer.addView(subtripView);
        }

        // The marker goes last so onLayout can keep it after the surviving subtrips or remove it
        // when all fit.
        descContainer.addView(dots);

    }

    /**
     * Builds a horizontal wrapper with the icon centred at its own size and a single-line black
     * label 3 dp to its right, both filling the row height and centred vertically.
     */
    private View getSubtripViewFromResidAndName(int resid, String name) {
        // lparams
        LinearLayout.LayoutParams tvlp, lp;

        // returnView
        LinearLayout returnView = new LinearLayout(context);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        returnView.setLayoutParams(lp);
        returnView.setGravity(Gravity.CENTER_VERTICAL);

        // image
        ImageView img = new ImageView(context);
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setImageResource(resid);

        // text
        TextView label = new TextView(context);
        tvlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tvlp.setMargins(Math.round(Tools.dipToPx(context, 3)), 0, 0, 0);

        label.setLayoutParams(tvlp);
        label.setLines(1);
        label.setText(name);
        label.setTextColor(getResources().getColor(R.color.black));
        label.setGravity(Gravity.CENTER_VERTICAL);

        // add views
        returnView.addView(img);
        returnView.addView(label);

        return returnView;
    }

    public RejseplanenTrip getItem() {
        return item;
    }

    /**
     * Set background.
     * @param background The {@link BACKGROUND}
     */
    public void setBackground(BACKGROUND background) {
        // Left and right padding are kept; SINGLE gets 1 dp top and bottom, TOP 2 dp each, MIDDLE
        // and BOTTOM 0 top and 2 dp bottom.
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
        default:
            break;
        }
    }

}
