/*
 * Walks forward from a given head node, following each node's next socket to its outlet until a
 * node has no socket. Group boundaries are crossed. remove does nothing.
 */
package tv.dratenix.series.iterators;

import java.util.Iterator;

import tv.dratenix.series.Node;
import tv.dratenix.series.Socket;

/**
 * 直列につながっているNodeを走査するイテレータです。
 */
public final class SeriesIterator <TNode extends Node<TNode>> implements Iterator<TNode> {

    private TNode mNext;

    public SeriesIterator(TNode head) {
        mNext = head;
    }

    @Override
    public boolean hasNext() {
        return mNext != null;
    }

    @Override
    public TNode next() {
        TNode node = mNext;
        Socket socket = node.getNext();
        // A missing socket is the only stop condition, so the walk runs to the end of the chain.
        if (socket != null) {
            mNext = (TNode) socket.getOutlet();
        } else {
            mNext = null;
        }
        return node;
    }

    @Override
    public void remove() {
    }
}
