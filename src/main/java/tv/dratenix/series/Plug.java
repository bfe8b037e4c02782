/*
 * Link end held as a node's previous link, giving the node before it.
 */
package tv.dratenix.series;

import android.support.annotation.NonNull;

public interface Plug<TNode extends Node<TNode>> extends EndPoint {
    @NonNull TNode getSource();
}
