package a.wallpaper.core.ui

import a.b.a.b.a_2
import android.app.Activity
import android.view.View
import com.elvivan.blurscalewallpaper.R

/**
 * Posted on the preview: once it has its width, gives it the screen's shape.
 */
class PreviewRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        val preview = activity.findViewById<View>(R.id.preview)
        preview.layoutParams = preview.layoutParams.apply { height = preview.width * a_2.a() / a_2.b() }
    }
}
