/*
 * Custom RelativeLayout that shows a transport ticket as two stacked card faces, each inflated
 * from its own layout, with zone, passenger and validity fields, state overlays and two looping
 * frame animations per face. showTicket stores the Ticket, then updateTicketTexts writes passenger
 * counts into it, picks a background and fills both faces before startAnimation runs the frame
 * animations. The field isZoneTicket is set while the background is chosen and later decides
 * whether fillSpecialTicket overwrites the zone texts. turnTicket flips between the faces and
 * tracks the side in frontside. Detaching clears the animation drawables, and startAnimation
 * restores them by finding the views again.
 */
package dk.velrilia.projects.nt.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Ticket view
 * <p>
 * Displays ticket from underlying {@link Ticket} object
 */
public class TicketView extends RelativeLayout {

  /**
   * Front face, added last in the constructor so it is drawn above rootBack; turnTicket passes
   * both roots to FlipAnimator.
   */
  private RelativeLayout rootFront;

  /**
   * Back face, holding the price, phone number, serial and validity dates.
   */
  private RelativeLayout rootBack;

  private LayoutInflater mInflater;

  private TextView mFrontFromZoneTitle;

  private TextView mFrontInmodo2;

  private TextView mFrontInmodo1;

  private TextView mFrontType;

  private TextView mFrontFromZoneText;

  private TextView mFrontNumberOfZones;

  private TextView mFrontInmodo4;

  private TextView mFrontInmodo3;

  private TextView mBackType;

  private ImageView mFrontBackgroundImg;

  private ImageView mBackLeftAnimImg;

  private ImageView mFrontRightAnimImg;

  private ImageView mFrontLeftAnimImg;

  private ImageView mBackBackgroundImg;

  private ImageView mFrontInvalidImg;

  private TextView mBackFromZoneText;

  private TextView mBackPrice;

  private TextView mBackValidFromDate;

  private TextView mBackMsisdn;

  private TextView mBackValidToDate;

  private TextView mBackControlCode;

  private ImageView mFrontExpiredImg;

  private ImageView mBackExpiredImg;

  private ImageView mBackRightAnimImg;

  private ImageView mBackInvalidImg;

  /**
   * Kept so startAnimation and the stop methods can test isRunning and call stop;
   * onDetachedFromWindow sets all four to null, which startAnimation takes as its cue to rebuild
   * them.
   */
  private AnimationDrawable mFrontLeftAnimation;

  private AnimationDrawable mFrontRightAnimation;

  private AnimationDrawable mBackLeftAnimation;

  private AnimationDrawable mBackRightAnimation;

  /**
   * Source of the phone number and the catalog product names; assigned only outside edit mode, so
   * it is null in the layout designer.
   */
  private mTicketInterface mTicketInterface;

  /**
   * Written by setTicketBackground on each update and read by fillSpecialTicket, so the background
   * step must run before it.
   */
  private boolean isZoneTicket;

  private Context mContext;

  /**
   * Null until showTicket, and updateTicketTexts does nothing while it is null. The view also
   * writes passenger counts back into this object through setValueOfKey.
   */
  private Ticket mTicket = null;

  // State
  private Boolean frontside = true;

  /**
   * Formats the back-side validity dates as hours, minutes and seconds, a bar, then day, month and
   * year.
   */
  SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss | dd.MM yyyy");

  public TicketView(Context context, AttributeSet attrs) {
    super(context, attrs);

    mInflater = LayoutInflater.from(context);
    mContext = context;

    // Both faces are inflated without a parent and attached by the addView calls below; adding the
    // back first makes the front the topmost child.
    this.rootFront = (RelativeLayout) mInflater.inflate(R.layout.ticket_front_view, null);
    this.rootBack = (RelativeLayout) mInflater.inflate(R.layout.ticket_back_view, null);
    addView(rootBack);
    addView(rootFront);

    // findViewElements must run after both roots are inflated, because it looks up children inside
    // them.
    findViewElements();

    // The context is cast to Activity to reach the application object, so this view must be
    // created with an Activity context.
    if (!isInEditMode()) {
      // Skipped in edit mode, i.e. when the UI designer is open
      this.mTicketInterface = ((MobilbilletterApplication) ((Activity) mContext).getApplication()).mTicket;
    }
  }

