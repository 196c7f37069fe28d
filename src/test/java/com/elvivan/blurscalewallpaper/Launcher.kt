/*
 * Finds the launcher activity through the package manager's launch intent and loads that class by
 * name. It builds the activity through setup, lets the main looper run, and then draws the decor
 * view into a bitmap that is written out as PNG.
 */
package com.elvivan.blurscalewallpaper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app under Robolectric, its host here (not part of the test run): the manifest's
 * Application, then its launcher activity, whose window is saved to target/MainActivity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Runs work posted during setup, such as layout passes, before the window is drawn.
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        // The path is relative to the working directory, and the target folder is not created
        // here.
        File("target/MainActivity.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.simpleName}; its window is in target/MainActivity.png")
    }
}
