package tv.dratenix.rendering.ink;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import tv.dratenix.support.Iterables;
import tv.dratenix.support.Predicate;

public final class ImmutableInkObjectDataSet implements InkObjectDataSet {
	private final Iterable<InkObjectData> mContents;
	private final Iterable<String> mGarbage;
	private final float mWidth, mHeight;
	private final boolean mIgnoreBase;
	private final long mGeneration, mBaseGeneration;

	/**
	 * Create an immutable ink object data set
	 * @param generation data generation
	 * @param width viewport width
	 * @param height viewport height
	 * @param contents foreground contents
	 * @param garbage foreground garbage
	 * @param ignoreBase whether or not to ignore base/ garbage
	 * @param baseGeneration background generation
	 */
	public ImmutableInkObjectDataSet(long generation, float width, float height, @Nullable Iterable<InkObjectData> contents, @Nullable Iterable<String> garbage, boolean ignoreBase, long baseGeneration) {
		mWidth = width;
		mHeight = height;
		// A null contents argument becomes an empty list so getContents keeps its non-null
		// contract; garbage stays nullable.
		mContents = contents == null ? new ArrayList<InkObjectData>() : contents;
		mGarbage = garbage;
		mIgnoreBase = ignoreBase;
		mGeneration = generation;
		mBaseGeneration = baseGeneration;
	}

	public ImmutableInkObjectDataSet(long generation, float width, float height, @Nullable Iterable<InkObjectData> contents) {
		// No garbage, base not ignored, and -1 as the unknown base generation.
		this(generation, width, height, contents, null, false, -1);
	}

	@Override
	public long getGeneration() {
		return mGeneration;
	}

	@Override
	public long getBaseGeneration() {
		return mBaseGeneration;
	}

	@Override
	public float getWidth() {
		return mWidth;
	}

	@Override
	public float getHeight() {
		return mHeight;
	}

	/**
	 * @return foreground contents
	 */
	@NonNull
	@Override
	public Iterable<InkObjectData> getContents() {
		return mContents;
	}

	/**
	 * @return foreground garbage
	 */
	@Nullable
	@Override
	public Iterable<String> tryGetGarbage() {
		return mGarbage;
	}

	/**
	 * @return whether to entirely ignore background contents and garbage
	 */
	@Override
	public boolean isIgnoreBase() {
		return mIgnoreBase;
	}

	@Override
	@Nullable
	public Iterable<InkObjectData> tryGetBase() {
		// This set never carries a background.
		return null;
	}

	@Override
	public boolean isDirty() {
		// The contents never change after construction, so the set is never dirty.
		return false;
	}

	@Override
	public Iterable<InkObjectData> trimContents() {
		// Ids are gathered into a set so each content lookup costs constant time.
		HashSet<String> garbageSet = new HashSet<>();
		Iterable<String> garbage = mGarbage;
		if (garbage != null) {
			for (String garbageId : garbage) {
				garbageSet.add(garbageId);
			}
		}

		// Returns a new list in the original order, leaving this set's contents untouched.
		ArrayList<InkObjectData> result = new ArrayList<>();
		Iterable<InkObjectData> contents = mContents;
		if (contents != null) {
			for (InkObjectData object : contents) {
				if (!garbageSet.contains(object.getId())) {
					result.add(object);
				}
			}
		}
		return result;
	}

	/**
	 * @return whether no contents remain once the garbage is removed
	 */
	@Override
	public boolean isEmpty() {
		Iterable<InkObjectData> contents = mContents;
		if (contents == null || !Iterables.any(contents)) {
			return true;
		}

		Iterable<String> garbage = mGarbage;
		// With no garbage, any content at all means the set is not empty.
		if (garbage == null || !Iterables.any(garbage)) {
			return false;
		}

		final HashSet<String> garbageSet = new HashSet<>();
		for (String garbageId : mGarbage) {
			garbageSet.add(garbageId);
		}
		// Empty only when every content id is listed as garbage.
		return !Iterables.any(mContents, new Predicate<InkObjectData>() {
			@Override
			public boolean apply(InkObjectData item) {
				return !garbageSet.contains(item.getId());
			}
		});
	}
}
