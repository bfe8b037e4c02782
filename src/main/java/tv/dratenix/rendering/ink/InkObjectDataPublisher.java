package tv.dratenix.rendering.ink;

/**
 * Operations to add or remove ink objects, either one at a time or in batches.
 */
public interface InkObjectDataPublisher {
	boolean canPublish();
	void addObject(InkObjectData object);
	void addObjects(Iterable<InkObjectData> objects);
	void removeObject(String id);
	void removeObjects(Iterable<String> ids, boolean async);
}
