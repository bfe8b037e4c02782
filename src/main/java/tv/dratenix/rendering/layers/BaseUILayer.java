/*
 * Gives UILayer default behaviour on top of the BaseLayer lifecycle: every touch, scale, scroll
 * and fling callback returns false and abortManipulation does nothing, so a subclass overrides
 * only the gestures it handles.
 */
package tv.dratenix.rendering.layers;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * {@link UILayer} インタフェースの基本的な操作をサブクラスで実装しやすいようにした基本クラスです。
 * 基本的には、このクラスにおける各メソッドの実装部はなにも処理を行いません。<br>
 * このため、サブクラスでは、サブクラスにおいて必要なメソッドのみをオーバーライドします。
 */
public abstract class BaseUILayer<TRenderContext extends RenderContext>
        extends BaseLayer<TRenderContext> implements UILayer<TRenderContext> {
	/**
	 * Returns false by default; subclasses override it when they need another answer.
	 */
	@Override
	public boolean isTouchDrainDisabled() {
		return false;
	}

	/**
	 * Each gesture callback below returns false, which reports the event as not handled by this
	 * layer.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean onScaleEnd(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean onScrollBegin(MotionEvent e1) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onScrollEnd(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void abortManipulation() {
	}
}
