package tv.dratenix.rendering.ink;

import java.io.Closeable;

/**
 * A publisher that can also be polled for a data set, notify a listener, and be closed.
 */
public interface InkObjectDataProvider extends InkObjectDataPublisher, Closeable {
	InkObjectDataSet popData();
	void setOnDataNotifiedListener(OnDataNotifiedListener listener);

	interface OnDataNotifiedListener {
		void onInkObjectDataProviderDataNotified();
	}
}
