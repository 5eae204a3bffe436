// Stands in for the phone's call log, contacts and SMS content providers (authorities
// "call_log", "com.android.contacts" and "sms"), which belong to the device and are absent
// under Robolectric. One small SQLite-backed provider keeps the columns the app reads and writes.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class PhoneProviders extends ContentProvider {

    /** The three authorities, as one ProviderInfo.authority string (';'-separated). */
    public static final String AUTHORITIES = "call_log;com.android.contacts;sms";
    public static final String NAME_TYPE = "vnd.android.cursor.item/name";
    public static final String PHONE_TYPE = "vnd.android.cursor.item/phone_v2";
    /** What addSamples() puts in. */
    public static final int SAMPLE_CALLS = 3, SAMPLE_CONTACTS = 2, SAMPLE_SMS = 3;

    // match code -> {name read by query, table written by insert/update/delete (null: read only)}
    private static final String[][] TARGETS = {
        {"calls", "calls"},                 // 0 content://call_log/calls
        {"view_contacts", null},            // 1 content://com.android.contacts/contacts
        {"raw_contacts", "raw_contacts"},   // 2 content://com.android.contacts/raw_contacts
        {"view_data", "data"},              // 3 content://com.android.contacts/data
        {"view_phones", null},              // 4 content://com.android.contacts/data/phones
        {"sms", "sms"},                     // 5 content://sms
    };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("call_log", "calls", 0);
        MATCHER.addURI("com.android.contacts", "contacts", 1);
        MATCHER.addURI("com.android.contacts", "raw_contacts", 2);
        MATCHER.addURI("com.android.contacts", "data", 3);
        MATCHER.addURI("com.android.contacts", "data/phones", 4);
        MATCHER.addURI("sms", null, 5);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
            + " duration INTEGER, type INTEGER, new INTEGER)",
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER,"
            + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)",
        // one contact per contact_id; its name is the first structured-name row's display name (data1)
        "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id,"
            + " (SELECT d.data1 FROM data d JOIN raw_contacts x ON x._id = d.raw_contact_id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + NAME_TYPE + "'"
            + "  ORDER BY d._id LIMIT 1) AS display_name,"
            + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON x._id = d.raw_contact_id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + PHONE_TYPE + "') AS has_phone_number"
            + " FROM raw_contacts r WHERE r.contact_id IS NOT NULL GROUP BY r.contact_id",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
            + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
            + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
            + " c.display_name AS display_name"
            + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
            + " LEFT JOIN view_contacts c ON c._id = r.contact_id",
        "CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '" + PHONE_TYPE + "'",
    };

    private SQLiteOpenHelper helper;

    /** Registers one instance under the three authorities, as the phone has them; returns it. */
    public static PhoneProviders register() {
        return Robolectric.setupContentProvider(PhoneProviders.class, AUTHORITIES);
    }

    /** Puts in SAMPLE_CALLS call logs, SAMPLE_CONTACTS contacts and SAMPLE_SMS messages. */
    public PhoneProviders addSamples() {
        addCall("10086", 1700000000000L, 65, 1);
        addCall("+8613800138000", 1700000100000L, 0, 3);
        addCall("5551234", 1700000200000L, 12, 2);
        addContact("Ann Lee", "Ann", "Lee", "+8613900000001", "5550001");
        addContact("Bob Stone", "Bob", "Stone", "5550002");
        addSms("+8613800138000", 1700000300000L, 1, "hello");
        addSms("10086", 1700000400000L, 1, "balance 12.50");
        addSms("5550002", 1700000500000L, 2, "see you at 8");
        return this;
    }

    /** A call log row; type 1 incoming, 2 outgoing, 3 missed. */
    public long addCall(String number, long date, long duration, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", date);
        v.put("duration", duration);
        v.put("type", type);
        v.put("new", 0);
        return ContentUris.parseId(insert(Uri.parse("content://call_log/calls"), v));
    }

    /** A contact (raw contact + structured name + one phone row per number); returns the contact id. */
    public long addContact(String displayName, String given, String family, String... numbers) {
        Uri raw = insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues());
        long rawId = ContentUris.parseId(raw);
        Uri data = Uri.parse("content://com.android.contacts/data");
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawId);
        v.put("mimetype", NAME_TYPE);
        v.put("data1", displayName);
        v.put("data2", given);
        v.put("data3", family);
        insert(data, v);
        for (int i = 0; i < numbers.length; i++) {
            v = new ContentValues();
            v.put("raw_contact_id", rawId);
            v.put("mimetype", PHONE_TYPE);
            v.put("data1", numbers[i]);
            v.put("data2", 2); // Phone.TYPE_MOBILE
            v.put("is_primary", i == 0 ? 1 : 0);
            insert(data, v);
        }
        // Unlike the phone's contacts provider, which may join raw contacts into one contact with
        // another id, each raw contact here is its own contact.
        return rawId; // contact id == raw contact id here
    }

    /** An SMS row; type 1 inbox, 2 sent. */
    public long addSms(String address, long date, int type, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("type", type);
        v.put("body", body);
        v.put("read", 1);
        v.put("protocol", 0);
        return ContentUris.parseId(insert(Uri.parse("content://sms"), v));
    }

    @Override
    public boolean onCreate() {
        // The database is in memory, so each register() starts with an empty phone, unlike the
        // device, where rows persist.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) { // in-memory
            @Override public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
        };
        return true;
    }

    private static String[] target(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return TARGETS[code];
    }

    private static String table(Uri uri) {
        String table = target(uri)[1];
        // Update and delete on the contacts and phones URIs throw here; the phone's contacts
        // provider accepts a delete on the contacts URI.
        if (table == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(target(uri)[0], projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(table, "_id", values == null ? new ContentValues() : values); // "_id": empty values
        if (table.equals("raw_contacts") && (values == null || values.get("contact_id") == null)) {
            // the phone gives a new raw contact its own aggregate contact
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public void shutdown() { // ContentProviderController.shutdown()
        helper.close();
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub; the phone's providers return MIME types, such as
        // vnd.android.cursor.dir/calls for the call log.
        return null;
    }
}
