/*
 * Parses one JSON ink object from its id, type and data fields. The tool named by type picks a
 * constant-width or variable-width stroke reader for the data. Input with a missing or unknown
 * type yields null.
 */
package tv.dratenix.rendering.ink;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.util.UUID;

import tv.dratenix.utils.Json;

/**
 * Json ink parser
 */
public final class InkObjectDataParser {
	private InkObjectDataParser() {}

	/**
	 * Parse Json to ink object data
	 * @param reader Json reader
	 * @return
	 *  the parsed ink object data;
	 *  null if json is invalid
	 */
	public static InkObjectData parseFrom(@NonNull JsonReader reader) {
		JsonObject object = Json.parse(reader).getAsJsonObject();
		String id = Json.getNamedString(object, "id");
		if (id == null) {
			// A missing id gets a random UUID, so the object still has a key for maps and removal
			// by id.
			id = UUID.randomUUID().toString();
		}
		String toolString = Json.getNamedString(object, "type");
		if (toolString == null) {
			return null;
		}

		InkTool tool = InkTool.fromString(toolString);
		if (tool == null) {
			return null;
		}
		// Eraser, pencil and highlighter are read as constant-width strokes; pen and brush are
		// read as variable-width strokes.
		switch (tool) {
			case ERASER:
				return InkStrokeData.readConstantWidthStroke(id, tool, Json.getNamedJsonObject(object, "data"));
			case PENCIL:
				return InkStrokeData.readConstantWidthStroke(id, tool, Json.getNamedJsonObject(object, "data"));
			case HIGHLIGHTER:
				return InkStrokeData.readConstantWidthStroke(id, tool, Json.getNamedJsonObject(object, "data"));
			case PEN:
				return InkStrokeData.readVariableWidthStroke(id, tool, Json.getNamedJsonObject(object, "data"));
			case BRUSH:
				return InkStrokeData.readVariableWidthStroke(id, tool, Json.getNamedJsonObject(object, "data"));
		}
		// Any tool not listed above yields null, the same result as invalid input.
		return null;
	}
}
