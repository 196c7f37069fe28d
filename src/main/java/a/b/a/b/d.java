package a.b.a.b;

import com.blankj.utilcode.util.LogUtils;

/**
 * Debug log.
 */
public final class d {
    public static void a(Object... contents) {
        LogUtils.d(contents);
    }
}
