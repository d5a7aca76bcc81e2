package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider, which Robolectric lacks (authority
 * com.android.contacts). Answers the URIs that the app queries: contacts and their filter,
 * phones by contact_id (number in data1) and phone lookup (display_name, photo_uri), from rows
 * given through insert on the contacts and phones URIs.
 */
public class ContactsProviderStub extends ContentProvider {

  private static final int CONTACTS = 1, FILTER = 2, PHONES = 3, LOOKUP = 4;
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    String a = ContactsContract.AUTHORITY;
    MATCHER.addURI(a, "contacts", CONTACTS);
    MATCHER.addURI(a, "contacts/filter/*", FILTER);
    MATCHER.addURI(a, "data/phones", PHONES);
    MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
  }

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)");
    db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, digits TEXT)");
    return true;
  }

  private static String digits(String number) {
    return number.replaceAll("[^0-9+]", "");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    switch (MATCHER.match(uri)) {
      case CONTACTS:
        return db.query("contacts", projection, selection, args, null, null, sort);
      case FILTER:
        return db.query("contacts", projection, "display_name LIKE ?",
            new String[] {"%" + uri.getLastPathSegment() + "%"}, null, null, sort);
      case PHONES:
        return db.query("phones", projection, selection, args, null, null, sort);
      // Matches only when the number's digits and plus signs equal a stored phone's exactly,
      // unlike Android's phone lookup, which compares numbers loosely.
      case LOOKUP:
        return db.rawQuery("SELECT c._id AS _id, display_name, photo_uri FROM contacts c"
            + " JOIN phones p ON p.contact_id = c._id WHERE p.digits = ?",
            new String[] {digits(uri.getLastPathSegment())});
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = MATCHER.match(uri);
    if (match == PHONES) {
      values = new ContentValues(values);
      values.put("digits", digits(values.getAsString("data1")));
    } else if (match != CONTACTS) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    long id = db.insert(match == PHONES ? "phones" : "contacts", null, values);
    return Uri.withAppendedPath(uri, String.valueOf(id));
  }

  @Override
  public String getType(Uri uri) {
    // Gives null for every URI, unlike Android's contacts provider, which returns contact MIME
    // types.
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Update and delete both throw here, whereas Android's contacts provider carries them out.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
