/*
 * Holds an immutable axis-aligned 2D transform, x' = x * scaleX + translateX and likewise for y,
 * and applies it to points and rectangles. Instances come from the constructors, from a JSON
 * object with scale_x, scale_y, translate_x and translate_y keys, or from a Parcel. multiply,
 * invert and scaleOnly each return a new object. The instance transformRect and getCenterAndScale
 * overloads pass their own fields to the static overloads, which take the four factors directly.
 * getCenterAndScale and fromCenterAndScale convert between this form and a relative center within
 * a rectangle plus a scale.
 */
package tv.dratenix.utils;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

public final class ScaleTranslation implements Parcelable{

	/**
	 * The 1, 1, 0, 0 transform maps every point to itself; it can be shared because instances are
	 * immutable.
	 */
	public static final ScaleTranslation IDENTITY = new ScaleTranslation(1, 1, 0, 0);

	/**
	 * Parses one JSON value, and anything that is not an object yields null. Missing keys fall
	 * back to the defaults passed here, 1 for the scales and 0 for the translations, so an empty
	 * object gives a transform equal to IDENTITY.
	 */
	public static ScaleTranslation readFrom(@NonNull JsonReader r) throws IOException{
		JsonObject j = Json.safeGetAsJsonObject(Json.parse(r));
		if(j == null){
			return null;
		}
		float scaleX = Json.getNamedFloat(j, "scale_x", 1);
		float scaleY = Json.getNamedFloat(j, "scale_y", 1);
		float translateX = Json.getNamedFloat(j, "translate_x", 0);
		float translateY = Json.getNamedFloat(j, "translate_y", 0);
		return new ScaleTranslation(scaleX, scaleY, translateX, translateY);
	}

	/**
	 * Null or empty text returns null without parsing; try-with-resources closes both readers even
	 * when parsing throws.
	 */
	public static ScaleTranslation readFrom(@Nullable String json) throws IOException{
		if(json == null || json.length() <= 0){
			return null;
		}
		try(StringReader sr = new StringReader(json);
			JsonReader r = new JsonReader(sr)){
			return readFrom(r);
		}
	}

	public final float scaleX;
	public final float scaleY;
	public final float translateX;
	public final float translateY;

	public ScaleTranslation(float scaleX, float scaleY, float translateX, float translateY){
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}

	/**
	 * Applies f first, then scales by sx/sy and shifts by dx/dy, so f's translation gets scaled as
	 * well. Example: f with scaleX 2 and translateX 3, then sx 10 and dx 1, gives scaleX 20 and
	 * translateX 31, so x=1 maps to 5 and then to 51.
	 */
	public ScaleTranslation(@NonNull ScaleTranslation f, float sx, float sy, float dx, float dy){
		scaleX = f.scaleX * sx;
		scaleY = f.scaleY * sy;
		translateX = f.translateX * sx + dx;
		translateY = f.translateY * sy + dy;
	}

	/**
	 * Composes the first transform followed by the second: (x*sx1 + dx1)*sx2 + dx2 expands to the
	 * scale and translation computed here.
	 */
	public ScaleTranslation(float sx1, float sy1, float dx1, float dy1, float sx2, float sy2, float dx2, float dy2){
		scaleX = sx1 * sx2;
		scaleY = sy1 * sy2;
		translateX = dx1 * sx2 + dx2;
		translateY = dy1 * sy2 + dy2;
	}

	/**
	 * Reads the four floats in the order writeToParcel writes them; changing one order without the
	 * other mixes up the fields.
	 */
	protected ScaleTranslation(Parcel in){
		scaleX = in.readFloat();
		scaleY = in.readFloat();
		translateX = in.readFloat();
		translateY = in.readFloat();
	}

	/**
	 * Solves x' = x*s + t for x, giving scale 1/s and translation -t/s; scale 2 with translate 4
	 * inverts to 0.5 and -2. A zero scale gives infinite or NaN floats rather than an exception.
	 */
	public final ScaleTranslation invert(){
		return new ScaleTranslation(1 / scaleX, 1 / scaleY, -translateX / scaleX, -translateY / scaleY);
	}

	public final ScaleTranslation scaleOnly(){
		return new ScaleTranslation(scaleX, scaleY, 0, 0);
	}

	/**
	 * this is applied first and f second, so a.multiply(b) generally differs from b.multiply(a)
	 * once translations are nonzero.
	 */
	public final ScaleTranslation multiply(@NonNull ScaleTranslation f){
		return new ScaleTranslation(scaleX, scaleY, translateX, translateY, f.scaleX, f.scaleY, f.translateX, f.translateY);
	}

	public final float transformX(float x){
		return x * scaleX + translateX;
	}

	public final float transformY(float y){
		return y * scaleY + translateY;
	}

	public final PointF transformPoint(float x, float y){
		return new PointF(transformX(x), transformY(y));
	}

	public final PointF transformPoint(@NonNull PointF p){
		return transformPoint(p.x, p.y);
	}

	public final RectF transformRect(float left, float top, float right, float bottom){
		return transformRect(left, top, right, bottom, scaleX, scaleY, translateX, translateY);
	}

	public RectF transformRect(@NonNull RectF r){
		return transformRect(r, scaleX, scaleY, translateX, translateY);
	}

	public RectF transformRect(@NonNull Rect r){
		return transformRect(r.left, r.top, r.right, r.bottom, scaleX, scaleY, translateX, translateY);
	}

