// Stand-in for the phone's contacts database (Android's ContactsContract provider, authority
// "com.android.contacts"), which Robolectric does not have: an in-memory SQLite provider for the
// raw_contacts, data and groups tables, with ContactsContract's own column names as SQL columns.
package meldaza.featdigital.io.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

class ContactsProviderStub : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // A null name keeps the database in memory, so each test application starts empty.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
                // Most ContactsContract aliases (Phone.NUMBER, Relation.NAME, GROUP_ROW_ID, ...) are data1..data15.
                val dataColumns = (1..15).joinToString(", ") { "data$it TEXT" }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, $dataColumns)")
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 0, account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /**
     * A trailing row id is ignored here; the contacts provider limits the call to that row.
     */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()
        ?.takeIf { it in TABLES } ?: throw IllegalArgumentException("Unknown URI $uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        helper.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = helper.writableDatabase.insertOrThrow(table(uri), null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = helper.writableDatabase
        val table = table(uri)
        if (table != "raw_contacts") return db.delete(table, selection, selectionArgs)
        // A raw contact takes its data rows with it.
        val where = selection ?: "1"
        // Rows go at once; the contacts provider only marks them deleted unless a sync adapter
        // asks.
        db.beginTransaction()
        try {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $where)", selectionArgs)
            val count = db.delete("raw_contacts", where, selectionArgs)
            db.setTransactionSuccessful()
            return count
        } finally {
            db.endTransaction()
        }
    }

    // The app never updates contact rows.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun getType(uri: Uri): String? = null

    private companion object {
        val TABLES = setOf("raw_contacts", "data", "groups")
    }
}

/** Registers a fresh ContactsProviderStub for "com.android.contacts" in the current Robolectric application. */
fun installContactsProvider(): ContactsProviderStub =
    Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
