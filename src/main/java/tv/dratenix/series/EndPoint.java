/*
 * Either end of a link, reporting whether that link separates two groups.
 */
package tv.dratenix.series;

public interface EndPoint {
    boolean asDifferentGroup();
}
