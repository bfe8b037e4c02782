/*
 * Keeps two stacks of operations, done and rewound, plus the set of ids of objects hidden by an
 * operation. push puts a new operation on the done stack and closes and drops everything rewound;
 * undo and redo move the top operation between the stacks, inverting it and recording the ids it
 * now hides. saveState writes each distinct object once and every operation as its flag and id
 * list, and restoreState inflates the objects and rebuilds both stacks from those ids. close
 * releases every operation and clears the deleted ids.
 */
package tv.dratenix.rendering.gl.ink;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import tv.dratenix.rendering.ink.InkObjectData;
import tv.dratenix.utils.CloseableMap;

/**
 * 操作の履歴を保持し、アンドゥ・リドゥに対応できるようにするクラス。
 */
public final class GLInkOperationHistory implements Closeable {
	/**
	 * Entries leave this set only through forgetDeleted or close.
	 */
	private final Set<String> mDeleted = new HashSet<>();
	/**
	 * Both deques act as stacks with the most recent operation at the head, through addFirst and
	 * pop.
	 */
	private final Deque<GLInkOperation> mDone = new ArrayDeque<>();
	private final Deque<GLInkOperation> mRewind = new ArrayDeque<>();

	private void recordDeleted(GLInkOperation inkOperation) {
		// Only an operation that is currently not displayed marks its objects as deleted; a
		// displayed one adds nothing.
		if(!inkOperation.isDisplay()) {
			for (final GLInkObject object : inkOperation) {
				mDeleted.add(object.getId());
			}
		}
	}

	public void forgetDeleted(String id) {
		mDeleted.remove(id);
	}

	public boolean isDeleted(String id) {
		return mDeleted.contains(id);
	}

	public void push(GLInkOperation inkOperation) {
		recordDeleted(inkOperation);
		mDone.addFirst(inkOperation);
		// A new operation ends redo: each rewound operation is closed to release its object
		// references, then dropped.
		if (!mRewind.isEmpty()) {
			for (final GLInkOperation operation : mRewind) {
				operation.close();
			}
			mRewind.clear();
		}
	}

	public boolean canUndo() {
		return !mDone.isEmpty();
	}

	public boolean canRedo() {
		return !mRewind.isEmpty();
	}

	public GLInkOperation undo() {
		// ArrayDeque.pop throws on an empty deque, so callers check canUndo first.
		final GLInkOperation operation = mDone.pop();
		// Inverting before recordDeleted records what the operation hides after the undo; an
		// operation pushed as displayed becomes hidden here and its ids are added.
		operation.invert();
		recordDeleted(operation);
		mRewind.addFirst(operation);
		return operation;
	}

	public GLInkOperation redo() {
		// Throws when nothing is rewound; callers check canRedo first.
		final GLInkOperation operation = mRewind.pop();
		operation.invert();
		recordDeleted(operation);
		mDone.addFirst(operation);
		return operation;
	}

	@Override
	public void close() {
		for (final GLInkOperation operation : mRewind) {
			operation.close();
		}
		mRewind.clear();
		for (final GLInkOperation operation : mDone) {
			operation.close();
		}
		mDone.clear();
		mDeleted.clear();
	}

	public SavedState saveState() {
		final Set<String> idSet = new HashSet<>();
		final ArrayList<InkObjectData> dataList = new ArrayList<>();
		// Objects are deduplicated by id across both stacks; ids a, b in a done operation and b, c
		// in a rewound one give three packed entries.
		for (final GLInkOperation operation : mDone) {
			for (final GLInkObject object : operation) {
				if(idSet.add(object.getId())) {
					dataList.add(object.pack());
				}
			}
		}
		for (final GLInkOperation operation : mRewind) {
			for (final GLInkObject object : operation) {
				if(idSet.add(object.getId())) {
					dataList.add(object.pack());
				}
			}
		}

		final Parcelable[] objects = dataList.toArray(new Parcelable[dataList.size()]);
		final ArrayList<String> deleted = new ArrayList<>(mDeleted);

		final ArrayList<GLInkOperation.SavedState> doneStates = new ArrayList<>();
		// Iterating from the head saves the most recent operation first, and restoreState keeps
		// that order by appending with addLast.
		for (final GLInkOperation operation : mDone) {
			doneStates.add(operation.saveState());
		}
		final ArrayList<GLInkOperation.SavedState> rewindStates = new ArrayList<>();
		for (final GLInkOperation operation : mRewind) {
			rewindStates.add(operation.saveState());
		}
		return new SavedState(objects, deleted, doneStates, rewindStates);
	}

	public void restoreState(SavedState state) throws IOException {
		// The map is closed when the block exits, on success or failure, while each rebuilt
		// operation keeps its own share of the objects.
		try (final CloseableMap<String, GLInkObject> objectMap = new CloseableMap<>()) {
			for (final Parcelable object : state.mObjects) {
				final InkObjectData data = (InkObjectData)object;
				// A duplicate id keeps the first inflated object.
				if(!objectMap.containsKey(data.getId())) {
					objectMap.put(data.getId(), data.glInflate());
				}
			}
			// Adds to any ids already recorded rather than replacing them; restoring into a fresh
			// history gives exactly the saved set.
			mDeleted.addAll(state.mDeleted);
			for (final GLInkOperation.SavedState operationState : state.mDoneStates) {
				final Deque<GLInkObject> objects = new ArrayDeque<>(operationState.getIds().size());
				for (final String id : operationState.getIds()) {
					final GLInkObject object = objectMap.get(id);
					// Ids with no inflated object are skipped, so a restored operation can hold
					// fewer objects than it saved.
					if(object != null) {
						objects.addLast(object.share());
					}
				}
				// addLast rebuilds the saved head-first order, so the most recent operation is
				// again on top.
				mDone.addLast(new GLInkOperation(operationState.isDisplay(), objects));
			}
			for (final GLInkOperation.SavedState operationState : state.mRewindStates) {
				final Deque<GLInkObject> objects = new ArrayDeque<>(operationState.getIds().size());
				for (final String id : operationState.getIds()) {
					final GLInkObject object = objectMap.get(id);
					if(object != null) {
						objects.addLast(object.share());
					}
				}
				mRewind.addLast(new GLInkOperation(operationState.isDisplay(), objects));
			}
		}
	}

	public static final class SavedState implements Parcelable {
		private final Parcelable[] mObjects;
		private final ArrayList<String> mDeleted;
		private final ArrayList<GLInkOperation.SavedState> mDoneStates;
		private final ArrayList<GLInkOperation.SavedState> mRewindStates;

		public SavedState(
			Parcelable[] objects,
			ArrayList<String> deleted,
			ArrayList<GLInkOperation.SavedState> doneStates,
			ArrayList<GLInkOperation.SavedState> rewindStates)
		{
			mObjects = objects;
			mDeleted = deleted;
			mDoneStates = doneStates;
			mRewindStates = rewindStates;
		}

		protected SavedState(Parcel in) {
			// Fields are read in the order writeToParcel writes them; the InkObjectData class
			// loader lets the packed objects be recreated.
			mObjects = in.readParcelableArray(InkObjectData.class.getClassLoader());
			mDeleted = in.createStringArrayList();
			mDoneStates = in.createTypedArrayList(GLInkOperation.SavedState.CREATOR);
			mRewindStates = in.createTypedArrayList(GLInkOperation.SavedState.CREATOR);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelableArray(mObjects, 0);
			dest.writeStringList(mDeleted);
			dest.writeTypedList(mDoneStates);
			dest.writeTypedList(mRewindStates);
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
