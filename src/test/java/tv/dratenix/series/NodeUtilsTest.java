package tv.dratenix.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import tv.dratenix.series.iterators.GroupIterator;
import tv.dratenix.series.iterators.ReverseGroupIterator;
import tv.dratenix.series.iterators.ReverseSeriesIterator;
import tv.dratenix.series.iterators.SeriesIterator;

public class NodeUtilsTest {

    /** A node as the app's cards are: its walks are the series iterators. */
    static final class Card implements Node<Card> {
        final String name;
        Plug<Card> prev;
        Socket<Card> next;
        boolean folded;
        int groupChanges;

        Card(String name) {
            this.name = name;
        }

        /**
         * Each call returns a fresh iterator starting at this card, so the Iterable can be walked
         * more than once.
         */
        public Iterable<Card> enumerateUntilTop() { return () -> new ReverseSeriesIterator<>(this); }
        public Iterable<Card> enumerateUntilTopOfGroup() { return () -> new ReverseGroupIterator<>(this); }
        public Iterable<Card> enumerateUntilEndOfGroup() { return () -> new GroupIterator<>(this); }
        public Iterable<Card> enumerateUntilEnd() { return () -> new SeriesIterator<>(this); }
        public void notifyGroupConnectionChanged() { groupChanges++; }
        public Plug<Card> getPrev() { return prev; }
        public Socket<Card> getNext() { return next; }
        public void setPrev(Plug<Card> plug) { prev = plug; }
        public void setNext(Socket<Card> socket) { next = socket; }
        public boolean isFolded() { return folded; }
        public void setFolded(boolean flag) { folded = flag; }
    }

    private static String names(Iterable<Card> cards) {
        List<String> names = new ArrayList<>();
        for (Card card : cards) {
            names.add(card.name);
        }
        return String.join(",", names);
    }

    /**
     * JUnit makes a new test instance per method, so every test starts with four unlinked cards.
     */
    private final Card a = new Card("a"), b = new Card("b"), c = new Card("c"), d = new Card("d");

    /** a-b | c-d: two groups of two, joined by plugs and sockets and walked by the iterators. */
    private void chain() {
        assertTrue(NodeUtils.connect(a, false, b, NodeUtils.As.SAME_GROUP));
        assertTrue(NodeUtils.connect(b, false, c, NodeUtils.As.DIFFERENT_GROUP));
        assertTrue(NodeUtils.connect(c, false, d, NodeUtils.As.SAME_GROUP));
    }

    @Test
    public void connectedNodesAreWalkedByChainAndByGroup() {
        chain();
        // One connection object serves as both a's next and b's prev.
        assertSame(b.getPrev(), a.getNext());
        assertEquals("a,b,c,d", names(a.enumerateUntilEnd()));
        assertEquals("d,c,b,a", names(d.enumerateUntilTop()));
        assertEquals("c,d", names(c.enumerateUntilEndOfGroup()));
        assertEquals("b,a", names(b.enumerateUntilTopOfGroup()));
        assertSame(c, NodeUtils.getTopOfGroup(d));
        assertSame(b, NodeUtils.getEndOfGroup(a));
        // a-b is group 0 and c-d is group 1.
        assertEquals(0, NodeUtils.getGroupIndex(b));
        assertEquals(1, NodeUtils.getGroupIndex(d));
        // A node already ahead of the aim would make a cycle.
        assertFalse(NodeUtils.connect(d, false, a, NodeUtils.As.SAME_GROUP));
    }

    @Test
    public void foldedGroupMovesAndShowsAsOne() {
        chain();
        // Folding from a folds all four cards.
        NodeUtils.fold(a);
        assertTrue(a.isFolded() && b.isFolded() && c.isFolded() && d.isFolded());
        assertTrue(NodeUtils.isVisible(c));
        // c shows as the head of its folded group and d is hidden behind it.
        assertFalse(NodeUtils.isVisible(d));
        // b is hidden in a's folded group, so a's visible next is c.
        assertSame(c, NodeUtils.getVisibleNextOutlet(a));
        assertSame(a, NodeUtils.getVisiblePrevSource(c));

        // The folded group c-d cannot be linked onto one of its own members.
        assertFalse(NodeUtils.connect(c, true, d, NodeUtils.As.DIFFERENT_GROUP));
        // The refused link leaves the series as it was.
        assertEquals("a,b,c,d", names(a.enumerateUntilEnd()));

        // Taking the folded group c-d out as a whole leaves a-b alone.
        NodeUtils.getOutOfConnection(c, true);
        assertEquals("a,b", names(a.enumerateUntilEnd()));
        assertEquals("c,d", names(c.enumerateUntilEnd()));
        // c is left with no link before it.
        assertNull(c.getPrev());

        NodeUtils.unfold(c);
        assertFalse(c.isFolded() || d.isFolded());
    }

    @Test
    public void disconnectCutsAndUnfoldsLoneEnds() {
        assertTrue(NodeUtils.connect(a, false, b, NodeUtils.As.SAME_GROUP));
        NodeUtils.foldGroup(a);
        // Cutting the only link leaves two lone cards, and folding is cleared from both.
        assertTrue(NodeUtils.disconnect(a, false));
        assertFalse(a.isFolded() || b.isFolded());
        // Nothing is left to cut, so the second disconnect reports false.
        assertFalse(NodeUtils.disconnect(a, false));
    }

    @Test
    public void interruptInsertsIntoALinkButNotBesideItself() {
        assertTrue(NodeUtils.connect(a, false, b, NodeUtils.As.SAME_GROUP));
        // c goes into the a-b link and is placed in a's group.
        assertTrue(NodeUtils.interruptAsBelongToSource(c, false, NodeUtils.getConnection(a)));
        assertEquals("a,c,b", names(a.enumerateUntilEnd()));
        // A node cannot be inserted into its own link.
        assertFalse(NodeUtils.interruptAsBelongToSource(c, false, NodeUtils.getConnection(c)));
        // A null connection is refused.
        assertFalse(NodeUtils.interruptAsBelongToOutlet(b, false, null));
        Iterator<Card> group = a.enumerateUntilEndOfGroup().iterator();
        assertSame(a, group.next());
    }
}
