/*
 * Header bar that inflates a navigation bar layout into itself, with a title text and left and
 * right buttons. The bar background and the button backgrounds are styled from a zone number. The
 * constructor inflates the layout and looks up the views. onFinishInflate hides both buttons, sets
 * the title and, outside edit mode, applies the zone styling. setZoneColor stores a new zone and
 * re-applies the styling, while setTitle and setRedTitle change the title text and colour.
 */
package dk.velrilia.projects.nt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Logger;

/**
 * The HeaderController contains the following components
 * leftBtn - the button on the left side in the header
 * rightBtn - the button on the right side in the header
 * titleView - a text string in the middle of the header
 * <p/>
 * use setTitle and setRightButton to give each view a name.
 */
public class HeaderController extends RelativeLayout {

    /**
     * The logo_header view from the inflated layout; it receives the zone background drawable.
     */
    private RelativeLayout background;
    private Drawable backgroundDrawable;
    private Button leftBtn;
    private Button rightBtn;
    private TextView titleView;
    private String mTitle = "";
    /**
     * Index into header_background_img and the selector for the button drawables. Zones -1 and 2
     * to 9 have their own left button drawable; other values use nav_button.
     */
    private int mZoneNr = 0;
    private LayoutInflater mInflater;
    private Context mContext;
    private Logger logger;

    /**
     * Constructor of the HeaderController.
     */
    public HeaderController(Context context, AttributeSet attr) {
        super(context, attr);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        // The views are looked up here, before onFinishInflate and the setters use them.
        findViewElements();
        logger = new Logger(this);
    }

    /**
     * When the layout is finished, we want to set up the view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupDefaultView();
    }

    private void findViewElements() {
        //setup class fields with references to included views
        RelativeLayout header = (RelativeLayout) mInflater.inflate(R.layout.navigationbar, this);
        titleView = (TextView) header.findViewById(R.id.titleView);
        rightBtn = (Button) header.findViewById(R.id.rbutton);
        leftBtn = (Button) header.findViewById(R.id.lbutton);
        background = (RelativeLayout) header.findViewById(R.id.logo_header);
    }

    private void setupDefaultView() {
        rightBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.GONE);
        titleView.setText(mTitle);

//        only update if !inEditMode()
        if (isInEditMode() == false) {
            setBarBackground();
        }
    }

    private void setBarBackground() {
        getBackgroundFromSystem();
        setRightButtonBackground();
        setLeftButtonBackground();

        setBackground();
    }

    /**
     * A zone outside the array's range leaves backgroundDrawable unchanged; for example zone -1
     * keeps the previous drawable, which is null before any valid zone is applied.
     */
    private void getBackgroundFromSystem() {
        TypedArray images = mContext.getResources().obtainTypedArray(R.array.header_background_img);

        if (images.length() > mZoneNr && mZoneNr >= 0) {

            backgroundDrawable = images.getDrawable(mZoneNr);
        }

        // The TypedArray is recycled once the drawable has been taken from it.
        images.recycle();
    }

    /**
     * Applies the zone drawable to the bar, refreshes the button backgrounds and requests a
     * redraw.
     */
    private void setBackground() {
        getBackgroundFromSystem();
        background.setBackgroundDrawable(backgroundDrawable);
        setRightButtonBackground();
        setLeftButtonBackground();
        invalidate();
    }

    private void setRightButtonBackground() {

        switch (mZoneNr) {
            case -1:
                rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.othertickets_button));
                break;
            default:
                rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_button));
                break;
        }
    }

    private void setLeftButtonBackground() {

        switch (mZoneNr) {
            case -1:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.othertickets_button));
                break;
            case 2:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_2));
                break;
            case 3:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_3));
                break;
            case 4:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_4));
                break;
            case 5:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_5));
                break;
            case 6:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_6));
                break;
            case 7:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_7));
                break;
            case 8:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_zone_8));
                break;
            case 9:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_btn_alle_zoner));
                break;
            default:
                leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_button));
                break;
        }

    }

    /**
     * Example: setZoneColor(3) uses the header image at index 3, navbar_btn_zone_3 for the left
     * button and nav_button for the right button.
     */
    public void setZoneColor(int zoneNumber) {
        logger.debug("Zone set to " + zoneNumber);
        mZoneNr = zoneNumber;
        setBarBackground();
    }

    /**
     * Same as setTitle but with the red colour resource.
     */
    public void setRedTitle(String title) {
        mTitle = title;
        titleView.setText(mTitle);
        titleView.setTextColor(getResources().getColor(R.color.red));
    }

    public void setTitle(String title) {
        mTitle = title;
        titleView.setText(mTitle);
        titleView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Register the right button to have a given title and onclick functionality
     */
    public void setRightButton(String btnTitle, OnClickListener onRightBtnPressed) {
        rightBtn.setText(btnTitle);
        leftBtn.setText(btnTitle);
        leftBtn.setVisibility(View.INVISIBLE);
        rightBtn.setOnClickListener(onRightBtnPressed);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.bringToFront();
    }

    /**
     * Register the left button to have a given title and onclick functionality
     */
    private void setLeftButton(String btnTitle, OnClickListener onLeftBtnPressed) {
        leftBtn.setText(btnTitle);
        leftBtn.setOnClickListener(onLeftBtnPressed);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.bringToFront();
    }

}