  /**
   * Retrieve all elements for alteration
   */
  private void findViewElements() {

    // Front
    mFrontBackgroundImg = (ImageView) rootFront.findViewById(R.id.ticket_front_background_image);
    // Each child of the two faces is looked up here, and each frame animation is installed as an
    // image background and read back as an AnimationDrawable. Calling this again, as
    // startAnimation does after a detach, re-finds every view and replaces those backgrounds.
    mFrontLeftAnimImg = (ImageView) rootFront.findViewById(R.id.ticket_front_anim_left);
    mFrontRightAnimImg = (ImageView) rootFront.findViewById(R.id.ticket_front_anim_right);

    mFrontFromZoneTitle = (TextView) rootFront.findViewById(R.id.ticket_front_from_zone_text_title);
    mFrontFromZoneText = (TextView) rootFront.findViewById(R.id.ticket_front_from_zone_text);
    mFrontNumberOfZones = (TextView) rootFront.findViewById(R.id.ticket_front_zone_count);
    mFrontType = (TextView) rootFront.findViewById(R.id.ticket_front_type_text);

    mFrontInmodo1 = (TextView) rootFront.findViewById(R.id.ticket_inmodo1);
    mFrontInmodo2 = (TextView) rootFront.findViewById(R.id.ticket_inmodo2);
    mFrontInmodo3 = (TextView) rootFront.findViewById(R.id.ticket_inmodo3);
    mFrontInmodo4 = (TextView) rootFront.findViewById(R.id.ticket_inmodo4);

    mFrontInvalidImg = (ImageView) rootFront.findViewById(R.id.ticket_front_center_image_invalid);
    mFrontExpiredImg = (ImageView) rootFront.findViewById(R.id.ticket_front_center_image_expired);

    // The drawable is set as the background rather than the image source, so getBackground returns
    // it for the cast; the cast assumes the resource is an animation list.
    mFrontLeftAnimImg.setBackgroundResource(R.drawable.validation_left_amin);
    mFrontLeftAnimation = (AnimationDrawable) mFrontLeftAnimImg.getBackground();

    mFrontRightAnimImg.setBackgroundResource(R.drawable.validation_right_amin);
    mFrontRightAnimation = (AnimationDrawable) mFrontRightAnimImg.getBackground();

    // Back
    mBackBackgroundImg = (ImageView) rootFront.findViewById(R.id.ticket_back_background_image);
    mBackLeftAnimImg = (ImageView) rootBack.findViewById(R.id.ticket_back_anim_left);
    mBackRightAnimImg = (ImageView) rootBack.findViewById(R.id.ticket_back_anim_right);

    mBackFromZoneText = (TextView) rootBack.findViewById(R.id.ticket_back_from_zone_text);
    mBackType = (TextView) rootBack.findViewById(R.id.ticket_back_type_text);
    mBackPrice = (TextView) rootBack.findViewById(R.id.ticket_back_price);
    mBackMsisdn = (TextView) rootBack.findViewById(R.id.ticket_back_msisdn);
    mBackControlCode = (TextView) rootBack.findViewById(R.id.ticket_back_control_code);
    mBackValidFromDate = (TextView) rootBack.findViewById(R.id.ticket_back_valid_from_date);
    mBackValidToDate = (TextView) rootBack.findViewById(R.id.ticket_back_valid_to_date);
    mBackInvalidImg = (ImageView) rootBack.findViewById(R.id.ticket_back_center_image_invalid);
    mBackExpiredImg = (ImageView) rootBack.findViewById(R.id.ticket_back_center_image_expired);

    mBackLeftAnimImg.setBackgroundResource(R.drawable.validation_left_amin);
    mBackLeftAnimation = (AnimationDrawable) mBackLeftAnimImg.getBackground();

    mBackRightAnimImg.setBackgroundResource(R.drawable.validation_right_amin);
    mBackRightAnimation = (AnimationDrawable) mBackRightAnimImg.getBackground();

  }

  /**
   * Update ticket texts after inflation
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // During inflation mTicket is still null unless showTicket ran first, so updateTicketTexts
    // returns at once.
    updateTicketTexts();
  }

  /**
   * Measuring is left to RelativeLayout; only the sizes taken from the specs are logged, so a
   * width spec of 1080 pixels logs parentWidth 1080.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

    Log.d(getClass().getSimpleName(), "parentWidth: " + parentWidth + "parentHeight: " + parentHeight);

  }

  /**
   * Set a ticket for the view
   * 
   * @param ticket
   *          The ticket to show
   */
  public void showTicket(Ticket ticket) {
    // Texts are filled before the animations start, and the view is made visible only at the end,
    // so it becomes visible with its fields already set.
    mTicket = ticket;

    Log.i("TICKET!!!!!", "" + ticket);

    updateTicketTexts();

    startAnimation();

    setVisibility(View.VISIBLE);

  }

