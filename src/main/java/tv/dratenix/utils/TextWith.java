/*
 * Pairs a value with the text shown for it, produced on each getText call by a Stringer: one
 * supplied by the caller, one returning fixed text, or one using the value's toString.
 */
package tv.dratenix.utils;

public final class TextWith<TValue>{
	private final TValue mValue;
	private final Stringer<TValue> mStringer;

	public TextWith(final TValue value, Stringer<TValue> stringer){
		mValue = value;
		mStringer = stringer;
	}

	public TextWith(final TValue value, final String text){
		mValue = value;
		mStringer = new Stringer<TValue>(){
			@Override
			public String convertToString(TValue value){
				return text;
			}
		};
	}

	public TextWith(final TValue value){
		mValue = value;
		mStringer = new Stringer<TValue>(){
			@Override
			public String convertToString(TValue value){
				// Reads the captured field rather than the argument, which getText passes as the
				// same value; a null value gives an empty string.
				return mValue == null ? "" : mValue.toString();
			}
		};
	}

	public TValue getValue(){
		return mValue;
	}

	public String getText(){
		return mStringer.convertToString(mValue);
	}

	public interface Stringer<TValue>{
		String convertToString(TValue value);
	}
}
