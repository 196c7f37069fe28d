/*
 * Changes how the status bar looks. Two methods switch a vendor-specific dark-icon flag found by
 * reflection and return whether it worked; setTransparentLight restyles whichever activity is on
 * top. The vendor methods catch every exception, so where those members are absent they just
 * return false.
 */
package app.base.util.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.ActivityUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Status bar helpers: the vendor ROMs' own dark-icon calls, and the main screen's status bar.
 */
public final class StatusBarUtils {
    /**
     * The ROM's own dark-icon flag, set through Window.setExtraFlags where the ROM adds it; with
     * alsoSystemUi the standard light-status-bar flag is set as well. False where the ROM lacks it.
     */
    public static boolean setMiuiDarkIcons(Activity activity, boolean dark, boolean alsoSystemUi) {
        Window window = activity.getWindow();
        try {
            // A missing class, field or method throws here, and the catch returns false before the
            // standard flag is touched.
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // flag is always the second argument. The first is flag to turn dark icons on, or 0 to
            // turn them off.
            setExtraFlags.invoke(window, dark ? flag : 0, flag);
        } catch (Exception e) {
            return false;
        }
        if (alsoSystemUi) {
            View decor = window.getDecorView();
            // Only the light-status-bar bit is set or cleared; the other visibility bits are kept.
            decor.setSystemUiVisibility(dark ? decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        return true;
    }

    /**
     * The ROM's dark-icon bit in WindowManager.LayoutParams.meizuFlags; false where the ROM lacks it.
     */
    public static boolean setMeizuDarkIcons(Window window, boolean dark) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only the dark-icon bit changes: with value 6 and bit 1, dark gives 7 and light gives
            // 6.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            // The changed params only reach the window once they are set back on it.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives the top activity the main screen's status bar: transparent, layout behind it, light
     * background with dark icons.
     */
    public static void setTransparentLight() {
        Window window = ActivityUtils.getTopActivity().getWindow();
        // setStatusBarColor only takes effect when translucent status is cleared and the window
        // draws the system-bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // This replaces the whole visibility value, so any other flags set earlier are dropped.
        // Layout runs behind the status bar with stable insets.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
