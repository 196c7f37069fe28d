/*
 * Holds the helpers that the screen and encoder tests share. AppTest empties the SPUtils store and
 * the list of configured formats before each test, and startMain grants storage and registers fake
 * encoders before building MainActivity. pick answers the activity's picker; generate picks a
 * drawn picture, sets the bars, starts generation and waits through await for the chooser intent.
 * picture draws the striped test image whose sharpness the blur checks measure.
 */
package com.elvivan.blurscalewallpaper

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaFormat
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.elvivan.blurscalewallpaper.ui.MainActivity
import com.blankj.utilcode.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

/**
 * Each test starts on an empty store: utilcodex keeps its SharedPreferences in a static cache,
 * which outlives the Application that Robolectric makes anew for each test.
 */
abstract class AppTest {
    @Before
    fun emptyTheStore() {
        // Passing true makes the clear commit at once, so the next test reads an empty store.
        SPUtils.getInstance().clear(true)
        // configured is top-level as well, so formats from an earlier test would otherwise remain.
        configured.clear()
    }
}

/** MainActivity as the launcher starts it, storage granted and the device's encoders there. */
fun startMain(): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // One NV12 frame of 320 × 470 is 150,400 luma bytes plus 75,200 chroma bytes, 225,600 in all.
    registerEncoders(320 * 470 * 3 / 2)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun pick(activity: MainActivity, data: Uri) {
    activity.click(R.id.preview)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, request.intent.action)
    assertEquals("image/*", request.intent.type)
    // The activity asks for a picture with request code 2.
    assertEquals(2, request.requestCode)
    // The chosen URI comes back to the activity as a RESULT_OK result.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(data))
}

/** Generates from a picture of this size, in 60 frames at 60 fps; answers the chooser's intent. */
fun generate(activity: MainActivity, width: Int, height: Int, blur: Int = 180, blurTime: Int = 50): Intent {
    val dir = RuntimeEnvironment.getApplication().cacheDir
    pick(activity, Uri.fromFile(picture(File(dir, "p${width}x$height.png"), width, height)))
    activity.findViewById<SeekBar>(R.id.durationSeekBar).progress = 0
    activity.findViewById<SeekBar>(R.id.blurSeekBar).progress = blur
    activity.findViewById<SeekBar>(R.id.blurTimeSeekBar).progress = blurTime
    activity.click(R.id.open)
    var chooser: Intent? = null
    // nextStartedActivity takes intents off the queue, so anything started before the chooser is
    // read and dropped here.
    await { chooser = shadowOf(activity).nextStartedActivity; chooser?.action == WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER }
    // One more pass runs what the activity posted after starting the chooser, before the test
    // checks the screen.
    ShadowLooper.idleMainLooper()
    return chooser!!
}

fun <T> MainActivity.field(name: String): T =
    @Suppress("UNCHECKED_CAST") (MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The texts of the toasts shown, utilcodex's ToastUtils' custom views among them. */
fun toasts() = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
    it.view!!.findViewById<TextView>(android.R.id.message).text.toString()
}

/** Runs the main looper until the condition holds, while the app's worker thread goes on. */
fun await(seconds: Int = 60, condition: () -> Boolean) {
    // Long arithmetic keeps large second counts from overflowing Int.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // Throws IllegalStateException with "timed out" once the time is up.
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        // The pause gives the worker thread time between looper passes.
        Thread.sleep(20)
    }
}

/** A picture of 8 px black and white stripes inside a red border, written as PNG. */
fun picture(file: File, width: Int, height: Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.RED)
    val paint = Paint()
    // At 400 wide the border is 16 px; the stripes fill the inside, so the border stays red on all
    // four sides.
    val border = width / 25
    for (x in border until width - border step 8) {
        // Stripes start at the border, so at 16 px the first stripe has 16 / 8 = 2, which is even
        // and therefore black; the last stripe is cut at the inner edge.
        paint.color = if (x / 8 % 2 == 0) Color.BLACK else Color.WHITE
        canvas.drawRect(x.toFloat(), border.toFloat(), (x + 8f).coerceAtMost(width - border + 0f), (height - border).toFloat(), paint)
    }
    file.parentFile!!.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Mean difference of neighbouring pixels' green along the middle row: high when sharp. */
fun sharpness(file: File): Double {
    val bitmap = BitmapFactory.decodeFile(file.path)
    val y = bitmap.height / 2
    // Each black and white edge adds 255, so sharp 8 px stripes give about 255 / 8 ≈ 32, and a
    // flat blur gives close to 0.
    return (1 until bitmap.width).sumOf { x ->
        Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x - 1, y)))
    } / (bitmap.width - 1.0)
}

/** The device's encoders for both mimes: each frame in gives 4 bytes out; formats seen are kept. */
val configured = mutableListOf<MediaFormat>()

/**
 * frameBytes sets the size of each input buffer; each output buffer holds 4 bytes.
 */
fun registerEncoders(frameBytes: Int) {
    val codec = object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // Writes 4 copies of the input's first byte; an empty input writes nothing.
            if (input.hasRemaining()) output.put(ByteArray(4) { input.get(0) })
        }

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            configured += format
        }
    }
    for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
        // The same codec serves both mimes, so every configure call lands in configured.
        ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(frameBytes, 4, codec))
    }
}
