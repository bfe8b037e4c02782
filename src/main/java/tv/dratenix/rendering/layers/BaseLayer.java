/*
 * Wraps each public layer call in checks against one ResourceLock and forwards it to the abstract
 * on* hooks that subclasses implement. reset calls onReset only when alloc() succeeds. nextFrame
 * takes the lock; prepareFrame and drawFrame run their hooks only while it is held; endFrame
 * releases it. recycle, invalidate, reset and endFrame can each call onInvalidate and hand
 * onRecycle to the main Dispatcher when the lock reports a recycle.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;

import java.io.IOException;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.rendering.utils.ResourceLock;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

/**
 * 基本的なレイヤーの操作を実装しているレイヤーの基底クラスです。
 *
 * サブクラスに向けて以下のメソッドが提供されています。
 *   - {@link #onRecycle()}
 *     - レイヤーのリサイクル対象が開放されました。<br>
 *     - このメソッドはメインDispatcherで呼び出されます。
 */
public abstract class BaseLayer<TRenderContext extends RenderContext>
        implements Layer<TRenderContext> {
	/**
	 * Every lifecycle method below consults this object, and its answers decide both whether a
	 * hook runs and whether onRecycle is scheduled.
	 */
	private final ResourceLock mResourceLock;

	/**
	 * コンストラクタです。
	 */
	public BaseLayer() {
		mResourceLock = new ResourceLock();
	}

	/**
	 * このレイヤーがリサイクル対象になっているかどうかを示す値を取得します。
	 * @return このレイヤーがすでにリサイクル対象になっている場合は true、
	 *         そうではない場合は false 。
	 */
	protected boolean isRecycled() {
		return mResourceLock.isRecycled();
	}

	/**
	 * Does nothing unless mResourceLock.recycle() returns true, so only that first successful call
	 * schedules onRecycle. onInvalidate runs here only if free() also returns true. The finally
	 * block schedules onRecycle even when onInvalidate throws.
	 */
	@Override
	public final void recycle() {
		if (mResourceLock.recycle()) {
			try {
				if (mResourceLock.free()) {
					LoiLog.d("free on recycle.");
					this.onInvalidate();
				}
			} finally {
				// This path uses run, while invalidate, reset and endFrame use post, to hand
				// onRecycle to the main Dispatcher.
				Dispatcher.getMainDispatcher().run(new Runnable() {
					@Override
					public void run() {
						BaseLayer.this.onRecycle();
					}
				});
			}
		}
	}

	/**
	 * レイヤー内部リソースを無効化します。
	 * 無効化後は {@link #reset(long, RenderContext)} を再度呼び出す必要があります。<br>
	 */
	@Override
	public final void invalidate() {
		// The recycle flag is read once, before the hook; onInvalidate is called whatever it
		// returns, and only a true flag leads to the posted onRecycle.
		boolean recycle = mResourceLock.freeAndRecycle();

		try {
			this.onInvalidate();
		} finally {
			if (recycle) {
				Dispatcher
						.getMainDispatcher()
						.post(new Runnable() {
							@Override
							public void run() {
								BaseLayer.this.onRecycle();
							}
						});
			}
		}
	}

	/**
	 * When alloc() fails, onReset is skipped, but a pending recycle still gets onRecycle posted.
	 * After onReset, even if it throws, a true checkRecycle() releases the fresh resources with
	 * onInvalidate before onRecycle is posted.
	 */
	@Override
	public final void reset(long timestamp, TRenderContext context) {
		if (!mResourceLock.alloc()) {
			if (mResourceLock.checkRecycle()) {
				Dispatcher
						.getMainDispatcher()
						.post(new Runnable() {
							@Override
							public void run() {
								BaseLayer.this.onRecycle();
							}
						});
			}
			return;
		}

		try {
			this.onReset(timestamp, context);
		} finally {
			if (mResourceLock.checkRecycle()) {
				try {
					this.onInvalidate();
				} finally {
					Dispatcher
							.getMainDispatcher()
							.post(new Runnable() {
								@Override
								public void run() {
									BaseLayer.this.onRecycle();
								}
							});
				}
			}
		}
	}

	/**
	 * If lock() fails, onNextFrame is not called and false is returned; prepareFrame, drawFrame
	 * and endFrame then see no lock and skip their hooks.
	 */
	@Override
	public final boolean nextFrame(long timestamp, TRenderContext context, boolean isAbsolute) {
		return mResourceLock.lock() &&
						this.onNextFrame(timestamp, context, isAbsolute);
	}

	/**
	 * Returns false without calling the hook when lock() failed in nextFrame.
	 */
	@Override
	public final boolean prepareFrame(long timestamp, TRenderContext context, ScaleTranslation scale) {
		return mResourceLock.isLocked() &&
				this.onPrepareFrame(timestamp, context, scale);
	}

	@Override
	public final boolean drawFrame(long timestamp, TRenderContext context, ScaleTranslation scale) {
		return mResourceLock.isLocked() &&
				this.onDrawFrame(timestamp, context, scale);
	}

	/**
	 * Returns early without a lock, so onEndFrame runs only after a successful lock().
	 * unlockAndRecycle runs even if onEndFrame throws; when it returns true, onInvalidate and then
	 * a posted onRecycle follow in that order.
	 */
	@Override
	public final void endFrame() {
		if (!mResourceLock.isLocked()) {
			return;
		}

		try {
			this.onEndFrame();
		} finally {
			if (mResourceLock.unlockAndRecycle()) {
				try {
					this.onInvalidate();
				} finally {
					Dispatcher
							.getMainDispatcher()
							.post(new Runnable() {
								@Override
								public void run() {
									BaseLayer.this.onRecycle();
								}
							});
				}
			}
		}
	}

	/**
	 * 自身の状態をBundleに保存します。
	 * 保存した状態は {@link #restoreStateFrom(Bundle)} で復帰されます。
	 * @param buffer 保存先のBundleです。
	 * @throws IOException Bundleへの保存時に例外が発生しました。
	 */
	@Override
	public void saveStateTo(Bundle buffer) throws IOException {
	}

	/**
	 * 自身の状態をBundleから復帰します。
	 * 復帰するのは {@link #saveStateTo(Bundle)} で保存された状態です。
	 * @param buffer 復帰元のBundleです。
	 * @throws IOException Bundleからの復帰時に例外が発生しました。
	 */
	@Override
	public void restoreStateFrom(Bundle buffer) throws IOException {
	}

	/**
	 * レイヤーのリソースを準備します。
	 */
	protected abstract void onReset(long timestamp, TRenderContext context);

	/**
	 * レイヤーのクリーンアップを行います。
	 * レイヤーを保持していた内部リソースを解放します。
	 */
	protected abstract void onInvalidate();

	/**
	 * レイヤーのリサイクル対象が開放されました。
	 */
	protected void onRecycle() {
	}

	/**
	 * 時間を進めます。
	 * @param timestamp タイムスタンプ。
	 * @param context 描画元Context。
	 * @return 何らかの描画を行う場合は true を、そうでない場合は false を
	 *         返すことが推奨されます。
	 */
	protected abstract boolean onNextFrame(long timestamp, TRenderContext context, boolean isAbsolute);

	/**
	 * 描画処理の前処理を行います。
	 */
	protected abstract boolean onPrepareFrame(long timestamp, TRenderContext context, ScaleTranslation scale);

	/**
	 * 描画を行います。
	 * @param timestamp タイムスタンプ。
	 * @param context 描画先の {@link RenderContext} です。
	 * @return 正常に描画を完了した場合は true を、
	 *         描画を行わなかった場合は false を返すことが推奨されます。
	 */
	protected abstract boolean onDrawFrame(long timestamp, TRenderContext context, ScaleTranslation scale);

	/**
	 * 描画処理の終了を通知します。
	 */
	protected abstract void onEndFrame();
}
