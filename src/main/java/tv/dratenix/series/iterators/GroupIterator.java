/*
 * Walks forward from a given head node, following each node's next socket to its outlet, and stops
 * after the first node whose socket is null or reports a different group. remove does nothing.
 */
package tv.dratenix.series.iterators;

import java.util.Iterator;

import tv.dratenix.series.Node;
import tv.dratenix.series.Socket;

public class GroupIterator <TNode extends Node<TNode>> implements Iterator<TNode> {

    private TNode mNext;

    public GroupIterator(TNode head) {
        mNext = head;
    }

    @Override
    public boolean hasNext() {
        return mNext != null;
    }

    @Override
    public TNode next() {
        // hasNext must be true here, because a null mNext makes getNext fail.
        TNode node = mNext;
        Socket socket = node.getNext();
        if (socket != null && !socket.asDifferentGroup()) {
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
