/*
 * Lets the user pick the easing curve for the wallpaper animation: three preset interpolators
 * (modes 0–2) or a custom cubic Bézier (mode 3) whose four control values are edited on seek bars.
 * The starting mode and control values come from the AnimParameters singleton. The active curve is
 * shown in a CurveView and can be played as a scale-down preview. Dragging a seek bar switches the
 * working mode to 3 and redraws the curve, while picking a preset goes through applyMode. Leaving
 * by back or save writes the mode to AnimParameters, plus the four control values when the mode is
 * 3.
 */
package com.elvivan.blurscalewallpaper.ui

import app.base.util.common.StatusBarUtils
import app.wallpaper.anim.params.AnimParameters
import app.wallpaper.anim.params.CubicBezierInterpolator
import app.wallpaper.anim.params.EaseCubParameters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.elvivan.blurscalewallpaper.R

import io.pelvovel.www.ui.curve.CurveView

/**
 * Holds the working selection in easeMode and easeParam, which the companion helpers and
 * ClickListener read and change through the activity reference they are given.
 */
class PreviewActivity : AppCompatActivity() {
    /**
     * Working easing mode: 0 is the fixed Bézier (.19, .34, .12, 1), 1 is linear-out-slow-in, 2 is
     * fast-out-slow-in and 3 is the custom Bézier; applyMode leaves the curve unchanged for any
     * other value.
     */
    var easeMode = 0
    /**
     * Custom control values that the seek bars change in place; it is assigned in onCreate, and
     * reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var easeParam: EaseCubParameters
    var animating: Boolean = false

    /**
     * Back commits the selection just like save: super.onBackPressed() finishes the activity, then
     * the mode is stored, and for mode 3 so is a new EaseCubParameters copied from easeParam.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AnimParameters.getInstance().apply {
            easeType = easeMode
            if (easeType == 3) easeCubParameters = EaseCubParameters(easeParam.x1, easeParam.y1, easeParam.x2, easeParam.y2)
        }
    }

    /**
     * Order matters: easeParam and easeMode are read before applyMode and the seek bars use them,
     * and the seek bar listeners are attached only after the progress is set, so the initial
     * values do not fire onProgressChanged, which would force mode 3.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        StatusBarUtils.setTransparentLight()
        // 设置返回键事件
        findViewById<ImageView>(R.id.back).setOnClickListener(ClickListener(0, this))
        // 获取缓动类型
        easeParam = AnimParameters.getInstance().easeCubParameters
        easeMode = AnimParameters.getInstance().easeType
        // 应用缓动类型
        applyMode(easeMode)
        // Click action codes: 0 is back, 1 is save, and 2 to 4 select presets 0 to 2; see
        // ClickListener.
        findViewById<ImageView>(R.id.save).setOnClickListener(ClickListener(1, this))
        findViewById<RadioButton>(R.id.default1).setOnClickListener(ClickListener(2, this))
        findViewById<RadioButton>(R.id.default2).setOnClickListener(ClickListener(3, this))
        findViewById<RadioButton>(R.id.default3).setOnClickListener(ClickListener(4, this))
        // 预览动画事件
        findViewById<TextView>(R.id.previewAnim).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Resetting the scale to 1 makes each preview start from full size, because the
                // previous run left the block at 0.6.
                val animBlock = findViewById<View>(R.id.animBlock).apply { scaleX = 1f; scaleY = 1f }
                // The button stays disabled until onAnimationEnd, so a second tap cannot restart
                // the animation midway.
                findViewById<TextView>(R.id.previewAnim).apply { isEnabled = false }
                // Duration is 16 ms per frame times the configured frame count (30 frames give 480
                // ms), and playback starts after a 100 ms delay; the interpolator is whatever the
                // CurveView shows at that moment, so unsaved edits are previewed too.
                animBlock.animate()
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .setInterpolator(findViewById<CurveView>(R.id.curveView).interpolator)
                    .setDuration(16L * AnimParameters.getInstance().frameCount)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation); findViewById<TextView>(R.id.previewAnim).isEnabled = true
                        }
                    }).setStartDelay(100L).apply { animating = !animating }
            }
        })
        // 初始化贝赛尔参数
        findViewById<SeekBar>(R.id.seekBar1).apply { progress = (easeParam.x1 * 100F).toInt() }
        // Progress is the control value times 100, truncated, so 0.345 becomes 34 and reads back
        // as 0.34 in onProgressChanged.
        findViewById<SeekBar>(R.id.seekBar2).apply { progress = (easeParam.y1 * 100F).toInt() }
        findViewById<SeekBar>(R.id.seekBar3).apply { progress = (easeParam.x2 * 100F).toInt() }
        findViewById<SeekBar>(R.id.seekBar4).apply { progress = (easeParam.y2 * 100F).toInt() }
        // The labels show the integer progress, not the float control value.
        findViewById<TextView>(R.id.progress1).text = findViewById<SeekBar>(R.id.seekBar1).progress.toString()
        findViewById<TextView>(R.id.progress2).text = findViewById<SeekBar>(R.id.seekBar2).progress.toString()
        findViewById<TextView>(R.id.progress3).text = findViewById<SeekBar>(R.id.seekBar3).progress.toString()
        findViewById<TextView>(R.id.progress4).text = findViewById<SeekBar>(R.id.seekBar4).progress.toString()
        // 设置seekBar事件
        findViewById<SeekBar>(R.id.seekBar1).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every change, including one made in code, writes progress / 100 into x1 (75 gives
            // 0.75) and then switches to mode 3 through updateCurve.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                getEaseParam(this@PreviewActivity).apply { x1 = progress.toFloat() / 100 }
                findViewById<TextView>(R.id.progress1).text = findViewById<SeekBar>(R.id.seekBar1).progress.toString()
                updateCurve(this@PreviewActivity)
            }

            // Touching a bar leaves the presets: the radio buttons are cleared and the sliders are
            // tinted as active.
            override fun onStartTrackingTouch(seekBar: SeekBar?) = uncheckDefaults(this@PreviewActivity)

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<SeekBar>(R.id.seekBar2).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same as seekBar1, but writes y1.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                getEaseParam(this@PreviewActivity).apply { y1 = progress.toFloat() / 100 }
                findViewById<TextView>(R.id.progress2).text = findViewById<SeekBar>(R.id.seekBar2).progress.toString()
                updateCurve(this@PreviewActivity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = uncheckDefaults(this@PreviewActivity)

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<SeekBar>(R.id.seekBar3).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same as seekBar1, but writes x2.
                getEaseParam(this@PreviewActivity).apply { x2 = progress.toFloat() / 100 }
                findViewById<TextView>(R.id.progress3).text = findViewById<SeekBar>(R.id.seekBar3).progress.toString()
                updateCurve(this@PreviewActivity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = uncheckDefaults(this@PreviewActivity)

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<SeekBar>(R.id.seekBar4).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same as seekBar1, but writes y2.
                getEaseParam(this@PreviewActivity).apply { y2 = progress.toFloat() / 100 }
                findViewById<TextView>(R.id.progress4).text = findViewById<SeekBar>(R.id.seekBar4).progress.toString()
                updateCurve(this@PreviewActivity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = uncheckDefaults(this@PreviewActivity)

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Stores the mode and shows its curve; each preset checks its radio button and greys out the
     * sliders, while mode 3 checks no radio button and tints the sliders as active.
     */
    fun applyMode(mode: Int) {
        easeMode = mode
        when (easeMode) {
            0 -> {
                findViewById<CurveView>(R.id.curveView).apply { interpolator = CubicBezierInterpolator(.19F, .34F, .12F, 1F) }
                findViewById<RadioButton>(R.id.default1).apply { isChecked = true }
                setProgressColors(false)
            }
            1 -> {
                findViewById<CurveView>(R.id.curveView).apply { interpolator = LinearOutSlowInInterpolator() }
                findViewById<RadioButton>(R.id.default2).apply { isChecked = true }
                setProgressColors(false)
            }
            2 -> {
                findViewById<CurveView>(R.id.curveView).apply { interpolator = FastOutSlowInInterpolator() }
                findViewById<RadioButton>(R.id.default3).apply { isChecked = true }
                setProgressColors(false)
            }
            3 -> {
                // Mode 3 takes its values from AnimParameters here rather than from easeParam.
                val param = AnimParameters.getInstance().easeCubParameters
                findViewById<CurveView>(R.id.curveView).apply { interpolator = CubicBezierInterpolator(param.x1, param.y1, param.x2, param.y2) }
                setProgressColors(true)
            }
        }
    }

