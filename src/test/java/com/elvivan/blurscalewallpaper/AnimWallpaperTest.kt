/*
 * Runs the live-wallpaper engine under Robolectric with a shadow media player and a hand-driven
 * main looper, so visibility changes and their posted delays happen in a fixed order. The first
 * test uses default settings: playback starts with the surface, a show after a hide restarts at 0,
 * and losing the surface releases the player. The second sets the main screen's switches and
 * regenerates the video. It checks that the position survives a hide with one setting and is reset
 * on pause with the other, and that a player error and a failing data source each raise a toast.
 */
package com.elvivan.blurscalewallpaper

import android.os.Environment
import androidx.appcompat.widget.SwitchCompat
import com.elvivan.blurscalewallpaper.service.AnimWallpaper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnimWallpaperTest : AppTest() {
    private val video = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "video/AnimVideo.mp4")

    /** The engine on its surface, the video made known to the player as the device would know it. */
    private fun engine(): AnimWallpaper.AnimEngine {
        // The shadow player only accepts data sources it has media info for. This one reports a
        // 10,000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val engine = Robolectric.setupService(AnimWallpaper::class.java).onCreateEngine() as AnimWallpaper.AnimEngine
        engine.onSurfaceCreated(engine.surfaceHolder)
        return engine
    }

    private fun AnimWallpaper.AnimEngine.show(visible: Boolean, ms: Long = 0) {
        onVisibilityChanged(visible)
        // Idling by ms runs every main-looper task posted with a delay up to that long.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    }

    @Test
    fun theVideoPlaysOnTheSurfaceAndRestartsOnEachShow() {
        video.parentFile!!.mkdirs()
        video.writeText("video")
        val engine = engine()
        val player = engine.mediaPlayer
        assertTrue(player.isPlaying)
        engine.show(true, 1000)
        engine.show(false)
        assertFalse(player.isPlaying)
        // The 1000 ms idle advanced the shadow clock, so playback has moved past 0.
        assertTrue(player.currentPosition > 0)
        engine.show(true)
        assertTrue(player.isPlaying)
        assertEquals(0, player.currentPosition)
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        assertNull(engine.mediaPlayer)
        // Losing the surface releases the player to END and clears the engine's reference.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun backgroundResetAndFailureBranches() {
        // The main screen's switches, stored by a generation that also writes the video.
        var main = startMain()
        main.findViewById<SwitchCompat>(R.id.fixFlymeBug).isChecked = true
        generate(main, 400, 600, blur = 0)
        var engine = engine()
        var player = engine.mediaPlayer
        engine.show(false, 20)
        engine.show(true, 100)
        assertTrue(player.isPlaying)
        engine.show(false, 100)
        assertFalse(player.isPlaying)
        val paused = player.currentPosition
        engine.show(true, 0)
        assertTrue(player.isPlaying)
        // With the play-in-background setting, showing again continues from where the hide
        // stopped.
        assertTrue(player.currentPosition >= paused && paused > 0)

        main = startMain()
        main.findViewById<SwitchCompat>(R.id.fixReturnBug).isChecked = true
        main.findViewById<SwitchCompat>(R.id.fixFlymeBug).isChecked = false
        generate(main, 400, 600, blur = 0)
        engine = engine()
        player = engine.mediaPlayer
        engine.show(true, 500)
        engine.show(false, 0)
        assertFalse(player.isPlaying)
        // With reset-on-pause, the position is 0 right after the hide, even with no time idled.
        assertEquals(0, player.currentPosition)

        shadowOf(player).invokeErrorListener(1, 2)
        video.delete()
        // Setting that path as data source now throws, so the next engine cannot start the video.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.path), java.io.IOException("no video"))
        Robolectric.setupService(AnimWallpaper::class.java).onCreateEngine().let { it.onSurfaceCreated(it.surfaceHolder) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("动画播放异常 what:1 extra:2", "壁纸播放失败"), toasts())
    }
}
