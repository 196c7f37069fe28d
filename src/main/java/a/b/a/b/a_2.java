package a.b.a.b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Screen, activity and bitmap helpers.
 */
public final class a_2 {
    public static Activity c() {
        return ActivityUtils.getTopActivity();
    }

    public static int b() {
        return ScreenUtils.getScreenWidth();
    }

    public static int a() {
        return ScreenUtils.getScreenHeight();
    }

    /**
     * The ROM's own dark-icon flag, set through Window.setExtraFlags where the ROM adds it; with
     * alsoSystemUi the standard light-status-bar flag is set as well. False where the ROM lacks it.
     */
    public static boolean a(Activity activity, boolean dark, boolean alsoSystemUi) {
        Window window = activity.getWindow();
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, dark ? flag : 0, flag);
        } catch (Exception e) {
            return false;
        }
        if (alsoSystemUi) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(dark ? decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        return true;
    }

    /**
     * The ROM's dark-icon bit in WindowManager.LayoutParams.meizuFlags; false where the ROM lacks it.
     */
    public static boolean a(Window window, boolean dark) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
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
    public static void d() {
        Window window = c().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * The Uri of the file at path; null where there is none.
     */
    public static Uri a(Context context, String path) {
        File file = FileUtils.getFileByPath(path);
        return file != null && file.isFile() ? Uri.fromFile(file) : null;
    }

    public static Bitmap a(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static Bitmap a(Context context, Uri uri, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return a(context, uri, options);
    }

    public static Bitmap a(Bitmap src, int degrees, float px, float py) {
        return ImageUtils.rotate(src, degrees, px, py);
    }

    public static Bitmap a(Bitmap src, int x, int y, int width, int height) {
        return ImageUtils.clip(src, x, y, width, height);
    }

    /**
     * True for a null bitmap or one without pixels.
     */
    public static boolean a(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    public static boolean a(Bitmap src, String path, Bitmap.CompressFormat format, int quality, boolean recycle) {
        return ImageUtils.save(src, path, format, quality, recycle);
    }
}
