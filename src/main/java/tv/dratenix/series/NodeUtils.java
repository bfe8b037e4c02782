/*
 * Static operations over a chain of nodes where each link either joins two nodes inside one group
 * or crosses a group boundary, and every node carries a folded flag. Queries derive group tops and
 * ends, visible neighbours and display hints from the links alone, treating a folded group as
 * shown only by its top node. Removal and insertion are built from disconnect and connect, which
 * unfold any node left alone in its group and give nodes joined into a same-group run the fold
 * state of the node before them.
 */
package tv.dratenix.series;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.dratenix.support.Iterables;
import tv.dratenix.support.LoiLog;

public final class NodeUtils {
    private NodeUtils() {
    }

    /**
     * How connect classifies the new link; SAME_GROUP_IF_POSSIBLE becomes a boundary only when the
     * target node heads a folded group.
     */
    public enum As {
        SAME_GROUP_IF_POSSIBLE,
        SAME_GROUP,
        DIFFERENT_GROUP,
    }

    @Nullable
    public static <TNode extends Node<TNode>> TNode getNextOutlet(@NonNull final TNode node) {
        final Socket<TNode> connection = node.getNext();
        if (connection == null) {
            return null;
        }

        return connection.getOutlet();
    }

    /**
     * A folded node stands for its whole group, so its visible successor is the node after the
     * group's end.
     */
    @Nullable
    public static <TNode extends Node<TNode>> TNode getVisibleNextOutlet(@NonNull final TNode node) {
        if (node.isFolded()) {
            return getNextOutlet(getEndOfGroup(node));
        } else {
            return getNextOutlet(node);
        }
    }

    @Nullable
    public static <TNode extends Node<TNode>> TNode getPrevSource(@NonNull final TNode node) {
        final Plug<TNode> connection = node.getPrev();
        if (connection == null) {
            return null;
        }

        return connection.getSource();
    }

    /**
     * Mirrors getVisibleNextOutlet backwards: a folded node looks before the top of its group, and
     * a predecessor in a folded group across a boundary is reported as that group's top, the only
     * node that group shows.
     */
    @Nullable
    public static <TNode extends Node<TNode>> TNode getVisiblePrevSource(@NonNull final TNode node) {
        final Plug<TNode> connection;
        if (node.isFolded()) {
            connection = getTopOfGroup(node).getPrev();
        } else {
            connection = node.getPrev();
        }

        if (connection == null) {
            return null;
        }

        if (connection.asDifferentGroup() && connection.getSource().isFolded()) {
            return getTopOfGroup(connection.getSource());
        }

        return connection.getSource();
    }

    /**
     * True when node is aim or lies downstream of it, found by following next links from aim until
     * the chain ends; connect uses this to refuse a link that would close a loop.
     */
    public static <TNode extends Node<TNode>> boolean isBelongConnection(@NonNull final TNode node,
                                                                         @NonNull TNode aim) {
        while (aim != null) {
            if (aim == node) {
                return true;
            }

            aim = getNextOutlet(aim);
        }

        return false;
    }

    /**
     * A node with no same-group link on either side forms a group of one.
     */
    public static <TNode extends Node<TNode>> boolean isIndependent(@NonNull final TNode node) {
        return isTopOfGroup(node) && isEndOfGroup(node);
    }

    /**
     * A missing link or a boundary link on the previous side starts a group; isEndOfGroup applies
     * the same rule to the next side.
     */
    public static <TNode extends Node<TNode>> boolean isTopOfGroup(@NonNull final TNode node) {
        final Plug<TNode> connection = node.getPrev();
        return connection == null || connection.asDifferentGroup();
    }

    public static <TNode extends Node<TNode>> boolean isEndOfGroup(@NonNull final TNode node) {
        final Socket<TNode> connection = node.getNext();
        return connection == null || connection.asDifferentGroup();
    }

    public static <TNode extends Node<TNode>> boolean isTop(@NonNull final TNode node) {
        return node.getPrev() == null;
    }

    public static <TNode extends Node<TNode>> boolean isEnd(@NonNull final TNode node) {
        return node.getNext() == null;
    }

    /**
     * Returns node without enumerating when it already heads its group, otherwise the last node
     * enumerated toward the group top; the three lookups below follow the same pattern.
     */
    @NonNull
    public static <TNode extends Node<TNode>> TNode getTopOfGroup(@NonNull final TNode node) {
        return isTopOfGroup(node) ? node
                : Iterables.last(node.enumerateUntilTopOfGroup());
    }

