package dk.velrilia.projects.nt.utils;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import dk.velrilia.projects.nt.ui.AnimationSurfaceView;

public class MainThread extends Thread {


	private static final String TAG = MainThread.class.getSimpleName();
	
	// desired fps
    private final static int 	MAX_FPS = 50;
    // maximum number of frames to be skipped
    private final static int	MAX_FRAME_SKIPS = 5;
    // the frame period
    private final static int	FRAME_PERIOD = 1000 / MAX_FPS;
	
    // Surface holder that can access the physical surface
    private SurfaceHolder surfaceHolder;
    // The actual view that handles inputs
    // and draws to the surface
    private AnimationSurfaceView gamePanel;

    // flag to hold game state
    private volatile boolean running;
    public void setRunning(boolean running) {
        this.running = running;
    }
    
    public MainThread(SurfaceHolder surfaceHolder, AnimationSurfaceView gamePanel) {
        super();
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }
    
    @Override
    public void run() {
        Canvas canvas;

        Log.d(TAG, "Starting game loop");
        // beginTime
        long beginTime;
        // the time it took for the cycle to execute
        long timeDiff;
        // sleep time
        int sleepTime ;
        // frames skipped
        int framesSkipped;
        
            while (running) {
                    canvas = null;
                    // try locking the canvas for exclusive pixel editing
                    // in the surface
                    try {
                            canvas = this.surfaceHolder.lockCanvas();
                            synchronized (surfaceHolder) {                            		
                            		// beginTime
                                    beginTime = System.currentTimeMillis();
                                    // frames skipped
                                    framesSkipped = 0; // resetting the frames skipped
                                    // update game state 
                                    gamePanel.update();
                                    // render state to the screen
                                    gamePanel.onDraw(canvas);
                                    // calculate how long did the cycle take
                                    timeDiff = System.currentTimeMillis() - beginTime;
                                    // calculate sleep time
                                    sleepTime = (int)(FRAME_PERIOD - timeDiff);
                                    
                                    if (sleepTime > 0) {
                                            // if sleepTime > 0 we're OK
                                            try {
                                                    // send the thread to sleep for a short period
                                                    // very useful for battery saving
                                                    Thread.sleep(sleepTime);
                                            } catch (InterruptedException e) {}
                                    }
                                    
                                    while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
                                            // we need to catch up
                                            this.gamePanel.update(); // update without rendering
                                            sleepTime += FRAME_PERIOD; // add frame period to check if in next frame
                                            framesSkipped++;
                                    }
                            }
                    }finally{
                            // in case of an exception the surface is not left in
                            // an inconsistent state
                            if (canvas != null) {
                                    surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                    }  // end finally
            }
    }	
}
