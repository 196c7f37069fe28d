package com.elvivan.blurscalewallpaper.ui

import com.blankj.utilcode.util.FileUtils

import java.io.File

/**
 * onReplace returns true for every call; it is passed to FileUtils.moveDir in the -2 step.
 */
internal object AlwaysTrueChecker : FileUtils.OnReplaceListener {
    override fun onReplace(srcFile: File, destFile: File): Boolean {
        return true
    }
}