  /**
   * Update ticket texts
   */
  public void updateTicketTexts() {

    // The steps run in a fixed order: updateTicketType writes counts that fillProperties reads,
    // setTicketBackground sets isZoneTicket that fillSpecialTicket reads, and fillSpecialTicket
    // runs after the travel and property steps so its texts replace theirs for non-zone tickets.
    // Both overlays are hidden on every refresh.
    if (mTicket != null) {

      updateTicketType();

      setTicketBackground();
      setInvalidImage(false);
      setExpiredImage(false);

      fillTravelInformations();

      fillProperties();

      fillInmodoCodes();

      fillSpecialTicket();

      fillWithDataForError();

    }
  }

  /**
   * set layout of ticket based on mTicket product id
   */
  private void setTicketBackground() {
    // The background is chosen from a kind code: 0 for not a zone ticket, 1 for a day zone ticket,
    // 2 for a night zone ticket. Kind 0 leaves the current background image in place.
    Log.d("View", "Ticket: " + mTicket);
    String strProductId = mTicket.getProductId() + "";
    Log.d("View", "strProductId: " + strProductId);
    Log.d("View", "ProductList: " + mTicket.getProductList());
    int zoneKind = 0;
    // With several products the loop keeps overwriting zoneKind, so the last zone product before
    // any non-zone one decides it; a day zone product followed by a night zone product gives 2,
    // while a non-zone product in first place breaks at once and leaves 0.
    if (mTicket.getProductList().size() > 1) {
      String[] productIds = strProductId.split("|");

      for (String prodIDStr : mTicket.getProductList()) {
        int prodId = Integer.parseInt(prodIDStr);
        if (isZoneTicket(prodId)) {
          if (isNightTicket(prodId)) {
            zoneKind = 2;
          } else {
            zoneKind = 1;
          }
        } else {
          break;
        }
      }
    } else {
      // Integer.parseInt throws NumberFormatException if the product id text is not a plain
      // integer.
      int prodId = Integer.parseInt(strProductId);
      if (isZoneTicket(prodId)) {
        if (isNightTicket(prodId)) {
          zoneKind = 2;
        } else {
          zoneKind = 1;
        }
      }
    }
    // After this switch isZoneTicket is true exactly for kinds 1 and 2.
    switch (zoneKind) {
    case 0:
      isZoneTicket = false;
      break;
    case 1:
      isZoneTicket = true;
      // set day background
      mFrontBackgroundImg.setImageResource(R.drawable.ticketfrontside_day_background);
      break;
    case 2:
      isZoneTicket = true;
      // set night background
      mFrontBackgroundImg.setImageResource(R.drawable.ticketfrontside_night_background);
      break;
    }
  }

  /**
   * Empty hook called last by updateTicketTexts; a subclass can override it to change fields after
   * all the others are filled.
   */
  protected void fillWithDataForError() {

  }

