/*
 * Fronts a list of media players and treats the first registered one as the active player. Every
 * query and command goes to that player; with no players, queries return null, zero or false and
 * commands do nothing. Player callbacks are handed to the main dispatcher. There, stale events are
 * dropped by generation token, and events from any player other than the first are ignored. Only
 * then is the single controller-level listener of that kind called. Registering or unregistering a
 * player posts a player-changed notification while any player remains.
 */
package tv.dratenix.rendering.layers;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.media.OnCurrentPositionChangedListener;
import tv.dratenix.media.PlaybackRange;
import tv.dratenix.media.Player;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.support.Iterables;

public class PlayController {

		/**
		 * Copy-on-write, so the first entry can be read from other threads while players are added
		 * or removed; entry 0 is the active player.
		 */
		private final CopyOnWriteArrayList<Player> mPlayers = new CopyOnWriteArrayList<>();
		/**
		 * Each event kind has a single listener slot: setting a new listener replaces the old one,
		 * and null clears it.
		 */
		private final AtomicReference<OnPlayerChangedListener> mOnPlayerChangedListener = new AtomicReference<>();
		private final AtomicReference<OnPlaybackPositionChangedListener> mOnPlaybackPositionChangedListener = new AtomicReference<>();
		private final AtomicReference<OnPlaybackCompletedListener> mOnPlaybackCompletedListener = new AtomicReference<>();
		private final AtomicReference<OnPlayConfigChangedListener> mOnPlayConfigChangedListener = new AtomicReference<>();
		/**
		 * This flag is only stored and read here; nothing in this class uses it to limit seeking
		 * or playback.
		 */
		private final AtomicBoolean mDisallowOutOfRangePlayback = new AtomicBoolean();

		public interface OnPlayerChangedListener {
				void onPlayControllerPlayerChanged(PlayController sender);
		}

		public interface OnPlaybackPositionChangedListener {
				void onPlayControllerPlaybackPositionChanged(PlayController sender);
		}

		public interface OnPlaybackCompletedListener {
				void onPlayControllerPlaybackCompleted(PlayController sender);
		}

		public interface OnPlayConfigChangedListener {
				void onPlayConfigChanged(PlayController sender);
		}

		/**
		 * Calls the new listener at once, on the caller's thread, even when no player is
		 * registered, so it does not have to wait for a registration to learn the state.
		 */
		public void setOnPlayerChangedListener(OnPlayerChangedListener l) {
			mOnPlayerChangedListener.set(l);
			notifyPlayerChanged();
		}

		public void setOnPlaybackPositionChangedListener(OnPlaybackPositionChangedListener l) {
			mOnPlaybackPositionChangedListener.set(l);
		}

		public void setOnPlayConfigChangedListener(OnPlayConfigChangedListener l) {
			mOnPlayConfigChangedListener.set(l);
		}

		public void setOnPlaybackCompletedListener(OnPlaybackCompletedListener l) {
			mOnPlaybackCompletedListener.set(l);
		}

