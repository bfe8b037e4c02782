/*
 * Walks backward from a given node, following each node's previous plug to its source, and stops
 * after the first node whose plug is null or reports a different group. remove does nothing.
 */
package tv.dratenix.series.iterators;

import java.util.Iterator;

import tv.dratenix.series.Node;
import tv.dratenix.series.Plug;

public class ReverseGroupIterator <TNode extends Node<TNode>> implements Iterator<TNode> {

    private TNode mNext;

    public ReverseGroupIterator(TNode next) {
        mNext = next;
    }

    @Override
    public boolean hasNext() {
        return mNext != null;
    }

    @Override
    public TNode next() {
        // hasNext must be true here, because a null mNext makes getPrev fail.
        TNode node = mNext;
        Plug plug = node.getPrev();
        if (plug != null && !plug.asDifferentGroup()) {
            mNext = (TNode) plug.getSource();
        } else {
            mNext = null;
        }
        return node;
    }

    @Override
    public void remove() {
    }
}
