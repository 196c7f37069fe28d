/*
 * Stateless static helpers. decode opens the Uri through the content resolver, so it reads both
 * file and content Uris.
 */
package app.base.util.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the picked picture: its Uri, decoded from that Uri; and the empty-bitmap test.
 */
public final class BitmapUtils {
    /**
     * The Uri of the file at path; null where there is none.
     */
    public static Uri getUri(Context context, String path) {
        File file = FileUtils.getFileByPath(path);
        // A missing path or a directory gives null rather than a Uri.
        return file != null && file.isFile() ? Uri.fromFile(file) : null;
    }

    public static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // Try-with-resources closes the stream after decoding, also when decoding throws. A Uri
        // that can't be opened throws IOException to the caller.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static Bitmap decode(Context context, Uri uri, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 reads every fourth pixel in each direction, so a 4000 × 3000 picture
        // decodes as 1000 × 750.
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    /**
     * True for a null bitmap or one without pixels.
     */
    public static boolean isEmptyBitmap(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }
}
