package tv.dratenix.promise.kotlin;

public final class R {
	private R(){}
}
