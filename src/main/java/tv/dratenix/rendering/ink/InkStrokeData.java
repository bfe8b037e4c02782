/*
 * Immutable saved form of a stroke: id, tool, color, a single width and the packed point bytes
 * produced by InkStroke. It is read from and written to JSON, with the bytes Base64-encoded under
 * "$binary" inside a "data" object, and also to a Parcel. inflate and glInflate turn it back into
 * a drawable stroke. Eraser, pencil and highlighter use mWidth with 8-byte points; pen and brush
 * keep width inside 12-byte points and leave mWidth at 0.
 */
package tv.dratenix.rendering.ink;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import tv.dratenix.rendering.gl.ink.GLInkObject;
import tv.dratenix.rendering.gl.ink.GLInkStroke;
import tv.dratenix.utils.ColorStringConverter;
import tv.dratenix.utils.Json;

public final class InkStrokeData implements InkObjectData {

    private final String mId;
    private final InkTool mTool;
    private final @ColorInt int mColor;
    private final float mWidth;
    /**
     * Little-endian floats, two per point for constant-width tools and three for pen and brush.
     */
    private final byte[] mBytes;

    public InkStrokeData(String id, InkTool tool, @ColorInt int color, float width, byte[] bytes) {
        mId = id;
        mTool = tool;
        mColor = color;
        mWidth = width;
        mBytes = bytes;
    }

    /**
     * Variable-width layout: width is in the bytes, so this field is 0.
     */
    public InkStrokeData(String id, InkTool tool, @ColorInt int color, byte[] bytes) {
        this(id, tool, color, 0.f, bytes);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both sides must change
     * together. An unknown tool name reads back as null.
     */
    protected InkStrokeData(Parcel in) {
        mId = in.readString();
        mTool = InkTool.fromString(in.readString());
        mColor = in.readInt();
        mWidth = in.readFloat();
        mBytes = in.createByteArray();
    }

    /* package private */ static InkStrokeData readConstantWidthStroke(
            String id, InkTool tool, JsonObject data) {

        int color = 0; // ERASER

        // Eraser strokes are saved without a color, so only other tools require one. A missing
        // color drops the stroke as null.
        if (tool != InkTool.ERASER) {
            String colorStr = Json.getNamedString(data, "color");
            if (colorStr == null) {
                return null;
            }
            color = ColorStringConverter.colorFromString(colorStr);
        }

        // Width is 0 when the field is absent.
        float width = Json.getNamedFloat(data, "width", 0);
        String b64 = Json.getNamedString(data, "$binary");
        if (b64 == null) {
            return null;
        }
        // DEFAULT decoding also reads the NO_WRAP text the writers produce.
        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        if (bytes.length < 8) { // A point should be contained
            return null;
        }
        return new InkStrokeData(id, tool, color, width, bytes);
    }

    /* package private */ static InkStrokeData readVariableWidthStroke(
            String id, InkTool tool, JsonObject data) {
        // Pen and brush always need a color. The stroke is dropped if the color or the binary is
        // missing, or if the binary is shorter than one 12-byte point.
        String colorStr = Json.getNamedString(data, "color");
        if (colorStr == null) {
            return null;
        }
        int color = ColorStringConverter.colorFromString(colorStr);
        String b64 = Json.getNamedString(data, "$binary");
        if (b64 == null) {
            return null;
        }
        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        if (bytes.length < 12) { // A point should be contained
            return null;
        }
        return new InkStrokeData(id, tool, color, bytes);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public InkTool getTool() {
        return mTool;
    }

    public @ColorInt int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    private void writeConstantWidthStroke(JsonWriter writer) throws IOException {
        // Below one 8-byte point nothing is written, not even an empty object, so the output has
        // no entry for this stroke.
        if (mBytes.length < 8) {
            // Not enough bytes
            // Won't be saved
            return;
        }

        writer.beginObject();

        writer.name("id").value(mId);
        writer.name("type").value(mTool.toString());

        writer.name("data").beginObject();

        writer.name("width").value(mWidth);

        if (mTool != InkTool.ERASER) {
            String color = ColorStringConverter.colorToString(mColor);
            writer.name("color").value(color);
        } // For eraser, color property is redundant

        // NO_WRAP keeps the Base64 on one line, with no newlines inside the JSON string.
        String b64 = Base64.encodeToString(mBytes, Base64.NO_WRAP);

        writer.name("$binary").value(b64);

        writer.endObject();

        writer.endObject();
    }

    private void writeVariableWidthStroke(JsonWriter writer) throws IOException {
        if (mBytes.length < 12) {
            // Not enough bytes
            // Won't be saved
            return;
        }

        writer.beginObject();

        writer.name("id").value(mId);
        writer.name("type").value(mTool.toString());

        writer.name("data").beginObject();

        String color = ColorStringConverter.colorToString(mColor);
        writer.name("color").value(color);

        String b64 = Base64.encodeToString(mBytes, Base64.NO_WRAP);
        writer.name("$binary").value(b64);

        writer.endObject();

        writer.endObject();
    }

    @Override
    public void writeTo(JsonWriter writer) throws IOException {
        // Same tool grouping as InkStroke.pack: eraser, pencil and highlighter use the
        // constant-width layout; pen and brush use the variable one.
        switch (mTool) {
            case ERASER:
                writeConstantWidthStroke(writer);
                break;
            case PENCIL:
                writeConstantWidthStroke(writer);
                break;
            case HIGHLIGHTER:
                writeConstantWidthStroke(writer);
                break;
            case PEN:
                writeVariableWidthStroke(writer);
                break;
            case BRUSH:
                writeVariableWidthStroke(writer);
                break;
            default:
                break;
        }
    }

    @Override
    public InkObject inflate() {
        // Each tool must be decoded with the layout it was packed with. Reading 8-byte points as
        // triples would shift x, y and width.
        switch (mTool) {
            case ERASER:
                return InkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case PENCIL:
                return InkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case HIGHLIGHTER:
                return InkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case PEN:
                return InkStroke
                        .loadVariableWidthStroke(mId, mTool, mColor, mBytes);
            case BRUSH:
                return InkStroke
                        .loadVariableWidthStroke(mId, mTool, mColor, mBytes);
            default:
                return null;
        }
    }

    @Override
    public GLInkObject glInflate() {
        // Same dispatch as inflate, but builds the GL-side stroke from the same bytes.
        switch (mTool) {
            case ERASER:
                return GLInkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case PENCIL:
                return GLInkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case HIGHLIGHTER:
                return GLInkStroke
                        .loadConstantWidthStroke(mId, mTool, mColor, mWidth, mBytes);
            case PEN:
                return GLInkStroke
                        .loadVariableWidthStroke(mId, mTool, mColor, mBytes);
            case BRUSH:
                return GLInkStroke
                        .loadVariableWidthStroke(mId, mTool, mColor, mBytes);
            default:
                return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        // The tool travels as its lowercase name and is restored with InkTool.fromString.
        dest.writeString(mTool.toString());
        dest.writeInt(mColor);
        dest.writeFloat(mWidth);
        dest.writeByteArray(mBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<InkStrokeData> CREATOR =
            new Parcelable.Creator<InkStrokeData>() {
                @Override
                public InkStrokeData createFromParcel(Parcel in) {
                    return new InkStrokeData(in);
                }

                @Override
                public InkStrokeData[] newArray(int size) {
                    return new InkStrokeData[size];
                }
            };
}
