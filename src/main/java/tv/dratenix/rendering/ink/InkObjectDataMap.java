/*
 * Stores ink object data by id while keeping insertion order. Adding an id that is already present
 * replaces the old entry and moves it to the end, and iteration follows this order.
 */
package tv.dratenix.rendering.ink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class InkObjectDataMap implements Iterable<InkObjectData> {
	private final List<InkObjectData> mOrder = new ArrayList<>();
	private final Map<String, InkObjectData> mMap = new HashMap<>();

	public int size() {
		return mOrder.size();
	}

	public void clear() {
		mOrder.clear();
		mMap.clear();
	}

	public void add(InkObjectData data) {
		InkObjectData prevData = mMap.get(data.getId());
		if (prevData != null) {
			// The old entry is removed from the list so that each id appears once in the order.
			// This removal is linear in size.
			mOrder.remove(prevData);
		}
		mMap.put(data.getId(), data);
		mOrder.add(data);
	}

	public InkObjectData remove(String id) {
		InkObjectData removed = mMap.remove(id);
		if (removed != null) {
			mOrder.remove(removed);
		}
		return removed;
	}

	public boolean contains(String id) {
		return mMap.containsKey(id);
	}

	public InkObjectData get(String id) {
		return mMap.get(id);
	}

	@Override
	public Iterator<InkObjectData> iterator() {
		return mOrder.iterator();
	}

	public boolean isFront(String id) {
		// Returns true when the id belongs to the oldest entry; returns false when the map is
		// empty.
		return mOrder.size() > 0 && id.equals(mOrder.get(0).getId());
	}
}
