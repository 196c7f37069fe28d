package a.wallpaper.core.util

/** The main screen's names for the curve editor's settings and easing: one class each. */
typealias AnimParameters = app.wallpaper.anim.params.AnimParameters

typealias EaseCubicInterpolator = app.wallpaper.anim.params.CubicBezierInterpolator
