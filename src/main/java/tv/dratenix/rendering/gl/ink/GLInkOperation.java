/*
 * Holds one undoable operation: a group of ink objects and a flag saying whether they are shown or
 * hidden, flipped on each undo and redo. Objects join through attach, which stores a shared
 * reference, and close releases every held reference and empties the group. saveState reduces the
 * operation to its flag and object ids, and GLInkOperationHistory rebuilds the objects from those
 * ids and passes them to the two-argument constructor.
 */
package tv.dratenix.rendering.gl.ink;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

/**
 * 一回の操作の情報を保持し、アンドゥが呼ばれた際にも対応できるようにするクラス。
 */
public final class GLInkOperation implements Iterable<GLInkObject>, Closeable {
	/**
	 * GLInkOperationHistory treats the objects of an operation whose flag is false as deleted.
	 */
	private boolean mDisplay;
	private final Deque<GLInkObject> mObjects;

	public GLInkOperation(boolean display) {
		mDisplay = display;
		mObjects = new ArrayDeque<>();
	}

	public GLInkOperation(boolean display, Deque<GLInkObject> objects) {
		mDisplay = display;
		// Keeps the given deque itself, so the caller's later changes to it appear here.
		mObjects = objects;
	}

	public boolean isDisplay() {
		return mDisplay;
	}

	public void invert() {
		mDisplay = !mDisplay;
		// Ids are regenerated only on the change back to shown, so a redisplayed object no longer
		// carries the id recorded while it was hidden.
		if(mDisplay) {
			for (final GLInkObject object : mObjects) {
				object.reId();
			}
		}
	}

	@Override
	public Iterator<GLInkObject> iterator() {
		return mObjects.iterator();
	}

	public void attach(GLInkObject object) {
		// Stores a new share rather than the caller's object, so the caller can close its own
		// reference on its own; close below releases this one.
		mObjects.addLast(object.share());
	}

	@Override
	public void close() {
		for (final GLInkObject object : mObjects) {
			object.close();
		}
		mObjects.clear();
	}

	public SavedState saveState() {
		final ArrayList<String> ids = new ArrayList<>();
		for (final GLInkObject object : mObjects) {
			ids.add(object.getId());
		}
		return new SavedState(mDisplay, ids);
	}

	public static final class SavedState implements Parcelable {
		private final boolean mDisplay;
		private final ArrayList<String> mIds;

		public boolean isDisplay() {
			return mDisplay;
		}

		public ArrayList<String> getIds() {
			return mIds;
		}

		public SavedState(boolean display, ArrayList<String> ids) {
			mDisplay = display;
			mIds = ids;
		}

		protected SavedState(Parcel in) {
			// Reads must mirror writeToParcel: the flag as an int, then the id list.
			mDisplay = in.readInt() != 0;
			mIds = in.createStringArrayList();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mDisplay ? 1 : 0);
			dest.writeStringList(mIds);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