  /**
   * fill travel information labels
   */
  private void fillTravelInformations() {

    // Parse from zone
    String fromZone = mTicket.getFromZone();

    // A single-digit zone is padded to two digits, and so is each half of a pair split at '/', so
    // 5 becomes 05 and 3/12 becomes 03/12. Only the first two parts of the split are used.
    if (fromZone != null) {
      if (fromZone.length() == 1) {
        fromZone = "0" + fromZone;
      }
      if (fromZone.indexOf('/') != -1) {
        String[] arr = fromZone.split("/");
        String firstZone = arr[0];
        String secondZone = arr[1];

        if (firstZone.length() == 1) {
          firstZone = "0" + firstZone;
        }
        if (secondZone.length() == 1) {
          secondZone = "0" + secondZone;
        }
        fromZone = firstZone + "/" + secondZone;
      }

    }

    // A zone of -1, or no zone, hides the front zone title and clears its text; -1 is never padded
    // because it already has two characters.
    if (fromZone != null && !fromZone.equalsIgnoreCase("-1")) {
      mFrontFromZoneText.setText(fromZone);
      mFrontFromZoneTitle.setVisibility(View.VISIBLE);
    } else {
      mFrontFromZoneTitle.setVisibility(View.GONE);
      mFrontFromZoneText.setText("");
    }

    // Number of zones
    String zonesStr = String.format(mContext.getString(R.string.ticket_zone_count) + " %d "
        + mContext.getString(R.string.ticket_zones), mTicket.getNumZones());

    // The front shows the zone count between two resource strings. The back line built next puts
    // the padded from zone in %1$s and the same count in %2$d, so a from zone of 03 with 4 zones
    // fills them in that order.
    mFrontNumberOfZones.setText(zonesStr);

    // Back
    mBackFromZoneText.setText(String.format(mContext.getString(R.string.ticket_back_travel_zone_count) + " %1$s " + mContext.getString(R.string.ticket_back_travel_for_zones_text) + " %2$d " + mContext.getString(R.string.ticket_zones), fromZone, mTicket.getNumZones()));

    // The price text comes ready-formatted from the Ticket, not from getPriceWithCurrency in this
    // view.
    mBackPrice.setText(mTicket.getPriceAsStringWithCurrency());

    // Reads the number from mTicketInterface, which the constructor sets only outside edit mode.
    mBackMsisdn.setText(String.format(mContext.getString(R.string.ticket_back_msisdn) + " %s", mTicketInterface.getMsisdn()));

    mBackControlCode.setText(String.format(mContext.getString(R.string.ticket_back_serial) + " %s", mTicket.getSerial()));

    // Dates
    mBackValidFromDate.setText(formatTime.format(new Date(mTicket.getStart() * 1000L)));
    // Start and end are taken as seconds; the long literal makes the multiplication use long
    // arithmetic, so 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds for Date without
    // int overflow.
    mBackValidToDate.setText(formatTime.format(new Date(mTicket.getEnd() * 1000L)));
  }

  /**
   * get price string with currency
   * 
   * @return ticket price string with currency
   */
  public String getPriceWithCurrency() {
    // Payment 1 shows the price as a whole number followed by the currency word. Any other payment
    // divides by 100.0 and prints with %f and the punch word, so a price of 250 prints as 2.500000
    // with the default locale's decimal sign.
    String price;

    if (mTicket.getPayment() == 1) {
      price = String.format(mContext.getString(R.string.ticket_back_price) + " %d " + mContext.getString(R.string.gen_currency), mTicket.getPrice());
    } else {
      double newPrice = mTicket.getPrice() / 100.0;
      price = String.format(mContext.getString(R.string.ticket_back_price) + " %f " + mContext.getString(R.string.ticket_punch), newPrice);
    }
    return price;

  }

  /**
   * Counts come first from the multiple.ticket.parameter property; only if that yields nothing
   * does the product id decide, and a false result from that fallback is only logged.
   */
  private void updateTicketType() {

    if (!this.hackParseMultirideTicketParameters()) {
      if (!this.hackParseAndSetTicketParametersBasedOnOtherInfo()) {
        Log.d(getClass().getSimpleName(), "Error - problem resolving the multiple ticket parameter string");
      }
    }
  }

  /**
   * True for any id in the inclusive span from the adult start constant to the retired-night end
   * constant.
   */
  private boolean isZoneTicket(int id) {
    boolean isZone = false;
    if ((id >= NTConstants.PRODUCT_ID_RANGE_ADULT_START) && (id <= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END)) {
      isZone = true;
    }
    return isZone;
  }

  /**
   * Only the adult-night and retired-night ranges count as night; any other id, including ones
   * inside the zone span, is treated as day.
   */
  private boolean isNightTicket(int id) {
    boolean isNight = false;
    if ((id >= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_START) && (id <= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_END)) {
      isNight = true;
      // adult night
    } else if ((id >= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_START) && (id <= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END)) {
      isNight = true;
    }
    return isNight;
  }