		/**
		 * The player is added at the end of the list, so it becomes active only if the list was
		 * empty. Its three callbacks are hooked here and unhooked in unregisterPlayer.
		 */
		public void registerPlayer(final Player player) {
			mPlayers.add(player);

			player.setOnCurrentPositionChangedListener(new OnCurrentPositionChangedListener() {
				@Override
				public void onCurrentPositionChanged(final Player sender, final int reqToken, boolean fromUser) {
					Dispatcher.getMainDispatcher().run(new Runnable() {
						@Override
						public void run() {
							// A token that no longer matches the player's current generation
							// belongs to an earlier request, so that event is dropped.
							if (sender.getGeneration() == reqToken) {
								notifyPlaybackPositionChanged(sender);
							}
						}
					});
				}
			});

			player.setOnPlaybackCompletedListener(new tv.dratenix.media.OnPlaybackCompletedListener() {
				@Override
				public void onPlaybackCompleted(final Player sender, final int reqToken) {
					Dispatcher.getMainDispatcher().run(new Runnable() {
						@Override
						public void run() {
							if (sender.getGeneration() == reqToken) {
								notifyPlaybackCompleted(sender);
							}
						}
					});
				}
			});

			// Config changes carry no token, so they are forwarded without a generation check.
			player.setOnPlayConfigChangedListener(new tv.dratenix.media.OnPlayConfigChangedListener() {
				@Override
				public void onPlayConfigChangedListener(final Player sender) {
					Dispatcher.getMainDispatcher().run(new Runnable() {
						@Override
						public void run() {
							notifyPlayConfigChanged(sender);
						}
					});
				}
			});

			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					// Checked again when the runnable runs, because players may have been
					// unregistered in between.
					if (mPlayers.size() > 0) {
						notifyPlayerChanged();
					}
				}
			});
		}

		public void unregisterPlayer(final Player player) {
			// Callbacks are cleared only for a player that was in the list, so unregistering an
			// unknown or already removed player does nothing.
			if (mPlayers.remove(player)) {
				player.setOnCurrentPositionChangedListener(null);
				player.setOnPlaybackCompletedListener(null);
				player.setOnPlayConfigChangedListener(null);

				// When the last player leaves, no player-changed notification is sent.
				if(mPlayers.size() > 0) {
					Dispatcher.getMainDispatcher().run(new Runnable() {
						@Override
						public void run() {
							if (mPlayers.size() > 0) {
								notifyPlayerChanged();
							}
						}
					});
				}
			}
		}

		/**
		 * Filters to the active player twice: once before posting, to skip needless work, and
		 * again inside the runnable, because the first entry can change before it runs.
		 */
		private void notifyPlaybackPositionChanged(final Player player) {
			if (Iterables.first(mPlayers) != player) {
				return;
			}

			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					if (Iterables.first(mPlayers) != player) {
						return;
					}

					notifyPlaybackPositionChanged();
				}
			});
		}

		private void notifyPlaybackCompleted(final Player player) {
			if (Iterables.first(mPlayers) != player) {
				return;
			}

			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					if (Iterables.first(mPlayers) != player) {
						return;
					}

					notifyPlaybackCompleted();
				}
			});
		}

		private void notifyPlayConfigChanged(final Player player) {
			if (Iterables.first(mPlayers) != player) {
				return;
			}

			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					if (Iterables.first(mPlayers) != player) {
						return;
					}

					notifyPlayConfigChanged();
				}
			});
		}

		/**
		 * The slot is read once into a local, so the null check and the call see the same listener
		 * even if another thread sets the slot in between.
		 */
		private void notifyPlayerChanged() {
			OnPlayerChangedListener l = mOnPlayerChangedListener.get();
			if (l != null) {
				l.onPlayControllerPlayerChanged(this);
			}
		}

		private void notifyPlaybackPositionChanged() {
			OnPlaybackPositionChangedListener l = mOnPlaybackPositionChangedListener.get();
			if (l != null) {
				l.onPlayControllerPlaybackPositionChanged(this);
			}
		}

		private void notifyPlaybackCompleted() {
			OnPlaybackCompletedListener l = mOnPlaybackCompletedListener.get();
			if (l != null) {
				l.onPlayControllerPlaybackCompleted(this);
			}
		}

		private void notifyPlayConfigChanged() {
			OnPlayConfigChangedListener l = mOnPlayConfigChangedListener.get();
			if (l != null) {
				l.onPlayConfigChanged(this);
			}
		}

		public boolean isAvailable() {
			return mPlayers.size() > 0;
		}

		public String getId() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return null;
				}
				return player.getId();
		}

		/**
		 * Yields 0 when no player is registered, as getCurrentUs does; isAvailable tells that case
		 * apart from a real zero.
		 */
		public long getDurationUs() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return 0;
				}
				return player.getDurationUs();
		}

		public long getCurrentUs() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return 0;
				}
				return player.getCurrentTimeUs();
		}

		public PlaybackRange getPlaybackRange() {
			Player player = Iterables.first(mPlayers);
			if (player == null) {
					return null;
			}

			return player.getPlaybackRange();
		}

		public boolean isSeeking() {
				Player player = Iterables.first(mPlayers);
				return player != null && player.isSeeking();
		}

		/**
		 * Each seeking call goes to whichever player is first at that moment. If the active player
		 * changes between beginSeeking and endSeeking, the two calls reach different players.
		 */
		public void beginSeeking(long us) {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.beginSeeking(us);
		}

		public void seekTo(long us) {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.seekTo(us);
		}

		public void endSeeking() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.endSeeking();
		}

		public boolean isPlaying() {
				Player player = Iterables.first(mPlayers);
				return player != null && player.isPlaying();
		}

		public boolean isCompleted() {
				Player player = Iterables.first(mPlayers);
				return player != null && player.isPlaybackCompleted();
		}

		public void play() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.play();
		}

		public void pause() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.pause();
		}

		public void togglePlay() {
				Player player = Iterables.first(mPlayers);
				if (player == null) {
						return;
				}

				player.togglePlay();
		}

		public boolean getDisallowOutOfRangePlayback() {
			return mDisallowOutOfRangePlayback.get();
		}

		public void setDisallowOutOfRangePlayback(boolean disallow) {
			mDisallowOutOfRangePlayback.set(disallow);
		}
}
