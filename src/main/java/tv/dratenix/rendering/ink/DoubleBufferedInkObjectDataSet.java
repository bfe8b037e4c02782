/*
 * Pairs two mutable data sets. Edits go to the back set, while width and height are read from the
 * front. flip swaps the two sets, returns the new front, and resets the new back to the front's
 * size and generation, so later edits continue from the published state.
 */
package tv.dratenix.rendering.ink;

import tv.dratenix.utils.DoubleBuffered;

public final class DoubleBufferedInkObjectDataSet {
	private final DoubleBuffered<MutableInkObjectDataSet> mDataSet = new DoubleBuffered<>();

	public DoubleBufferedInkObjectDataSet() {
		mDataSet.setFront(new MutableInkObjectDataSet());
		mDataSet.setBack(new MutableInkObjectDataSet());
	}

	public float getWidth() {
		return mDataSet.getFront().getWidth();
	}

	public float getHeight() {
		return mDataSet.getFront().getHeight();
	}

	public void clear() {
		// Clears both sets, unlike the edit methods, which touch only the back.
		mDataSet.getFront().clear();
		mDataSet.getBack().clear();
	}

	public void clear(InkObjectDataSet sourceDataSet) {
		// The front takes the source's size, and the back is emptied and then refilled from the
		// source.
		mDataSet.getFront().recycle(sourceDataSet.getWidth(), sourceDataSet.getHeight());
		mDataSet.getBack().clear();
		try {
			mDataSet.getBack().merge(sourceDataSet);
		} catch (UncontinuousDataException e) {
			// The checked exception is rethrown unchecked, so this method has no throws clause.
			throw new RuntimeException(e);
		}
	}

	public void recycle(float width, float height, long baseGeneration) {
		mDataSet.getBack().recycle(width, height, baseGeneration);
	}

	public void recycle(float width, float height) {
		// A base generation of -1 is passed when none is given.
		recycle(width, height, -1);
	}

	public void merge(InkObjectDataSet dataSet) throws UncontinuousDataException {
		mDataSet.getBack().merge(dataSet);
	}

	public void addObject(InkObjectData data) {
		mDataSet.getBack().addObject(data);
	}

	public void addObjects(Iterable<InkObjectData> datas) {
		mDataSet.getBack().addObjects(datas);
	}

	public void removeObject(String id) {
		mDataSet.getBack().removeObject(id);
	}

	public void removeObjects(Iterable<String> ids) {
		mDataSet.getBack().removeObjects(ids);
	}

	public void attachBase(float width, float height, Iterable<InkObjectData> base) {
		mDataSet.getBack().attachBase(width, height, base);
	}

	public void makeIgnoreBase() {
		mDataSet.getBack().makeIgnoreBase();
	}

	public InkObjectDataSet flip() {
		mDataSet.flip();
		InkObjectDataSet result = mDataSet.getFront();
		// Recycling with the front's generation keeps the next round of back edits in line with
		// the set just returned.
		mDataSet.getBack().recycle(result.getWidth(), result.getHeight(), result.getGeneration());
		return result;
	}

	public long getGeneration() {
		// The generation comes from the back set, while width and height come from the front.
		return mDataSet.getBack().getGeneration();
	}
}
