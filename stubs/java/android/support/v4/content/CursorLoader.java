package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the support library's CursorLoader, in the five-argument shape the screens use (no
 * sort order: the provider's default order applies); the framework CursorLoader queries in the
 * background and reloads when the data changes.
 */
public class CursorLoader extends Loader<Cursor> {
    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
