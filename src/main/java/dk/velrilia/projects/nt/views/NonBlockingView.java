/*
 * Layout over a map that lets the user drag a marker ImageView onto the map and stores the drop
 * position as a geographic point in MapLocationOverlay. setup must run before touches arrive: it
 * adds the overlay to the map and records the screen size, this layout's offset from the map and
 * the marker's start position. A drag starts either from the ImageView or from a hit on the marker
 * drawn on the map. Moves update the marker's margins, and release either stores the point or
 * returns the marker to its start.
 */
package dk.velrilia.projects.nt.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class NonBlockingView extends RelativeLayout {

	private MapLocationOverlay overlay;
	private MapView mapView;
	/**
	 * Finger position inside the marker at touch down, subtracted during the drag so the marker
	 * keeps its grip point under the finger.
	 */
	private int offset_x;
	private int offset_y;

	private Button continueBtn;
	private int screenWidth;
	private int screenHeight;
	private boolean isDragging = false;

	/**
	 * -1 means not yet recorded, so only the first setup call stores the marker's start position.
	 */
	private int originalX = -1;
	private int originalY = -1;
	private int viewOffsetX = 0;
	private int viewOffsetY = 0;

	public NonBlockingView(Context ctx, AttributeSet set) {
		super(ctx, set);
	}

	public void setup(MapView map, MapLocationOverlay overlay, int screenWidth,
			int screenHeight, Button continueBtn) {
		this.mapView = map;
		this.overlay = overlay;

		this.mapView.getOverlays().add(overlay);
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.continueBtn = continueBtn;

		// Offset of this layout from the map, used at release to turn layout coordinates into map
		// pixels.
		this.viewOffsetX = this.getLeft() - map.getLeft();
		this.viewOffsetY = this.getTop() - map.getTop();

		if (originalX == -1) {
			originalX = this.overlay.getDraggableMarker().getLeft();
		}
		if (originalY == -1) {
			originalY = this.overlay.getDraggableMarker().getTop();
		}

		map.setClickable(true);

		this.overlay.getDraggableMarker().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (NonBlockingView.this.overlay.getSelectedPoint() == null) {
								Log.d(this.getClass().getSimpleName(),
										"draggableMarker - onTouch . ACTION_DOWN");
								offset_x = (int) event.getX();
								offset_y = (int) event.getY();
								isDragging = true;
							}
							break;
						}
						return false;
					}
				});
	}

	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// Passes every event through onTouchEvent while returning false, so the map and the marker
		// still receive the touches.
		onTouchEvent(event);
		return false;
	}

	public boolean onTouchEvent(final MotionEvent event) {

		Log.d(this.getClass().getSimpleName(), "onTouchEvent");
		final int action = event.getAction();


		switch (action) {

		case MotionEvent.ACTION_DOWN:
			if (overlay != null && overlay.getSelectedPoint() != null) {
				if (overlay.onParentTouchEvent(event, this, mapView)) {
					Log.d(this.getClass().getSimpleName(), "HIT!!!!");
					isDragging = true;
				} else {
					Log.d(this.getClass().getSimpleName(), "MISS!!!!");
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d(this.getClass().getSimpleName(),
					"touchView - onTouch . ACTION_MOVE");

			if (isDragging) {

				// Map clicks stay off for the length of the drag and are turned back on at
				// release.
				mapView.setClickable(false);

				int x = (int) event.getX() - offset_x;
				int y = (int) event.getY() - offset_y;

				// normalize coordinates
				if (x > screenWidth) {
					x = screenWidth;
				}
				if (y > screenHeight) {
					y = screenHeight;
				}

				LayoutParams lp = new LayoutParams(
						new MarginLayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
				// Positions the marker by its top-left margins, e.g. a finger at (200, 300) with
				// touch offset (10, 20) gives margins (190, 280).
				lp.setMargins(x, y, 0, 0);
				overlay.getDraggableMarker().setLayoutParams(lp);
			}
			break;
		case MotionEvent.ACTION_UP:

			if (isDragging) {

				mapView.setClickable(true);

				int x = (int) event.getX() - offset_x;
				int y = (int) event.getY() - offset_y;

				// normalize coordinates
				if (x > screenWidth) {
					x = screenWidth;
				}
				if (y > screenHeight) {
					y = screenHeight;
				}

				// The drop counts as on the map when the clamped top-left corner lies within the
				// map's bounds, edges included.
				if (y >= mapView.getTop()
						&& y <= (mapView.getTop() + mapView.getHeight())
						&& x >= mapView.getLeft()
						&& x <= (mapView.getLeft() + mapView.getWidth())) {

					Log.d(this.getClass().getSimpleName(),
							"pixelPoint from map: " + "x: " + x + " y: " + y
									+ " Math.round(overlay.getDraggableMarker().getHeight()*0.22f): " + Math.round(overlay.getDraggableMarker().getHeight()*0.22f)
									+ " Math.round(overlay.getDraggableMarker().getHeight()*0.66f): " + Math.round(overlay.getDraggableMarker().getHeight()*0.66f));
					GeoPoint gp = mapView.getProjection().fromPixels(
							x - viewOffsetX + 16,
							y - viewOffsetY + 48 );
					overlay.setSelectedPoint(gp);

					mapView.invalidate();
				} else {
					// outside

					LayoutParams lp = new LayoutParams(
							new MarginLayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
					// A drop outside the map puts the marker back at the position recorded in
					// setup.
					lp.setMargins(originalX, originalY, 0, 0);
					overlay.getDraggableMarker().setLayoutParams(lp);
				}
				isDragging = false;
			}
			break;
		}

		if (overlay != null && continueBtn != null) {
			// Runs after every event, so the button follows whether a point is selected, including
			// right after a drop or a pick-up.
			continueBtn.setEnabled(overlay.getSelectedPoint() != null);
		}

		return true;
	}

	public MapView getMapView() {
		return mapView;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public MapLocationOverlay getOverlays() {
		return overlay;
	}

	public void setOverlay(MapLocationOverlay overlay) {
		this.overlay = overlay;
	}

	public int getOriginalX() {
		return originalX;
	}

	public int getOriginalY() {
		return originalY;
	}
}
