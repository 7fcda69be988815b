package com.dsi.ant.antplus.pluginsampler;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchHelper extends GestureDetector.SimpleOnGestureListener {

	interface Callback {
		public void onSwipe(int direction);		// 3: finger moved toward the left, 4: toward the right
		public void onDoubleTapped();
	}
	
	private Activity activity;
	
	private GestureDetector detector;
	private Callback callback;
	
	// Measurements for swipe gestures, in pixels
	private int minDistance = 200;
	private int maxOffAxis = 800;
	private int minVelocity = 100;
	
	/**
	 * TAP_SINGLE - tap once to respond
	 * TAP_DOUBLE - tap twice to respond
	 */
	public static final int TAP_SINGLE = 1;
	public static final int TAP_DOUBLE = 2;
	private int mode = TAP_DOUBLE;

	private boolean enabled = true;
	private boolean tapPending = false;

	private double density = 0D; 
	
	/**
	 * Creates an object that responds to touch screen commands
	 */
	public TouchHelper(Activity activity, Callback listener, double density) {
		this.activity = activity;
		detector = new GestureDetector(activity, this);
		callback = listener;
		this.density = density;
		
        // Only exactly 1.5 and 2.0 match the first two branches. Exactly 3.2, values below 2.0
        // other than 1.5, and unmatched values keep the 200/800 defaults.
        if(density == 1.5) {
        	minDistance = 160;
        	maxOffAxis = 400;
        } else if (density == 2.0) {
			minDistance = 220;
			maxOffAxis = 700;
        } else if (density > 2.0 && density < 3.2) {
			minDistance = 370;
			maxOffAxis = 1000;
        } else if (density > 3.2) {
			minDistance = 420;
			maxOffAxis = 1400;
        }
	}

	/**
	 * Feeds the event to the gesture detector and adjusts its action
	 *
	 * @param event The Android MotionEvent
	 */
	public void handleTouch(MotionEvent event) {
		
		if (!enabled) return;

		// The detector sees the real action first. The rewrites below only change what later
		// handlers of this event see.
		boolean isEventUsed = detector.onTouchEvent(event);

		switch (mode) {

			// Just responds to the tap gesture
		case TAP_SINGLE:
			event.setAction(MotionEvent.ACTION_CANCEL);
			break;

			// Responds to the tap and double-tap gestures
		case TAP_DOUBLE:
			// -13 marks an event re-dispatched by onSingleTapConfirmed()
			if (event.getAction() == -13) {
				// Signal to onSingleTapConfirmed() to do the click action
				event.setAction(MotionEvent.ACTION_UP);
				return;
			}

			if (!isEventUsed) {
				if (tapPending) {
					// Neither a tap or double-tap, just act like a normal click
					event.setAction(MotionEvent.ACTION_DOWN);
					// Cleared so that later unused events are not also turned into ACTION_DOWN.
					tapPending = false;
				}
				return;
			}

				// Kill any movement caused by multi-tap searching
			event.setAction(MotionEvent.ACTION_CANCEL);
			break;
		}
	}

	// Responds to a simple tap (and waits to see if it's a double)
	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		tapPending = true;
		// Returning false leaves the event unconsumed. tapPending stays set until handleTouch gets
		// an event the detector did not use.
		return false;
	}

	// Responds to a confirmed tap after a double-tap timeout
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {

		if (mode == TAP_DOUBLE) {
			// The dispatched event comes back into handleTouch, where the -13 action is replaced
			// with ACTION_UP.
			event.setAction(-13);
			activity.dispatchTouchEvent(event);
		}
		return false;
	}

	// Responds to a double-tap
	@Override
	public boolean onDoubleTap(MotionEvent event) {

		callback.onDoubleTapped();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	// Responds to swipe gesture
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {

		boolean swipe = false;

		// Characteristics of this gesture
		float distX = Math.abs(e1.getX() - e2.getX());
		// Both axes are bounded by maxOffAxis. At density 2.0, a swipe needs more than 220 and at
		// most 700 horizontal pixels, and at most 700 vertical.
		float distY = Math.abs(e1.getY() - e2.getY());

		// Bounce out if the gesture moved too far
		if (distX > maxOffAxis || distY > maxOffAxis) return false;

		velocityX = Math.abs(velocityX);
		velocityY = Math.abs(velocityY);

		if (velocityX > minVelocity && distX > minDistance) {

			// Exclusively horizontal gesture
			if (e1.getX() > e2.getX()) {
				// Start x is greater than end x, so the finger moved left.
				callback.onSwipe(3);
			} else {
				callback.onSwipe(4);
			}
			swipe = true;
		} else if (velocityY > minVelocity && distX > minDistance) {
			// far enough sideways but too slow sideways: not a swipe
		}

		return swipe;
	}
}