  /**
   * Returns true only if the property holds at least one '&' and the recognised counts sum above
   * zero. adults=2&children=1&bicycles=0&seniors=0 sets adults 2, children 1 and retired 0 and
   * returns true with a total of 3, while adults=2 alone has no '&', keeps the total at 0 and
   * returns false. Unknown names are skipped, and counts already written stay on the ticket even
   * when the result is false.
   */
  public boolean hackParseMultirideTicketParameters() {
    boolean isMultirideticket = true;

    String multiple_ticket_parameters = mTicket.getProperties().get("multiple.ticket.parameter");

    if (multiple_ticket_parameters == null || multiple_ticket_parameters.equalsIgnoreCase("")) {
      isMultirideticket = false;
    }

    if (isMultirideticket) {
      // adults, children, seniors, bicycles
      int allTicketCount = 0;

      if (multiple_ticket_parameters.indexOf("&") != -1) {
        // e.g. adults=1&children=0&bicycles=0&seniors=0

        String[] parameters = multiple_ticket_parameters.split("&");

        for (String parameter : parameters) {

          // Empty pieces, as from a doubled or trailing '&', are skipped before splitting on '='.
          if (!"".equals(parameter)) {
            String[] para = parameter.split("=");
            if (para[0].equalsIgnoreCase("adults")) {
              int num = Integer.parseInt(para[1]);
              allTicketCount += num;
              setValueOfKey(0, num);
            } else if (para[0].equalsIgnoreCase("children")) {
              int num = Integer.parseInt(para[1]);
              allTicketCount += num;
              setValueOfKey(1, num);
            } else if (para[0].equalsIgnoreCase("bicycles")) {
              // Bicycles add to the total, but key 2 matches no branch in setValueOfKey, so no
              // bike count is stored.
              int num = Integer.parseInt(para[1]);
              allTicketCount += num;
              setValueOfKey(2, num);
            } else if (para[0].equalsIgnoreCase("seniors")) {
              int num = Integer.parseInt(para[1]);
              allTicketCount += num;
              setValueOfKey(5, num);
            }
          }
        }
      }
      // allTicketCount == 0 overrides isMultirideticket
      if (allTicketCount == 0) {
        isMultirideticket = false;
      }
    }

    return isMultirideticket;
  }

  /**
   * Falls back on the product id property and sets one passenger of the matching group: an adult
   * or adult-night id gives 1 adult, a child id gives 1 child, and a retired or retired-night id
   * gives 1 retired. It returns false only for an id inside the zone span that falls in none of
   * those ranges.
   */
  public boolean hackParseAndSetTicketParametersBasedOnOtherInfo() {
    boolean result = true;
    String strProductId = mTicket.getProperties().get(NTConstants.PRODUCT_ID_KEY);
    if (strProductId != null && !strProductId.equalsIgnoreCase("")) {
      // Integer.parseInt throws NumberFormatException if the stored product id is not a plain
      // integer.
      int prodId = Integer.parseInt(strProductId);

      if ((prodId >= NTConstants.PRODUCT_ID_RANGE_ADULT_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END)) {
        if (((prodId >= NTConstants.PRODUCT_ID_RANGE_ADULT_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_ADULT_END)) || ((prodId >= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_END))) {
          setValueOfKey(0, 1);
        } else if ((prodId >= NTConstants.PRODUCT_ID_RANGE_CHILD_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_CHILD_END)) { // child day and child night
          setValueOfKey(1, 1);
        } else if (((prodId >= NTConstants.PRODUCT_ID_RANGE_RETIRED_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_RETIRED_END)) || ((prodId >= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_START) && (prodId <= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END))) { // retired

          setValueOfKey(5, 1);
        } else {
          result = false;
        }
      } else {
        Log.d(getClass().getSimpleName(), "got a non zone ticket with other product ID's");
        // Ids outside the zone span zero adults and children and then pass the id itself as the
        // key, so setValueOfKey's range checks or its small-key cases decide which count becomes
        // 1.
        setValueOfKey(0, 0);
        setValueOfKey(1, 0);
        setValueOfKey(prodId, 1);
      }

    } else {
      // A missing or empty product id zeros adults and children; the retired count is not touched
      // in this branch or the one above.
      setValueOfKey(0, 0);
      setValueOfKey(1, 0);
    }

    return result;
  }

  /**
   * Keys above 10 are read as product ids and matched against the group ranges; keys 0, 1 and 5
   * set adults, children and retired directly. Any other key, such as 2, leaves the ticket
   * unchanged.
   */
  public void setValueOfKey(int key, int value) {

    if (key > 10) {
      if (((key >= NTConstants.PRODUCT_ID_RANGE_ADULT_START) && (key <= NTConstants.PRODUCT_ID_RANGE_ADULT_END)) || ((key >= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_START) && (key <= NTConstants.PRODUCT_ID_RANGE_ADULT_NIGHT_END))) {
        mTicket.setNumAdults(value);
      } else if ((key >= NTConstants.PRODUCT_ID_RANGE_CHILD_START) && (key <= NTConstants.PRODUCT_ID_RANGE_CHILD_END)) { // child day and child night
        mTicket.setNumChildren(value);
      } else if (((key >= NTConstants.PRODUCT_ID_RANGE_RETIRED_START) && (key <= NTConstants.PRODUCT_ID_RANGE_RETIRED_END)) || ((key >= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_START) && (key <= NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END))) { // retired

        mTicket.setNumRetired(value);
      }
    } else if (key == 0) {
      mTicket.setNumAdults(value);
    } else if (key == 1) {
      mTicket.setNumChildren(value);
    } else if (key == 5) {

      mTicket.setNumRetired(value);
    }
  }

