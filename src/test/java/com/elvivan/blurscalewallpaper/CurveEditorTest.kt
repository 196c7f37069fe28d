/*
 * Exercises the curve editor and its CurveView. Picking a preset or moving the four seek bars
 * builds the drawn interpolator. Saving or going back stores easeType, and the control points only
 * for a custom curve. The preview button animates a block with that curve, and the main screen and
 * a generated video pick up the stored curve.
 */
package com.elvivan.blurscalewallpaper

import app.wallpaper.anim.params.AnimParameters
import app.wallpaper.anim.params.CubicBezierInterpolator
import app.wallpaper.anim.params.EaseCubParameters
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.elvivan.blurscalewallpaper.ui.PreviewActivity
import io.pelvovel.www.ui.curve.CurveView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CurveEditorTest : AppTest() {
    private fun open() = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()

    private fun PreviewActivity.bars() = listOf(R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4).map { findViewById<SeekBar>(it) }

    private fun PreviewActivity.curve() = findViewById<CurveView>(R.id.curveView).interpolator!!

    /**
     * Compares values at 0, 0.1 … 1.0 exactly, since both sides run the same arithmetic on the
     * same points; identity would fail for equal curves.
     */
    private fun same(expected: Interpolator, actual: Interpolator) =
        assertEquals((0..10).map { expected.getInterpolation(it / 10f) }, (0..10).map { actual.getInterpolation(it / 10f) })

    /**
     * A touch down then a move from x 10 to 200 changes the bar the way a finger would.
     */
    private fun drag(bar: SeekBar) {
        val time = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200f, 10f, 0))
    }

    @Test
    fun presetsAndACustomCurveAreDrawnPreviewedAndSaved() {
        var screen = open()
        // With easeType at its default 1, the second preset is selected.
        assertTrue(screen.findViewById<RadioButton>(R.id.default2).isChecked)
        assertTrue(screen.curve() is LinearOutSlowInInterpolator)
        screen.click(R.id.default1)
        // The first preset uses AnimParameters' default control points.
        same(CubicBezierInterpolator(.19f, .34f, .12f, 1f), screen.curve())
        screen.click(R.id.save)
        assertTrue(screen.isFinishing)
        var main = startMain()
        assertEquals("动画曲线(模式一：结尾特慢)", main.text(R.id.animType))

        screen = open()
        assertTrue(screen.findViewById<RadioButton>(R.id.default1).isChecked)
        val bars = screen.bars()
        // Each bar shows its control value × 100, so 0.19 becomes 19.
        assertEquals(listOf(19, 34, 12, 100), bars.map { it.progress })
        drag(bars[0])
        assertFalse(screen.findViewById<RadioButton>(R.id.default1).isChecked)
        val primary = ContextCompat.getColor(screen, R.color.colorPrimary)
        assertEquals(primary, screen.findViewById<TextView>(R.id.progress1).currentTextColor)
        listOf(25, 10, 25, 100).forEachIndexed { i, value -> bars[i].progress = value }
        assertEquals("10", screen.text(R.id.progress2))
        // Bar values divided by 100 become the control points, so 25, 10, 25, 100 gives .25, .1,
        // .25, 1.
        val custom = CubicBezierInterpolator(.25f, .1f, .25f, 1f)
        same(custom, screen.curve())

        // The preview: after 100 ms, 16 ms a frame for the 120 frames, scaled by the drawn curve.
        val block = screen.findViewById<View>(R.id.animBlock)
        val preview = screen.findViewById<View>(R.id.previewAnim)
        preview.performClick()
        assertFalse(preview.isEnabled)
        // 1920 = 120 × 16, where 120 is frameCount with the default fps 60 and addFps 60.
        block.animate().run { assertEquals(listOf(1920L, 100L), listOf(duration, startDelay)); assertSame(screen.curve(), interpolator) }
        // 2100 ms covers the 100 ms delay plus 1920 ms, so the animation has ended.
        ShadowLooper.idleMainLooper(2100L, TimeUnit.MILLISECONDS)
        assertEquals(listOf(0.6f, 0.6f), listOf(block.scaleX, block.scaleY))
        assertTrue(preview.isEnabled)

        screen.onBackPressed()
        main = startMain()
        assertEquals("动画曲线(自定义：25, 10, 25, 100)", main.text(R.id.animType))
        assertEquals(listOf(25, 10, 25, 100), open().bars().map { it.progress })
        generate(main, 400, 600, blur = 0)
        // After generating, the main screen's interpolator gives the same values as the custom
        // curve.
        same(custom, main.field("interpolator"))
    }

    @Test
    fun curveViewDrawsTheInterpolatorsCurve() {
        val view = open().findViewById<CurveView>(R.id.curveView)
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val curve = view.interpolator!!
        for (i in listOf(10, 60, 120, 180)) {
            // The grid starts 4 px in, and y grows downward, so a value v sits gridHeight × v
            // above the grid's bottom line.
            val y = 4 + view.gridHeight - Math.round(curve.getInterpolation(i / view.gridWidth.toFloat()) * view.gridHeight)
            assertTrue(Color.alpha(picture.getPixel(4 + i, y)) > 200)
            // A point 40 px off the curve, wrapped into the grid, must be nearly transparent.
            assertTrue(Color.alpha(picture.getPixel(4 + i, (y + 40) % view.gridHeight)) < 100)
        }
    }

    @Test
    fun bezierEasingRule() {
        val ease = CubicBezierInterpolator(.25f, .1f, .25f, 1f)
        assertEquals(listOf(0f, 1f), listOf(ease.getInterpolation(0f), ease.getInterpolation(1f)))
        // At x 0.5 this curve gives about 0.8024.
        assertEquals(0.8024f, ease.getInterpolation(0.5f), 0.001f)
        val linear = CubicBezierInterpolator(1 / 3f, 1 / 3f, 2 / 3f, 2 / 3f)
        // These control points make the curve the identity, as bezier reduces to s for them.
        for (t in listOf(0.1f, 0.37f, 0.8f)) assertEquals(t, linear.getInterpolation(t), 0.001f)
    }

    @Test
    fun onlyACustomCurveStoresItsValues() {
        AnimParameters.getInstance().easeCubParameters = EaseCubParameters(.3f, .3f, .7f, .7f)
        var screen = open()
        screen.click(R.id.default3)
        screen.click(R.id.back)
        assertEquals(2, AnimParameters.getInstance().easeType)
        // Choosing a preset leaves the stored control points untouched.
        assertEquals(listOf(.3f, .3f, .7f, .7f), AnimParameters.getInstance().easeCubParameters.run { listOf(x1, y1, x2, y2) })

        screen = open()
        screen.bars()[3].progress = 90
        screen.onBackPressed()
        assertEquals(3, AnimParameters.getInstance().easeType)
        // The bars opened with the stored points, so only y2 changes, to 90 / 100.
        assertEquals(listOf(.3f, .3f, .7f, .9f), AnimParameters.getInstance().easeCubParameters.run { listOf(x1, y1, x2, y2) })
    }
}
