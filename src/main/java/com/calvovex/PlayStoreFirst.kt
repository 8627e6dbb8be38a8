/*
 * Puts the Play Store package first, since false sorts before true; all others compare equal.
 */
package com.calvovex

internal class PlayStoreFirst : Comparator<MainActivity.SpaceApp> {
    override fun compare(a: MainActivity.SpaceApp?, b: MainActivity.SpaceApp?) =
        compareValues(
            a!!.pkg != "com.android.vending",
            b!!.pkg != "com.android.vending",
        )

}