  /**
   * Fill ticket properties such as adults/children
   */
  private void fillProperties() {

    // fillSpecialTicket hides the back type for a ticket that is not a zone ticket; any later
    // ticket shows it again.
    mBackType.setVisibility(View.VISIBLE);

    // Each single-group branch needs the other counts to be zero; 2 adults alone give the count, a
    // space and the plural adult word, and 1 adult gives the singular. The retired-only test does
    // not check bikes.
    if (mTicket.getNumAdults() > 0 && mTicket.getNumChildren() == 0 && mTicket.getNumBikes() == 0 && mTicket.getNumRetired() == 0) {
      // Only adults
      int count = mTicket.getNumAdults();
      String type;
      if (count > 1) {
        type = count + " " + getResources().getString(R.string.ticket_product_adults);
      } else {
        type = count + " " + getResources().getString(R.string.ticket_product_adult);
      }

      mFrontType.setText(type);
      mBackType.setText(type);

    } else if (mTicket.getNumAdults() == 0 && mTicket.getNumChildren() > 0 && mTicket.getNumBikes() == 0 && mTicket.getNumRetired() == 0) {
      // Only children
      int count = mTicket.getNumChildren();
      String type;
      if (count > 1) {
        type = count + " " + getResources().getString(R.string.ticket_product_children);
      } else {
        type = count + " " + getResources().getString(R.string.ticket_product_child);
      }

      mFrontType.setText(type);
      mBackType.setText(type);

    } else if (mTicket.getNumAdults() == 0 && mTicket.getNumChildren() == 0 && mTicket.getNumRetired() > 0) {
      // Only retired
      int count = mTicket.getNumRetired();
      String retiredText;
      if (count > 1) {
        retiredText = count + " " + getResources().getString(R.string.ticket_product_retired_more);
      } else {
        retiredText = count + " " + getResources().getString(R.string.ticket_product_retired);
      }
      mFrontType.setText(retiredText);
      mBackType.setText(retiredText);

    } else {
      // Mixed
      StringBuilder longText = new StringBuilder();
      StringBuilder shortText = new StringBuilder();
      // The mixed case joins each present group with a space. With all three groups the short form
      // is used, so 1 adult, 2 children and 1 retired give 1 V 2 B 1 P, while 2 adults and 1 child
      // give the long words. Bikes are never written, and counts that are all zero end here with
      // empty text.
      int diff = 0;
      if (mTicket.getNumAdults() > 0) {
        // longText is still empty before the adults part, so the first group never gets a leading
        // space; each later group checks the same length to add one to both builders.
        if (longText.length() > 0) {
          longText.append(" ");
          shortText.append(" ");
        }

        longText.append((mTicket.getNumAdults() > 1) ? mTicket.getNumAdults() + " " + getResources().getString(R.string.ticket_product_adults) : mTicket.getNumAdults() + " " + getResources().getString(R.string.ticket_product_adult));
        shortText.append(mTicket.getNumAdults() + " V");
        diff++;
      }
      if (mTicket.getNumChildren() > 0) {
        if (longText.length() > 0) {
          longText.append(" ");
          shortText.append(" ");
        }
        longText.append((mTicket.getNumChildren() > 1) ? mTicket.getNumChildren() + " " + getResources().getString(R.string.ticket_product_children) : mTicket.getNumChildren() + " " + getResources().getString(R.string.ticket_product_child));
        shortText.append(mTicket.getNumChildren() + " B");
        diff++;
      }

      if (mTicket.getNumRetired() > 0) {
        if (longText.length() > 0) {
          longText.append(" ");
          shortText.append(" ");
        }
        longText.append((mTicket.getNumRetired() > 1) ? mTicket.getNumRetired() + " " + getResources().getString(R.string.ticket_product_retired_more) : mTicket.getNumRetired() + " " + getResources().getString(R.string.ticket_product_retired));
        shortText.append(mTicket.getNumRetired() + " P");
        diff++;
      }

      // diff counts the groups present, so only all three exceed 2.
      if (diff > 2) {
        mFrontType.setText(shortText.toString());
        mBackType.setText(shortText.toString());
      } else {
        mFrontType.setText(longText.toString());
        mBackType.setText(longText.toString());
      }

    }

  }

