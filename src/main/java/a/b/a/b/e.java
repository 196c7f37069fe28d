package a.b.a.b;

import com.blankj.utilcode.util.SPUtils;

/**
 * The app's one preference store: b writes, a reads with the default given.
 */
public final class e {
    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    public void b(String key, float value) {
        SPUtils.getInstance().put(key, value);
    }

    public void b(String key, int value) {
        SPUtils.getInstance().put(key, value);
    }

    public void b(String key, boolean value) {
        SPUtils.getInstance().put(key, value);
    }

    public float a(String key, float defaultValue) {
        return SPUtils.getInstance().getFloat(key, defaultValue);
    }

    public int a(String key, int defaultValue) {
        return SPUtils.getInstance().getInt(key, defaultValue);
    }

    public boolean a(String key, boolean defaultValue) {
        return SPUtils.getInstance().getBoolean(key, defaultValue);
    }

    public String a(String key, String defaultValue) {
        return SPUtils.getInstance().getString(key, defaultValue);
    }
}
