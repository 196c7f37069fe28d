/*
 * Turns a series of Bitmaps into a video file. start() configures an encoder and opens a muxer,
 * each encodeFrame converts one bitmap to NV12 bytes and feeds it in, and finish() ends the stream
 * and flushes it. Input and output share the codec, so queue and drain call each other: queue
 * drains when no input buffer is free, and drain writes ready output once the output format has
 * given the muxer a track. Calls must go start, then encodeFrame any number of times, then finish.
 * Timestamps come from the frame count alone.
 */
package a.encoder.video

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

/**
 * Encodes Bitmaps, one a frame, with the device's MediaCodec encoder into an MPEG-4 file.
 */
class FrameEncoder(private val params: EncoderParams) {
    private lateinit var codec: MediaCodec
    private lateinit var muxer: MediaMuxer
    private val info = MediaCodec.BufferInfo()
    private var track = -1
    private var frameIndex = 0L

    fun start() {
        val format = MediaFormat.createVideoFormat(params.mime, params.width, params.height).apply {
            // Semi-planar 4:2:0 is the layout that toNv12 produces. The I-frame interval is in
            // seconds, so a key frame comes about once a second.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            setInteger(MediaFormat.KEY_BIT_RATE, params.bitRate)
            setFloat(MediaFormat.KEY_FRAME_RATE, params.fps)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        codec = MediaCodec.createEncoderByType(params.mime)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(params.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            throw e
        }
        track = -1
        frameIndex = 0
    }

    fun encodeFrame(bitmap: Bitmap) {
        queue(toNv12(bitmap), 0)
        drain(false)
    }

    /** Ends the stream, writes what is left and releases the codec and the file, even on an error. */
    fun finish() {
        try {
            queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            codec.stop()
            // The muxer is only started when a track is added on the output-format change, so it
            // is stopped only in that case.
            if (track >= 0) muxer.stop()
        } finally {
            codec.release()
            muxer.release()
        }
    }

    private fun queue(data: ByteArray, flags: Int) {
        while (true) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                codec.getInputBuffer(index)!!.apply { clear(); put(data) }
                // Presentation time in microseconds from the frame number: at 30 fps frame 3 gets
                // 3,000,000 / 30 = 100,000. The end-of-stream buffer also takes the next slot.
                val pts = frameIndex * 1_000_000L / params.fps.toDouble()
                codec.queueInputBuffer(index, 0, data.size, pts.toLong(), flags)
                frameIndex++
                return
            }
            // No input buffer came free within the timeout. Taking output out lets the encoder
            // free input, and then the loop tries again.
            drain(false)
        }
    }

    private fun drain(endOfStream: Boolean) {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                // Before end of stream, an empty poll ends the drain so that encodeFrame returns.
                // After it, polling continues until the end-of-stream buffer comes out.
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
                index >= 0 -> {
                    // Codec-config data is not written as a sample, because the muxer already
                    // received it in the output format.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && track >= 0) muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L

        /** The bitmap as YUV 4:2:0 semi-planar (NV12), BT.601 limited range: Y plane, then U,V pairs. */
        @JvmStatic
        fun toNv12(bitmap: Bitmap): ByteArray {
            val width = bitmap.width
            val height = bitmap.height
            val argb = IntArray(width * height)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            val yuv = ByteArray(width * height * 3 / 2)
            var uv = width * height
            for (j in 0 until height) {
                for (i in 0 until width) {
                    val c = argb[j * width + i]
                    val r = c shr 16 and 0xff
                    val g = c shr 8 and 0xff
                    val b = c and 0xff
                    // For white (255,255,255), Y = ((220 × 255 + 128) >> 8) + 16 = 235 and both
                    // chroma values are 128. Black gives Y 16.
                    yuv[j * width + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                    // Chroma is taken from the top-left pixel of each 2×2 block, not averaged. The
                    // bound check matters for odd sizes: 3×3 leaves room for 2 pairs after the 9 Y
                    // bytes, while 4 pixels qualify.
                    if (j % 2 == 0 && i % 2 == 0 && uv + 1 < yuv.size) {
                        yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                        yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    }
                }
            }
            return yuv
        }
    }
}