  /**
   * Fill front side inmodocode text
   */
  private void fillInmodoCodes() {
    // The certificate text is split at newline characters, and the first four lines go to the four
    // inmodo views in order; extra lines are ignored, and views past the last line keep their
    // earlier text.
    String cert = mTicket.getProperties().get(NTConstants.CERTIFICATE_KEY);

    if (cert != null && (!cert.equalsIgnoreCase(""))) {
      // Fill dynamic text
      String[] codes = cert.split("\\n");

      if (codes.length > 0) {
        for (int i = 0; i < codes.length; i++) {
          switch (i) {
          case 0:
            mFrontInmodo1.setText(codes[i]);
            break;
          case 1:
            mFrontInmodo2.setText(codes[i]);
            break;
          case 2:
            mFrontInmodo3.setText(codes[i]);
            break;
          case 3:
            mFrontInmodo4.setText(codes[i]);
            break;
          }
        }
      }

    } else {

      // Fill standard text
      mFrontInmodo1.setText(mContext.getString(R.string.ticket_desc1));
      mFrontInmodo2.setText(mContext.getString(R.string.ticket_desc2));
      mFrontInmodo3.setText(mContext.getString(R.string.ticket_desc3));
      mFrontInmodo4.setText(mContext.getString(R.string.ticket_desc4));

    }
  }

  /**
   * Handle tickets that are not zone tickets
   */
  private void fillSpecialTicket() {

    // Only non-zone tickets reach this branch; it repeats the padding from fillTravelInformations
    // and then replaces texts that step and fillProperties wrote.
    if (!isZoneTicket) {
      // Parse from zone
      String fromZone = mTicket.getFromZone();

      if (fromZone != null) {
        if (fromZone.length() == 1) {
          fromZone = "0" + fromZone;
        }
        if (fromZone.indexOf('/') != -1) {
          String[] arr = fromZone.split("/");
          String firstZone = arr[0];
          String secondZone = arr[1];

          if (firstZone.length() == 1) {
            firstZone = "0" + firstZone;
          }
          if (secondZone.length() == 1) {
            secondZone = "0" + secondZone;
          }
          fromZone = firstZone + "/" + secondZone;
        }
      }

      // The front type is cleared, and the zone count view shows the catalog product name for the
      // ticket's product id instead.
      mFrontType.setText(""); // empty type title

      mFrontNumberOfZones.setText(mTicketInterface.getProductNameFromCatalog(mTicket.getProductId()));

      // Back
      mBackType.setVisibility(View.GONE);
      // The back type is hidden and set to 10dip; fillProperties shows it again on the next update
      // but leaves this size unchanged.
      mBackType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
      // The back zone line drops the zone count and keeps only the padded from zone.
      mBackFromZoneText.setText(String.format(mContext.getString(R.string.ticket_back_travel_zone_count) + " %1$s ", fromZone));
    }
  }

  /**
   * Set expired image on ticket
   */
  public void setExpiredImage(boolean show) {
    // Display image
    if (show) {
      // Disable invalid image
      if (mFrontInvalidImg.getVisibility() == View.VISIBLE) {
        // The overlays exclude each other: showing expired first hides a visible invalid overlay.
        // The recursion stops there, because the hiding call invokes nothing further, and only the
        // front image is checked.
        setInvalidImage(false);
      }

      mFrontExpiredImg.setVisibility(View.VISIBLE);
      mBackExpiredImg.setVisibility(View.VISIBLE);
    } else {

      mFrontExpiredImg.setVisibility(View.GONE);
      mBackExpiredImg.setVisibility(View.GONE);

    }

  }

  /**
   * Set invalid image on ticket
   */
  public void setInvalidImage(boolean show) {

    // Display image
    if (show) {
      // Disable expired image
      if (mFrontExpiredImg.getVisibility() == View.VISIBLE) {
        // The same exclusion in the other direction, again checked on the front image only.
        setExpiredImage(false);
      }

      mFrontInvalidImg.setVisibility(View.VISIBLE);
      mBackInvalidImg.setVisibility(View.VISIBLE);
    } else {

      mFrontInvalidImg.setVisibility(View.GONE);
      mBackInvalidImg.setVisibility(View.GONE);
    }

  }

