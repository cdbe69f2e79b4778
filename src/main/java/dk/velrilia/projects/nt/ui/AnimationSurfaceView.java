/*
 * Shows a sequence of images from a TypedArray on a SurfaceView. Each onDraw clears to black,
 * decodes the next image every renderFramesBeforeImageShift draws, and draws the current bitmap at
 * the top-left. Once every image has been decoded the last one stays on screen. setImages restarts
 * the sequence from the first image.
 */
package dk.velrilia.projects.nt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.velrilia.projects.nt.utils.MainThread;

public class AnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private TypedArray images;
    private Bitmap bitmap;
    private MainThread thread;
    private int renderFrames = 0;
    /**
     * Number of onDraw calls each image stays on screen; with 5, image 0 shows on draws 0 to 4,
     * image 1 on draws 5 to 9, and so on.
     */
    private int renderFramesBeforeImageShift = 5;
    /**
     * Index of the next image to decode; when it reaches images.length() no more decoding happens
     * and the last bitmap keeps being drawn.
     */
    private int frame = 0;

    public AnimationSurfaceView(Context context) {
        super(context);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void update() {
        //NOP
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (renderFrames > Integer.MAX_VALUE) {
            renderFrames = 0;
        }

        canvas.drawColor(Color.BLACK);
        Log.d(getClass().getSimpleName(), "render new");
        // Advance to the next image every renderFramesBeforeImageShift frames
        if (renderFrames % renderFramesBeforeImageShift == 0 && frame < images.length()) {

            Log.d(getClass().getSimpleName(), "render new image!! " + images.getResourceId(frame, -1));

            bitmap = null;
            // TypedArray returns -1 as the resource id when the entry holds no resource.
            bitmap = BitmapFactory.decodeResource(getResources(), images.getResourceId(frame, -1));
            frame++;
        }

        canvas.drawBitmap(bitmap, 0, 0, null);

        renderFrames += 1;
    }

    public TypedArray getImages() {
        return images;
    }

    public void setImages(TypedArray images) {
        this.images = images;
        // Only frame is reset, not renderFrames, so the first image of the new array is decoded on
        // the next draw whose count is a multiple of renderFramesBeforeImageShift.
        this.frame = 0;
    }
}
