/*
 * Collects the TempFile instances made through create and releases them together, newest first.
 */
package tv.dratenix.utils;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;

public final class TempFiles implements Closeable{
	private final ArrayDeque<TempFile> mDeque = new ArrayDeque<>();

	public TempFiles(){
	}

	public TempFile create(File file){
		TempFile tempFile = new TempFile(file);
		mDeque.add(tempFile);
		return tempFile;
	}

	public void detachAll(){
		Iterator<TempFile> iter = mDeque.descendingIterator();
		while(iter.hasNext()){
			iter.next().detach();
		}
	}

	@Override
	public void close(){
		// Reverse creation order removes a file registered after its parent directory before that
		// directory. Entries stay in the deque, but each close detaches its TempFile, so calling
		// close again deletes nothing further.
		Iterator<TempFile> iter = mDeque.descendingIterator();
		while(iter.hasNext()){
			iter.next().close();
		}
	}
}
