/*
 * Map overlay that holds at most one selected location and draws it with the marker drawable,
 * trading places with a separate draggable ImageView. Setting a point hides the ImageView. A touch
 * down that hits the drawn marker clears the point and shows the ImageView again, so the parent
 * view can drag it. size and createItem report one item or none depending on whether a point is
 * set, and populate is called after each change so the map reloads the items.
 */
package dk.velrilia.projects.nt.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class MapLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private Drawable marker = null;
	private ImageView draggableMarker = null;
	private OverlayItem selectedPoint;
	private View touchView = null;

	public MapLocationOverlay(Drawable marker, ImageView draggable) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the
		// geographic point, which is the frame hitTest later checks against.
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.draggableMarker = draggable;
		populate();
	}

	public View getTouchView() {
		return touchView;
	}

	public void setTouchView(View touchView) {
		this.touchView = touchView;
	}

	public GeoPoint getSelectedPoint() {
		return selectedPoint != null ? selectedPoint.getPoint() : null;
	}

	public void setSelectedPoint(GeoPoint p) {
		selectedPoint = new OverlayItem(p, "Marker", "Marker");
		draggableMarker.setVisibility(View.GONE);
		populate();
	}

	public ImageView getDraggableMarker() {
		return draggableMarker;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// With no point selected there are no items, so the tap is reported as not handled.
		if (selectedPoint != null) {
			return super.onTap(p, mapView);
		} else {
			return false;
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		if (selectedPoint != null) {
			return selectedPoint;
		} else {
			return null;
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public int size() {
		if (selectedPoint != null) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean onParentTouchEvent(MotionEvent event, View mapView,
			MapView map) {
		boolean hitTest = false;
		if (selectedPoint != null) {
			final int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				Log.d(this.getClass().getSimpleName(), "overlay. ACTION_DOWN");

				Point markerPoint = new Point(0, 0);
				// The marker's bounds are relative to its point (bottom centre), as hitTest takes them.
				map.getProjection().toPixels(selectedPoint.getPoint(), markerPoint);

				// On a hit the point is dropped and the ImageView shown, and true tells the caller
				// to start a drag.
				if (hitTest(selectedPoint, marker, x - markerPoint.x, y - markerPoint.y)) {
					selectedPoint = null;
					draggableMarker.setVisibility(View.VISIBLE);
					populate();
					hitTest = true;
				}
			}
		}
		return hitTest;
	}

}
