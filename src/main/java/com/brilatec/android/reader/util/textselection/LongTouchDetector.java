/*
 * Tracks a long press followed by an optional drag and reports the stages to an
 * OnLongTouchListener. onLongPressTriggered moves the state to LONG_TOUCH and records the press
 * point. onTouchEvent then turns a move farther than MOVEMENT_TOLERANCE into LONG_DRAG, and an up
 * event completes whichever state is active. A cancel resets to NONE without notifying.
 */
package com.brilatec.android.reader.util.textselection;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import de.akquinet.android.androlog.Log;

public class LongTouchDetector
{
	private static final String TAG = LongTouchDetector.class.getSimpleName();
	/**
	 * Distance in event coordinates, compared against the straight-line distance from the press
	 * point.
	 */
	public static final int MOVEMENT_TOLERANCE = 10;

	private enum LongTouchType
	{
		NONE,
		LONG_TOUCH,
		LONG_DRAG
	}
	
	private PointF downLocation;
	private LongTouchType type;
    private OnLongTouchListener listener;

	public LongTouchDetector(Context context, OnLongTouchListener listener)
	{
        this.listener = listener;
		type = LongTouchType.NONE;
	}


	/**
	 * Marks a long touch as started and notifies the listener
	 */
	public boolean onLongPressTriggered(MotionEvent event)
	{
		type = LongTouchType.LONG_TOUCH;
		downLocation = new PointF(event.getX(), event.getY());

		return listener.onLongTouchStarted(event);
	}

	/**
	 * Returns the listener's result for the handled stage, or false when no stage applies. Move
	 * and up events are ignored while the state is NONE.
	 */
	public boolean onTouchEvent( MotionEvent event )
	{
		boolean bReturn = false;
		int action = event.getActionMasked();

		switch (action)
		{
			case MotionEvent.ACTION_UP:
				switch (type)
				{
					case LONG_TOUCH:
						Log.d(TAG, "Long touch event detected!");
						type = LongTouchType.NONE;
						if (listener != null)
						{
							bReturn = listener.onLongTouchCompleted(event);
						}
						break;

					case LONG_DRAG:
						Log.d(TAG, "Long drag completed event detected!");
						type = LongTouchType.NONE;
						if (listener != null)
						{
							bReturn = listener.onLongDragCompleted(event);
						}
						break;
					default:
						break;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				switch (type)
				{
					case LONG_TOUCH:
						PointF location = new PointF(event.getX(), event.getY());
						PointF delta = new PointF(location.x - downLocation.x, location.y
						        - downLocation.y);

						// With a press at (100,100), a move to (106,108) has length 10 and stays a
						// touch, while (107,108) gives about 10.6 and starts a drag.
						if (delta.length() > MOVEMENT_TOLERANCE)
						{
							type = LongTouchType.LONG_DRAG;
							Log.d(TAG, "Long drag movement event detected!");
							if (listener != null)
							{
								bReturn = listener.onLongDragMoved(event);
							}
						}
						break;

					case LONG_DRAG:
						Log.d(TAG, "Long drag movement event detected!");
						if (listener != null)
						{
							bReturn = listener.onLongDragMoved(event);
						}
						break;
					default:
						break;
				}
				break;
			// Clears the state so a later up event after a cancel reports nothing.
			case MotionEvent.ACTION_CANCEL:
				type = LongTouchType.NONE;
				break;
		}

		return bReturn;
	}

    public interface OnLongTouchListener
    {
		boolean onLongTouchStarted(MotionEvent event);
        boolean onLongTouchCompleted(MotionEvent event);
        boolean onLongDragMoved(MotionEvent event);
        boolean onLongDragCompleted(MotionEvent event);
    }
}
