/*
 * Walks backward from a given node, following each node's previous plug to its source until a node
 * has no plug. Group boundaries are crossed. remove does nothing.
 */
package tv.dratenix.series.iterators;

import java.util.Iterator;

import tv.dratenix.series.Node;
import tv.dratenix.series.Plug;

/**
 * 直列につながっているNodeを逆方向に走査するイテレータです。
 */
public final class ReverseSeriesIterator <TNode extends Node<TNode>> implements Iterator<TNode> {

    private TNode mNext;

    public ReverseSeriesIterator(TNode next) {
        mNext = next;
    }

    @Override
    public boolean hasNext() {
        return mNext != null;
    }

    @Override
    public TNode next() {
        TNode node = mNext;
        Plug plug = node.getPrev();
        // A missing plug is the only stop condition, so every node reachable backwards is
        // returned.
        if (plug != null) {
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
