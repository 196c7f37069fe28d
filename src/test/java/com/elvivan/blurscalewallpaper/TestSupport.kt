package com.elvivan.blurscalewallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaFormat
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

/** The texts of the toasts shown, utilcodex's ToastUtils' custom views among them. */
fun toasts() = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
    it.view!!.findViewById<TextView>(android.R.id.message).text.toString()
}

/** Runs the main looper until the condition holds, while the app's worker thread goes on. */
fun await(seconds: Int = 60, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** A picture of 8 px black and white stripes inside a red border, written as PNG. */
fun picture(file: File, width: Int, height: Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.RED)
    val paint = Paint()
    val border = width / 25
    for (x in border until width - border step 8) {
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
    return (1 until bitmap.width).sumOf { x ->
        Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x - 1, y)))
    } / (bitmap.width - 1.0)
}

/** The device's encoders for both mimes: each frame in gives 4 bytes out; formats seen are kept. */
val configured = mutableListOf<MediaFormat>()

fun registerEncoders(frameBytes: Int) {
    val codec = object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (input.hasRemaining()) output.put(ByteArray(4) { input.get(0) })
        }

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            configured += format
        }
    }
    for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
        ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(frameBytes, 4, codec))
    }
}
