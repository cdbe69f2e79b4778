/*
 * Slides a panel with a handle, a ticket content view and a map content view open and closed from
 * one edge. Opening or closing starts from setOpen, setMapOpen or a touch on the handle;
 * touchListener forwards handle touches to a GestureDetector, and the Runnable startAnimation
 * builds a TranslateAnimation. mState moves from READY to ABOUT_TO_ANIMATE when a change is
 * requested, to ANIMATING when the animation starts, and back to READY at its end. While it waits
 * in ABOUT_TO_ANIMATE, dispatchDraw shifts the canvas so newly shown content is drawn at its
 * closed position. postProcess then swaps the handle drawable and notifies the OnPanelListener.
 * onFinishInflate must have run before any other call, because it looks up the three child views.
 */
package dk.velrilia.projects.nt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import dk.velrilia.projects.nt.R;

/**
 * Dropdown panel with a handle, a ticket content view and a map content view.
 */
public class DropdownPanel extends LinearLayout {

    /**
     * Used for debugging
     */
    private static final String TAG = "DropdownPanel";

    /**
     * Edge the panel is attached to; the constructor fixes mPosition to TOP, which makes the
     * layout vertical and puts the handle after both content views.
     */
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    /**
     * Handle background while the panel is open.
     */
    private final Drawable mOpenedHandle;
    /**
     * Handle background while the panel is closed.
     */
    private final Drawable mClosedHandle;

    /**
     * The handle's touch events are fed to mGestureDetector by touchListener, which also seeds the
     * listener's scroll origin through setScroll.
     */
    private final PanelOnGestureListener mGestureListener;
    private final GestureDetector mGestureDetector;

    /**
     * Time in milliseconds for a full-length slide; startAnimation scales it by the distance
     * travelled over the content size.
     */
    private final int mDuration;
    private final int mPosition;

    /**
     * When true and the state is FLYING, the animation uses a LinearInterpolator and a duration
     * derived from mVelocity instead of mDuration.
     */
    private final boolean mLinearFlying;

    private final int mOrientation;

    private OnPanelListener panelListener;

    /**
     * The areas of the panel: first the In/Out handle, then the ticketContent, then the mapContent.
     */
    private View mHandle, mContent, mMapContent;

    private Interpolator mInterpolator;

    /**
     * Sizes cached in onLayout and read by dispatchDraw and startAnimation to work out how far the
     * panel slides.
     */
    private int mContentWidth;
    private int mContentHeight;

    private int mMapContentWidth;
    private int mMapContentHeight;

    /**
     * Drag offset applied to the canvas while TRACKING or FLYING; startAnimation sets both back to
     * 0 before the animation starts.
     */
    private float mTrackX;
    private float mTrackY;
    private float mVelocity;

    private State mState;
    /**
     * True when the current transition closes the panel; postProcess and onAnimationEnd read it to
     * hide the views and to choose the handle drawable and the callback.
     */
    private boolean mIsShrinking;

    /**
     * Field kept separately from View's own enabled state; it starts false, so handle touches and
     * taps are ignored until setEnabled(true) is called.
     */
    private boolean enabled;

    public DropdownPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDuration = 1000;
        mPosition = TOP;
        mLinearFlying = true;

        mOpenedHandle = context.getResources().getDrawable(R.drawable.zonefinderhandle_image);
        mClosedHandle = context.getResources().getDrawable(R.drawable.zonefinderhandle_image);

        // TOP and BOTTOM stack the children vertically; LEFT and RIGHT stack them horizontally.
        mOrientation = mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL;
        setOrientation(mOrientation);

        mState = State.READY;

