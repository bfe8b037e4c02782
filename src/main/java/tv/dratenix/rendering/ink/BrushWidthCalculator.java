/*
 * Turns pointer velocity into a brush stroke width that is smoothed over successive calls, so
 * faster strokes come out thinner.
 */
package tv.dratenix.rendering.ink;

public final class BrushWidthCalculator implements StrokeWidthCalculator {
	private final float mBaseWidth, mWidthScale;
	private float mLastCoeff;

	public BrushWidthCalculator(float baseWidth, float widthScale) {
		mBaseWidth = baseWidth;
		mWidthScale = widthScale;
		// Seeds the running coefficient as if the last velocity was 75: 75 * 0.003 = 0.225, which
		// gives about 0.67.
		mLastCoeff = coeffFromVelocity(75f);
	}

	// f(x) = 0.7 cos(PI x) + 1.0 [0 <= x <= 1]
	private static float widthFromCoeff(float coeff, float baseWidth) {
		// A coefficient of 0 gives 0.5 + 1.7 * base, and 1 gives 0.5 + 0.3 * base, capped at 50.
		return (float)Math.min(50.0, 0.5 + baseWidth * ((0.5 * Math.cos(Math.PI * coeff) + 0.5) * 1.4 + 0.3));
	}

	// 2x^3 - 5x^2 + 4x, clamped to [0, 1]
	private static float coeffFromVelocity(float x) {
		x *= 0.003F;
		return Math.max(0, Math.min(1, 2*x*x*x - 5*x*x + 4*x));
	}

	@Override
	public float widthFromVelocity(float v) {
		float cff = coeffFromVelocity(v);
		// Moving average: each new sample weighs 1/7, so width changes gradually.
		mLastCoeff = (mLastCoeff * 6 + cff) / 7;
		return widthFromCoeff(mLastCoeff, mBaseWidth) * mWidthScale;
	}

	@Override
	public float defaultWidth() {
		return mBaseWidth * mWidthScale;
	}
}
