package dk.velrilia.projects.nt.ui;

/**
 * Interface to handle the callback of the Drag and drop feature in the ListView.
 */
public interface DropListener {
    /**
     * Receives the position the item was dragged from and the position it was dropped at.
     */
    void onDrop(int from, int to);
}
