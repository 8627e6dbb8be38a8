/*
 * Wraps a base comparator: a nonzero result from base wins, and only on a tie are apps ordered by
 * label, ignoring case.
 */
package com.calvovex

internal class ThenByLabel(
    private val base: Comparator<MainActivity.SpaceApp>
) : Comparator<MainActivity.SpaceApp> {
    override fun compare(a: MainActivity.SpaceApp?, b: MainActivity.SpaceApp?): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare 
            else compareValues(
                a!!.label.lowercase(),
                b!!.label.lowercase(),
            )
    }
}
