/*
 * Turns a picked photo into an animated-wallpaper video by rendering a zoom-out, blur-fading frame
 * sequence and encoding it to MP4. Clicking the generate button saves the settings, builds a fresh
 * FrameEncoder and interpolator, then queues one message chain on a single background looper: -1
 * (decode, rotate, centre-crop and start the encoder), then each frame index, then -2 (finish and
 * move the file), which queues -3 (clear the static wallpaper and open the live-wallpaper
 * chooser). oriBitmap, frameEncoder, interpolator and rotation are written on the main thread or
 * in -1 and read by the later messages, so they depend on the queue running in order. Any failure
 * calls resetWorkState, which drops every pending message and so aborts the rest of the chain.
 */
package com.elvivan.blurscalewallpaper.ui

import a.encoder.video.AvcEncoderParams
import a.encoder.video.EncoderParams
import a.encoder.video.FrameEncoder
import a.encoder.video.HevcEncoderParams
import a.wallpaper.core.ui.PreviewRunnable
import a.wallpaper.core.util.UriPathResolver
import app.base.util.common.BitmapUtils
import app.base.util.common.StatusBarUtils
import app.wallpaper.anim.params.AnimParameters
import app.wallpaper.anim.params.CubicBezierInterpolator

import android.annotation.SuppressLint
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvivan.blurscalewallpaper.R
import com.elvivan.blurscalewallpaper.service.AnimWallpaper

import java.io.IOException

import loner.jni.ImageUtil

