package tv.dratenix.loilonote.core

/**
 * One step of a path of fragment ids, from a fragment of the outermost fragment manager down to
 * the fragment that took an ownership. child is the next step inward; null ends the path.
 */
class FragmentIndex(val id: Int) {
    var child: FragmentIndex? = null
}
