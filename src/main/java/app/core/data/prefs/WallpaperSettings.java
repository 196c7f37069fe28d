/*
 * Singleton whose getters read SPUtils' default store on every call, so a switch changed on the
 * main screen applies at the next read. The stored keys differ from the getter names.
 */
package app.core.data.prefs;

import com.blankj.utilcode.util.SPUtils;

/**
 * The live wallpaper's settings, read from the store where the main screen's switches write them.
 */
public final class WallpaperSettings {
    private static final WallpaperSettings INSTANCE = new WallpaperSettings();

    public static WallpaperSettings getInstance() {
        return INSTANCE;
    }

    /** Keep the position across a hide: the 50 ms pause that a quick show cancels. */
    public boolean isPlayInBackground() {
        return SPUtils.getInstance().getBoolean("fixFlymeBug", false);
    }

    /** Seek back to the first frame on each pause. */
    public boolean isResetOnPause() {
        return SPUtils.getInstance().getBoolean("firstFrameBlue", false);
    }

    /** Milliseconds from a show to playback. */
    public long getPlayDelay() {
        // A constant, not read from the store, so playback follows a show at once.
        return 0;
    }
}
