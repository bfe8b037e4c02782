package tv.dratenix.rendering.ink;

import android.os.Parcelable;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import tv.dratenix.rendering.gl.ink.GLInkObject;

/**
 * Defining json ink object format.
 */

public interface InkObjectData extends Parcelable {
	/**
	 * Write the ink object data into a GSON json writer.
	 */
	void writeTo(JsonWriter writer) throws IOException;

	/**
	 * @return inflated ink object.
	 */
	InkObject inflate();

	/**
	 * @see InkObject#getId
	 */
	String getId();
	/**
	 * @see InkObject#getTool
	 */
	InkTool getTool();

	/**
	 * Inflates into the OpenGL-backed object rather than the Canvas one.
	 */
	GLInkObject glInflate();
}
