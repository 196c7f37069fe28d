package common.core.util.ext

import a.b.a.b.a_2

object CommonExt {
    /** The main screen's status bar for the top activity. */
    fun prepareActivity() = a_2.d()
}
