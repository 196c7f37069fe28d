/*
 * Launches the app as the manifest declares it. It checks that the application class is AppData
 * and is registered with the utility library, and checks the main screen's labels and highlighted
 * title with nothing stored. It then checks that a second launch, after values are put in the
 * store, shows them in its switches, seek bars and labels.
 */
package com.elvivan.blurscalewallpaper

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.elvivan.blurscalewallpaper.ui.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test
    fun theAppStartsThroughTheManifestAndShowsTheStore() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(AppData::class.java, app.javaClass)
        // sApp is private in Utils, so reflection reads it to show that the application was
        // registered at startup.
        assertSame(app, Utils::class.java.getDeclaredField("sApp").apply { isAccessible = true }.get(null))
        // Compares the generated id of app_name with a fixed number, so any renumbering of
        // resources fails here.
        assertEquals(2131492891, R.string.app_name)

        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("编码模式(HEVC)", text(R.id.encodeMode))
        assertEquals("动画曲线(模式二：开头平滑, 结尾变慢)", text(R.id.animType))
        val title = activity.findViewById<TextView>(R.id.tvAppName).text as Spanned
        // single() requires exactly one colored span in the title.
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        assertEquals("记得", title.substring(title.getSpanStart(span), title.getSpanEnd(span)))
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), span.foregroundColor)

        SPUtils.getInstance().apply {
            // encodeMode 0 shows AVC and checks its switch, fps 90 checks highFps, and the two
            // boolean keys check the last two switches.
            put("encodeMode", 0); put("fps", 90f); put("firstFrameBlue", true); put("fixFlymeBug", true)
            put("addFps", 30); put("bitRate", 25); put("scaleSize", 0.3f); put("blurTime", 70); put("blur", 100); put("animType", 0)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("编码模式(AVC)", text(R.id.encodeMode))
        assertEquals("动画曲线(模式一：结尾特慢)", text(R.id.animType))
        assertEquals(listOf(true, true, true, true),
            listOf(R.id.encodeMode, R.id.highFps, R.id.fixReturnBug, R.id.fixFlymeBug).map { activity.findViewById<SwitchCompat>(it).isChecked })
        // scaleSize 0.3 shows as progress 30; the integer values appear as stored.
        assertEquals(listOf(30, 25, 30, 70, 100),
            listOf(R.id.durationSeekBar, R.id.bitRateSeekBar, R.id.scaleSizeSeekBar, R.id.blurTimeSeekBar, R.id.blurSeekBar)
                .map { activity.findViewById<SeekBar>(it).progress })
        // Only the scale and blur-time labels carry a percent sign.
        assertEquals(listOf("30", "30%", "70%", "100"), listOf(R.id.durationInfo, R.id.scaleSizeInfo, R.id.blurTimeInfo, R.id.blurInfo).map(::text))
    }
}
