package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's key-value store: string entries kept in an SQLite database in the app's storage. The two secrets
 * identify the store: stores made with the same secrets share their entries, other secrets give a separate store.
 * <p>
 * A query is a key pattern in the style of SQL LIKE: {@code %} matches any run of characters, {@code _} any one
 * character, everything else only itself (case-sensitive). Query results come in ascending key order.
 */
public final class Keeva {
    private static final String TAG = "Keeva";
    private static final String TABLE = "entries";
    private static final String KEY = "entry_key";
    private static final String VALUE = "entry_value";

    // One open database per store file, shared by every Keeva made with the same secrets.
    private static final Map<String, SQLiteOpenHelper> HELPERS = new HashMap<String, SQLiteOpenHelper>();

    private final SQLiteOpenHelper helper;

    public Keeva(Context context, String secret, String obfuscationSecret) {
        String pair = secret.length() + ":" + secret + obfuscationSecret;
        String name = "keeva_" + UUID.nameUUIDFromBytes(pair.getBytes(Charset.forName("UTF-8"))) + ".db";
        String path = context.getApplicationContext().getDatabasePath(name).getPath();
        synchronized (HELPERS) {
            SQLiteOpenHelper shared = HELPERS.get(path);
            if (shared == null) {
                shared = openHelper(context, name);
                HELPERS.put(path, shared);
            }
            helper = shared;
        }
    }

    private static SQLiteOpenHelper openHelper(Context context, String name) {
        return new SQLiteOpenHelper(context.getApplicationContext(), name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void putForNonEncryptedKey(String key, String value) {
        log("put", key);
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The value stored under the key, or null when there is none. */
    public String getForNonEncryptedKey(String key) {
        log("get", key);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{VALUE}, KEY + " = ?",
                new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void removeForNonEncryptedKey(String key) {
        log("remove", key);
        helper.getWritableDatabase().delete(TABLE, KEY + " = ?", new String[]{key});
    }

    /** The entries whose keys match the query, in ascending key order. */
    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, -1);
    }

    /** The first entries (at most limit; a negative limit means all) whose keys match the query, in ascending key order. */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        log("query", query);
        HashMap<String, String> entries = new LinkedHashMap<String, String>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT " + KEY + ", " + VALUE + " FROM " + TABLE + " WHERE " + KEY + " GLOB ? ORDER BY " + KEY
                        + " LIMIT ?",
                new String[]{toGlob(query), String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                entries.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /** How many keys match the query. */
    public int countForNonEncryptedQuery(String query) {
        log("count", query);
        return (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + KEY + " GLOB ?", new String[]{toGlob(query)});
    }

    // SQLite's GLOB is case-sensitive: % becomes *, _ becomes ?, and GLOB's own wildcards are bracketed to stay literal.
    private static String toGlob(String query) {
        StringBuilder glob = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '%') {
                glob.append('*');
            } else if (c == '_') {
                glob.append('?');
            } else if (c == '*' || c == '?' || c == '[') {
                glob.append('[').append(c).append(']');
            } else {
                glob.append(c);
            }
        }
        return glob.toString();
    }

    private static void log(String operation, String key) {
        if (KeevaConfig.logDebug) {
            Log.d(TAG, operation + " " + key);
        }
    }
}