    /**
     * Tints the four labels, thumbs and progress tracks with colorPrimary when custom is true, or
     * with colorUnchecked otherwise, which marks whether the Bézier sliders drive the curve.
     */
    fun setProgressColors(custom: Boolean) {
        if (custom) {
            findViewById<TextView>(R.id.progress1).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<TextView>(R.id.progress2).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<TextView>(R.id.progress3).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<TextView>(R.id.progress4).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar1).thumb.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar2).thumb.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar3).thumb.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar4).thumb.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar1).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar2).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar3).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<SeekBar>(R.id.seekBar4).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorPrimary))
        } else {
            // colorUnchecked
            findViewById<TextView>(R.id.progress1).setTextColor(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<TextView>(R.id.progress2).setTextColor(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<TextView>(R.id.progress3).setTextColor(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<TextView>(R.id.progress4).setTextColor(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar1).thumb.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar2).thumb.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar3).thumb.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar4).thumb.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar1).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar2).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar3).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
            findViewById<SeekBar>(R.id.seekBar4).progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorUnchecked))
        }
    }

    companion object {
        /**
         * Runs when a seek bar drag starts; easeMode stays unchanged until a value actually
         * changes, so a touch without movement keeps the old mode even though the presets look
         * unchecked.
         */
        fun uncheckDefaults(activity: PreviewActivity) {
            activity.findViewById<RadioButton>(R.id.default1).apply { isChecked = false }
            activity.findViewById<RadioButton>(R.id.default2).apply { isChecked = false }
            activity.findViewById<RadioButton>(R.id.default3).apply { isChecked = false }
            activity.setProgressColors(true)
        }

        fun selectMode(activity: PreviewActivity, mode: Int) = activity.applyMode(mode)

        /**
         * Returns the activity's easeParam itself, so setting fields on the result edits the
         * working values.
         */
        fun getEaseParam(activity: PreviewActivity) = activity.easeParam

        /**
         * Rebuilds the curve from all four current values after every seek bar change.
         */
        fun updateCurve(activity: PreviewActivity) {
            activity.easeMode = 3
            activity.findViewById<CurveView>(R.id.curveView)
                .apply { interpolator = CubicBezierInterpolator(activity.easeParam.x1, activity.easeParam.y1, activity.easeParam.x2, activity.easeParam.y2) }
        }
    }

    /**
     * Maps an action code to the handler for the back, save and preset buttons.
     */
    class ClickListener(private val action: Int, private val activity: PreviewActivity) : View.OnClickListener {

        /**
         * Any code outside 0 to 4 throws.
         */
        override fun onClick(v: View?) = when (action) {
            0 -> activity.onBackPressed()
            1 -> {
                AnimParameters.getInstance().apply {
                    easeType = activity.easeMode
                    // Only mode 3 stores control values; for a preset, the values already stored
                    // stay as they are.
                    if (easeType == 3)
                    easeCubParameters = EaseCubParameters(getEaseParam(activity).x1, getEaseParam(activity).y1, getEaseParam(activity).x2, getEaseParam(activity).y2)
                }
                // Uses finish() rather than onBackPressed, so the singleton is written only once.
                activity.finish()
            }
            2 -> selectMode(activity, 0)
            3 -> selectMode(activity, 1)
            4 -> selectMode(activity, 2)
            else -> throw NullPointerException()
        }
    }
}
