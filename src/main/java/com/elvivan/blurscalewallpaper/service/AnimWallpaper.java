/*
 * A live wallpaper that plays a video file from the app's external pictures directory on the
 * wallpaper surface, and pauses or resumes it as the wallpaper is hidden or shown. onCreateEngine
 * resolves the storage directory and reads the background-play setting into fields that every
 * engine reads, then returns a new engine. Each engine creates its MediaPlayer when the surface
 * appears and releases it when the surface goes. Visibility changes post start and pause runnables
 * on a Handler, and the delay and reset-on-pause settings are read each time they are used.
 */
package com.elvivan.blurscalewallpaper.service;

import app.core.data.prefs.WallpaperSettings;

import android.app.WallpaperManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.IOException;

public class AnimWallpaper extends WallpaperService {
    /**
     * Set by onCreateEngine and used by onSurfaceCreated to build the video path; it keeps its
     * previous value, or null, when the directory can't be resolved.
     */
    public String storageDir;
    /**
     * Overwritten on each onCreateEngine call, and every engine reads this one outer field, so a
     * new value also reaches existing engines.
     */
    public boolean playInBackground = false;

    /**
     * Called when storage or playback setup fails; an IOException from clearing is only printed.
     */
    public final void clearWallpaper() {//清空壁纸
        try {
            WallpaperManager wallpaperManager = WallpaperManager
                    .getInstance(getApplicationContext());
            wallpaperManager.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Engine onCreateEngine() {
        File storageRoot = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (storageRoot == null) {
            clearWallpaper();
            ToastUtils.showLong("获取内置存储目录失败");
        } else {
            storageDir = storageRoot.getAbsolutePath();
        }
        //获取应用设置
        playInBackground = WallpaperSettings.getInstance().isPlayInBackground();
        //创建引擎
        return new AnimEngine();
    }

    public class AnimEngine extends Engine implements MediaPlayer.OnErrorListener {
        public MediaPlayer mediaPlayer;
        public Handler handler = new Handler();
        /**
         * Only consulted in background-play mode; pausePlayback sets it and startPlayback clears
         * it.
         */
        public boolean isPaused = true;//是否处于暂停状态
        public Runnable startPlayback = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    // Background mode resumes from the paused position and skips start when the
                    // player is not paused; default mode rewinds to 0 and replays from the start
                    // on every show.
                    if (playInBackground) {//后台播放
                        if (isPaused) {//暂停中的才重新播放
                            mediaPlayer.start();
                        }
                        isPaused = false;//和暂停相反
                    } else {//默认
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                }
            }
        };

        public Runnable pausePlayback = new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null) {
                    // Read at each pause, so a changed setting applies at once; rewinding makes a
                    // background-mode resume start from the beginning.
                    if (WallpaperSettings.getInstance().isResetOnPause()) {//暂停后重置播放位置
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    } else {//暂停保存现在播放位置
                        mediaPlayer.pause();
                    }
                    isPaused = true;
                }
            }
        };

        @Override
        public void onDestroy() {
            super.onDestroy();
            //清空handler
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            ToastUtils.showLong("动画播放异常 what:" + what + " extra:" + extra);
            // Returning false reports the error as unhandled to MediaPlayer; only an error
            // listener is set here.
            return false;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mediaPlayer = new MediaPlayer();
            // The surface is attached before prepare so decoded frames render onto the wallpaper.
            mediaPlayer.setSurface(holder.getSurface());
            mediaPlayer.setOnErrorListener(this);
            StringBuilder path = new StringBuilder();
            path.append(storageDir);
            // For example, a storageDir of "/x/Pictures" gives "/x/Pictures/video/AnimVideo.mp4".
            path.append("/video/AnimVideo.mp4");
            try {
                long startTime = System.currentTimeMillis();
                mediaPlayer.setDataSource(path.toString());
                // prepare is synchronous and blocks this thread; the log below reports the elapsed
                // time in milliseconds.
                mediaPlayer.prepare();
                mediaPlayer.start();
                LogUtils.d("准备视频用时：" + (System.currentTimeMillis() - startTime));
            } catch (IOException ee) {
                ee.printStackTrace();
                clearWallpaper();
                ToastUtils.showLong("壁纸播放失败");
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulling the player lets the runnables' null checks skip it after the surface is
            // gone.
            mediaPlayer = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                //设置切换界面播放的延迟
                if (playInBackground) {//后台播放的话，清空消息队列
                    // Clearing pending callbacks stops a pause posted 50 ms earlier from firing
                    // after a quick hide and show.
                    handler.removeCallbacksAndMessages(null);
                }
                // Delay in milliseconds from settings before playback starts.
                handler.postDelayed(startPlayback, WallpaperSettings.getInstance().getPlayDelay());
            } else {
                //设置待机暂停的延迟
                if (playInBackground) {
                    handler.removeCallbacksAndMessages(null);
                    // Background mode clears the queue and pauses after 50 ms; default mode posts
                    // the pause at once without clearing.
                    handler.postDelayed(pausePlayback, 50);
                } else {
                    handler.postDelayed(pausePlayback, 0);
                }
            }
        }
    }
}
