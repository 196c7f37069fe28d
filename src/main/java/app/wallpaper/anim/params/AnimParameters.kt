/*
 * Singleton whose properties read or write SPUtils' default store on every access, falling back to
 * the defaults shown; nothing is held in memory.
 */
package app.wallpaper.anim.params

import com.blankj.utilcode.util.SPUtils

/**
 * The animation's settings, read from and written to the app's store under the keys that
 * MainActivity writes.
 */
class AnimParameters private constructor() {
    val fps: Float get() = SPUtils.getInstance().getFloat("fps", 60f)
    /**
     * With the defaults, frameCount is 60 + 60 = 120. With 90.5 fps and 30 added it is 120.5,
     * which truncates to 120.
     */
    val addFps: Int get() = SPUtils.getInstance().getInt("addFps", 60)
    val scaleSize: Float get() = SPUtils.getInstance().getFloat("scaleSize", 0.15f)

    /** Frames in one animation: fps frames plus addFps more. */
    val frameCount: Int get() = (fps + addFps).toInt()

    /**
     * Values 0, 1 and 2 pick the curve editor's three presets, and 3 picks the custom curve.
     */
    var easeType: Int
        get() = SPUtils.getInstance().getInt("animType", 1)
        set(value) = SPUtils.getInstance().put("animType", value)

    var easeCubParameters: EaseCubParameters
        get() = SPUtils.getInstance().run {
            // Each read builds a new object, so changing its fields stores nothing. Assign the
            // property to save.
            EaseCubParameters(getFloat("easeX1", 0.19f), getFloat("easeY1", 0.34f), getFloat("easeX2", 0.12f), getFloat("easeY2", 1f))
        }
        set(value) {
            SPUtils.getInstance().put("easeX1", value.x1)
            SPUtils.getInstance().put("easeY1", value.y1)
            SPUtils.getInstance().put("easeX2", value.x2)
            SPUtils.getInstance().put("easeY2", value.y2)
        }

    companion object {
        private val instance = AnimParameters()

        @JvmStatic
        fun getInstance() = instance
    }
}
