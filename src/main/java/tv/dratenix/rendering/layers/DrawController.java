/*
 * Holds the drawing tool state (active and last pen InkTool, ink colour, base width, and the
 * trajectory-pointer and draw-enabled flags) and reports changes to a single StateListener.
 * Registered DrawLayers are kept in order, and undo, redo, clear and the rendering controls always
 * go to the first one. The setters notify on the caller's thread, while layer removal,
 * restoreState and per-layer notifications go through the main Dispatcher. saveState and
 * restoreState carry the tool state through a Bundle, leaving out the draw-enabled flag.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.support.Iterables;

/**
 * レイヤーの描画操作用クラスです。
 * 現在の描画状態を保持し、 {@link StateListener} によって
 * 描画状態の変化を通知します。
 */
public class DrawController {
	/**
	 * These Bundle keys are shared by saveState and restoreState; renaming one means Bundles
	 * written under the old key no longer restore.
	 */
	private static final String LAST_PEN_TOOL_TAG = "last_pen_tool";
	private static final String ACTIVE_INK_TOOL_TAG = "active_ink_tool";
	private static final String INK_COLOR_TAG = "ink_color";
	private static final String INK_BASE_WIDTH_TAG = "ink_base_width";
	private static final String IS_TRAJECTORY_POINTER_ENABLED_TAG = "is_trajectory_pointer_enabled";

	/**
	 * Copy-on-write list; its first element is the layer that every undo, redo, clear and
	 * rendering call targets.
	 */
	private CopyOnWriteArrayList<DrawLayer> mLayers = new CopyOnWriteArrayList<>();
	private StateListener mStateListener;
	private boolean mIsDrawEnabled;
	private boolean mIsTrajectoryPointerEnabled;
	/** {@code nonnull} */
	private @NonNull InkTool mActiveInkTool = InkTool.PENCIL;
	/** {@code nonnull} */
	private @NonNull InkTool mLastPenTool = mActiveInkTool;
	private int mInkColor = 0xff000000;
	private float mInkBaseWidth = 6.f;

	/**
	 * {@link DrawLayer} を追加します。
	 */
	public void registerLayer(DrawLayer layer) {
		mLayers.add(layer);
	}

