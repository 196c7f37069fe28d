/*
 * Draws a square chart of an Interpolator's curve: axes, a light 5x5 grid, two labels, a diagonal
 * guide from bottom-left to top-right, the sampled curve and dots at both ends. onMeasure and
 * onSizeChanged both call updateGridSize, which squares the view to its shorter side and stores
 * the grid and cell sizes that onDraw reads. Setting interpolator posts a redraw. Without one,
 * only the frame, guide and dots appear. The three lazy paints are shared across drawing steps,
 * and their colors are switched before each group, so the order of steps in onDraw matters.
 */
package io.pelvovel.www.ui.curve

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator

class CurveView : View {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Padding in whole pixels, since dpToPx rounds; at density 2 this is 8 px.
     */
    private var padding = 4f.dpToPx()

    /**
     * Used for both axes and grid. onDraw resets its color to black first because the grid step
     * leaves it translucent.
     */
    private val borderPaint = lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.FILL
            this.color = Color.BLACK
            this.strokeWidth = 1f.dpToPx().toFloat()
        }
    }

    /**
     * Draws the guide, the curve and the end dots. The dots take whichever color was set last:
     * black with an interpolator, the translucent guide color without one.
     */
    private val curvePaint = lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.color = Color.BLACK
            this.strokeWidth = 4f.dpToPx().toFloat()
        }
    }

    private val textPaint = lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.color = Color.BLACK
            this.textSize = 14f.dpToPx().toFloat()
            this.textAlign = Paint.Align.RIGHT
        }
    }

    private val curvePath = Path()

    var gridWidth = 0
        private set

    var columnWidth = 0
        private set

    var gridHeight = 0
        private set

    var rowHeight = 0
        private set

    /**
     * Example: 300x400 at padding 8 gives size 300, gridWidth 284 and columnWidth 56 by integer
     * division, so the last column is 60 px wide.
     */
    fun updateGridSize(width: Int, height: Int) {
        val size = Math.min(width, height)
        gridWidth = size - padding * 2
        columnWidth = gridWidth / 5

        gridHeight = size - padding * 2
        rowHeight = gridHeight / 5

        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // (x1, y1) is the bottom-left origin and (x2, y2) the top-right corner; canvas y grows
        // downward.
        val x1 = padding.toFloat()
        val y1 = padding + gridHeight.toFloat()
        val x2 = padding + gridWidth.toFloat()
        val y2 = padding.toFloat()

        val x = padding.toFloat()
        val y = padding.toFloat()

        // draw vertical axis
        borderPaint.value.color = Color.BLACK
        canvas.drawLine(x, y, x1, y1, borderPaint.value)

        // draw horizontal axis
        canvas.drawLine(x1, y1, x2, y1, borderPaint.value)

        // draw grid
        borderPaint.value.color = Color.argb(30, 0, 0, 0)
        // Only the four inner lines each way are drawn here; the left and bottom edges come from
        // the axes.
        for (i in 1 until 5) {
            val startX = x + columnWidth * i
            val startY = y

            val endX = x + columnWidth * i
            val endY = y + gridHeight

            canvas.drawLine(startX, startY, endX, endY, borderPaint.value)

            val startHX = x
            val startHY = y + rowHeight * i

            val endHX = x + gridWidth
            val endHY = y + rowHeight * i

            canvas.drawLine(startHX, startHY, endHX, endHY, borderPaint.value)
        }

        // draw text
        textPaint.value.textAlign = Paint.Align.RIGHT
        // Right alignment makes the label end at the grid's right edge, 8 dp above the bottom
        // axis.
        canvas.drawText("时间", x + gridWidth, y + gridHeight - 8f.dpToPx(), textPaint.value)

        textPaint.value.textAlign = Paint.Align.LEFT
        val vx1 = x + 16f.dpToPx()
        val vy1 = y + 32f.dpToPx()
        // Rotating about the anchor makes the label read bottom to top; rotating back keeps later
        // drawing upright.
        canvas.rotate(-90f, vx1, vy1)
        canvas.drawText("进度", vx1, vy1, textPaint.value)
        canvas.rotate(90f, vx1, vy1)

        // draw curve guides
        curvePaint.value.color = Color.argb(85, 0, 0, 0)
        canvas.drawLine(x1, y1, x2, y2, curvePaint.value)

        val interpolator = interpolator
        if (interpolator != null) {
            curvePaint.value.color = Color.BLACK

            // draw curve
            curvePath.reset()

            // draw curve
            for (i in 0 .. gridWidth) {
                // One sample per pixel column: i runs from 0 to gridWidth inclusive, so the input
                // spans 0 to 1. Example: gridWidth 284, i 142 gives input 0.5; a linear
                // interpolator returns 0.5, ipy is 142, and the point sits 142 px above the bottom
                // axis.
                val ipx = i.toFloat()
                val intValue = interpolator.getInterpolation(ipx / gridWidth)

                val ipy = intValue * gridHeight

                // The first sample starts the path; every later one extends it with a straight
                // segment.
                if (i == 0) {
                    curvePath.moveTo(x + ipx, y + (gridHeight - ipy))
                } else {
                    curvePath.lineTo(x + ipx, y + (gridHeight - ipy))
                }
            }

            canvas.drawPath(curvePath, curvePaint.value)
        }

        // draw start point
        canvas.drawCircle(x1, y1, 2f.dpToPx().toFloat(), curvePaint.value)

        // draw end point
        canvas.drawCircle(x2, y2, 2f.dpToPx().toFloat(), curvePaint.value)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        updateGridSize(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updateGridSize(w, h)
    }

    /**
     * Rounds half up to an Int. Example: 14 dp at density 2.625 is 36.75, plus 0.5 gives 37 px.
     */
    fun Float.dpToPx(): Int {
        val scale: Float = context.resources.displayMetrics.density
        return (this * scale + 0.5f).toInt()
    }

    var interpolator: Interpolator? = null
        set(value) {
            field = value
            // postInvalidate also works off the UI thread, so the curve redraws whichever thread
            // sets it.
            postInvalidate()
        }
}
