/*
 * Declares the callbacks a layer receives for raw touches, scroll start, end and motion, flings
 * and pinch scaling, each returning a boolean, plus methods to abort an ongoing manipulation and
 * to give feedback.
 */
package tv.dratenix.rendering.layers;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public interface TouchListener {
	boolean isTouchDrainDisabled();
	boolean onTouch(View v, MotionEvent event);
	boolean onScrollBegin(MotionEvent e);
	boolean onScrollEnd(MotionEvent e);
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	boolean onScaleBegin(ScaleGestureDetector detector);
	boolean onScaleEnd(ScaleGestureDetector detector);
	boolean onScale(ScaleGestureDetector detector);
	void abortManipulation();
	void feedback();
}
