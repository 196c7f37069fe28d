package app.base.util.common

object CommonUtils {
    /** The larger of value and min. */
    @JvmStatic
    fun atLeast(value: Int, min: Int) = if (value < min) min else value
}