        mGestureListener = new PanelOnGestureListener();
        mGestureDetector = new GestureDetector(mGestureListener);
        // Long presses are not reported, so onLongPress does not run.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOnPanelListener(OnPanelListener onPanelListener) {
        panelListener = onPanelListener;
    }

    public View getHandle() {
        return mHandle;
    }

    public View getContent() {
        return mContent;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * Acts only when the map's visibility differs from the request. When animating an open, it
     * hides the ticket content and shows the map first, then posts startAnimation; dispatchDraw
     * meanwhile offsets the canvas by the map size. When animating a close, the views stay visible
     * until onAnimationEnd. Without animation the visibilities switch at once and postProcess runs
     * directly.
     */
    public void setMapOpen(boolean open, boolean animate) {
        // XOR is true only when the current state and the request differ, so repeating a call with
        // the same value does nothing.
        if (isMapContentOpen() ^ open) {
            mIsShrinking = !open;
            if (animate) {
                mState = State.ABOUT_TO_ANIMATE;
                if (!mIsShrinking) {
                    mContent.setVisibility(View.GONE);
                    mMapContent.setVisibility(View.VISIBLE);
                }
                post(startAnimation);
            } else {
                mContent.setVisibility(View.GONE);
                mMapContent.setVisibility(open ? View.VISIBLE : View.GONE);
                postProcess();
            }
        }
    }

    /**
     * Same flow as setMapOpen but for the ticket content. The check uses isOpen, which counts
     * either view, so with the map open setOpen(true, ...) does nothing, while setOpen(false,
     * false) hides both views.
     */
    public void setOpen(boolean open, boolean animate) {
        Log.d(getClass().getSimpleName(), "setOpen");
        if (isOpen() ^ open) {
            Log.d(getClass().getSimpleName(), "isOpen() ^ open");
            mIsShrinking = !open;
            if (animate) {
                Log.d(getClass().getSimpleName(), "animate");
                mState = State.ABOUT_TO_ANIMATE;
                if (!mIsShrinking) {
                    Log.d(getClass().getSimpleName(), "!mIsShrinking");
                    mContent.setVisibility(View.VISIBLE);
                }
                post(startAnimation);
            } else {
                Log.d(getClass().getSimpleName(), "!animate");
                // Opening shows the ticket content and always hides the map; closing hides both.
                mContent.setVisibility(open ? View.VISIBLE : View.GONE);
                mMapContent.setVisibility(View.GONE);
                postProcess();
            }
        }
    }

    public boolean isContentOpen() {
        return this.mContent.getVisibility() == VISIBLE;
    }

    public boolean isMapContentOpen() {
        return this.mMapContent.getVisibility() == VISIBLE;
    }

    /**
     * Only VISIBLE counts as open; an INVISIBLE view counts as closed.
     */
    public boolean isOpen() {
        return (this.mContent.getVisibility() == VISIBLE || this.mMapContent.getVisibility() == VISIBLE);
    }

    /**
     * Throws if any of the three child ids is missing. Otherwise it re-adds the children in a
     * fixed order and starts the panel closed, with the closed handle drawable.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHandle = findViewById(R.id.panelHandle);
        if (mHandle == null) {
            throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelHandle'");
        }
        mHandle.setOnTouchListener(touchListener);

        mContent = findViewById(R.id.panelTicketContent);
        if (mContent == null) {
            throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelTicketContent'");
        }

        mMapContent = findViewById(R.id.panelMapContent);
        if (mMapContent == null) {
            throw new RuntimeException("Your Panel must have a View whose id attribute is 'R.id.panelMapContent'");
        }


        // Removing and re-adding the children makes their order independent of the order in the
        // XML.
        removeView(mHandle);
        removeView(mContent);
        removeView(mMapContent);

        // For TOP or LEFT the handle is added last, so the contents sit between the anchored edge
        // and the handle.
        if (mPosition == TOP || mPosition == LEFT) {
            addView(mMapContent);
            addView(mContent);
            addView(mHandle);
        } else {
            addView(mHandle);
            addView(mContent);
            addView(mMapContent);
        }

        if (mClosedHandle != null) {
            mHandle.setBackgroundDrawable(mClosedHandle);
        }

        mContent.setVisibility(View.GONE);
        mMapContent.setVisibility(View.GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        this.mContentWidth = mContent.getWidth();
        this.mContentHeight = mContent.getHeight();

        this.mMapContentWidth = mMapContent.getWidth();
        this.mMapContentHeight = mMapContent.getHeight();
    }

    /**
     * In ABOUT_TO_ANIMATE while opening, the content is already visible but the animation has not
     * started. Shifting the canvas by the content size, negated for TOP or LEFT, draws the panel
     * at its closed position for that frame. Example: vertical, TOP, ticket content 300 px high
     * gives translate(0, -300).
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (mState == State.ABOUT_TO_ANIMATE && !mIsShrinking) {
            int delta = mOrientation == VERTICAL ? mContentHeight : mContentWidth;

            // When only the map is opening, the map's size is used instead.
            if (!isContentOpen()) {
                delta = (mOrientation == VERTICAL ? mMapContentHeight : mMapContentWidth);
            }

            if (mPosition == LEFT || mPosition == TOP) {
                delta = -delta;
            }

            if (mOrientation == VERTICAL) {
                canvas.translate(0, delta);
            } else {
                canvas.translate(delta, 0);
            }
        }

        if (mState == State.TRACKING || mState == State.FLYING) {
            canvas.translate(mTrackX, mTrackY);
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Runs after every finished transition. Both handle drawables load the same resource, so the
     * handle looks the same whether open or closed; the listener gets onPanelClosed or
     * onPanelOpened depending on mIsShrinking.
     */
    private void postProcess() {
        if (this.mIsShrinking && mClosedHandle != null) {
            this.mHandle.setBackgroundDrawable(mClosedHandle);
        } else if (!this.mIsShrinking && mOpenedHandle != null) {
            this.mHandle.setBackgroundDrawable(mOpenedHandle);
        }

        if (panelListener != null) {
            if (mIsShrinking) {
                panelListener.onPanelClosed(this);
            } else {
                panelListener.onPanelOpened(this);
            }
        }
    }

    /**
     *
     * The gesture listener for the different panels. This is used to determine wether it is performing the drawing of the open event or the close event.
     */
    class PanelOnGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Scroll origin: set to 0 in onDown, then set by touchListener from the content size on
         * the first event after ACTION_DOWN.
         */
        float scrollX;
        float scrollY;

        /**
         * Used to set the scrolling values.
         */
        public void setScroll(int initScrollX, int initScrollY) {
            this.scrollX = initScrollX;
            this.scrollY = initScrollY;
        }

        /**
         * If the DropdownPanel is ready, set the state to ABOUT_TO_ANIMATE and determine if the panel is shrinking or not based on the visibility of the content.
         * When opening, only one of the two content views is shown.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            scrollX = scrollY = 0;
            // A transition only starts from READY; while one is pending or running, onDown returns
            // false.
            if (mState == State.READY) {
                mState = State.ABOUT_TO_ANIMATE;
                // Closing if either view is VISIBLE; otherwise the gesture opens the panel.
                mIsShrinking = mContent.getVisibility() == View.VISIBLE || mMapContent.getVisibility() == View.VISIBLE;
                if (!mIsShrinking) {
                    Log.d(TAG, "SHOULD NOT BE RUNNED: content is open: " + isContentOpen());
                    if (isContentOpen()) {
                        mContent.setVisibility(View.GONE);
                        mMapContent.setVisibility(View.INVISIBLE);
                    } else {
                        // Opening from the handle shows the ticket content and keeps the map GONE.
                        mContent.setVisibility(View.VISIBLE);
                        mMapContent.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The posted startAnimation runs the open or close that onDown prepared.
            if (!enabled) return false;
            post(startAnimation);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }

    /**
     * Touch handler for the panel handle. Offsets the touch events by the content size and starts the open or close animation on release.
     */
    View.OnTouchListener touchListener = new OnTouchListener() {

        // Per-gesture state: ACTION_DOWN records a unit direction, and the first later event
        // scales it to pixels.
        boolean setInitialPosition;
        int initX;
        int initY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!enabled) return false;
            final int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                initY = 0;
                initX = 0;

                // With the ticket content GONE the direction points toward the anchored edge, -1
                // for TOP or LEFT and 1 otherwise; when it is shown there is no offset.
                if (mContent.getVisibility() == View.GONE) {
                    if (mOrientation == VERTICAL) {
                        initY = mPosition == TOP ? -1 : 1;
                    } else {
                        initX = mPosition == LEFT ? -1 : 1;
                    }
                }
                setInitialPosition = true;
            } else {
                // First event after ACTION_DOWN. Example: TOP with 300 px content gives initY =
                // -300, which is passed to setScroll and then negated, so this event and later
                // ones are shifted by +300.
                if (setInitialPosition) {
                    initX *= mContentWidth;
                    initY *= mContentHeight;

                    mGestureListener.setScroll(initX, initY);

                    setInitialPosition = false;
                    initX = -initX;
                    initY = -initY;
                }
                event.offsetLocation(initX, initY);
            }


            // An ACTION_UP that the detector does not consume, such as a slow drag that left the
            // tap region, still starts the animation.
            if (!mGestureDetector.onTouchEvent(event)) {
                if (action == MotionEvent.ACTION_UP) {
                    post(startAnimation);
                }
            }

            // Returning false lets the handle view also run its normal touch handling.
            return false;
        }
    };

    /**
     * Slides from the closed offset to 0 when opening, or from 0 to the closed offset when
     * closing, with mDuration scaled by distance over size. A zero duration skips the animation
     * and finishes at once.
     */
    Runnable startAnimation = new Runnable() {

        public void run() {
            int fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0, duration = mDuration;

            if (mState == State.FLYING) {
                // For a fling the direction comes from the velocity sign: for TOP or LEFT a
                // positive velocity opens, for the other edges it closes.
                mIsShrinking = (mPosition == TOP || mPosition == LEFT) ^ (mVelocity > 0);
            }

            if (mOrientation == VERTICAL) {
                // Slides by the map height when the map is the visible content.
                int height = mContentHeight;
                if (isMapContentOpen()) {
                    height = mMapContentHeight;
                }

                if (!mIsShrinking) {
                    fromYDelta = mPosition == TOP ? -height : height;
                    if (!isContentOpen()) {
                        // Example: TOP, map 500 px, ticket content 300 px and only the map showing
                        // gives fromYDelta = -500 + 300 = -200. The next line then gives a
                        // duration of 1000 * 200 / 500 = 400 ms.
                        fromYDelta = mPosition == TOP ? fromYDelta + mContentHeight : mContentHeight;
                    }
                } else {
                    toYDelta = mPosition == TOP ? -height : height;
                }
                duration = mDuration * Math.abs(toYDelta - fromYDelta) / height;
            } else {

                // Horizontal slides always use the ticket content width.
                int width = mContentWidth;

                if (!mIsShrinking) {
                    fromXDelta = mPosition == LEFT ? -width : width;
                } else {
                    toXDelta = mPosition == LEFT ? -width : width;
                }

                // While tracking, if mTrackX is nearer the start point than the end, the direction
                // flips and the panel animates back from mTrackX to where it started; otherwise it
                // continues from mTrackX.
                if (mState == State.TRACKING) {
                    if (Math.abs(mTrackX - fromXDelta) < Math.abs(mTrackX - toXDelta)) {
                        mIsShrinking = !mIsShrinking;
                        toXDelta = fromXDelta;
                        fromXDelta = (int) mTrackX;
                    } else {
                        fromXDelta = (int) mTrackX;
                    }
                } else if (mState == State.FLYING) {
                    fromXDelta = (int) mTrackX;
                }

                if (mState == State.FLYING && mLinearFlying) {
                    // Duration is distance over velocity in milliseconds, with a floor of 20 ms;
                    // for example 400 px at 2000 px/s gives 200 ms.
                    duration = Math.max((int) (1000 * Math.abs((toXDelta - fromXDelta) / mVelocity)), 20);
                } else {
                    duration = mDuration * Math.abs(toXDelta - fromXDelta) / mContentWidth;
                }
            }

            // Clearing the drag offset stops dispatchDraw from shifting the canvas once the
            // animation draws the movement.
            mTrackX = mTrackY = 0;

            // With no distance to travel, the code runs the same end steps as onAnimationEnd,
            // without animating.
            if (duration == 0) {
                Log.d(getClass().getSimpleName(), "calculatedDuration == 0");
                mState = State.READY;

                if (mIsShrinking) {
                    mContent.setVisibility(View.GONE);
                    mMapContent.setVisibility(View.GONE);
                }
                postProcess();
            } else {
                Log.d(TAG, "fromXDelta: " + fromXDelta + " toXDelta: " + toXDelta + " fromYDelta: " + fromYDelta + " toYDelta: " + toYDelta);
                TranslateAnimation anim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
                anim.setDuration(duration);
                anim.setAnimationListener(animationListener);
                // Flings move at constant speed; otherwise the caller's interpolator is used if
                // one was set.
                if (mState == State.FLYING && mLinearFlying) {
                    anim.setInterpolator(new LinearInterpolator());
                } else if (mInterpolator != null) {
                    anim.setInterpolator(mInterpolator);
                }
                // Animates the whole panel, so the handle and both content views move together.
                startAnimation(anim);
            }
        }
    };

    /**
     * Close animations hide the views only at the end, so the content stays drawn while it slides
     * out.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            mState = State.READY;

            if (mIsShrinking) {
                mContent.setVisibility(View.GONE);
                mMapContent.setVisibility(View.GONE);
            }

            postProcess();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            mState = State.ANIMATING;
        }
    };

    /**
     * Both callbacks are fired from postProcess once a transition has finished.
     */
    public interface OnPanelListener {

        void onPanelClosed(DropdownPanel panel);

        void onPanelOpened(DropdownPanel panel);
    }

    private enum State {
        ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING;
    }
}
