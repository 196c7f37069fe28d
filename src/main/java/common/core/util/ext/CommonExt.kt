package common.core.util.ext

import a.b.a.b.a_2
import a.b.a.b.f

object CommonExt {
    /** The main screen's status bar for the top activity. */
    fun prepareActivity() = a_2.d()
}

object MessageHelper {
    fun showMessage(text: String) = f.b(text)
}
