/*
 * Link end held as a node's next link, giving the node after it.
 */
package tv.dratenix.series;

import android.support.annotation.NonNull;

public interface Socket<TNode extends Node<TNode>> extends EndPoint {
    @NonNull TNode getOutlet();
}
