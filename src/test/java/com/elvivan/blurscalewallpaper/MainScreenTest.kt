/*
 * Drives MainActivity through its main flows under Robolectric: picking a picture by file or
 * content URI, rotating the preview, and generating frames and a video. It also moves and resets
 * the settings, reads them back from SPUtils, checks the toasts for bad input, and reopens a video
 * already in place. Each test starts the activity with startMain and feeds it through the
 * TestSupport helpers pick, generate and await. Private fields and one private method are read by
 * reflection. The app writes its frames and video under the app's external pictures folder, and
 * the assertions look there.
 */
package com.elvivan.blurscalewallpaper

import a.encoder.video.EncoderParams
import app.wallpaper.anim.params.AnimParameters
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import com.blankj.utilcode.util.SPUtils
import com.elvivan.blurscalewallpaper.service.AnimWallpaper
import com.elvivan.blurscalewallpaper.ui.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds what generation writes: temp/imgN.jpg frames, video/AnimVideo.mp4, and the videoTemp
     * folder.
     */
    private val pictures by lazy { app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!! }

    private fun start() = startMain()

    /**
     * Pure red from picture()'s border passes this check; black stripes fail on red and white ones
     * fail on green.
     */
    private fun red(pixel: Int) = Color.red(pixel) > 200 && Color.green(pixel) < 60

    /**
     * Frames are numbered from 0, so a run of 60 frames ends at img59.
     */
    private fun frame(i: Int) = File(pictures, "temp/img$i.jpg")

    @Test
    fun pickFromFileAndFromContentUri() {
        val activity = start()
        val file = picture(File(app.cacheDir, "pick.png"), 400, 600)
        pick(activity, Uri.fromFile(file))
        val shown = (activity.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap
        // Each side of the 400 × 600 picture is shown at an eighth, giving 50 × 75.
        assertEquals(50 to 75, shown.width to shown.height)
        assertEquals("点击下方图片可更换壁纸", activity.text(R.id.selectInfo))
        assertTrue(activity.findViewById<View>(R.id.open).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_rotate).visibility)

        val content = Uri.parse("content://media.test/images/7")
        // Answers every query with one _data row holding the file's path, so the content URI
        // resolves to the same file; the stream registered below serves its bytes.
        ShadowContentResolver.registerProviderInternal("media.test", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file.path)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(app.contentResolver).registerInputStream(content, file.inputStream())
        pick(activity, content)
        // The selection is kept as the file path found through _data, not as the URI.
        assertEquals(file.path, activity.field<String>("selectedPath"))
    }

    @Test
    fun rotateTurnsThePreviewAQuarterEachClick() {
        val activity = start()
        pick(activity, Uri.fromFile(picture(File(app.cacheDir, "rotate.png"), 400, 600)))
        val rotate = activity.findViewById<View>(R.id.btn_rotate)
        fun shownSize() = (activity.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap.run { width to height }
        // One quarter turn swaps the sides to 75 × 50; four turns in all return to 50 × 75 and to
        // a rotation of 0.
        rotate.performClick()
        assertEquals(75 to 50, shownSize())
        repeat(3) { rotate.performClick() }
        assertEquals(50 to 75, shownSize())
        assertEquals(0, activity.field<Int>("rotation"))
    }

    @Test
    fun generateWritesFramesAndVideoThenAsksForTheChooser() {
        val activity = start()
        val chooser = generate(activity, 400, 600)

        assertEquals(ComponentName(app, AnimWallpaper::class.java),
            chooser.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertEquals("98%", activity.text(R.id.percentInfo))
        // Exactly 60 frames are written, img0 to img59, from generate's settings.
        assertTrue(frame(59).exists())
        assertFalse(frame(60).exists())
        val first = BitmapFactory.decodeFile(frame(0).path)
        val last = BitmapFactory.decodeFile(frame(59).path)
        // Frames have the screen's 320 × 470 size, the frame size startMain registers the encoders
        // for.
        assertEquals(320 to 470, first.width to first.height)
        // With blur 180 and blurTime 50, the first frame is blurred nearly flat and the last one
        // is sharp.
        assertTrue(sharpness(frame(0)) < 5 && sharpness(frame(59)) > 30)
        // x 2 falls inside the red border and y 235 is the middle row, so the last frame shows the
        // whole picture, border included.
        assertTrue(red(last.getPixel(2, 235)))
        // The fake encoder gives 4 bytes a frame, so 60 frames make 240.
        assertEquals(60L * 4, File(pictures, "video/AnimVideo.mp4").length())
        // No file is left in videoTemp once the video is in place.
        assertFalse(File(pictures, "videoTemp/AnimVideo.mp4").exists())
        assertEquals(emptyList<String>(), toasts())
    }

    @Test
    fun settingsMoveResetAndAreStoredByAGeneration() {
        var activity = start()
        fun bar(id: Int) = activity.findViewById<AppCompatSeekBar>(id)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun switch(id: Int) = activity.findViewById<SwitchCompat>(id)
        val bars = listOf(R.id.durationSeekBar, R.id.scaleSizeSeekBar, R.id.blurTimeSeekBar, R.id.blurSeekBar, R.id.bitRateSeekBar)
        val infos = listOf(R.id.durationInfo, R.id.scaleSizeInfo, R.id.blurTimeInfo, R.id.blurInfo)
        // The bit rate bar has no label in infos, so only four texts are checked.
        bars.forEach { bar(it).progress = 33 }
        assertEquals(listOf("33", "33%", "33%", "33"), infos.map(::text))
        listOf(R.id.resetDuration, R.id.resetScale, R.id.resetBlurTime, R.id.resetBlur, R.id.resetBitRate)
            .forEach { activity.findViewById<View>(it).performClick() }
        // The reset buttons bring back duration 60, scale 15, blur time 50, blur 180 and bit rate
        // 20.
        assertEquals(listOf(60, 15, 50, 180, 20), bars.map { bar(it).progress })
        assertEquals(listOf("60", "15%", "50%", "180"), infos.map(::text))
        switch(R.id.encodeMode).isChecked = true
        assertEquals("编码模式(AVC)", text(R.id.encodeMode))

        bar(R.id.scaleSizeSeekBar).progress = 20
        bar(R.id.bitRateSeekBar).progress = 25
        listOf(R.id.highFps, R.id.fixReturnBug, R.id.fixFlymeBug).forEach { switch(it).isChecked = true }
        // generate also sets the duration bar to 0 before it starts.
        generate(activity, 400, 600, blur = 100, blurTime = 70)
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, configured.last().getString(MediaFormat.KEY_MIME))
        // With highFps on, the same duration gives 90 frames instead of 60, and the video holds 90
        // × 4 bytes.
        assertEquals(90, AnimParameters.getInstance().frameCount)
        assertEquals(90L * 4, File(pictures, "video/AnimVideo.mp4").length())
        // Scale progress 20 is stored as the fraction 0.2, next to the 90 fps.
        assertEquals(listOf(90f, 0.2f), SPUtils.getInstance().run { listOf(getFloat("fps", 0f), getFloat("scaleSize", 0f)) })
        // The store holds encodeMode 0 while the AVC switch is on, and animType 1; a -1 here would
        // mean the key was never written.
        assertEquals(listOf(0, 0, 25, 70, 100, 1), listOf("encodeMode", "addFps", "bitRate", "blurTime", "blur", "animType").map { SPUtils.getInstance().getInt(it, -1) })

        // A new activity on the same store reads every setting back, including the duration of 0.
        activity = start()
        assertEquals(listOf(0, 20, 70, 100, 25), bars.map { bar(it).progress })
        assertEquals(listOf("0", "20%", "70%", "100"), infos.map(::text))
        assertEquals(listOf(true, true, true, true),
            listOf(R.id.encodeMode, R.id.highFps, R.id.fixReturnBug, R.id.fixFlymeBug).map { switch(it).isChecked })
    }

    @Test
    fun mistakesEndInAToastNotACrash() {
        val activity = start()
        // Generating with no picture chosen only shows a toast, and the loading view stays hidden.
        activity.click(R.id.open)
        assertEquals(listOf("你还没有选择壁纸"), toasts())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)

        // Text written into a .jpg file cannot be decoded as a picture.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not a picture") }
        pick(activity, Uri.fromFile(broken))
        activity.click(R.id.open)
        // The worker may already run a frame or two that the main thread queued after the failure;
        // those end the same way.
        await { toasts().size >= 2 && activity.findViewById<View>(R.id.loading).visibility == View.GONE }
        // The second toast reports that setting the wallpaper failed, and no frame has been
        // written.
        assertTrue(toasts()[1].startsWith("设置壁纸失败"))
        assertFalse(frame(0).exists())
    }

    @Test
    fun aVideoInPlaceCanBeReopened() {
        // A video already in video/ makes the screen offer regeneration and show dir_open.
        File(pictures, "video").mkdirs()
        File(pictures, "video/AnimVideo.mp4").writeText("video")
        val activity = start()
        assertEquals("重新生成壁纸", activity.text(R.id.open))
        activity.findViewById<View>(R.id.dir_open).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // dir_open goes straight to the live wallpaper chooser.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun rulesOfGeneration() {
        // Sampling: 1000 / 320 = 3 widths decode whole; 1300 / 320 = 4 decode at 1/4. Both are
        // then cut to the screen's 320 : 470, from the width here.
        var activity = start()
        generate(activity, 1000, 1400, blur = 0)
        // 1000 / 320 = 3, so the picture decodes whole; cutting it to 320 : 470 at its height of
        // 1400 gives 1400 × 320 / 470 = 953.2, so it is 953 wide.
        assertEquals(953 to 1400, activity.field<Bitmap>("oriBitmap").run { width to height })
        activity = start()
        generate(activity, 1300, 1800, blur = 0)
        // Decoded at 1/4, a 1300 × 1800 picture becomes 325 × 450, and 450 × 320 / 470 = 306.4
        // gives a width of 306.
        assertEquals(306 to 450, activity.field<Bitmap>("oriBitmap").run { width to height })
        // Zoomed in and sharp without blur: the red border is cut away.
        assertTrue(sharpness(frame(0)) > 20)
        assertFalse(red(BitmapFactory.decodeFile(frame(0).path).getPixel(2, 235)))

        // Blur ramp: strongest first, weaker, gone from blurTime % of the frames on; none at 0 %.
        activity = start()
        generate(activity, 400, 600)
        // Here the width stays and the height is cut: 400 × 470 / 320 = 587.5, so 587.
        assertEquals(400 to 587, activity.field<Bitmap>("oriBitmap").run { width to height })
        // Frames 0, 15 and 20 grow sharper as the blur fades, and frame 29 is sharp.
        assertTrue(sharpness(frame(0)) < sharpness(frame(15)) && sharpness(frame(15)) < sharpness(frame(20)) && sharpness(frame(29)) > 30)
        generate(start(), 400, 600, blurTime = 0)
        assertTrue(sharpness(frame(0)) > 20)

        // Bit rate: linear above the midpoint 20, divided at and below it, 70 % at 90 fps.
        fun bitRate(progress: Int, highFps: Boolean = false): Int {
            activity.findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress = progress
            activity.findViewById<SwitchCompat>(R.id.highFps).isChecked = highFps
            // buildEncoderParams is private, so it is called by reflection with 0 as its argument.
            val build = MainActivity::class.java.getDeclaredMethod("buildEncoderParams", Int::class.java)
            return (build.apply { isAccessible = true }.invoke(activity, 0) as EncoderParams).bitRate
        }
        // 3,150,000 is 70 % of the 4,500,000 that progress 25 gives without highFps.
        assertEquals(listOf(4_500_000, 900_000, 81_818, 3_150_000),
            listOf(bitRate(25), bitRate(20), bitRate(10), bitRate(25, highFps = true)))
        // Switching highFps on leaves 90 fps in the store, with no generation after it.
        assertEquals(90f, SPUtils.getInstance().getFloat("fps", 0f))
    }
}