	/**
	 * The overloads taking out write into a caller-supplied RectF instead of allocating a new one.
	 */
	public void transformRect(float left, float top, float right, float bottom, @NonNull RectF out){
		transformRect(left, top, right, bottom, scaleX, scaleY, translateX, translateY, out);
	}

	public void transformRect(@NonNull RectF r, @NonNull RectF out){
		transformRect(r, scaleX, scaleY, translateX, translateY, out);
	}

	public CenterAndScale getCenterAndScale(float left, float top, float right, float bottom){
		return getCenterAndScale(left, top, right, bottom, scaleX, scaleY, translateX, translateY);
	}

	public CenterAndScale getCenterAndScale(@NonNull RectF r){
		return getCenterAndScale(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Each edge is mapped on its own and the result is not sorted, so with a negative scale left
	 * can end up greater than right.
	 */
	public static RectF transformRect(float left, float top, float right, float bottom, float sx, float sy, float tx, float ty){
		return new RectF(left * sx + tx, top * sy + ty, right * sx + tx, bottom * sy + ty);
	}

	public static RectF transformRect(@NonNull RectF r, float sx, float sy, float tx, float ty){
		return transformRect(r.left, r.top, r.right, r.bottom, sx, sy, tx, ty);
	}

	public static void transformRect(float left, float top, float right, float bottom, float sx, float sy, float tx, float ty, @NonNull RectF out){
		out.set(left * sx + tx, top * sy + ty, right * sx + tx, bottom * sy + ty);
	}

	public static void transformRect(@NonNull RectF r, float sx, float sy, float tx, float ty, @NonNull RectF out){
		transformRect(r.left, r.top, r.right, r.bottom, sx, sy, tx, ty, out);
	}

	/**
	 * Maps the rectangle's center back through the inverse transform and gives where it lands as a
	 * fraction of the width and height, measured from left and top. Example: for rect 0..100 with
	 * sx 2 and tx -50, the center 50 maps back to 50, giving centerX 0.5. A zero width or height
	 * divides by zero.
	 */
	public static CenterAndScale getCenterAndScale(float left, float top, float right, float bottom, float sx, float sy, float tx, float ty){
		return new CenterAndScale((((left + right) * 0.5f) * (1 / sx) + (-tx / sx) - left) / (right - left), (((top + bottom) * 0.5f) * (1 / sy) + (-ty / sy) - top) / (bottom - top), sx, sy);
	}

	public static CenterAndScale getCenterAndScale(@NonNull RectF r, float sx, float sy, float tx, float ty){
		return getCenterAndScale(r.left, r.top, r.right, r.bottom, sx, sy, tx, ty);
	}

	/**
	 * Inverse of getCenterAndScale: chooses the translation that moves the point at fraction cx,
	 * cy of the rectangle onto the rectangle's center at the given scale. For rect 0..100 with cx
	 * 0.5 and sx 2, translateX is -(50)*2 + 50 = -50, matching the example above.
	 */
	public static ScaleTranslation fromCenterAndScale(float left, float top, float right, float bottom, float cx, float cy, float sx, float sy){
		return new ScaleTranslation(sx, sy, -(cx * (right - left) + left) * sx + (left + right) * 0.5f, -(cy * (bottom - top) + top) * sy + (top + bottom) * 0.5f);
	}

	public static ScaleTranslation fromCenterAndScale(float left, float top, float right, float bottom, @NonNull CenterAndScale s){
		return fromCenterAndScale(left, top, right, bottom, s.centerX, s.centerY, s.scaleX, s.scaleY);
	}

	public static ScaleTranslation fromCenterAndScale(@NonNull RectF r, @NonNull CenterAndScale s){
		return fromCenterAndScale(r.left, r.top, r.right, r.bottom, s.centerX, s.centerY, s.scaleX, s.scaleY);
	}

	@Override
	public boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o == null || getClass() != o.getClass()){
			return false;
		}

		ScaleTranslation that = (ScaleTranslation) o;

		// Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike ==.
		if(Float.compare(that.scaleX, scaleX) != 0){
			return false;
		}
		if(Float.compare(that.scaleY, scaleY) != 0){
			return false;
		}
		if(Float.compare(that.translateX, translateX) != 0){
			return false;
		}
		return Float.compare(that.translateY, translateY) == 0;

	}

	@Override
	public int hashCode(){
		// Both signs of zero hash to 0 here, so two objects that equals tells apart can share a
		// hash, which the hashCode contract allows.
		int result = (scaleX != 0.0f ? Float.floatToIntBits(scaleX) : 0);
		result = 31 * result + (scaleY != 0.0f ? Float.floatToIntBits(scaleY) : 0);
		result = 31 * result + (translateX != 0.0f ? Float.floatToIntBits(translateX) : 0);
		result = 31 * result + (translateY != 0.0f ? Float.floatToIntBits(translateY) : 0);
		return result;
	}

	@Override
	public String toString(){
		return "ScaleTranslation{" +
				"scaleX=" + scaleX +
				", scaleY=" + scaleY +
				", translateX=" + translateX +
				", translateY=" + translateY +
				'}';
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// This write order must match the reads in the Parcel constructor.
		dest.writeFloat(scaleX);
		dest.writeFloat(scaleY);
		dest.writeFloat(translateX);
		dest.writeFloat(translateY);
	}

	public static final Creator<ScaleTranslation> CREATOR = new Creator<ScaleTranslation>(){
		@Override
		public ScaleTranslation createFromParcel(Parcel in){
			return new ScaleTranslation(in);
		}

		@Override
		public ScaleTranslation[] newArray(int size){
			return new ScaleTranslation[size];
		}
	};
}
