/*
 * Contract for a node in a doubly linked chain split into groups: each node holds a plug to its
 * predecessor, a socket to its successor and a folded flag, and can enumerate toward the chain's
 * or group's top and end.
 */
package tv.dratenix.series;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface Node<TNode extends Node<TNode>> {
    @NonNull Iterable<TNode> enumerateUntilTop();

    @NonNull Iterable<TNode> enumerateUntilTopOfGroup();

    @NonNull Iterable<TNode> enumerateUntilEndOfGroup();

    @NonNull Iterable<TNode> enumerateUntilEnd();

    void notifyGroupConnectionChanged();

    @Nullable Plug<TNode> getPrev();

    @Nullable Socket<TNode> getNext();

    void setPrev(@Nullable final Plug<TNode> plug);

    void setNext(@Nullable final Socket<TNode> plug);

    boolean isFolded();

    void setFolded(final boolean flag);
}
