/*
 * Combines child layers into one layer whose additions and removals take effect only between
 * frames. addLayer and removeLayer update mLayers at once and queue a Command. handleCommand, run
 * from onReset and onNextFrame, replays that queue into mDrawLayers, resetting layers added during
 * frames and recycling removed ones. Every frame call is forwarded to each layer in mDrawLayers in
 * order, and onRecycle drains pending commands and recycles the known layers.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import tv.dratenix.utils.ScaleTranslation;

/**
 * コンテンツレイヤーを動的に追加・削除できるレイヤーです。
 * 追加・削除は次のフレームの処理時に反映されます。
 */
public final class DynamicLayerList<TRenderContext extends RenderContext>
        extends BaseLayer<TRenderContext> {
	private static enum Op {
		/** 項目を追加します。 */
		ADD,

		/** 項目を削除します。 */
		REMOVE,
	}

	/**
	 * Pairs an operation with its layer, so queued changes are applied in the order the calls were
	 * made.
	 */
	private static final class Command<TRenderContext extends RenderContext> {
		public final Op op;
		public final Layer<TRenderContext> layer;

		public Command(Op op, Layer<TRenderContext> layer) {
			this.op = op;
			this.layer = layer;
		}
	}

	/**
	 * Layers as callers requested them, updated immediately; used for saving and restoring state
	 * and for the final recycle.
	 */
	private final ArrayDeque<Layer<TRenderContext>> mLayers = new ArrayDeque<>();
	/**
	 * A concurrent queue, so callers can enqueue while the frame side polls.
	 */
	private final ConcurrentLinkedQueue<Command<TRenderContext>> mCommands;
	/**
	 * Layers that actually take part in frames; only handleCommand and onRecycle change it.
	 */
	private final ArrayDeque<Layer<TRenderContext>> mDrawLayers = new ArrayDeque<>();

	/**
	 * コンストラクタです。
	 */
	public DynamicLayerList() {
		mCommands = new ConcurrentLinkedQueue<>();
	}

	/**
	 * コンテンツレイヤーを追加します。コンテンツレイヤーは即座に追加されず、
	 * {@link #onNextFrame(long, RenderContext, boolean)} の呼び出し時に
	 * 描画一覧に追加されます。
	 * 実際に追加される順番は、{@link #addLayer(Layer)} を呼び出した順番です。
	 */
	public void addLayer(Layer<TRenderContext> layer) {
		// After recycling, the call returns without recording or queueing anything.
		if (this.isRecycled()) {
			return;
		}

		mLayers.add(layer);
		mCommands.add(new Command<>(Op.ADD, layer));
	}

	/**
	 * コンテンツレイヤーを削除します。コンテンツレイヤーは即座に削除されず、
	 * {@link #nextFrame(long, RenderContext, boolean)} の呼び出し時に
	 * 描画一覧から削除されます。
	 * 呼び出された順番は保持されます。
	 */
	public void removeLayer(Layer<TRenderContext> layer) {
		if (this.isRecycled()) {
			return;
		}

		mLayers.remove(layer);
		mCommands.add(new Command<>(Op.REMOVE, layer));
	}

	/**
	 * コンテンツレイヤー一覧に対して追加・削除処理を反映します。
	 * @param timestamp 追加処理で呼び出すresetのタイムスタンプです。
	 */
	private void handleCommand(long timestamp, TRenderContext context, boolean reset) {
		if (this.isRecycled()) {
			return;
		}

		while (true) {
			final Command<TRenderContext> command = mCommands.poll();
			if (command == null) {
				break;
			}

			if (command.op == Op.ADD) {
				if (mDrawLayers.contains(command.layer)) {
					break;
				}

				mDrawLayers.add(command.layer);
				// Within onReset this is false, because onReset resets every drawn layer right
				// afterwards and a new layer would otherwise be reset twice.
				if (reset) {
					command.layer.reset(timestamp, context);
				}
			} else if (command.op == Op.REMOVE) {
				// The layer is recycled only if it was in mDrawLayers; a REMOVE with no applied
				// ADD changes nothing here.
				if (mDrawLayers.remove(command.layer)) {
					command.layer.recycle();
				}
			}
		}
	}

	/**
	 * レイヤーのリサイクル対象が開放されました。
	 */
	@Override
	protected void onRecycle() {
		while (true) {
			final Command<TRenderContext> command = mCommands.poll();
			if (command == null) {
				break;
			}

			if (command.op == Op.ADD) {
				if (mDrawLayers.contains(command.layer)) {
					return;
				}

				command.layer.recycle();
			} else if (command.op == Op.REMOVE) {
				if (mDrawLayers.remove(command.layer)) {
					command.layer.recycle();
				}
			}
		}

		// Every layer still listed in mLayers is recycled too, including those whose ADD was
		// applied earlier.
		for (Layer<TRenderContext> layer : mLayers) {
			layer.recycle();
		}
	}

	@Override
	public boolean isReadied() {
		// True when every drawn layer is ready, and also when there are none.
		boolean isReadied = true;
		for (Layer<TRenderContext> layer : mDrawLayers) {
			if (!layer.isReadied()) {
				isReadied = false;
			}
		}
		return isReadied;
	}

	@Override
	protected void onInvalidate() {
		for (Layer<TRenderContext> layer : mDrawLayers) {
			layer.invalidate();
		}
	}

	@Override
	protected void onReset(long timestamp, TRenderContext context) {
		handleCommand(timestamp, context, false);
		for (Layer<TRenderContext> layer : mDrawLayers) {
			layer.reset(timestamp, context);
		}
	}

	@Override
	protected boolean onNextFrame(long timestamp, TRenderContext context, boolean isAbsolute) {
		// Pending changes are applied first, so a layer added since the last frame is reset and
		// then ticked in this same frame.
		handleCommand(timestamp, context, true);

		boolean ret = false;
		// Every layer is ticked even after one returns true; the result is true if any of them
		// did.
		for (Layer<TRenderContext> layer : mDrawLayers) {
			if (layer.nextFrame(timestamp, context, isAbsolute)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected boolean onPrepareFrame(long timestamp, TRenderContext context, ScaleTranslation scale) {
		boolean isReadied = true;
		for (Layer<TRenderContext> layer : mDrawLayers) {
			if (!layer.prepareFrame(timestamp, context, scale)) {
				isReadied = false;
			}
		}
		return isReadied;
	}

	@Override
	protected boolean onDrawFrame(long timestamp, TRenderContext context, ScaleTranslation scale) {
		boolean isReadied = true;
		for (Layer<TRenderContext> layer : mDrawLayers) {
			// Each child draws between a save and a restore, so a clip or transform it sets does
			// not carry over to the next child, even if drawFrame throws.
			final int state = context.saveState();
			try {
				if (!layer.drawFrame(timestamp, context, scale)) {
					isReadied = false;
				}
			} finally {
				context.restoreState(state);
			}
		}
		return isReadied;
	}

	@Override
	protected void onEndFrame() {
		// Every drawn child's endFrame runs; for BaseLayer children this releases the lock taken
		// in their nextFrame.
		for (Layer<TRenderContext> layer : mDrawLayers) {
			layer.endFrame();
		}
	}

	@Override
	public void saveStateTo(Bundle buffer) throws IOException {
		// Iterates mLayers rather than mDrawLayers, so layers added but not yet applied are saved
		// too, and all children write into the same Bundle.
		for (Layer<TRenderContext> layer : mLayers) {
			layer.saveStateTo(buffer);
		}
	}

	@Override
	public void restoreStateFrom(Bundle buffer) throws IOException {
		for (Layer<TRenderContext> layer : mLayers) {
			layer.restoreStateFrom(buffer);
		}
	}
}
