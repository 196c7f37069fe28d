package app.wallpaper.anim.params

/**
 * The two control points of a cubic Bézier easing curve from (0,0) to (1,1).
 */
class EaseCubParameters(var x1: Float, var y1: Float, var x2: Float, var y2: Float)
