package com.elvivan.blurscalewallpaper.ui

import a.b.a.b.c

/**
 * a() returns true for every call; it is passed to c.a in the -2 step.
 */
internal object AlwaysTrueChecker : c.b_2 {
    override fun a(): Boolean {
        return true
    }
}
