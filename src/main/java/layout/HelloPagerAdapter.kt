/*
 * Feeds a pager a fixed list of fragments, in list order: page n is fragments[n].
 */
package layout

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages the welcome fragments in list order.
 */
class HelloPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>) :
    FragmentPagerAdapter(fragmentManager) {

    /**
     * A position outside 0 until fragments.size throws IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
