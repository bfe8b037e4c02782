/*
 * Undo and redo stacks of ink operations, newest at the head of each, plus the ids currently
 * deleted by removal operations. push records onto the done stack and empties the redo stack. undo
 * and redo move the head operation to the other stack after inverting it, so it then applies the
 * opposite effect. saveTo and restoreFrom write and read both stacks and the deleted set as JSON,
 * with each object stored once and operations referring to objects by id.
 */
package tv.dratenix.rendering.ink;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InkOperationHistory {
    private final Set<String> mDeleted;
    /**
     * Heads hold the most recent operations, since entries are added with addFirst and taken with
     * pop.
     */
    private final Deque<InkOperation> mDone, mRewind;

    public InkOperationHistory() {
        mDeleted = new HashSet<>();
        mDone = new ArrayDeque<>();
        mRewind = new ArrayDeque<>();
    }

    private void recordDeleted(InkOperation operation) {
        // Only removal operations add ids, and nothing here takes them out again; that happens
        // only through forgetDeleted. Example: stroke A is pushed and then undone, so the inverted
        // operation removes A and A's id is recorded.
        if (!operation.isDisplay())
            for (InkObject item : operation) mDeleted.add(item.getId());
    }

    public void forgetDeleted(String refId) { mDeleted.remove(refId); }

    public boolean isDeleted(String refId) { return mDeleted.contains(refId); }

    public void push(InkOperation operation) {
        recordDeleted(operation);
        mDone.addFirst(operation);
        // A new operation discards every redo entry.
        if (!mRewind.isEmpty()) mRewind.clear();
    }

    public boolean canUndo() { return !mDone.isEmpty(); }

    public boolean canRedo() { return !mRewind.isEmpty(); }

    public InkOperation undo() {
        // pop throws on an empty deque, so callers check canUndo first, as the manager does.
        InkOperation operation = mDone.pop();
        // Inverting before recording means undoing a stroke marks its ids deleted, while undoing a
        // clear records nothing.
        operation.invert();
        recordDeleted(operation);
        mRewind.addFirst(operation);
        return operation;
    }

    public InkOperation redo() {
        InkOperation operation = mRewind.pop();
        // Redo inverts again, restoring the operation's original effect.
        operation.invert();
        recordDeleted(operation);
        mDone.addFirst(operation);
        return operation;
    }

    public void saveTo(@NonNull JsonWriter writer) throws IOException {
        /*
        {
            "objects": [ <Object> ],
            "deleted": [ <String> ],
            "done": [
                {
                    "is_display": true,
                    "objects": [ <String> ]
                }
            ],
            "rewind": [
                {
                    "is_display": true,
                    "objects": [ <String> ]
                }
            ]
        }
        */
        Set<InkObject> objectSet = new HashSet<>();
        // Objects from both stacks go into a set, so an object shared by several operations is
        // written once. Iterating from each head writes the newest first, and restoreFrom appends
        // in read order, which rebuilds the same stacks.
        for (InkOperation op : mDone)
            for (InkObject obj : op) objectSet.add(obj);
        for (InkOperation op : mRewind)
            for (InkObject obj : op) objectSet.add(obj);

        writer.beginObject();

        writer.name("objects").beginArray();
        for (InkObject obj : objectSet) {
            InkObjectData objData = obj.pack();
            // Objects that pack to null are left out; their ids are still written in operations
            // and are dropped from them on restore because they resolve to nothing.
            if (objData != null) objData.writeTo(writer);
        }
        writer.endArray();

        writer.name("deleted").beginArray();
        for (String d : mDeleted) writer.value(d);
        writer.endArray();

        writer.name("done").beginArray();
        for (InkOperation op : mDone) {
            writer.beginObject();

            writer.name("is_display").value(op.isDisplay());

            writer.name("objects").beginArray();
            for (InkObject obj : op) writer.value(obj.getId());
            writer.endArray();

            writer.endObject();
        }
        writer.endArray();

        writer.name("rewind").beginArray();
        for (InkOperation op : mRewind) {
            writer.beginObject();

            writer.name("is_display").value(op.isDisplay());

            writer.name("objects").beginArray();
            for (InkObject obj : op) writer.value(obj.getId());
            writer.endArray();

            writer.endObject();
        }
        writer.endArray();

        writer.endObject();
    }

    public void restoreFrom(@NonNull JsonReader reader) throws IOException {
        // The old state is discarded even if reading later fails.
        mDeleted.clear();
        mDone.clear();
        mRewind.clear();

        // Operations are kept as id lists until the whole object is read, so "objects" may come
        // after "done" or "rewind" in the stream.
        Map<String, InkObject> objectMap = new ArrayMap<>();
        Deque<Pair<Boolean, Deque<String>>> done = new ArrayDeque<>(), rewind = new ArrayDeque<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();

            // Keys match ignoring case, and unknown keys are skipped.
            if (key.equalsIgnoreCase("objects")) {
                /*
                "objects": [ <Object> ],
                */
                reader.beginArray();
                while (reader.hasNext()) {
                    InkObjectData objData = InkObjectDataParser.parseFrom(reader);
                    // Entries the parser cannot read, or that inflate to null, are skipped; a
                    // repeated id keeps the last object read.
                    if (objData == null) continue;

                    InkObject obj = objData.inflate();
                    if (obj != null) objectMap.put(obj.getId(), obj);
                }
                reader.endArray();
            } else if (key.equalsIgnoreCase("deleted")) {
                /*
                "deleted": [ <String> ],
                */
                reader.beginArray();
                while (reader.hasNext()) {
                    String d = reader.nextString();
                    // Deleted ids are restored as read, without checking that any object has them.
                    mDeleted.add(d);
                }
                reader.endArray();
            } else if (key.equalsIgnoreCase("done")) {
                /*
                "done": [
                    {
                        "is_display": true,
                        "objects": [ <String> ]
                    }
                ],
                */
                reader.beginArray();
                while (reader.hasNext()) {
                    Deque<String> objectIds = new ArrayDeque<>();

                    reader.beginObject();

                    // An entry without is_display becomes a removal operation.
                    boolean isDisplay = false;
                    while (reader.hasNext()) {
                        String entryKey = reader.nextName();

                        if (entryKey.equalsIgnoreCase("is_display")) {
                            isDisplay = reader.nextBoolean();
                        } else if (entryKey.equalsIgnoreCase("objects")) {
                            reader.beginArray();
                            while (reader.hasNext()) objectIds.addLast(reader.nextString());
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();

                    done.addLast(new Pair<>(isDisplay, objectIds));
                }
                reader.endArray();
            } else if (key.equalsIgnoreCase("rewind")) {
                /*
                "rewind": [
                    {
                        "is_display": true,
                        "objects": [ <String> ]
                    }
                ]
                */
                reader.beginArray();
                while (reader.hasNext()) {
                    Deque<String> objectIds = new ArrayDeque<>();

                    reader.beginObject();

                    // As in done, a missing is_display means a removal.
                    boolean isDisplay = false;
                    while (reader.hasNext()) {
                        String entryKey = reader.nextName();

                        if (entryKey.equalsIgnoreCase("is_display")) {
                            isDisplay = reader.nextBoolean();
                        } else if (entryKey.equalsIgnoreCase("objects")) {
                            reader.beginArray();
                            while (reader.hasNext()) objectIds.addLast(reader.nextString());
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();

                    rewind.addLast(new Pair<>(isDisplay, objectIds));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        for (Pair<Boolean, Deque<String>> doneItem : done) {
            Deque<InkObject> objects = new ArrayDeque<>(doneItem.second.size());
            for (String objectId : doneItem.second) {
                InkObject obj = objectMap.get(objectId);
                // Ids with no restored object are dropped, so an operation may come back smaller
                // or empty.
                if (obj != null) objects.addLast(obj);
            }
            mDone.addLast(new InkOperation(doneItem.first, objects));
        }

        // Rewind entries are resolved the same way, after the done stack.
        for (Pair<Boolean, Deque<String>> rewindItem : rewind) {
            Deque<InkObject> objects = new ArrayDeque<>(rewindItem.second.size());
            for (String objectId : rewindItem.second) {
                InkObject obj = objectMap.get(objectId);
                if (obj != null) objects.addLast(obj);
            }
            mRewind.addLast(new InkOperation(rewindItem.first, objects));
        }
    }
}
