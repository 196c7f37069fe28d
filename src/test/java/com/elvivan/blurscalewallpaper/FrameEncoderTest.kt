/*
 * Runs the video frame encoder against Robolectric's codec and muxer shadows. Fake encoders turn
 * each frame into 4 bytes and record the formats they are configured with, and SampleTimes records
 * the time of each sample written. Five blank frames go through an AVC setup and then an HEVC
 * setup, and each pass checks the file length, the sample times and the configured format. The
 * second test checks the NV12 bytes made from a bitmap of one colour.
 */
package com.elvivan.blurscalewallpaper

import a.encoder.video.AvcEncoderParams
import a.encoder.video.FrameEncoder
import a.encoder.video.HevcEncoderParams
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SampleTimes::class])
class FrameEncoderTest : AppTest() {
    @Test
    fun framesInGiveSamplesInTheFileWithRisingTimes() {
        // One NV12 frame of 32 × 16 is 512 luma bytes plus 256 interleaved chroma bytes, 768 in
        // all.
        registerEncoders(32 * 16 * 3 / 2)
        val dir = RuntimeEnvironment.getApplication().cacheDir
        for (params in listOf(AvcEncoderParams(File(dir, "a.mp4").path, 32, 16, 30f, 1_000_000),
                HevcEncoderParams(File(dir, "h.mp4").path, 32, 16, 30f, 2_000_000))) {
            // TIMES is static, so without this the HEVC pass would also see the AVC pass's times.
            SampleTimes.TIMES.clear()
            val encoder = FrameEncoder(params)
            encoder.start()
            repeat(5) { encoder.encodeFrame(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888)) }
            encoder.finish()
            assertEquals(5L * 4, File(params.videoPath).length())
            // Times step by 1,000,000 / 30 µs, rounded down: frame 2 gives 66,666 and frame 4
            // gives 133,333.
            assertEquals(listOf(0L, 33_333L, 66_666L, 100_000L, 133_333L), SampleTimes.TIMES)
            val format = configured.last()
            assertEquals(listOf(params.mime, 32, 16, params.bitRate, 30f), listOf(format.getString(MediaFormat.KEY_MIME),
                format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                format.getInteger(MediaFormat.KEY_BIT_RATE), format.getFloat(MediaFormat.KEY_FRAME_RATE)))
        }
        assertEquals("video/hevc", configured.last().getString(MediaFormat.KEY_MIME))
    }

    @Test
    fun aFrameOfOneColourHasThatColoursYuv() {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val yuv = FrameEncoder.toNv12(bitmap).map { it.toInt() and 0xff }
        // A 4 × 2 frame has eight luma bytes of 82, then one U, V pair for each of its two 2 × 2
        // blocks; these are the BT.601 limited-range values for pure red.
        assertEquals(List(8) { 82 } + listOf(90, 240, 90, 240), yuv)
    }
}
