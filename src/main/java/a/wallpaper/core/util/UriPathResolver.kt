/*
 * Queries only the _data column with the given selection and returns the first row's string. It
 * returns null when there is no cursor, no such column or no row, and use closes the cursor.
 */
package a.wallpaper.core.util

import android.content.Context
import android.net.Uri

/**
 * Resolves a picked content Uri to its file path through the provider's _data column.
 */
class UriPathResolver {
    fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        context.contentResolver.query(uri, arrayOf("_data"), selection, selectionArgs, null)?.use { cursor ->
            val column = cursor.getColumnIndex("_data")
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }
}
