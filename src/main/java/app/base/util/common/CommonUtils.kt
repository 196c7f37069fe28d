package app.base.util.common

import a.b.a.b.a_2

object CommonUtils {
    /** The main screen's status bar for the top activity. */
    @JvmStatic
    fun prepare() = a_2.d()

    /** The larger of value and min. */
    @JvmStatic
    fun atLeast(value: Int, min: Int) = if (value < min) min else value
}
