package a.b.a.b;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/**
 * App start-up: initialises the util library that the other helpers of this package use.
 */
public final class g {
    public static void a(Application application) {
        Utils.init(application);
    }
}
