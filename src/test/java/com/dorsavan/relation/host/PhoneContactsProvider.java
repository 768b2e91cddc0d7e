package com.dorsavan.relation.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts: every Phone query gets these rows, with the asked columns (unknown ones
 * "0"). Each was last changed at time 1, so a sync made after it has nothing newer to send. A
 * change notified on the asked address reaches the cursor, as on a phone.
 */
public class PhoneContactsProvider extends ContentProvider {
    public static final String[][] CONTACTS = {{"이서연", "010-1111-0002"}, {"윤도현", "010-1111-0007"},
            {"최수아", "010-1111-0004"}, {"홍길동", "010-9999-0002"}, {"김민준", "010-1111-0001"}};

    public static void install() {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // A phone lookup gets only the contacts with that number.
        String lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
        for (int i = 0; i < CONTACTS.length; i++) {
            if (lookup != null && !CONTACTS[i][1].replaceAll("\\D", "").equals(lookup)) continue;
            Object[] row = new Object[projection.length];
            for (int j = 0; j < projection.length; j++) {
                switch (projection[j]) {
                    case ContactsContract.CommonDataKinds.Phone._ID:
                        row[j] = i + 1;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                        row[j] = CONTACTS[i][0];
                        break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER:
                        row[j] = CONTACTS[i][1];
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP:
                        row[j] = "1";
                        break;
                    default:
                        row[j] = "0";
                }
            }
            cursor.addRow(row);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
