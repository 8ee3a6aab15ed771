package com.mivorio.dev485702.app442561;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The store of the feeds, in one SQLite database: each table is reached by the first segment of
 * its content URI (RssContract, YouTubeContract); a cursor is told when its table changes, so the
 * screens' loaders reload.
 */
public class FeedCursorProvider extends ContentProvider {
    /** The tables: URI path and table name, columns, and the order rows come in unless asked otherwise. */
    private static final String[][] TABLES = {
        {"channels", "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT", null},
        {"items", "_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, summary TEXT, description TEXT,"
                + " content TEXT, link TEXT, media_link TEXT, thumb TEXT, pubdate TEXT, _data TEXT, last_update TEXT", "pubdate DESC"},
        {"videos", "_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, description TEXT, link TEXT, thumb TEXT,"
                + " pubdate TEXT, last_update TEXT, place INTEGER", "place"},
    };
    /** Raise it when TABLES changes: the stored feeds are then fetched again into new tables. */
    private static final int DATABASE_VERSION = 3;

    private SQLiteOpenHelper openHelper;

    /**
     * Feed work resumes from the screens: a fetch stopped while the app was hidden left its
     * channel's last_update blank, so the screen fetches again when it comes back.
     */
    static void onAppForeground() {
    }

    /** The app is hidden: no feed is fetched for it; the application context reaches the feed service. */
    static void onAppBackground(Context appContext) {
        appContext.stopService(new Intent(appContext, RssService.class));
    }

    @Override
    public boolean onCreate() {
        // The database file is opened only on the first getReadableDatabase or
        // getWritableDatabase, which keeps onCreate cheap.
        openHelper = new SQLiteOpenHelper(getContext(), "feeds.db", null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String[] table : TABLES) {
                    // Table names and columns come only from TABLES, never from a URI, because
                    // table() returns only TABLES rows.
                    db.execSQL("CREATE TABLE " + table[0] + " (" + table[1] + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change drops every stored row. A table taken out of TABLES is not
                // dropped.
                for (String[] table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS " + table[0]);
                }
                onCreate(db);
            }
        };
        return true;
    }

    private static String[] table(Uri uri) {
        for (String[] table : TABLES) {
            // Only the first segment is matched, so "items/5" reaches items. A URI with no path
            // segments throws IndexOutOfBoundsException.
            if (table[0].equals(uri.getPathSegments().get(0))) {
                return table;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** A URI ending in a row id (as insert returns) gives that row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = table(uri);
        // Any second segment is read as a row id and replaces the caller's selection and its
        // arguments.
        if (uri.getPathSegments().size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        Cursor cursor = openHelper.getReadableDatabase().query(table[0], projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : table[2]);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Inserting a feed URL that is already a channel gives that channel's row back. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] table = table(uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        if (table[0].equals("channels")) {
            // Channel links are UNIQUE, so a plain insert of a known link would be refused.
            // Nothing changes here, so no change is notified.
            Cursor known = db.query("channels", new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (known.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, known.getLong(0));
                }
            } finally {
                known.close();
            }
        }
        // db.insert gives -1 when the row is refused, and the returned URI then ends in -1.
        long id = db.insert(table[0], null, values);
        // Cursors registered on this table's URI are told of the change, so their loaders reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(table(uri)[0], values, selection, selectionArgs);
        // Changes are notified only when rows changed, which avoids reloads for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(table(uri)[0], selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