    @NonNull
    public static <TNode extends Node<TNode>> TNode getEndOfGroup(@NonNull final TNode node) {
        return isEndOfGroup(node) ? node
                : Iterables.last(node.enumerateUntilEndOfGroup());
    }

    @NonNull
    public static <TNode extends Node<TNode>> TNode getTop(@NonNull final TNode node) {
        return isTop(node) ? node
                : Iterables.last(node.enumerateUntilTop());
    }

    /**
     * Only the top of a folded group is visible, while every unfolded node is.
     */
    public static <TNode extends Node<TNode>> boolean isVisible(@NonNull final TNode node) {
        return !node.isFolded() || isTopOfGroup(node);
    }

    /**
     * True for a group top that either has a same-group successor, so its group holds more than
     * one node, or has any predecessor; a lone node with no predecessor gets no grip.
     */
    public static <TNode extends Node<TNode>> boolean hasGroupGrip(@NonNull final TNode node) {
        if (!isTopOfGroup(node)) {
            return false;
        }

        final Socket<TNode> next = node.getNext();
        if (next != null && !next.asDifferentGroup()) {
            return true;
        }
        return node.getPrev() != null;
    }

    /**
     * A group top with a successor shows a roll only when folded with nothing after the whole
     * group, e.g. a folded three-node group ending the chain; any other node shows one only when
     * unfolded and last in the chain.
     */
    public static <TNode extends Node<TNode>> boolean hasConnectorRoll(@NonNull final TNode node) {
        if (isTopOfGroup(node) && node.getNext() != null) {
            return node.isFolded() && getVisibleNextOutlet(node) == null;
        } else {
            return !node.isFolded() && isEnd(node);
        }
    }

    public static <TNode extends Node<TNode>> boolean hasUnderNode(@NonNull final TNode node) {
        return hasGroupGrip(node) && node.isFolded();
    }

    @NonNull
    public static <TNode extends Node<TNode>> TNode getEnd(@NonNull final TNode node) {
        return isEnd(node) ? node
                : Iterables.last(node.enumerateUntilEnd());
    }

    /**
     * Clears the folded flag across the group containing node and returns the last node reached,
     * so unfold can continue past it; a group of one is handled directly since its top is also its
     * end.
     */
    @NonNull
    public static <TNode extends Node<TNode>> TNode unfoldGroup(@NonNull final TNode node) {
        final TNode topOfGroup = getTopOfGroup(node);

        if (isEndOfGroup(topOfGroup)) {
            topOfGroup.setFolded(false);
            return topOfGroup;
        }

        TNode last = null;

        for (final TNode each : topOfGroup.enumerateUntilEndOfGroup()) {
            last = each;
            last.setFolded(false);
        }

        return last;
    }

    @NonNull
    public static <TNode extends Node<TNode>> TNode foldGroup(@NonNull final TNode node) {
        final TNode topOfGroup = getTopOfGroup(node);

        // A group of one is returned untouched, so a single node is never folded here.
        if (isEndOfGroup(topOfGroup)) {
            return topOfGroup;
        }

        TNode last = null;
        for (final TNode each : topOfGroup.enumerateUntilEndOfGroup()) {
            last = each;
            last.setFolded(true);
        }

        return last;
    }

    /**
     * Walks group by group from the group containing node to the end of the chain; groups before
     * it are left as they are. fold below uses the same walk.
     */
    public static <TNode extends Node<TNode>> void unfold(@NonNull final TNode node) {
        TNode aim = getTopOfGroup(node);
        while (aim != null) {
            aim = getNextOutlet(unfoldGroup(aim));
        }
    }

    public static <TNode extends Node<TNode>> void fold(@NonNull final TNode node) {
        TNode aim = getTopOfGroup(node);
        while (aim != null) {
            aim = getNextOutlet(foldGroup(aim));
        }
    }

    /**
     * Cuts the link leaving node, or leaving the end of its group when node is folded and
     * wholeGroup is set; returns false when no such link exists.
     */
    public static <TNode extends Node<TNode>> boolean disconnect(@NonNull final TNode node,
                                                                 final boolean wholeGroup) {
        final TNode tail = node.isFolded() && wholeGroup ? getEndOfGroup(node) : node;

        final TNode next = getNextOutlet(tail);
        if (next == null) {
            return false;
        }

        next.setPrev(null);

        final Socket<TNode> nextNext = next.getNext();
        // The former successor now starts its group; if it also ends one it stands alone and is
        // unfolded.
        if (nextNext == null || nextNext.asDifferentGroup()) {
            next.setFolded(false);
        }

        tail.setNext(null);

        final Plug<TNode> tailPrev = tail.getPrev();
        // Likewise the cut side now ends its group, so it is unfolded if it also starts one.
        if (tailPrev == null || tailPrev.asDifferentGroup()) {
            tail.setFolded(false);
        }

        // Listeners of a folded group are told through the group's top node.
        if (node.isFolded()) {
            getTopOfGroup(node).notifyGroupConnectionChanged();
        }

        return true;
    }

