/*
 * Sets the preview's height to width × screen height / screen width in integer math, so 300 wide
 * on a 1080 × 2400 screen gives 666.
 */
package a.wallpaper.core.ui

import android.app.Activity
import android.view.View
import com.blankj.utilcode.util.ScreenUtils
import com.elvivan.blurscalewallpaper.R

/**
 * Posted on the preview: once it has its width, gives it the screen's shape.
 */
class PreviewRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        val preview = activity.findViewById<View>(R.id.preview)
        preview.layoutParams = preview.layoutParams.apply { height = preview.width * ScreenUtils.getScreenHeight() / ScreenUtils.getScreenWidth() }
    }
}
