/*
 * Holds mutable counts of indices and vertices as public fields.
 */
package tv.dratenix.rendering.utils;

public final class IndexedVertexCount {
	public int indices;
	public int vertices;

	public IndexedVertexCount() {
	}
}
