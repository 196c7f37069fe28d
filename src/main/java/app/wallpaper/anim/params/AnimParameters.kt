package app.wallpaper.anim.params

import a.b.a.b.e

/**
 * The animation's settings, read from and written to the app's store under the keys that
 * MainActivity writes. animType and easeCubParameter are the same values as easeType and
 * easeCubParameters, under the names that the main screen uses.
 */
class AnimParameters private constructor() {
    val fps: Float get() = e.a().a("fps", 60f)
    val addFps: Int get() = e.a().a("addFps", 60)
    val scaleSize: Float get() = e.a().a("scaleSize", 0.15f)

    /** Frames in one animation: fps frames plus addFps more. */
    val frameCount: Int get() = (fps + addFps).toInt()

    /** The preview's length in frames. */
    val duration: Int get() = frameCount

    var easeType: Int
        get() = e.a().a("animType", 1)
        set(value) = e.a().b("animType", value)

    var animType: Int
        get() = easeType
        set(value) { easeType = value }

    var easeCubParameters: EaseCubParameters
        get() = EaseCubParameters(
            e.a().a("easeX1", 0.19f), e.a().a("easeY1", 0.34f), e.a().a("easeX2", 0.12f), e.a().a("easeY2", 1f)
        )
        set(value) {
            e.a().b("easeX1", value.x1)
            e.a().b("easeY1", value.y1)
            e.a().b("easeX2", value.x2)
            e.a().b("easeY2", value.y2)
        }

    val easeCubParameter: EaseCubParameters get() = easeCubParameters

    companion object {
        private val instance = AnimParameters()

        @JvmStatic
        fun getInstance() = instance
    }
}
