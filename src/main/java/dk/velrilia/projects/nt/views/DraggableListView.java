package dk.velrilia.projects.nt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.ui.DragListener;
import dk.velrilia.projects.nt.ui.DropListener;

/**
 * A ListView whose rows can be moved while it is editable: a row is picked up by its arrange
 * handle (R.id.arrangebtn), follows the finger and is dropped where the finger lifts. Positions
 * given to the DropListener are list positions, so they count the header rows. When not
 * editable it behaves as a plain ListView.
 */
public class DraggableListView extends ListView {

	private DropListener dropListener;
	private DragListener dragListener;
	private boolean editable = false;

	private View dragRow;
	private int dragFrom = INVALID_POSITION;
	private Bitmap dragImage;
	/**
	 * Where inside the dragged row the finger took hold of it.
	 */
	private int dragOffsetY;
	private int dragY;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (editable && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragRow == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = (int) ev.getY();
			if (dragListener != null) {
				dragListener.onDrag((int) ev.getX(), dragY, this);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			dragY = (int) ev.getY();
			stopDrag(dropPosition(dragY));
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(INVALID_POSITION);
			break;
		}
		return true;
	}

	/**
	 * Takes hold of the data row under the point when the point is on its arrange handle.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = (row != null) ? row.findViewById(R.id.arrangebtn) : null;
		if (handle == null || handle.getVisibility() != View.VISIBLE || !(row instanceof ViewGroup)) {
			return false;
		}
		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		((ViewGroup) row).offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}

		dragRow = row;
		dragFrom = position;
		dragOffsetY = y - row.getTop();
		dragY = y;
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(dragImage));
		}
		if (dragListener != null) {
			dragListener.onStartDrag(row);
		}
		invalidate();
		return true;
	}

	private void stopDrag(int dropTo) {
		View row = dragRow;
		int from = dragFrom;
		dragRow = null;
		dragFrom = INVALID_POSITION;
		dragImage = null;
		if (dragListener != null) {
			dragListener.onStopDrag(row);
		}
		if (dropTo != INVALID_POSITION && dropListener != null) {
			dropListener.onDrop(from, dropTo);
		}
		invalidate();
	}

	/**
	 * The data row under y; above or below the data rows it is the nearest one.
	 */
	private int dropPosition(int y) {
		int first = getHeaderViewsCount();
		int last = getCount() - getFooterViewsCount() - 1;
		int position = getLastVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				position = getFirstVisiblePosition() + i;
				break;
			}
		}
		return Math.max(first, Math.min(last, position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragImage != null) {
			canvas.drawBitmap(dragImage, 0, dragY - dragOffsetY, null);
		}
	}
}
