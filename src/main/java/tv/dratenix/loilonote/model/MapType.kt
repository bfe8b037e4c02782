/*
 * Lists three map display styles: normal, satellite and hybrid.
 */
package tv.dratenix.loilonote.model

enum class MapType {
    NORMAL,
    SATELLITE,
    HYBRID,
}