	/**
	 * {@link DrawLayer} を削除します。
	 */
	public void unregisterLayer(DrawLayer layer) {
		// Notifies only if layers remain. The check is made again inside the Runnable because the
		// list may become empty before the main Dispatcher runs it.
		if (mLayers.remove(layer) && mLayers.size() > 0) {
			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					if (mLayers.size() > 0) {
						notifyStateChanged();
					}
				}
			});
		}
	}

	/**
	 * 状態変更リスナーを設定します。
	 */
	public void setStateListener(StateListener stateListener) {
		mStateListener = stateListener;
		// The new listener gets an immediate callback only when at least one layer is registered.
		if (mLayers.size() > 0) {
			notifyStateChanged();
		}
	}

	/**
	 * 描画が有効化されているかを取得します。
	 * @return 描画が有効化されている場合は true 、そうでない場合は false 。
	 */
	public boolean isDrawEnabled() {
		return mIsDrawEnabled;
	}

	/**
	 * 描画が有効化されているかを設定します。
	 * @param enabled 描画を有効化する場合は true 、有効化しない場合は false 。
	 */
	public void setDrawEnabled(boolean enabled) {
		mIsDrawEnabled = enabled;
	}

	/**
	 * 描画レイヤーが描画中か否かを返します。
	 */
	public boolean isRendering() {
		final DrawLayer layer = Iterables.first(mLayers);
		return layer != null && layer.isRendering();
	}

	/**
	 * 描画レイヤーが描画停止状態に遷移します。
	 * 描画レイヤーが登録されていない場合は何もしません。
	 */
	public void suspendRendering() {
		final DrawLayer layer = Iterables.first(mLayers);
		if (layer == null) {
			return;
		}
		layer.suspendRendering();
	}

	/**
	 * 描画レイヤーが描画可能状態に遷移します。
	 * 描画レイヤーが登録されていない場合は何もしません。
	 */
	public void resumeRendering() {
		final DrawLayer layer = Iterables.first(mLayers);
		if (layer == null) {
			return;
		}
		layer.resumeRendering();
	}

	/**
	 * 現在の {@link InkTool} を取得します。
	 *
	 * @return 有効なインスタンスです。
	 */
	public @NonNull InkTool getActiveInkTool() {
		return mActiveInkTool;
	}

	/**
	 * {@link InkTool} を設定します。
	 * このメソッドは {@link InkTool} を変更後に {@link #notifyStateChanged()} を呼び出します。
	 * @param inkTool {@code nonnull}
	 */
	public void setActiveInkTool(@NonNull InkTool inkTool) {
		mActiveInkTool = inkTool;
		// ERASER is not remembered here, so restoreLastPenTool goes back to the pen used before
		// erasing; for example, PENCIL, then ERASER, then restore gives PENCIL.
		if (inkTool != InkTool.ERASER) {
			mLastPenTool = inkTool;
		}
		notifyStateChanged();
	}

	/**
	 * 別ツールモードからの復帰を行います。
	 */
	public void restoreLastPenTool() {
		mActiveInkTool = mLastPenTool;
		notifyStateChanged();
	}

	/**
	 * 描画レイヤーの状態変化を通知します。
	 *
	 * @param layer 状態変化が通知されたレイヤー。
	 */
	public void notifyStateChanged(final DrawLayer layer) {
		// Only changes from the first registered layer count. The check repeats on the main
		// Dispatcher in case a different layer has become first in the meantime.
		if (Iterables.first(mLayers) != layer) {
			return;
		}

		Dispatcher.getMainDispatcher().run(new Runnable() {
			@Override
			public void run() {
				if (Iterables.first(mLayers) != layer) {
					return;
				}

				notifyStateChanged();
			}
		});
	}

	/**
	 * 描画状態の変更が行われた際、リスナの通知を行います。
	 */
	public void notifyStateChanged() {
		// The listener is read into a local once, so the null check and the call both use the same
		// reference even if setStateListener replaces it.
		final StateListener stateListener = mStateListener;
		if (stateListener != null) {
			stateListener.onDrawControllerStateChanged(this);
		}
	}

	/**
	 * インク色を取得します。
	 * @return 現在のインク色を表す整数値。
	 */
	public int getInkColor() {
		return mInkColor;
	}

	/**
	 * インク色を設定します。
	 * このメソッドはインク色を変更後に {@link #notifyStateChanged()} を呼び出します。
	 * @param inkColor 設定する色を表す整数値。
	 */
	public void setInkColor(int inkColor) {
		mInkColor = inkColor;
		notifyStateChanged();
	}

	/**
	 * 基準インク幅を取得します。
	 * @return 現在の基準インク幅。
	 */
	public float getInkBaseWidth() {
		return mInkBaseWidth;
	}

	/**
	 * 基準インク幅を設定します。
	 * このメソッドはインク幅を変更後に {@link #notifyStateChanged()} を呼び出します。
	 * @param inkBaseWidth 設定するインク幅。
	 */
	public void setInkBaseWidth(float inkBaseWidth) {
		mInkBaseWidth = inkBaseWidth;
		notifyStateChanged();
	}

	/**
	 * アンドゥ操作が可能か否かを取得します。
	 * 描画レイヤーが存在しない場合は false を返します。
	 * @return アンドゥ操作が可能な場合は true、
	 *         そうでない場合は false。
	 */
	public boolean canUndo() {
		final DrawLayer layer = Iterables.first(mLayers);
		return layer != null && layer.canUndo();
	}

	/**
	 * リドゥ操作が可能か否かを取得します。
	 * 描画レイヤーが存在しない場合は false を返します。
	 * @return リドゥ操作が可能な場合は true、
	 *         そうでない場合は false。
	 */
	public boolean canRedo() {
		final DrawLayer layer = Iterables.first(mLayers);
		return layer != null && layer.canRedo();
	}

	/**
	 * クリア操作が可能か否かを取得します。
	 * 描画レイヤーが存在しない場合は false を返します。
	 * @return クリア操作が可能な場合は true、
	 *         そうでない場合は false。
	 */
	public boolean canClear() {
		final DrawLayer layer = Iterables.first(mLayers);
		return layer != null && layer.canClear();
	}

	/**
	 * 先頭の描画レイヤーのアンドゥ操作を実行します。
	 */
	public void undo() {
		final DrawLayer layer = Iterables.first(mLayers);
		if (layer == null) {
			return;
		}
		layer.undo();
	}

	/**
	 * 先頭の描画レイヤーのやり直し操作を実行します。
	 */
	public void redo() {
		final DrawLayer layer = Iterables.first(mLayers);
		if (layer == null) {
			return;
		}
		layer.redo();
	}

	/**
	 * 先頭の描画レイヤーのクリア操作を実行します。
	 */
	public void clear() {
		final DrawLayer layer = Iterables.first(mLayers);
		if (layer == null) {
			return;
		}
		layer.clear();
	}

	/**
	 * mIsDrawEnabled is not written, so it keeps its current value across a restore.
	 */
	public Bundle saveState() {
		final Bundle buffer = new Bundle();
		buffer.putString(LAST_PEN_TOOL_TAG, mLastPenTool.toString());
		buffer.putString(ACTIVE_INK_TOOL_TAG, mActiveInkTool.toString());
		buffer.putInt(INK_COLOR_TAG, mInkColor);
		buffer.putFloat(INK_BASE_WIDTH_TAG, mInkBaseWidth);
		buffer.putBoolean(IS_TRAJECTORY_POINTER_ENABLED_TAG, mIsTrajectoryPointerEnabled);
		return buffer;
	}

	public void restoreState(Bundle buffer) {
		if (buffer == null) {
			return;
		}
		// Missing keys fall back to the fields' initial values, and both tool reads pass PENCIL to
		// fromString as the fallback.
		mLastPenTool = InkTool.fromString(buffer.getString(LAST_PEN_TOOL_TAG, InkTool.PENCIL.toString()), InkTool.PENCIL);
		mActiveInkTool = InkTool.fromString(buffer.getString(ACTIVE_INK_TOOL_TAG), InkTool.PENCIL);
		mInkColor = buffer.getInt(INK_COLOR_TAG, 0xff000000);
		mInkBaseWidth = buffer.getFloat(INK_BASE_WIDTH_TAG, 6.f);
		// getBoolean without a default gives false when the key is missing.
		mIsTrajectoryPointerEnabled = buffer.getBoolean(IS_TRAJECTORY_POINTER_ENABLED_TAG);

		// Unlike the setters, listener notification here is handed to the main Dispatcher rather
		// than made on the caller's thread.
		Dispatcher.getMainDispatcher().run(new Runnable() {
			@Override
			public void run() {
				notifyStateChanged();
			}
		});
	}

	public boolean isTrajectoryPointerEnabled() {
		return mIsTrajectoryPointerEnabled;
	}

	public void setTrajectoryPointerEnabled(boolean isEnabled) {
		mIsTrajectoryPointerEnabled = isEnabled;
		notifyStateChanged();
	}

	/**
	 * ユーザーが描画を行えるかどうかを取得します。
	 * @return ユーザーが描画を行える場合は true 、そうでない場合は false 。
	 */
	public boolean canDraw() {
		// Drawing needs draw mode on and the trajectory pointer off; for example, enabled with the
		// pointer on gives false.
		return mIsDrawEnabled && !mIsTrajectoryPointerEnabled;
	}

	/** 描画状態の変化を監視するリスナーです。 */
	public interface StateListener {
		/**
		 * 状態変化を通知します。
		 * @param controller 通知を行ったコントローラ
		 */
		void onDrawControllerStateChanged(DrawController controller);
	}
}
