/*
 * Describes one step of loading a mipmap: the level, its bitmap with EXIF orientation, and whether
 * it is a placeholder. Cancel token and tag queries go to the cancel state passed in. Every
 * progress built from one state therefore shares its cancellation and tag.
 */
package tv.dratenix.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.dratenix.promise.CancelToken;
import tv.dratenix.promise.TaggedCancelState;

public final class MipmapProgress implements TaggedCancelState {
	@NonNull
	private final MipmapLevel mLevel;
	@NonNull
	private BitmapAndOrientation mBitmapAndOrientation;
	private final boolean mIsPlaceholder;
	@NonNull
	private final TaggedCancelState mCancelState;

	public MipmapProgress(@NonNull final MipmapLevel level, @NonNull final BitmapAndOrientation bitmapAndOrientation, final boolean placeholder, @NonNull final TaggedCancelState cancelState) {
		mLevel = level;
		mBitmapAndOrientation = bitmapAndOrientation;
		mIsPlaceholder = placeholder;
		mCancelState = cancelState;
	}

	@NonNull
	public MipmapLevel getLevel() {
		return mLevel;
	}

	@NonNull
	public BitmapAndOrientation getBitmapAndOrientation() {
		return mBitmapAndOrientation;
	}

	@NonNull
	public Bitmap getBitmap() {
		// Bitmap and orientation are read from the same held pair, so the two always belong
		// together.
		return mBitmapAndOrientation.getBitmap();
	}

	public int getExifOrientation() {
		return mBitmapAndOrientation.getExifOrientation();
	}

	@NonNull
	@Override
	public CancelToken getCancelToken() {
		return mCancelState.getCancelToken();
	}

	@Override
	@Nullable
	public Object getTag() {
		return mCancelState.getTag();
	}

	public boolean isPlaceholder() {
		return mIsPlaceholder;
	}
}