  /**
   * Show animation to turn ticket
   */
  public void turnTicket() {
    // Create rotate animation

    final FlipAnimator animator = new FlipAnimator(rootFront, rootBack, rootFront.getWidth() / 2, rootBack.getHeight() / 2);

    // The animator is built for the front-to-back flip and reversed when the back is showing.
    // frontside is toggled before the animation starts, so isShowingFrontSide reports the side
    // being turned to. The pivot values are half the front's width and half the back's height read
    // at call time, so both are 0 before layout.
    if (!frontside) {
      animator.reverse();
    }
    frontside = !frontside;
    startAnimation(animator);

  }

  /**
   * Start left/right animation
   */
  public void startAnimation() {

    // A detach cleared the animations and their backgrounds; they are set up again.
    if (mFrontLeftAnimation == null) {
      // Only the front-left reference is checked, since onDetachedFromWindow clears all four
      // together.
      findViewElements();
    }
    // Each start is posted to the image's message queue, so it runs later on the UI thread; the
    // runnable reads the drawable again from the background rather than from the field. An
    // animation that is already running gets no second start.
    if (!mFrontLeftAnimation.isRunning()) {
      Log.d("Animation", "Front Animation starting");
      mFrontLeftAnimImg.post(new Runnable() {
        public void run() {
          AnimationDrawable frameAnimation = (AnimationDrawable) mFrontLeftAnimImg.getBackground();
          frameAnimation.start();
        }
      });
    }
    if (!mFrontRightAnimation.isRunning()) {
      mFrontRightAnimImg.post(new Runnable() {
        public void run() {
          AnimationDrawable frameAnimation = (AnimationDrawable) mFrontRightAnimImg.getBackground();
          frameAnimation.start();
        }
      });
    }
    if (!mBackLeftAnimation.isRunning()) {
      mBackLeftAnimImg.post(new Runnable() {
        public void run() {
          AnimationDrawable frameAnimation = (AnimationDrawable) mBackLeftAnimImg.getBackground();
          frameAnimation.start();
        }
      });
    }

    if (!mBackRightAnimation.isRunning()) {
      mBackRightAnimImg.post(new Runnable() {
        public void run() {
          AnimationDrawable frameAnimation = (AnimationDrawable) mBackRightAnimImg.getBackground();
          frameAnimation.start();
        }
      });
    }
  }

  /**
   * Reflects the side after the last turnTicket call and is true before any turn.
   */
  public boolean isShowingFrontSide() {
    return frontside;
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.d(getClass().getSimpleName(), "onDetachedFromWindow");

    // Backgrounds and references are cleared on detach; the stop methods check for null because of
    // this, and startAnimation sets them up again.
    mFrontRightAnimImg.setBackgroundDrawable(null);
    mFrontLeftAnimImg.setBackgroundDrawable(null);

    mFrontRightAnimation = null;
    mFrontLeftAnimation = null;

    mBackRightAnimImg.setBackgroundDrawable(null);
    mBackLeftAnimImg.setBackgroundDrawable(null);

    mBackRightAnimation = null;
    mBackLeftAnimation = null;

    // The parent's detach handling runs only after the drawables and references are cleared.
    super.onDetachedFromWindow();
  }

  /**
   * Stop animations
   */
  public void stopAnimation() {
    // Stops all four animations and makes their images INVISIBLE, so they keep their layout space;
    // references already cleared by a detach are skipped.
    stopFrontCenterAnimation();
    stopBackCenterAnimation();

  }

  private void stopFrontCenterAnimation() {
    if (mFrontLeftAnimation != null) {
      mFrontLeftAnimation.stop();
      mFrontLeftAnimImg.setVisibility(View.INVISIBLE);
    }
    if (mFrontRightAnimation != null) {
      mFrontRightAnimation.stop();
      mFrontRightAnimImg.setVisibility(View.INVISIBLE);
    }
  }

  private void stopBackCenterAnimation() {
    if (mBackLeftAnimation != null) {
      mBackLeftAnimation.stop();
      mBackLeftAnimImg.setVisibility(View.INVISIBLE);
    }
    if (mBackRightAnimation != null) {
      mBackRightAnimation.stop();
      mBackRightAnimImg.setVisibility(View.INVISIBLE);
    }
  }
}