    /**
     * Links node, or the end of its folded group when wholeGroup is set, in front of aim after
     * detaching both sides' old links; returns false without change when that tail is aim or
     * downstream of it.
     */
    public static <TNode extends Node<TNode>> boolean connect(@NonNull final TNode node,
                                                              final boolean wholeGroup,
                                                              @NonNull final TNode aim,
                                                              @NonNull final As as) {
        final TNode tail = node.isFolded() && wholeGroup ? getEndOfGroup(node) : node;
        if (isBelongConnection(tail, aim)) {
            return false;
        }

        // disconnect can unfold a tail left alone, so its flag is saved and restored to keep the
        // tail's fold state through the relink.
        final boolean tailFolded = tail.isFolded();
        disconnect(tail, false);
        tail.setFolded(tailFolded);

        final boolean asDifferentGroup;
        switch (as) {
            case SAME_GROUP:
                asDifferentGroup = false;
                break;
            case DIFFERENT_GROUP:
                asDifferentGroup = true;
                break;
            // Example: joining to a node that heads a folded three-node group gives a boundary
            // link, so that group stays folded and separate; joining to an unfolded node gives a
            // same-group link.
            case SAME_GROUP_IF_POSSIBLE:
            default:
                asDifferentGroup = isTopOfGroup(aim) && aim.isFolded();
                break;
        }

        // aim's old predecessor is cut off the same way, again restoring aim's fold flag
        // afterwards.
        final Plug<TNode> aimPrev = aim.getPrev();
        if (aimPrev != null) {
            final boolean aimFolded = aim.isFolded();
            disconnect(aimPrev.getSource(), false);
            aim.setFolded(aimFolded);
        }

        final Connection<TNode> connection = new Connection<>(tail, aim, asDifferentGroup);

        aim.setPrev(connection);
        tail.setNext(connection);

        // A same-group link merges aim's run into the tail's group, so every node from aim to its
        // group's end copies the tail's fold state.
        if (!connection.asDifferentGroup()) {
            for (final TNode each : aim.enumerateUntilEndOfGroup()) {
                each.setFolded(tail.isFolded());
            }
        }

        if (node.isFolded()) {
            final TNode top = getTopOfGroup(node);

            final Socket<TNode> topNext = top.getNext();
            // A folded top separated from its successor by a boundary now stands alone, so it is
            // unfolded before listeners are notified.
            if (topNext != null && topNext.asDifferentGroup() && top.isFolded()) {
                top.setFolded(false);
            }
            top.notifyGroupConnectionChanged();
        }

        return true;
    }

    /**
     * Removes node, or its whole folded group, from the chain and rejoins its neighbours; the
     * bridging link is a boundary if either removed link was one.
     */
    public static <TNode extends Node<TNode>> void getOutOfConnection(@NonNull final TNode node,
                                                                      final boolean wholeGroup) {
        final boolean groupFolded = node.isFolded() && wholeGroup;

        final TNode head = groupFolded ? getTopOfGroup(node) : node;
        final TNode tail = groupFolded ? getEndOfGroup(node) : node;

        final Plug<TNode> prev = head.getPrev();
        final Socket<TNode> next = tail.getNext();

        if (prev != null && next != null) {
            final boolean asDifferentGroup = prev.asDifferentGroup() || next.asDifferentGroup();
            connect(
                    prev.getSource(),
                    false,
                    next.getOutlet(),
                    asDifferentGroup ? As.DIFFERENT_GROUP : As.SAME_GROUP
            );
        } else if (prev != null) {
            // Nothing follows, so only the link in front is cut.
            disconnect(prev.getSource(), false);
        } else {
            // Nothing precedes; cutting after the tail detaches the successor, and returns false
            // without change when the node is already alone.
            disconnect(tail, false);
        }
    }

    /**
     * Builds a fresh Connection describing node's outgoing link, or null when node ends the chain.
     */
    @Nullable
    public static <TNode extends Node<TNode>> Connection<TNode> getConnection(@NonNull final TNode node) {
        final Socket<TNode> connection = node.getNext();
        if (connection == null) {
            return null;
        }

        return new Connection<>(node, connection.getOutlet(), connection.asDifferentGroup());
    }

