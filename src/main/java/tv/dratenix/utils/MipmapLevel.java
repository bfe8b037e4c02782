/*
 * Target widths in ascending declaration order; each constant stores the width passed to its
 * constructor.
 */
package tv.dratenix.utils;

public enum MipmapLevel {
	LEVEL_100(100),
	LEVEL_200(200),
	LEVEL_400(400),
	LEVEL_640(640),
	LEVEL_800(800);

	private final int mWidth;

	MipmapLevel(final int desiredWidth) {
		mWidth = desiredWidth;
	}

	public int getWidth() {
		return mWidth;
	}
}
