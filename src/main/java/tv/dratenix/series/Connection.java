/*
 * Immutable link between two nodes that serves as both ends at once: the source node holds it as
 * its next socket, the outlet node holds it as its previous plug, and a flag marks whether it
 * crosses a group boundary.
 */
package tv.dratenix.series;

import android.support.annotation.NonNull;

public final class Connection<TNode extends Node<TNode>> implements Socket<TNode>, Plug<TNode> {
    public Connection(@NonNull final TNode source, @NonNull final TNode outlet, final boolean asDifferentGroup) {
        mSource = source;
        mOutlet = outlet;
        mAsDifferentGroup = asDifferentGroup;
    }

    @NonNull
    @Override
    public TNode getSource() {
        return mSource;
    }

    @NonNull
    @Override
    public TNode getOutlet() {
        return mOutlet;
    }

    @Override
    public boolean asDifferentGroup() {
        return mAsDifferentGroup;
    }

    private final TNode mSource;
    private final TNode mOutlet;
    private final boolean mAsDifferentGroup;
}
