/*
 * A favorites list row that shows a Favorite's name and destination, with buy, delete and edit
 * buttons and an arrange handle. setItem tags all three buttons with the Favorite, so click
 * handling can find the row's favorite through getTag. setEditing shows or hides the edit
 * controls, setBackground restyles the row by its place in the group, including two blue fill
 * variants, and setOnDeleteListener hooks up the delete button. All of these depend on the views
 * found in onFinishInflate.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.localappdb.Favorite;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

/**
 * Custom list item for the favorites list
 */
public class FavoritesListItem extends RelativeLayout
{

    private Context context;

    public enum BACKGROUND
    {
        SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
    }

    private TextView nameText;

    private TextView locationText;

    /**
     * The Favorite shown by this row; the same object is stored as the tag of the buy, delete and
     * edit buttons.
     */
    private Favorite item;

    private Button buyBtn;

    private View container;

    private View fill;

    private Button deleteBtn;

    private Button editBtn;

    /**
     * Mirror of the last setEditing call, false until that is first called; it is not read back
     * from the views.
     */
    private boolean editing;

    private ImageView arrangeBtn;

    public FavoritesListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        nameText = (TextView) findViewById(R.id.nameText);
        locationText = (TextView) findViewById(R.id.locationText);
        buyBtn = (Button) findViewById(R.id.buybtn);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);
        deleteBtn = (Button) findViewById(R.id.deletebtn);
        editBtn = (Button) findViewById(R.id.editbtn);
        // The arrange handle is an ImageView rather than a Button, and setItem gives it no tag.
        arrangeBtn = (ImageView) findViewById(R.id.arrangebtn);
    }

    /**
     * Sets the favorite on this list item
     */
    public void setItem(Favorite f)
    {
        item = f;
        nameText.setText(f.getName());
        locationText.setText(f.getDestinationName());
        // Putting the Favorite on each button lets a listener read it back from the clicked view
        // without a reference to the row; binding a new favorite replaces all three tags together.
        buyBtn.setTag(item);
        deleteBtn.setTag(item);
        editBtn.setTag(item);
    }

    /**
     * Returns the favorite of this list item
     * 
     * @return Favorite
     */
    public Favorite getItem()
    {
        return item;
    }

    /**
     * Returns editing state
     */
    public boolean isEditing()
    {
        return editing;
    }

    /**
     * Turns editing on or off for this list item
     */
    public void setEditing(boolean state)
    {
        editing = state;

        // GONE rather than INVISIBLE takes the three controls out of layout, so they use no space
        // while editing is off.
        if (state)
        {
            deleteBtn.setVisibility(RelativeLayout.VISIBLE);
            editBtn.setVisibility(RelativeLayout.VISIBLE);
            arrangeBtn.setVisibility(RelativeLayout.VISIBLE);
        }
        else
        {
            deleteBtn.setVisibility(RelativeLayout.GONE);
            editBtn.setVisibility(RelativeLayout.GONE);
            arrangeBtn.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Sets the background of this list item
     */
    public void setBackground(BACKGROUND backGround)
    {
        switch (backGround)
        {
            // SINGLE uses 1 dip top and bottom padding and TOP 2 dip; the middle and bottom cases
            // set the top padding to 0 and the bottom padding to 2 dip.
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

            // The blue variants keep the plain middle and bottom container frames and padding, and
            // swap only the fill drawable.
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

    /**
     * Attaches favorite delete OnClickListener to the delete Button of this list item
     */
    public void setOnDeleteListener(OnClickListener onDelete)
    {
        // Only the delete button gets a listener in this class; the buy and edit buttons are given
        // tags here but no listener.
        deleteBtn.setOnClickListener(onDelete);
    }
}
