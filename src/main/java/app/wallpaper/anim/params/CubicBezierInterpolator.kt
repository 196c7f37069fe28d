/*
 * Implements the platform Interpolator for a cubic Bézier easing curve and finds the curve
 * parameter by bisection.
 */
package app.wallpaper.anim.params

import android.view.animation.Interpolator

/**
 * Cubic Bézier easing from (0,0) to (1,1) with control points (x1,y1) and (x2,y2): for input t it
 * solves x(s) = t and answers y(s).
 */
class CubicBezierInterpolator(
    private val x1: Float, private val y1: Float, private val x2: Float, private val y2: Float
) : Interpolator {

    private fun bezier(s: Float, p1: Float, p2: Float): Float {
        val r = 1 - s
        // For p1 = 1/3 and p2 = 2/3 this reduces to s, so that curve maps every input to itself.
        return 3 * r * r * s * p1 + 3 * r * s * s * p2 + s * s * s
    }

    override fun getInterpolation(input: Float): Float {
        if (input <= 0f) return 0f
        if (input >= 1f) return 1f
        // x(s) rises monotonically for control x in [0, 1], so bisection finds s.
        var low = 0f
        var high = 1f
        var s = input
        // Thirty halvings narrow s to about 1e-9, finer than Float resolution near 1.
        repeat(30) {
            if (bezier(s, x1, x2) < input) low = s else high = s
            s = (low + high) / 2
        }
        return bezier(s, y1, y2)
    }
}
