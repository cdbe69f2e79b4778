package dk.velrilia.projects.nt.ui;

import android.view.View;
import android.widget.ListView;

/**
 * In order to create a dragable ListView the following interface defines the necessary callbacks needed.
 */
public interface DragListener {
    /**
     * Reported for each drag movement, with the position and the list being dragged over.
     */
    void onDrag(int x, int y, ListView listView);

    void onStartDrag(View v);

    void onStopDrag(View v);
}
