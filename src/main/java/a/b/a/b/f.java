package a.b.a.b;

import com.blankj.utilcode.util.ToastUtils;

/**
 * Toasts; safe to call from any thread.
 */
public final class f {
    public static void a(String text) {
        ToastUtils.showLong(text);
    }

    public static void b(String text) {
        ToastUtils.showShort(text);
    }
}