    /**
     * For a folded node this is the link leaving the end of its group, the one visible from that
     * group's top.
     */
    @Nullable
    public static <TNode extends Node<TNode>> Connection<TNode> getVisibleOwnConnection(@NonNull final TNode node) {
        final TNode source = node.isFolded() ? getEndOfGroup(node) : node;
        final Socket<TNode> connection = source.getNext();

        if (connection == null) {
            return null;
        }

        return new Connection<>(source, connection.getOutlet(), connection.asDifferentGroup());
    }

    /**
     * Moves node, or its whole folded group, into the given link between its source and outlet.
     * Refuses when there is no link or the moved part already sits at either end of it, and
     * without force also when the link is a boundary from a folded source while the moved head is
     * unfolded.
     */
    private static <TNode extends Node<TNode>> boolean interrupt(@NonNull final TNode node,
                                                                 final boolean wholeGroup,
                                                                 @Nullable final Connection<TNode> connection,
                                                                 final boolean belongToAim,
                                                                 final boolean force) {
        if (connection == null) {
            return false;
        }

        final boolean fold = node.isFolded() && wholeGroup;

        final TNode tail = fold ? getEndOfGroup(node) : node;
        if (tail == connection.getSource()) {
            return false;
        }

        final TNode head = fold ? getTopOfGroup(node) : node;
        if (head == connection.getOutlet()) {
            return false;
        }

        if (!force && connection.asDifferentGroup() && connection.getSource().isFolded() && !head.isFolded()) {
            return false;
        }

        @NonNull final As frontAs;
        @NonNull final As backAs;

        // Example: a single node placed into a boundary link gets, with belongToAim, a boundary in
        // front and a same-group link behind, joining the outlet's group; otherwise it is
        // same-group where possible in front with a boundary behind, joining the source's group.
        if (belongToAim) {
            frontAs = !connection.asDifferentGroup() && head == tail ? As.SAME_GROUP_IF_POSSIBLE : As.DIFFERENT_GROUP;
            backAs = head.isFolded() && wholeGroup ? As.DIFFERENT_GROUP : As.SAME_GROUP;
        } else {
            frontAs = head.isFolded() && wholeGroup ? As.DIFFERENT_GROUP : As.SAME_GROUP_IF_POSSIBLE;
            backAs = !connection.asDifferentGroup() && head == tail ? As.SAME_GROUP : As.DIFFERENT_GROUP;
        }

        // Link kinds are chosen before detaching because detaching can clear fold flags on nodes
        // it leaves alone.
        getOutOfConnection(node, wholeGroup);

        if (!connect(connection.getSource(), false, head, frontAs)) {
            LoiLog.w("Failed to interrupt front.");
            return false;
        }

        if (!connect(tail, false, connection.getOutlet(), backAs)) {
            LoiLog.w("Failed to interrupt back.");
            return false;
        }

        return true;
    }

    /**
     * The moved part joins the source's side, subject to the folded-boundary check that the force
     * variants below skip.
     */
    public static <TNode extends Node<TNode>> boolean interruptAsBelongToSource(@NonNull final TNode node,
                                                                                final boolean wholeGroup,
                                                                                @Nullable final Connection<TNode> connection) {
        return interrupt(node, wholeGroup, connection, false, false);
    }

    public static <TNode extends Node<TNode>> boolean interruptAsBelongToOutlet(@NonNull final TNode node,
                                                                                final boolean wholeGroup,
                                                                                @Nullable final Connection<TNode> connection) {
        return interrupt(node, wholeGroup, connection, true, false);
    }

    public static <TNode extends Node<TNode>> boolean forceInterruptAsBelongToSource(@NonNull final TNode node,
                                                                                     final boolean wholeGroup,
                                                                                     @Nullable final Connection<TNode> connection) {
        return interrupt(node, wholeGroup, connection, false, true);
    }

    public static <TNode extends Node<TNode>> boolean forceInterruptAsBelongToOutlet(@NonNull final TNode node,
                                                                                     final boolean wholeGroup,
                                                                                     @Nullable final Connection<TNode> connection) {
        return interrupt(node, wholeGroup, connection, true, true);
    }

    /**
     * Counts boundary links leaving the nodes enumerated toward the top after skipping the first
     * element; e.g. if those links are same-group, boundary, same-group, the index is 1.
     */
    public static <TNode extends Node<TNode>> int getGroupIndex(@NonNull final TNode node) {
        int index = 0;

        for (final TNode prev : Iterables.skip(node.enumerateUntilTop(), 1)) {
            final Socket<TNode> prevConnection = prev.getNext();
            if (prevConnection != null && prevConnection.asDifferentGroup()) {
                ++index;
            }
        }

        return index;
    }
}
