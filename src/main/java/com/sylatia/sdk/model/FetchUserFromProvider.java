package com.sylatia.sdk.model;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the signed-in user from the master app's content provider.
 */
public class FetchUserFromProvider {
    private static final Uri USER_URI = Uri.parse("content://com.multiscription.app.provider/user");

    /**
     * @return the user, or null when the master app, its provider or a signed-in user is absent
     */
    public static User getUser(Application application) {
        // Null when no provider answers the URI, so a missing master app is not an error.
        Cursor cursor = application.getContentResolver().query(USER_URI, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            // Throws if the provider lacks a column, rather than reading a wrong one.
            user.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
            user.familyId = cursor.getString(cursor.getColumnIndexOrThrow("familyId"));
            // Any non-zero value counts as access. Only the first row is read.
            user.access = cursor.getInt(cursor.getColumnIndexOrThrow("access")) != 0;
            return user;
        } finally {
            // Closed on every path, including the early return and a missing column.
            cursor.close();
        }
    }
}
