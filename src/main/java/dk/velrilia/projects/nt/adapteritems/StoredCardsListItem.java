/*
 * Row view for a stored payment card list. After XML inflation it finds its child views; setItem
 * then shows the card name and a brand icon chosen from the payment's numeric type, and tags the
 * edit and delete buttons with the payment. setEditing shows or hides the row's edit controls, and
 * setBackground picks the cell drawables and vertical padding for the row's position in a grouped
 * list. All of these use the views found in onFinishInflate, so they must run only after inflation
 * has finished.
 */
package dk.velrilia.projects.nt.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.utils.Tools;

public class StoredCardsListItem extends RelativeLayout
{	
	/**
	 * Position of the row within its group. setBackground uses it to choose the single, top,
	 * middle or bottom cell drawables; the _BLUE variants change only the fill drawable.
	 */
	public static enum BACKGROUND
	{
		SINGLE, TOP, MIDDLE, BOTTOM, MIDDLE_BLUE, BOTTOM_BLUE
	}
	
	private Context context;
	private TextView nameText;
	private View container, fill;
	private ImageView arrangeBtn;
	private Button deleteBtn, editBtn;
	private ImageView cardImageView;
	/**
	 * Mirrors the visibility last set by setEditing, and stays false until setEditing(true) is
	 * called.
	 */
	private boolean editing;
	private mTicketPayment item;
	
	/**
	 * This two-argument constructor is the one used when the row is inflated from XML. The context
	 * is kept for dp-to-pixel conversion in setBackground.
	 */
	public StoredCardsListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Child views are looked up here rather than in the constructor because they exist only
		// once the layout's children have been inflated.
		nameText = (TextView) findViewById(R.id.nameText);
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);
		deleteBtn = (Button) findViewById(R.id.deletebtn);
		editBtn = (Button) findViewById(R.id.editbtn);
		arrangeBtn = (ImageView) findViewById(R.id.arrangebtn);
		cardImageView = (ImageView) findViewById(R.id.cardView);
	}

	public void setItem(mTicketPayment item) 
	{
		this.item = item;
		
		nameText.setText(item.getName());
		
		// Tagging both buttons with the payment lets one shared click listener recover the payment
		// from the clicked view with getTag, without a reference to the row.
		deleteBtn.setTag(item);
		editBtn.setTag(item);
		
		// Payment type codes mapped to card brand icons
		switch (item.getType())
		{
			// A type with no matching case leaves cardImageView showing whatever image it had
			// before.
			case 8:
				cardImageView.setImageResource(R.drawable.cardamex_icon);
				break;
			case 3:
				cardImageView.setImageResource(R.drawable.carddankort_icon);
				break;
			case 9:
				cardImageView.setImageResource(R.drawable.cardmaster_icon);
				break;
			case 4:
				cardImageView.setImageResource(R.drawable.cardmstro_icon);
				break;
			case 7:
				cardImageView.setImageResource(R.drawable.cardjcb_icon);
				break;
			case 5:
				cardImageView.setImageResource(R.drawable.cardvisa_icon);
				break;
			case 6:
				cardImageView.setImageResource(R.drawable.cardvisaelec_icon);
				break;
		}
	}
	
	public mTicketPayment getItem() {
		return item;
	}
	
	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) 
	{
		this.editing = editing;
		
		// The controls are set to GONE rather than INVISIBLE, so outside edit mode they take no
		// layout space at all.
		if (editing)
		{
			deleteBtn.setVisibility(View.VISIBLE);
			editBtn.setVisibility(View.VISIBLE);
			arrangeBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteBtn.setVisibility(View.GONE);
			editBtn.setVisibility(View.GONE);
			arrangeBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Padding values are in dp, converted to pixels with Tools.dipToPx and rounded, and left and
	 * right padding are kept as they are. SINGLE gets 1 dp above and below, TOP gets 2 dp on both
	 * sides, and every other position gets 0 above and 2 dp below. A null type throws
	 * NullPointerException at the switch.
	 */
	public void setBackground(BACKGROUND type)
	{
		switch (type)
		{
			case SINGLE:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
				container.setBackgroundResource(R.drawable.cell_container_single);
				fill.setBackgroundResource(R.drawable.cell_fill_single);
				break;
			case TOP:
				container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_top);
				fill.setBackgroundResource(R.drawable.cell_fill_top);
				break;
			case MIDDLE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_fill_middle);
				break;
			case BOTTOM:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_fill_bottom);
				break;
			case MIDDLE_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_middle);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
				break;
			case BOTTOM_BLUE:
				container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
				container.setBackgroundResource(R.drawable.cell_container_bottom);
				fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
				break;
		}
	}

	/**
	 * Only the delete button gets a listener here. In the handler the payment is reachable through
	 * the clicked view's tag, set in setItem.
	 */
	public void setOnDeleteListener(View.OnClickListener onDelete) 
	{
		this.deleteBtn.setOnClickListener(onDelete);
	}
}
