/*
 * Shows a map on a TextureView and drives its drawing from a dedicated looper thread. When the
 * surface texture becomes available, the view starts that thread and waits for its handler. It
 * then passes surface creation and size to the MapController and unpauses. notifyRepaint marks the
 * view dirty and posts a repaint message. doRepaint draws the map and overlay items, then
 * schedules itself again 700 ms later. Destroying the surface pauses the view, stops the
 * controller and posts a quit message.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import ru.yandex.TextureViewHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable, MapViewInterface {

    /**
     * Message codes posted to the loop thread's handler: MSG_REPAINT to request drawing, MSG_QUIT
     * when the surface is destroyed.
     */
    public static final int MSG_NONE = -1;
    public static final int MSG_QUIT = 1;
    public static final int MSG_REPAINT = 0;
    boolean findTownWarningWasShown;
    boolean firstRun;
    int notifiedNewsId;
    /**
     * Volatile because the UI thread's surface callbacks write it and the loop thread reads it.
     */
    volatile boolean surfaceDestroyed;
    /**
     * Dirty flag, set by notifyRepaint or a layout change. doRepaint clears it before drawing, so
     * a request made during a draw causes one more pass.
     */
    boolean invalidate;
    public Point bufPoint;
    public PointF bufPointF;
    private Handler handler;
    private Thread mainThread;
    public boolean mapMoved;
    private MapController mMapController;
    private MapView mParentViewGroup;
    volatile boolean paused;
    volatile boolean running;
    /**
     * Integer message codes held until a handler exists. processDelayedMessages sends them and
     * then empties the list.
     */
    private ArrayList delayedMessages;

	private int mWidth = 0;
	private int mHeight = 0;

	public MapTextureView(Context context, AttributeSet attrs, MapView par)
    {
        super(context, attrs);
        bufPoint = new Point();
        bufPointF = new PointF();
        invalidate = false;
        init(context, par);
    }

	public MapTextureView(Context context, MapView par)
	{
        super(context);
        bufPoint = new Point();
        bufPointF = new PointF();
        invalidate = false;
        init(context, par);
	}

	/**
	 * Both constructors share this. The view starts paused with the surface marked destroyed, so
	 * no repaint is posted until onSurfaceTextureAvailable calls startAll.
	 */
	private void init(Context context, MapView par) {
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        mParentViewGroup = par;
        getResources().getDisplayMetrics();
        mMapController = new MapController(this, mParentViewGroup);
        firstRun = false;
        delayedMessages = new ArrayList();
        setSurfaceTextureListener(this);
        paused = true;
        findTownWarningWasShown = false;
        surfaceDestroyed = true;
        mapMoved = false;
        setFocusableInTouchMode(true);
        setFocusable(true);
        mHeight = 0;
		mWidth = 0;
	}

    private boolean isInvalidate()
    {
        return invalidate;
    }


    private void processDelayedMessages()
    {
        synchronized (this)
        {
            if (!delayedMessages.isEmpty())
            {
                // If the loop thread has not created its handler yet, this waits once for 250 ms.
                // If the handler is still null after that, the list is cleared without sending
                // anything.
                if (handler == null)
                {
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (Exception exception)
                    {
                    }
                }
                if (handler != null)
                {
                    int msg;
                    for (Iterator iterator = delayedMessages.iterator(); iterator.hasNext(); handler.sendEmptyMessage(msg))
                    {
                        msg = ((Integer)iterator.next()).intValue();
                    }

                }
                delayedMessages.clear();
            }
        }
    }

    private void startAll()
    {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // paused is cleared before notifyRepaint, because notifyRepaint posts nothing while
        // paused.
        mMapController.startAll();
        paused = false;
        notifyRepaint();
    }

    private void stopAll()
    {
        mMapController.stopAll();
        if (handler != null)
        {
            try
            {
                handler.sendEmptyMessage(MSG_QUIT);
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Uses Looper.myLooper(), so it must run on the loop thread; quitting ends Looper.loop() in
     * run(). Clearing running lets the next onSurfaceTextureAvailable start a new thread.
     */
    public void doQuit()
    {
        running = false;
        handler = null;
        Looper.myLooper().quit();
    }

    public void doRepaint()
    {
        long startTime = System.currentTimeMillis();
        // A layout change in the tiled surface forces a redraw even if notifyRepaint was not
        // called.
        if (mMapController.getTiledSurface().updateLayout())
            setInvalidate(true);
        String updateMsg = "drawMap update" + (System.currentTimeMillis() - startTime);
        // Without a surface there is no canvas to lock, so a pending request is dropped rather
        // than kept.
        if (surfaceDestroyed)
        {
            setInvalidate(false);
        }
        Canvas c = null;
        if(isInvalidate())
        {
            setInvalidate(false);
            try
            {
                c = lockCanvas(null);
                if (c != null)
                {
                    long stepStart = System.currentTimeMillis();
                    mMapController.drawMap(c);
                    String drawMsg = "drawMap " + (System.currentTimeMillis() - stepStart) + " " + c.getWidth() + " " + c.getHeight();

                    stepStart = System.currentTimeMillis();
                    Map overlayToRenderer = mMapController.getOverlayManager().prepareDraw();
                    OverlayItem items[] = (OverlayItem[])overlayToRenderer.keySet().toArray(new OverlayItem[0]);
                    // Items are drawn in their natural sort order, so later items paint over
                    // earlier ones. Each item is drawn by the renderer it is mapped to.
                    Arrays.sort(items);
                    for (OverlayItem item : items)
                    {
                        ((IRender)overlayToRenderer.get(item)).draw(c, item);
                    }

                    String listMsg = "drawList " + (System.currentTimeMillis() - stepStart);
                }
            }
            catch (Throwable throwable)
            {
                if (c != null)
                    unlockCanvasAndPost(c);
                // already posted, so skip the unlock below
                c = null;
            }
            if (c != null)
                unlockCanvasAndPost(c);
        }
        // The next pass is scheduled whether or not this one drew, so layout changes are checked
        // every 700 ms. Removing pending repaints first keeps at most one queued.
        if (handler != null)
        {
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessageDelayed(MSG_REPAINT, 700L);
        }
    }

    public MapController getMapController()
    {
        return mMapController;
    }

    public void notifyRepaint()
    {
        synchronized (this)
        {
            setInvalidate(true);
            // While paused, or before the loop runs, only the flag is set. startAll or the next
            // scheduled pass picks it up.
            if (!paused && handler != null && running)
            {
                try
                {
                    handler.removeMessages(MSG_REPAINT);
	        	handler.sendEmptyMessage(MSG_REPAINT);
                }
                catch (Exception exception) { }
            }
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        if (!running)
        {
            running = true;
            mainThread = new Thread(this, "ymm-main");
            mainThread.start();
            // Spins until run() on the new thread assigns the handler, so the calls below can post
            // to it.
            for (; handler == null; Thread.yield());
        }
        surfaceDestroyed = false;
        processDelayedMessages();
        mMapController.surfaceCreated();
        mMapController.sizeChanged(width, height);
        startAll();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        // stopAll posts MSG_QUIT to the loop thread. Returning true tells TextureView to release
        // the SurfaceTexture.
        surfaceDestroyed = true;
        paused = true;
        mMapController.surfaceDestroyed();
        stopAll();
        return true;
    }

    /**
     * Stores the size and forwards it; exceptions from the controller are swallowed.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    	try {
            mWidth = width;
            mHeight = height;
    		mMapController.sizeChanged(width, height);
    	} catch (Exception e)
    	{

    	}
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        String msg = "onTouchEvent " + motionevent;
        return mMapController.onTouchEvent(motionevent);
    }

    public boolean onTrackballEvent(MotionEvent motionevent)
    {
        return mMapController.onTrackballEvent(motionevent);
    }

    public void run()
    {
        Looper.prepare();
        // The handler is created after Looper.prepare, so it binds to this thread's queue.
        // Assigning it ends the wait in onSurfaceTextureAvailable.
        handler = new TextureViewHandler(this);
        processDelayedMessages();
        Looper.loop();
    }

    public void setInvalidate(boolean flag)
    {
        invalidate = flag;
    }

}
