/*
 * Carries one encoding job's settings to FrameEncoder. The two subclasses only fix the mime, AVC
 * or HEVC, so the codec is chosen by which class is built.
 */
package a.encoder.video

import android.media.MediaFormat

/**
 * What FrameEncoder writes: the codec's mime, the MPEG-4 file, the frame size, frame rate and bit
 * rate.
 */
open class EncoderParams(
    val mime: String, val videoPath: String, val width: Int, val height: Int, val fps: Float, val bitRate: Int
)

class AvcEncoderParams(videoPath: String, width: Int, height: Int, fps: Float, bitRate: Int) :
    EncoderParams(MediaFormat.MIMETYPE_VIDEO_AVC, videoPath, width, height, fps, bitRate)

class HevcEncoderParams(videoPath: String, width: Int, height: Int, fps: Float, bitRate: Int) :
    EncoderParams(MediaFormat.MIMETYPE_VIDEO_HEVC, videoPath, width, height, fps, bitRate)
