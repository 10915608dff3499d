/*
 * Registers an in-memory ContentProvider under the "media" authority through install. Tests seed
 * it with add and read it back with paths. query ignores projection, selection and sort.
 */
package com.alnoren.primebrowser

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

/**
 * The device's media store for tests: rows of (kind, path), kind being the segment after
 * "external" (video, images, audio); the "file" table holds them all. Delete matches _data.
 */
class TestMediaStore : ContentProvider() {
    val rows = mutableListOf<Pair<String, String>>()

    fun add(kind: String, path: String) = rows.add(kind to path)

    fun paths() = rows.map { it.second }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("_data")).apply {
            rows.filter { uri.pathSegments[1] == "file" || it.first == uri.pathSegments[1] }.forEach { addRow(arrayOf(it.second)) }
        }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val before = rows.size
        rows.removeAll { it.second == args!![0] }
        // Returns the count removed: two rows with the same path both go, and 2 is returned.
        return before - rows.size
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
    }
}