class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper because it is created in onCreate; the worker posts progress text
     * through it.
     */
    private lateinit var mainHandler: Handler
    /**
     * The one background thread that all rendering and encoding steps run on, so at most one step
     * runs at a time; quit in onDestroy.
     */
    private lateinit var handlerThread: HandlerThread
    /**
     * Negative `what` codes are pipeline steps and non-negative ones are frame indexes, all
     * handled in the order they were queued.
     */
    private lateinit var workHandler: Handler

    /**
     * A 1/8-scale decode used only for display; it is set in onActivityResult before rotatePreview
     * first reads it.
     */
    private lateinit var previewBitmap: Bitmap
    /**
     * Degrees of rotation in steps of 90, wrapped back to 0 at 360; applied to the full image in
     * step -1 and saved as "rotate".
     */
    private var rotation = 0
    /**
     * Written by step -1 as the rotated, screen-ratio crop, then read by renderFrame for every
     * frame.
     */
    private lateinit var oriBitmap: Bitmap

    /**
     * Built on the main thread on each click before step -1 is queued; started in -1, fed in each
     * frame and finished in -2.
     */
    private lateinit var frameEncoder: FrameEncoder
    /**
     * Maps a frame's position in the sequence to zoom progress; chosen from animType on each
     * click.
     */
    private lateinit var interpolator: Interpolator

    // 视频比特率系数：值越大，视频越清晰
    private val bitRateFactor = 900000

    // 文件路径相关
    private var selectedPath = ""
    /**
     * If getExternalFilesDir returns null, the safe call plus toString yields the text "null" as
     * the path.
     */
    private var workDir = ""
    // 动画曲线类型
    private var animType = 1
    // 视频路径相关
    private var videoDir = ""
    /**
     * The encoder writes AnimVideo.mp4 here; step -2 moves the contents into videoDir. Both paths
     * end with a slash, so file names are appended directly.
     */
    private var videoTempDir = ""

    /**
     * Sets up the window, the work directories and the worker thread, then fills every control
     * from SPUtils or AnimParameters and wires its listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 实现沉浸式状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            val window = this.window
            //清除透明状态栏的flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // 布局延伸到状态栏
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // 设置亮色状态栏
        if (!StatusBarUtils.setMiuiDarkIcons(ActivityUtils.getTopActivity(), true, true)
            && !StatusBarUtils.setMeizuDarkIcons(ActivityUtils.getTopActivity().window, true)) {
            // Runs only when neither vendor helper reports success; the light-status-bar flag
            // gives dark icons on stock Android.
            ActivityUtils.getTopActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }

        // 设置标题中“记得”的文字颜色
        val strRemember = "记得"
        // A colour resource id, resolved to an actual colour inside the loop.
        val selectedTextColor = R.color.colorAccent
        val textView = findViewById<TextView>(R.id.tvAppName)
        // Styling proceeds only when the title contains the word at least once.
        if (!TextUtils.isEmpty(strRemember) && textView?.text?.indexOf(strRemember)!! >= 0) {
            val spannableBuilder = SpannableStringBuilder(textView.text)
            var index = textView.text.indexOf(strRemember)
            // Colours every occurrence. The search restarts after the end of the previous match,
            // so with the title "记得记得" spans go on 0..2 and 2..4, and indexOf returning -1 ends
            // the loop.
            while (index >= 0 && index < textView.text.length) {
                val selectedTextColorSpan = ForegroundColorSpan(ContextCompat.getColor(
                    textView.context,
                    selectedTextColor
                ))
                spannableBuilder.setSpan(
                    selectedTextColorSpan, index, index + strRemember.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                index = textView.text.indexOf(strRemember, index + strRemember.length)
            }
            // The spans live only in the builder until it is set back on the view.
            textView.setText(spannableBuilder)
        }

        // 初始化相关目录
        workDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath.toString()
        // Holds the per-frame JPEGs that renderFrame saves as img<index>.jpg.
        FileUtils.createOrExistsDir(workDir + "/temp")
        videoDir = "$workDir/video/"
        videoTempDir = "$workDir/videoTemp/"
        FileUtils.createOrExistsDir(videoTempDir)
        FileUtils.createOrExistsDir(FileUtils.getFileByPath(videoDir))
        FileUtils.createOrExistsDir(FileUtils.getFileByPath(videoTempDir))

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here.
        mainHandler = Handler()
        handlerThread = HandlerThread("buildBitmap")
        // The thread must be started before its looper is read on the next line; an unstarted
        // HandlerThread has no looper.
        handlerThread.start()
        workHandler = object : Handler(handlerThread.looper) {

            // Runs on the worker thread, so every view change in it is posted back to the main
            // thread.
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    -1 -> { // 准备操作
                        // 清理视频缓存
                        clearVideoCache()
                        // Re-ensures the temp directory exists before the encoder writes into it.
                        FileUtils.createOrExistsDir("$videoTempDir/")
                        LogUtils.d("清理缓存")

                        try {
                            // 设置未成功的回调
                            if (TextUtils.isEmpty(selectedPath)) {
                                // Clearing the queue drops the queued frame and -2 messages, so
                                // nothing else runs after this return.
                                resetWorkState()
                                ToastUtils.showShort("读取图片异常：path 为空")
                                return
                            }

                            // 将path转换为uri
                            val uri = BitmapUtils.getUri(this@MainActivity, selectedPath)

                            // 设置未成功的回调
                            if (uri == null) {
                                resetWorkState()
                                ToastUtils.showShort("读取图片异常：uri 为空")
                                return
                            }

                            // 读取原始图尺寸
                            val bit = BitmapFactory.Options()
                            // With inJustDecodeBounds set, the decode only fills outWidth and
                            // outHeight; the bitmap result is not used.
                            bit.inSampleSize = 1
                            bit.inJustDecodeBounds = true

                            BitmapUtils.decode(this@MainActivity, uri, bit)

                            LogUtils.d("图片宽高 ${bit.outWidth} ${bit.outHeight}")

                            // Both values are only logged. For example, a 3240-wide image on a
                            // 1080-wide screen gives a fraction of 3.0.
                            val fraction = bit.outWidth.toFloat() / ScreenUtils.getScreenWidth()
                            val h2 = bit.outHeight / fraction

                            LogUtils.d("fraction: $fraction 新高度为：$h2")

                            // 缩小倍数
                            val times = bit.outWidth / ScreenUtils.getScreenWidth()
                            // The path is resolved again to obtain a fresh Uri for the real
                            // decode.
                            val uri2 = BitmapUtils.getUri(this@MainActivity, selectedPath)
                            // 设置未成功的回调
                            if (uri2 == null) {
                                resetWorkState()
                                ToastUtils.showShort("读取图片异常：uri2 为空")
                                return
                            }
                            // `times` is an integer quotient. A 3240-wide image on a 1080 screen
                            // gives 3, which is not above 3, so it is read at full size; a
                            // 4400-wide image gives 4 and is sampled by 4.
                            oriBitmap = try {
                                if (bit.outWidth > ScreenUtils.getScreenWidth() && times > 3) {
                                    // 图片宽度超过屏幕宽度三倍以上时按倍数采样
                                    BitmapUtils.decode(
                                        this@MainActivity,
                                        uri2,
                                        times
                                    )
                                } else {
                                    // 否则按原尺寸读取
                                    BitmapUtils.decode(
                                        this@MainActivity,
                                        uri2,
                                        1
                                    )
                                }
                            } catch (e: Exception) {
                                // A decode failure aborts the whole run; the encoder has not been
                                // started yet at this point.
                                resetWorkState()
                                ToastUtils.showShort("读取图片异常，生成图片失败:$e")
                                return
                            }

                            // 旋转图片
                            oriBitmap = ImageUtils.rotate(
                                oriBitmap,
                                rotation,
                                (oriBitmap.width / 2).toFloat(),
                                (oriBitmap.height / 2).toFloat()
                            )

                            // 从中间截取一段出来，使得宽高比与手机屏幕匹配
                            // 原始比例
                            val originRatio = ScreenUtils.getScreenWidth().toFloat() / ScreenUtils.getScreenHeight().toFloat()
                            // 假设截取的区域的长并没有超出图片的长，那么求出新的宽
                            val w1 = (oriBitmap.height * originRatio).toInt()
                            // 假设截取的区域的宽并没有超出图片的宽，那么求出新的长
                            val h1 = (oriBitmap.width / originRatio).toInt()
                            // Centre-crops to the screen's width : height ratio. With 1080 : 2340
                            // (≈0.4615) and a 3000x4000 image, h1 = 6500 is not below 4000, so w1
                            // = 1846 and x = (3000 - 1846) / 2 = 577.
                            oriBitmap = if (h1 < oriBitmap.height) {
                                // 说明从宽中截取
                                ImageUtils.clip(
                                    oriBitmap,
                                    0,
                                    (oriBitmap.height - h1) / 2,
                                    oriBitmap.width,
                                    h1
                                )
                            } else {
                                // 说明从长中截取
                                ImageUtils.clip(
                                    oriBitmap,
                                    (oriBitmap.width - w1) / 2,
                                    0,
                                    w1,
                                    oriBitmap.height
                                )
                            }

                            // 初始化图片输出
                            startEncoding()
                        } catch (e: Exception) {
                            // 设置未成功的回调
                            resetWorkState()
                            // Catches failures from rotate, crop or path resolution;
                            // resetWorkState has already dropped the queued frames.
                            ToastUtils.showLong("设置壁纸失败:$e")
                        }
                    }
                    -2 -> { // 结束操作
                        // A finish error is only shown as a toast, so the move and step -3 still
                        // run.
                        finishEncoding()
                        // 文件名替换
                        FileUtils.moveDir(FileUtils.getFileByPath(videoTempDir),
                            FileUtils.getFileByPath(videoDir), AlwaysTrueChecker
                        )
                        // Queued after any messages still waiting. Because -2 is the last message
                        // a click enqueues, -3 normally runs right after it.
                        workHandler.sendEmptyMessage(-3)
                    }
                    -3 -> {
                        // 清除之前设置的静态壁纸
                        WallpaperManager.getInstance(this@MainActivity).clear()
                        // The overlay is a view, so it is hidden on the UI thread instead of on
                        // this worker.
                        runOnUiThread {
                            val loading = findViewById<ConstraintLayout>(R.id.loading)
                            loading.visibility = View.GONE
                        }
                        // Opens the system chooser with AnimWallpaper preselected, using the newly
                        // moved video.
                        openWallpaperChooser()
                    }
                    else -> {
                        // Any non-negative code is a frame index from 0 to frameCount - 1.
                        renderFrame(msg.what)

                        LogUtils.d("创建图片" + msg.what)
                        // The percentage is index * 100 / frameCount, truncated. Frame 30 of 120
                        // shows 25%, and the last index, 119, shows 99%.
                        val value = (msg.what.toDouble() * 100 / AnimParameters.getInstance().frameCount).toInt()
                        // The percentage is computed on the worker thread, but the TextView is
                        // updated through the main handler.
                        mainHandler.post {
                            val percentInfo = findViewById<TextView>(R.id.percentInfo)
                            percentInfo.text = "$value%"
                        }
                    }
                }
            }
        }

        // 选择图片
        findViewById<ImageView>(R.id.preview).setOnClickListener {
            // The picker opens only after storage permission is granted; a denial does nothing.
            PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        pickImage()
                    }

                    override fun onDenied() {
                    }
                })
                .request()
        }

        // 生成壁纸
        val videoTempPath = FileUtils.getFileByPath("$videoDir" + "AnimVideo.mp4")
        // An existing AnimVideo.mp4 from an earlier run shows the button for opening the chooser
        // and relabels the generate button.
        if (videoTempPath != null && videoTempPath.exists()) {
            val dirOpen = findViewById<TextView>(R.id.dir_open)
            dirOpen.visibility = View.VISIBLE
            val open = findViewById<TextView>(R.id.open)
            open.text = "重新生成壁纸"
        } else {
            val dirOpen = findViewById<TextView>(R.id.dir_open)
            dirOpen.visibility = View.GONE
            val open = findViewById<TextView>(R.id.open)
            open.text = "生成壁纸"
        }

        // 查看生成的壁纸
        findViewById<TextView>(R.id.dir_open).setOnClickListener {
            // Reopens the chooser without re-rendering, using the video already in videoDir.
            openWallpaperChooser()
        }

        // 点击生成壁纸
        findViewById<TextView>(R.id.open).setOnClickListener {
            // 选择壁纸后才生成
            if (selectedPath.isNotEmpty()) {
                // The overlay stays visible until step -3 or resetWorkState hides it.
                val loading = findViewById<ConstraintLayout>(R.id.loading)
                loading.visibility = View.VISIBLE
                findViewById<TextView>(R.id.percentInfo).text = "0%"

                // 缩放倍数
                val scaleSize = findViewById<AppCompatSeekBar>(R.id.scaleSizeSeekBar)
                // Progress is a percentage stored as a fraction, so 15 becomes 0.15.
                val scaleSizeProgress = scaleSize.progress.toFloat() / 100
                SPUtils.getInstance().put("scaleSize", scaleSizeProgress)

                // 选择 AVC 还是 HEVC
                val isAVC = findViewById<SwitchCompat>(R.id.encodeMode)
                // A checked switch means AVC and stores mode 0; unchecked means HEVC and stores
                // mode 1.
                if (isAVC.isChecked) {
                    // buildEncoderParams also saves fps, addFps and bitRate as a side effect.
                    val encodeParams = buildEncoderParams(0)
                    frameEncoder = FrameEncoder(encodeParams)
                    SPUtils.getInstance().put("encodeMode", 0)
                } else {
                    val encodeParams = buildEncoderParams(1)
                    frameEncoder = FrameEncoder(encodeParams)
                    SPUtils.getInstance().put("encodeMode", 1)
                }
                // 模糊动画时长
                val blurTime = findViewById<AppCompatSeekBar>(R.id.blurTimeSeekBar)
                val blurTimeInt = blurTime.progress
                SPUtils.getInstance().put("blurTime", blurTimeInt)
                val blur = findViewById<AppCompatSeekBar>(R.id.blurSeekBar)
                val blurInt = blur.progress
                SPUtils.getInstance().put("blur", blurInt)
                // 是否开启首帧整幅蓝色状态的修复
                val fixReturnBug = findViewById<SwitchCompat>(R.id.fixReturnBug)
                // Saved under the key "firstFrameBlue" from the fixReturnBug switch.
                val firstFrameBlue = fixReturnBug.isChecked
                SPUtils.getInstance().put("firstFrameBlue", firstFrameBlue)
                val fixFlymeBug = findViewById<SwitchCompat>(R.id.fixFlymeBug)
                val fixFlymeBugBoolean = fixFlymeBug.isChecked
                SPUtils.getInstance().put("fixFlymeBug", fixFlymeBugBoolean)

                // Saves the current preview rotation, which is the same angle step -1 applies to
                // the full image.
                SPUtils.getInstance().put("rotate", rotation)
                // Modes 0 to 2 use fixed curves; any other value reads the custom cubic parameters
                // from AnimParameters.
                AnimParameters.getInstance().easeType = animType
                // 设置插值器
                interpolator = when (animType) {
                    0 -> {
                        CubicBezierInterpolator(0.19f, 0.34f, 0.12f, 1f)
                    }
                    1 -> {
                        LinearOutSlowInInterpolator()
                    }
                    2 -> {
                        FastOutSlowInInterpolator()
                    }
                    else -> {
                        val easing = AnimParameters.getInstance().easeCubParameters
                        CubicBezierInterpolator(
                            easing.x1, easing.y1,
                            easing.x2, easing.y2
                        )
                    }
                }

                // 清空壁纸缓存
                workHandler.sendEmptyMessage(-1)
                // 逐帧生成图片
                for (iterator in 0 until AnimParameters.getInstance().frameCount) {
                    // Queued after -1 and before -2, so the encoder is started before the first
                    // frame and finished after the last.
                    workHandler.sendEmptyMessage(iterator)
                }
                // 视频生成
                workHandler.sendEmptyMessage(-2)
            } else {
                // selectedPath is empty until a picked image resolves to a path.
                ToastUtils.showShort("你还没有选择壁纸")
            }
        }

        //点击赞助
        findViewById<ImageView>(R.id.dashang).setOnClickListener {
            startActivity(Intent(this, DashangActivity::class.java))
        }

        // 旋转图片
        findViewById<TextView>(R.id.btn_rotate).setOnClickListener {
            // Each tap adds 90 degrees; rotatePreview wraps 360 back to 0.
            rotatePreview(90)
        }
        // Stays disabled until an image is picked, because rotatePreview needs previewBitmap to be
        // set.
        findViewById<TextView>(R.id.btn_rotate).isClickable = false

        // View.post runs the runnable on the UI thread once the view is attached.
        findViewById<ImageView>(R.id.preview).post(PreviewRunnable(this))

        // Also sets the animType field, which the generate click later uses to choose the
        // interpolator.
        updateAnimType(AnimParameters.getInstance().easeType)
        // 修改模糊动画类型
        findViewById<TextView>(R.id.animType).setOnClickListener {
            // onResume refreshes the curve label when this screen comes back.
            startActivity(Intent(this@MainActivity, PreviewActivity::class.java))
        }

        // 编码模式
        // The stored default 1 selects HEVC, which leaves the switch unchecked.
        if (SPUtils.getInstance().getInt("encodeMode", 1) == 1) {
            // Only the label and checked state are set here; the mode is read again from the
            // switch on each click.
            findViewById<SwitchCompat>(R.id.encodeMode).isChecked = false
            findViewById<SwitchCompat>(R.id.encodeMode).text = "编码模式(HEVC)"
        } else {
            findViewById<SwitchCompat>(R.id.encodeMode).isChecked = true
            findViewById<SwitchCompat>(R.id.encodeMode).text = "编码模式(AVC)"
        }
        // Changes only the label; the encoder type is decided at click time.
        findViewById<SwitchCompat>(R.id.encodeMode).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // AVC
                findViewById<SwitchCompat>(R.id.encodeMode).text = "编码模式(AVC)"
            } else {
                // HEVC
                findViewById<SwitchCompat>(R.id.encodeMode).text = "编码模式(HEVC)"
            }
        }

        // 高帧率动画
        findViewById<SwitchCompat>(R.id.highFps).isChecked = AnimParameters.getInstance().fps != 60f
        // 修复选项
        findViewById<SwitchCompat>(R.id.fixReturnBug).isChecked = SPUtils.getInstance().getBoolean("firstFrameBlue", false)
        // Both fix switches start off when nothing has been stored yet.
        findViewById<SwitchCompat>(R.id.fixFlymeBug).isChecked = SPUtils.getInstance().getBoolean("fixFlymeBug", false)
        // 修改动画时长
        findViewById<AppCompatSeekBar>(R.id.durationSeekBar).progress = AnimParameters.getInstance().addFps
        // The label is set once here because the listener below only fires on later changes.
        findViewById<TextView>(R.id.durationInfo).text = AnimParameters.getInstance().addFps.toString()
        findViewById<TextView>(R.id.resetDuration).setOnClickListener {
            // Setting progress triggers onProgressChanged, which updates the label too.
            findViewById<AppCompatSeekBar>(R.id.durationSeekBar).progress = 60
        }
        findViewById<AppCompatSeekBar>(R.id.durationSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.durationInfo).text = progress.toString()
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }
            })

        // 修改码率
        findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress =
            SPUtils.getInstance().getInt("bitRate", 20)
        // At exactly max / 2, buildEncoderParams gives bitRateFactor / 1, which is 900000.
        findViewById<TextView>(R.id.resetBitRate).setOnClickListener {
            findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress =
                findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).max / 2
        }

        // 修改缩放倍数
        findViewById<AppCompatSeekBar>(R.id.scaleSizeSeekBar).progress = (AnimParameters.getInstance().scaleSize * 100).toInt()
        // The label is set here because the listener below only reacts to later changes.
        findViewById<TextView>(R.id.scaleSizeInfo).text = "${findViewById<AppCompatSeekBar>(R.id.scaleSizeSeekBar).progress}%"
        findViewById<AppCompatSeekBar>(R.id.scaleSizeSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.scaleSizeInfo).text = "${progress}%"
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }
            })
        findViewById<TextView>(R.id.resetScale).setOnClickListener {
            // Resets the slider to 15%.
            findViewById<AppCompatSeekBar>(R.id.scaleSizeSeekBar).progress = 15
        }

        // 模糊时长
        findViewById<AppCompatSeekBar>(R.id.blurTimeSeekBar).progress = SPUtils.getInstance().getInt("blurTime", 50)
        // The label is set once here; the listener keeps it in sync afterwards.
        findViewById<TextView>(R.id.blurTimeInfo).text = "${findViewById<AppCompatSeekBar>(R.id.blurTimeSeekBar).progress}%"
        findViewById<AppCompatSeekBar>(R.id.blurTimeSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.blurTimeInfo).text = "${progress}%"
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }
            })

        // 模糊半径
        findViewById<AppCompatSeekBar>(R.id.blurSeekBar).progress = SPUtils.getInstance().getInt("blur", 180)
        // Shown as a plain number, with no percent sign.
        findViewById<TextView>(R.id.blurInfo).text = "${findViewById<AppCompatSeekBar>(R.id.blurSeekBar).progress}"
        findViewById<AppCompatSeekBar>(R.id.blurSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.blurInfo).text = "$progress"
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }
            })

        findViewById<TextView>(R.id.resetBlur).setOnClickListener {
            // Resets the blur slider to 180.
            findViewById<AppCompatSeekBar>(R.id.blurSeekBar).progress = 180
        }

        findViewById<TextView>(R.id.resetBlurTime).setOnClickListener {
            // Resets the blur-duration slider to 50%.
            findViewById<AppCompatSeekBar>(R.id.blurTimeSeekBar).progress = 50
        }
    }

    /**
     * Reads the frame-rate, duration and bitrate controls, saves them, and builds the encoder
     * settings for the screen's size.
     */
    @SuppressLint("SetTextI18n")
    private fun buildEncoderParams(encodeMode: Int): EncoderParams {
        // 帧率
        val fps = if (findViewById<SwitchCompat>(R.id.highFps).isChecked) {
            // This local value is only saved; the encoder and the 90fps reduction below both read
            // AnimParameters.fps.
            90f
        } else {
            60f
        }
        SPUtils.getInstance().put("fps", fps)
        // Saved as addFps and not used in this method.
        val addFps = findViewById<AppCompatSeekBar>(R.id.durationSeekBar).progress
        SPUtils.getInstance().put("addFps", addFps)

        // 比特率
        val bitRate = findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress
        SPUtils.getInstance().put("bitRate", bitRate)

        // The slider maps exponentially below the midpoint and linearly above it, using integer
        // division. With a max of 40: progress 30 gives 900000 * 10 = 9,000,000; progress 20 gives
        // 900000 / 1 = 900000; progress 0 gives 900000 / 21 = 42857.
        val bit = if (findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress >
            findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).max / 2
        ) {
            bitRateFactor * (
                    findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress -
                            findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).max / 2)
        } else {
            bitRateFactor / ( findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).max / 2 -
                    findViewById<AppCompatSeekBar>(R.id.bitRateSeekBar).progress + 1)
        }

        // At 90fps the rate is cut by 30%, so 9,000,000 becomes 6,300,000.
        val bitRateFinal = if (AnimParameters.getInstance().fps == 90f) {
            // 90fps 时码率打七折
            (bit * 0.7).toInt()
        } else {
            bit
        }

        // 文件路径
        val videoPath = "${videoTempDir}AnimVideo.mp4"
        // 分辨率
        val width = ScreenUtils.getScreenWidth()
        // The video has the full screen size, which matches the size renderFrame scales every
        // frame to.
        val height = ScreenUtils.getScreenHeight()
        val storedFps = AnimParameters.getInstance().fps

        // Any mode other than 1 falls through to AVC.
        return if (encodeMode == 1) {
            HevcEncoderParams(videoPath, width, height, storedFps, bitRateFinal)
        } else {
            AvcEncoderParams(videoPath, width, height, storedFps, bitRateFinal)
        }
    }

    // 显示当前模糊动画类型
    private fun updateAnimType(animType: Int) {
        // Keeps the field in step with the label, so the curve shown is the curve used.
        this.animType = animType
        // A value outside 0 to 3 leaves the label unchanged.
        when (animType) {
            0 -> {
                findViewById<TextView>(R.id.animType).text = "动画曲线(模式一：结尾特慢)"
            }
            1 -> {
                findViewById<TextView>(R.id.animType).text = "动画曲线(模式二：开头平滑, 结尾变慢)"
            }
            2 -> {
                findViewById<TextView>(R.id.animType).text = "动画曲线(模式三：开头更快，结尾更慢)"
            }
            3 -> {
                // 显示到 findViewById<TextView>(R.id.animType) 上
                val easing = AnimParameters.getInstance().easeCubParameters
                // Shows the custom control points in hundredths, so 0.19 appears as 19.
                findViewById<TextView>(R.id.animType).text = "动画曲线(自定义：${(easing.x1 * 100).toInt()}, ${(easing.y1 * 100).toInt()}," +
                        " ${(easing.x2 * 100).toInt()}, ${(easing.y2 * 100).toInt()})"
            }
        }
    }

    /**
     * Runs on every return to this screen, including the return from PreviewActivity.
     */
    override fun onResume() {
        super.onResume()
        // 刷新动画曲线显示
        updateAnimType(AnimParameters.getInstance().easeType)
        // 首次隐私弹窗
        if ( SPUtils.getInstance().getBoolean("isFirst", true)) {
            // Only the positive button clears isFirst. After choosing the privacy policy, the
            // dialog appears again on the next resume.
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("权限申请提示")
            dialog.setMessage("为了制作壁纸动画，本App将会在选择壁纸时申请存储权限")
            //不可取消
            dialog.setCancelable(false)
            dialog.setPositiveButton(
                "了解了"
            ) { _, _ ->
                SPUtils.getInstance().put("isFirst", false)
            }
            dialog.setNegativeButton(
                "查看隐私政策"
            ) { dialog, _ ->
                startActivity(Intent(this@MainActivity, PrivacyAgreementActivity::class.java))
            }
            dialog.show()
        }
    }

    /**
     * quit stops the worker's looper and discards its pending messages; a step already running
     * finishes first.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 销毁 handlerThread
        handlerThread.quit()
        workHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Request code 2 comes from pickImage. A cancel or an empty result leaves the earlier
     * selection untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 处理返回结果
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null) {
            // 处理获取到的图片

            // 1.获取点击的图片地址 并进行适配 拿到我们的路径地址
            val uriPathResolver = UriPathResolver()
            // Resolves the picked Uri to a file path; a null result makes selectedPath empty and
            // blocks generation.
            val path: String? =
                if (DocumentsContract.isDocumentUri(this@MainActivity, data.data)) {
                    // DocumentProvider 类型的 uri
                    val docId = DocumentsContract.getDocumentId(data.data)
                    // A result with no Uri throws here, and this exception is not caught in this
                    // method.
                    val xData = data.data ?: throw NullPointerException()
                    // Media document ids have the form "type:number", so "image:42" yields "42",
                    // which is then looked up by _ID.
                    if ("com.android.providers.media.documents" == xData.authority) {
                        val id = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()[1] // 解析出数字格式的id
                        uriPathResolver.getDataColumn(this@MainActivity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", arrayOf(id))
                    } else if ("com.android.providers.downloads.documents" == xData.authority) {
                        // The document id is parsed as a number; an id that is not a number makes
                        // Long.valueOf throw.
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId)
                        )
                        uriPathResolver.getDataColumn(this@MainActivity, contentUri, null, null)
                    } else null
                } else {
                    // 普通 content / file 类型的 uri
                    val xData = data.data ?: throw NullPointerException()
                    val scheme = (xData.scheme) ?: throw NullPointerException()
                    // Content Uris are queried through the resolver, file Uris already carry their
                    // path, and any other scheme gives null.
                    when {
                        "content".equals(scheme, ignoreCase = true) ->
                            uriPathResolver.getDataColumn(this@MainActivity, xData, null, null)
                        "file" == xData.scheme -> xData.path
                        else -> null
                    }
                }

            // 得到图片位置
            selectedPath = path ?: ""
            // 预览图片
            data.data?.let {
                // The preview is decoded from the Uri directly, so it can show even when no path
                // was resolved.
                try {
                    val inputStream = contentResolver.openInputStream(it)
                    // Samples every 8th pixel each way, so a 4000x3000 photo is decoded as
                    // 500x375.
                    val previewFactor = 8
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = previewFactor
                    }
                    // use closes the stream after decoding; a null decode skips the also block and
                    // keeps the old preview.
                    inputStream.use { BitmapFactory.decodeStream(
                        it, null, options
                    ) }?.also { bitmap ->
                        previewBitmap = bitmap
                        // A new image starts unrotated, and rotatePreview(0) draws it and enables
                        // the buttons.
                        rotation = 0
                        rotatePreview(0)
                    }
                } catch (e: IOException) {
                    // Only IOException is caught here; other exceptions propagate out of the
                    // method.
                    e.printStackTrace()
                }
            }

            // 更新提示文字
            updateSelectInfo()
        }
    }

    /**
     * The hint text depends only on whether a path was resolved, not on whether a preview decoded.
     */
    private fun updateSelectInfo() {
        if (selectedPath.isNotEmpty()) {
            findViewById<TextView>(R.id.selectInfo).text = "点击下方图片可更换壁纸"
        } else {
            findViewById<TextView>(R.id.selectInfo).text = "点击下方+号选择壁纸"
        }
        findViewById<TextView>(R.id.selectInfo).visibility = View.VISIBLE
    }

    // 初始化编码器
    private fun startEncoding() {
        // A start failure clears the queue, so no frame and no -2 step reach an encoder that was
        // never started.
        try {
            frameEncoder.start()
        } catch (e: Exception) {
            resetWorkState()
            ToastUtils.showShort("初始化编码器失败:$e")
        }
    }

    // 结束编码器
    private fun finishEncoding() {
        // Errors are only shown as a toast; callers continue after this returns.
        try {
            frameEncoder.finish()
        } catch (e: Exception) {
            ToastUtils.showShort(e.toString())
        }
    }

    /**
     * Called from the worker thread. It removes every pending message and post on both handlers,
     * including progress updates, while the current step runs until it returns.
     */
    private fun resetWorkState() {
        workHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        runOnUiThread {
            // 改变加载指示器 UI 的显示状态
            val loading = findViewById<ConstraintLayout>(R.id.loading)
            loading.visibility = View.GONE
        }
    }

    /**
     * Only ensures the two directories exist; it deletes nothing.
     */
    private fun clearVideoCache() {
        FileUtils.createOrExistsDir(FileUtils.getFileByPath(videoDir))
        FileUtils.createOrExistsDir(FileUtils.getFileByPath(videoTempDir))
    }

    private fun rotatePreview(rotateVal: Int) {
        // Wraps only at exactly 360, which holds because callers add only 0 or 90.
        rotation += rotateVal
        if (rotation == 360) {
            rotation = 0
        }
        // Rotates from the untouched previewBitmap each time, so repeated turns never compound on
        // an already rotated copy.
        findViewById<ImageView>(R.id.preview).setImageBitmap(
            ImageUtils.rotate(
                previewBitmap,
                rotation,
                (previewBitmap.width / 2).toFloat(),
                (previewBitmap.height / 2).toFloat()
            )
        )

        // Generation is enabled once a preview exists.
        findViewById<TextView>(R.id.open).isEnabled = true
        findViewById<TextView>(R.id.btn_rotate).visibility = View.VISIBLE
        findViewById<TextView>(R.id.btn_rotate).isClickable = true
    }

    // 生成一帧画面，并输入到视频编码器中
    private fun renderFrame(index: Int) {
        // Any failure aborts the run through the catch below.
        try {
            val beginTime = System.currentTimeMillis()
            // Each frame starts from the same cropped source, so frames do not build on one
            // another.
            val ori = oriBitmap

            // 缩放曲线
            val interpolation = interpolator.getInterpolation(
                (index.toFloat()) /
                        AnimParameters.getInstance().frameCount
            )

            // 每一帧
            var rFinalBitmap = Bitmap.createBitmap(ori)

            // 模糊
            // Blur covers the first blurTime percent of frameCount - 2 frames; e.g. 50% of 120
            // frames gives blurLimit 59, so frames 0..58 are blurred.
            val blurLimit =
                (SPUtils.getInstance().getInt("blurTime", 50).toFloat() / 100 * (AnimParameters.getInstance().frameCount - 2)).toInt()
            // Blur is skipped entirely when the stored radius is 0.
            val blur = SPUtils.getInstance().getInt("blur", 180)
            // Only the first blurLimit frames get blur, and the radius shrinks along a
            // fast-out-slow-in curve from the full value toward 0. With blur 180 the radius is 180
            // at frame 0 and near 0 just before the limit.
            if (blur > 0 && blurLimit > 0 && index < blurLimit) {
                // 模糊缩放曲线
                val blurScale: Float = FastOutSlowInInterpolator().getInterpolation(
                    index.toFloat()
                            / blurLimit
                            .toFloat()
                )
                // 最终得到的模糊半径
                val blurRadius = (blur.toFloat() - blur * blurScale).toInt()
                // A radius that truncates to 0 skips the call.
                if (blurRadius != 0) {
                    LogUtils.d("高斯模糊程度:$blurRadius")
                    rFinalBitmap = ImageUtil.a(rFinalBitmap, blurRadius)
                }
            }

            // 先模糊再裁剪
            // X裁剪开始点
            val x = (rFinalBitmap.width.toDouble() * AnimParameters.getInstance()
                .scaleSize - rFinalBitmap.width.toDouble() * AnimParameters.getInstance()
                .scaleSize * interpolation.toDouble()).toInt()
            // Y裁剪开始点
            val y = (rFinalBitmap.height.toDouble() * AnimParameters.getInstance()
                .scaleSize - rFinalBitmap.height.toDouble() * AnimParameters.getInstance()
                .scaleSize * interpolation.toDouble()).toInt()
            // Each offset is size * scaleSize * (1 - interpolation). With width 1080, scale 0.15
            // and interpolation 0, x = 162 and the clip is 756 wide; as interpolation nears 1 the
            // offset reaches 0 and the full frame shows.
            LogUtils.d("裁剪 dx: $x dy: $y")
            // When either offset truncates to 0 the frame is left unclipped, so both axes always
            // switch to the full frame together.
            rFinalBitmap = if (x == 0 || y == 0) {
                rFinalBitmap
            } else {
                // 裁剪
                ImageUtils.clip(
                    rFinalBitmap,
                    x,
                    y,
                    rFinalBitmap.width - x * 2,
                    rFinalBitmap.height - y * 2
                )
            }

            // 输出图片处理，空图时为 null
            val w = ScreenUtils.getScreenWidth()
            // Read again for each frame.
            val h = ScreenUtils.getScreenHeight()
            // Each frame is scaled to the screen's width x height that buildEncoderParams gives the
            // encoder.
            val outBitmap: Bitmap? = if (BitmapUtils.isEmptyBitmap(
                    rFinalBitmap
                )
            ) {
                // A null here reaches encodeFrame's !! and throws, and the catch below turns that
                // into an abort.
                null
            } else {
                // Filtering is on, so the clipped region is smoothed as it is scaled up to the
                // screen size.
                Bitmap.createScaledBitmap(rFinalBitmap, w, h, true)
            }
            // 输出到磁盘
            ImageUtils.save(outBitmap, workDir + "/temp/img" + index + ".jpg",
                Bitmap.CompressFormat.JPEG,
                100,
                false
            )
            // 输出到编码器中
            frameEncoder.encodeFrame(outBitmap!!)

            // Logs the time taken to render this frame.
            LogUtils.d("一帧耗时：" + System.currentTimeMillis().minus(beginTime))

        } catch (e: Exception) {
            // 设置未成功的回调
            resetWorkState()
            // The queued -2 step is removed too, so the started encoder is finished here.
            finishEncoding()
            // Shows why rendering failed after the run has been stopped.
            ToastUtils.showShort("图片处理异常：$e")
        }
    }

    /**
     * Opens the live-wallpaper chooser with AnimWallpaper preselected; a missing chooser ends up
     * as a toast.
     */
    private fun openWallpaperChooser() {
        val intent: Intent
        try {
            // Names this app's wallpaper service as the component to preview.
            intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, AnimWallpaper::class.java))
            // Any exception from starting the chooser is caught below and shown as a toast.
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showShort("系统动态壁纸选择器不存在，请检查是否冻结或者阉割：$e")
        }
    }

    // 从相册选择图片
    private fun pickImage() {
        // Asks for an image with ACTION_PICK; the result comes back to onActivityResult with
        // request code 2.
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        startActivityForResult(intent, 2)
    }
}
