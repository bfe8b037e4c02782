/*
 * Turns a Throwable into a message string, using an Android Context.
 */
package tv.dratenix.rendering.layers;

import android.content.Context;

/**
 * エラーメッセージを生成するインタフェースです。
 *
 */
public interface ErrorStringer {
	String getErrorMessage(Context context, Throwable error);
}
