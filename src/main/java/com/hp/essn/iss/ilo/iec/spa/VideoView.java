/*
 * Shows the remote screen bitmap held by the shared StateMachine and turns touch and key input
 * into remote mouse and key events. The bitmap is painted by a BitmapShader into the rectangle rc,
 * whose size follows from scale. localMove keeps rc clamped to the window and rebuilds xform,
 * which maps bitmap pixels into rc, so every change to scale or rc ends with a call to it. changeX
 * and changeY invert that mapping for outgoing mouse coordinates. One-finger drags are buffered
 * before sending, two fingers pan and pinch-zoom locally, and a two-finger tap asks the parent
 * activity for its menu.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoView extends ScrollView implements StateMachineListener
{
	public StateMachine sm = null; // statemachine instance
	/**
	 * Screen pixels per remote bitmap pixel; the tiny start value is raised by normalScale to the
	 * fit-to-window minimum.
	 */
	private double scale = 0.01;
	private int m_fingers = 0;
	private int win_width = 0; // window width
	private int win_height = 0; // window height
	private RectF rc = new RectF(0, 0, 0, 0); // real window position
	private final Matrix xform = new Matrix();
	/**
	 * Points from the start of a one-finger drag, held until ten gather (then moving turns true)
	 * or the finger lifts.
	 */
	private List<MovePoint> movePoints = new ArrayList<MovePoint>();
	private boolean moving = false;
	/**
	 * Touch events within 2 pixels of this point are swallowed, so a long press isn't followed by
	 * a drag or release.
	 */
	private int long_press_x = 0;
	private int long_press_y = 0;
	/**
	 * Makes the first onDraw fit and center the bitmap, once the window size is known.
	 */
	private boolean first = true;
	/**
	 * Previous two-finger pan position; zero means no pan is in progress.
	 */
	private int old_x = 0;
	private int old_y = 0;
	private int last_x = 0;
	private int last_y = 0;
	/**
	 * Where the second finger went down; a pointer-up within 10 pixels counts as a menu tap.
	 */
	private int menu_x = 0;
	private int menu_y = 0;
	private long last_millis = 0;
	/**
	 * Set by any two-finger gesture so the following ACTION_UP sends no mouse events.
	 */
	private boolean twoFingers = false;
	private final Paint painter;
	private Shader shader;
	private RemoteConsoleActivity m_parent;
	private ScaleGestureDetector m_gscale;
	private GestureDetector m_gestureDetector;

	public VideoView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        DebugLog.LogD("VideoView", "Created.");
		painter = new Paint();
		painter.setFilterBitmap(true);
		painter.setStyle(Paint.Style.FILL);
		// A black-only gradient paints rc black until refreshVideo installs a bitmap shader.
		shader = new RadialGradient(640, 320, 320, Color.BLACK, Color.BLACK, TileMode.CLAMP);
		painter.setShader(shader);
		xform.reset();
        // sm is attached only inside the remote console activity; otherwise it stays null and
        // onTouchEvent ignores all touches.
        if (context instanceof RemoteConsoleActivity)
        {
            m_parent = (RemoteConsoleActivity) context;
    		sm = StateMachine.instance();
    		sm.setSMListener(this);
    	}
		m_gscale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{

            // After a pinch, scale is raised back to at least the fit-to-window minimum.
            public void onScaleEnd(ScaleGestureDetector detector) {
                moving = false;
                movePoints.clear();
                twoFingers = true;
                normalScale(win_width, win_height);
                postInvalidate();
            	super.onScaleEnd(detector);
            }

			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				boolean retval = false;
                moving = false;
                movePoints.clear();
                twoFingers = true;
				if ((sm != null) && (sm.getBitmap() != null))
				{
					int b_w = 0;
					int b_h = 0;
					b_w = sm.getWidth();
					b_h = sm.getHeight();

					double old_scale = scale;
                    scale = scale * detector.getScaleFactor();
                    DebugLog.LogD("VideoView", "Scale: " + scale);

					float old_x = detector.getFocusX();
					float old_y = detector.getFocusY();

					// Each edge's distance from the focus point grows by the zoom factor. Example:
					// focus x 100, left 0, scale 1.0 to 2.0 gives left = 100 + (0 - 100) * 2 =
					// -100.
					rc.left = (int) (old_x + (rc.left - old_x) * scale / old_scale);
					rc.top = (int) (old_y + (rc.top - old_y) * scale / old_scale);

					rc.right = (int) (rc.left + b_w * scale);
					rc.bottom = (int) (rc.top + b_h * scale);

					// Clamps the rescaled rectangle into the window and rebuilds xform.
					localMove(0, 0, 0.0, 0.0);

					postInvalidate();
					retval = true;
				}
				return retval;
			}
		});
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{

            final public void onLongPress(MotionEvent e)
            {
                // A one-finger long press clears the drag buffer and sends mouse code 2, then code
                // 0, at the pressed point.
                if (m_fingers == 1)
                {
                	moving = false;
                	movePoints.clear();
                	twoFingers = false;
    				long_press_x = (int) e.getX();
    				long_press_y = (int) e.getY();
    				if (sm != null)
    				{
        				if (isInsideScreen(long_press_x , long_press_y))
        				{
        					sm.SendMouse(changeX(long_press_x), changeY(long_press_y), (byte) 2);
        					sm.SendMouse(changeX(long_press_x), changeY(long_press_y), (byte) 0);
                            super.onLongPress(e);
                        }
                    }
                }
            }
		});
	}

	/**
	 * Returns the scale that fits the whole bitmap into the given size, or 0 without a bitmap.
	 * Example: 1024x768 into 800x600 gives min(600/768, 800/1024) = 0.78125.
	 */
	private double getMinScale(int width, int height)
	{
		double min_scale = 0.0;
		if ((sm != null) && (sm.getBitmap() != null))
		{
			double height_scale = (double) height / sm.getHeight();
			double width_scale = (double) width / sm.getWidth();

			min_scale = Math.min(height_scale, width_scale);
		}
		return min_scale;
	}

	/**
	 * Along each requested axis, rc is centered if it is smaller than the window and otherwise
	 * moved to 0. An axis that isn't requested also goes to 0. xform is not updated here.
	 */
	private void makeCenter(boolean hor, boolean ver)
	{
		int bias_x = 0;
		int bias_y = 0;
		if (hor)
		{
			if (rc.width() < win_width)
			{
				bias_x = (int) (win_width - rc.width()) / 2;
			}
		}
		if (ver)
		{
			if (rc.height() < win_height)
			{
				bias_y = (int) (win_height - rc.height()) / 2;
			}
		}
		rc.offset(bias_x - rc.left, bias_y - rc.top);
	}

	/**
	 * Raises scale to the fit minimum if it is below it and anchors the limiting axis at 0;
	 * localMove then re-clamps rc and rebuilds xform.
	 */
	private void normalScale(int width, int height)
	{
		if (sm != null)
		{
			int b_w = 0;
			int b_h = 0;
			b_w = sm.getWidth();
			b_h = sm.getHeight();

			double height_scale = (double) height / b_h;
			double width_scale = (double) width / b_w;

			double min_scale = Math.min(height_scale, width_scale);
			if (scale < min_scale)
			{
				scale = min_scale;
				if (height_scale > width_scale)
				{
					rc.left = 0;
					rc.right = (int) (rc.left + b_w * scale);
					rc.bottom = (int) (rc.top + b_h * scale);
				}
				else
				{
					rc.top = 0;
					rc.right = (int) (rc.left + b_w * scale);
					rc.bottom = (int) (rc.top + b_h * scale);
				}
			}
			localMove(0, 0, 0.0, 0.0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Auto-repeats are dropped so the remote side gets one press per physical press; every key
        // is consumed.
        if (event.getRepeatCount() == 0)
        {
        	sm.SendKey(keyCode, true);
        }
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
        if (event.getRepeatCount() == 0)
        {
        	sm.SendKey(keyCode, false);
        }
		return true;
	}

	public StateMachine getStateMachineInstance()
	{
		return this.sm;
	}

	public void stop()
	{
        if (sm != null)
        {
        	sm.stopSM();
		}
	}

	@Override
	public int notifyStop(int error)
	{
		// finishActivity closes the host activity only for nonzero codes.
		finishActivity(error);
		return 0;
	}

	@Override
	public int notifyState(int state)
	{
		return 0;
	}

	@Override
	public int refreshVideo(boolean size_changed)
	{
		// On a size change, rc is resized to the new bitmap at the current scale and the shader is
		// rebuilt around it; otherwise only a redraw is requested.
		if ((size_changed) && (this.sm != null))
		{
			Bitmap bitmap = this.sm.getBitmap();
			if (bitmap != null)
			{
				this.rc.right = this.rc.left + (int) (this.sm.getWidth() * scale);
				this.rc.bottom = this.rc.top + (int) (this.sm.getHeight() * scale);
				localMove(0, 0, 0.0, 0.0);
				shader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
				painter.setShader(shader);
			}
		}
		postInvalidate();
		return 0;
	}

	@Override
	public FileInputStream openStreamFile(String file)
	{
		return null;
	}

	protected void finishActivity(int code)
	{
	    DebugLog.LogD("Debug", "finish Activity result: " + code);
        Context context = getContext();
        if (context instanceof RemoteConsoleActivity)
        {
            RemoteConsoleActivity activity = (RemoteConsoleActivity) context;
            if (code != 0)
            {
            	activity.closeActivity(code);
            }
        }
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (first)
		{
			first = false;
			normalScale(win_width, win_height);
			makeCenter(true, false);
		}
		// At exactly 1.0 no matrix is applied; otherwise xform scales and offsets the bitmap into
		// rc.
		if (scale == 1.0)
		{
			shader.setLocalMatrix(null);
			canvas.drawRect(rc, painter);
		}
		else
		{
			shader.setLocalMatrix(xform);
			canvas.drawRect(rc, painter);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		boolean retval = false;
		if (sm != null)
		{
			m_fingers = me.getPointerCount();

			DebugLog.LogD("onTouchEvent", "event=" + me);             
			int x = (int) me.getX();
			int y = (int) me.getY();
			// Events near a recorded long press are consumed without reaching the switch or the
			// gesture detectors.
			if ((Math.abs(x - long_press_x) < 2) && (Math.abs(y - long_press_y) < 2))
			{
				retval = true;
			}
			else
			{
				long_press_x = 0;
				long_press_y = 0;
				switch (me.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					long cm = System.currentTimeMillis();
					// A down within 200 ms and 20 pixels of the previous down reuses that
					// position, so a double tap lands on one remote point.
					if ((Math.abs(cm - last_millis) < 200) && (Math.abs(x - last_x) < 20) && (Math.abs(y - last_y) < 20))
					{
						// filter out
						x = last_x;
						y = last_y;
					}
					last_millis = cm;
					last_x = x;
					last_y = y;
					if (m_fingers == 1) {
						if (isInsideScreen(x, y) == true) {
							if (!moving)
							{
								movePoints.add(new MovePoint(x, y));
							}
						}
					}				
					break;
				case MotionEvent.ACTION_MOVE:
					if (m_fingers == 1) {
						if (isInsideScreen(x, y) == true) {
							if (moving)
							{
								sm.SendMouse(changeX(x), changeY(y), (byte) 1);
							}
							else
							{
								// collect points first, send them once enough have been gathered
								movePoints.add(new MovePoint(x, y));
								int pc = movePoints.size(); 
								// Ten buffered points are sent in order, and later moves go out
								// directly; until then a long press, pinch or second finger clears
								// the buffer and nothing is sent.
								if (pc >= 10)
								{
									for (int i = 0; i < pc; i++)
									{
										sm.SendMouse(changeX(movePoints.get(i).x), changeY(movePoints.get(i).y), (byte) 1);
									}
									moving = true;
									movePoints.clear();
								}
							}					
						}
					}
					else if (m_fingers == 2)
					{
						moving = false;
						movePoints.clear();
						twoFingers = true;
						// The first move after a pointer-down pans; a real coordinate of 0 on
						// either axis also blocks panning.
						if ((old_x != 0) && (old_y != 0))
						{
							localMove(x - old_x, y - old_y, 0.0, 0.0);
							old_x = x;
							old_y = y;
							postInvalidate();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// A one-finger gesture flushes buffered points as code 1, then sends code 0 at
					// the lift point if it is inside the bitmap.
					if (twoFingers == false) {
						int pc = movePoints.size();
						for (int i = 0; i < pc; i++) {
							sm.SendMouse(changeX(movePoints.get(i).x),
									changeY(movePoints.get(i).y),
									(byte) 1);
						}
						if (isInsideScreen(x, y) == true) {
							sm.SendMouse(changeX(x), changeY(y),
									(byte) 0);
						}
					}
					moving = false;
					movePoints.clear();
					twoFingers = false;

					break;
				case MotionEvent.ACTION_POINTER_DOWN:

					moving = false;
					movePoints.clear();
					// getX and getY report the first pointer, so the pan and menu origins are the
					// first finger's position.
					old_x = x;
					old_y = y;
					menu_x = x;
					menu_y = y;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					moving = false;
					movePoints.clear();
					// a two-finger tap without movement opens the menu
					if ((Math.abs(x - menu_x) < 10) && (Math.abs(y - menu_y) < 10))
					{
						m_parent.setMenuVisible(true);
						menu_x = 0;
						menu_y = 0;
					}
					// Clearing the pan origin stops panning until the next pointer-down.
					old_x = 0;
					old_y = 0;
					break;
				default:
					break;
				}
				// Both detectors see every event that reached the switch, so long press and pinch
				// work alongside the manual handling.
				m_gestureDetector.onTouchEvent(me);
				m_gscale.onTouchEvent(me);
				retval = true;
			}
		}
		return retval;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
    	DebugLog.LogD("onSizeChanged", "w="+w+" h="+h);             
		// The minimum comes from the previous window size, before win_width and win_height change
		// below.
		double min_scale = getMinScale(win_width, win_height);

		Configuration newConfig = getResources().getConfiguration();
		// Landscape takes the larger side as width and portrait the smaller; other orientations
		// keep the old sizes.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (w > h)
			{
				win_width = w;
				win_height = h;
			}
			else
			{
				win_width = h;
				win_height = w;
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (w < h)
			{
				win_width = w;
				win_height = h;
			}
			else
			{
				win_width = h;
				win_height = w;
			}
		}
		// If the view was at fit scale, or rc is now smaller than the window on both axes, the
		// bitmap is refitted and centered horizontally.
		if ((Math.abs(scale - min_scale) < 0.01) || ((rc.width() != 0) && (rc.height() != 0) && (win_width > rc.width()) && (win_height > rc.height())))
		{
			// normalScale raises this to the new fit minimum whenever that minimum is larger.
			scale = 0.01;
			normalScale(win_width, win_height);
			makeCenter(true, false);
		}
		localMove(0, 0, 0.0, 0.0);
		postInvalidate();
		super.onSizeChanged(w, h, oldw, oldh);
	}


	private boolean isInsideScreen(int x,int y)
	{
		return rc.contains(x,y);
	}

	public int changeX(double x)
	{
		// Example: left -100, scale 2.0, x 300 gives (300 + 100) / 2 = 200.
		return (int) ((x - rc.left) / scale);
	}

	public int changeY(double y)
	{
		return (int) ((y - rc.top) / scale);
	}

	/**
	 * Shifts rc by (x, y), then clamps it. A bitmap narrower than the window is centered and one
	 * shorter is pinned to the top. A larger one keeps covering the window, its edge between
	 * window minus size and 0. vxfactor and vyfactor are not read. Example: window 800, bitmap
	 * 1000 at scale 1, left -300 becomes -200.
	 */
	public void localMove(int x, int y, double vxfactor, double vyfactor)
	{
		if (sm != null)
		{
			int b_w, b_h;
			b_w = sm.getWidth();
			b_h = sm.getHeight();

			rc.left += x;
			rc.top += y;

			int offscreen_width = (int) (b_w * scale);
			int offscreen_height = (int) (b_h * scale);
			if (offscreen_width <= win_width)
				rc.left = (win_width - offscreen_width) / 2;
			else
			{
				if (rc.left < win_width - offscreen_width)
					rc.left = win_width - offscreen_width;
				if (rc.left > 0)
					rc.left = 0;
			}

			if (offscreen_height <= win_height)
				rc.top = 0;
			else
			{
				if (rc.top < win_height - offscreen_height)
					rc.top = win_height - offscreen_height;
				if (rc.top > 0)
					rc.top = 0;
			}

			rc.right = (int) (rc.left + b_w * scale);
			rc.bottom = (int) (rc.top + b_h * scale);

			// START keeps the bitmap's top-left corner on rc's top-left corner.
			xform.setRectToRect(new RectF(0, 0, b_w, b_h), rc, Matrix.ScaleToFit.START);
		}		
	}

    /**
     * Buffered touch position in view pixels, converted by changeX and changeY only when sent.
     */
    private class MovePoint
	{
		public int x, y;

		public MovePoint(int _x, int _y)
        {
			x = _x;
			y = _y;
		}
	}
}
