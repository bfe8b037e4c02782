/*
 * Pairs a mipmap level with the image held for it; both are set once and never changed.
 */
package tv.dratenix.utils;

public final class MipmapEntry {
	private final MipmapLevel mLevel;
	private final BitmapAndOrientation mImage;

	public MipmapEntry(final MipmapLevel level, final BitmapAndOrientation image) {
		mLevel = level;
		mImage = image;
	}

	public MipmapLevel getLevel() {
		return mLevel;
	}

	public BitmapAndOrientation getImage() {
		return mImage;
	}
}
