package a.b.a.b;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;

/**
 * Files and folders.
 */
public final class c {
    /**
     * Answers whether a file already in the destination is to be replaced.
     */
    public interface b_2 {
        boolean a();
    }

    /**
     * Creates the folder where it is missing; true when it exists afterwards.
     */
    public static boolean a(String dir) {
        return a(b(dir));
    }

    public static boolean a(File dir) {
        return FileUtils.createOrExistsDir(dir);
    }

    public static File b(String path) {
        return FileUtils.getFileByPath(path);
    }

    /**
     * Moves (isMove) or copies every file of src into dest.
     */
    public static boolean a(File src, File dest, final b_2 replace, boolean isMove) {
        FileUtils.OnReplaceListener listener = new FileUtils.OnReplaceListener() {
            @Override
            public boolean onReplace(File srcFile, File destFile) {
                return replace.a();
            }
        };
        return isMove ? FileUtils.moveDir(src, dest, listener) : FileUtils.copy(src, dest, listener);
    }
}
