package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the support library's CursorLoader, under the single-letter name and the
 * five-argument shape the screens use (no sort order: the provider's default order applies); the
 * framework CursorLoader queries in the background and reloads when the data changes.
 */
public class d extends Loader<Cursor> {
    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
