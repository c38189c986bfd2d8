package com.zensavio.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Serves the tests' story packages as the system picker's content:// Uris do: a display name and the bytes. */
class PackageProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "vnl.test.packages"
        /**
         * Keyed by the Uri's last path segment, which Uri decodes back to the plain name given to
         * uri().
         */
        val packages = mutableMapOf<String, ByteArray>()
        /** While set, reading a package waits for it, so a test can see the import in progress. */
        var gate: CountDownLatch? = null

        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/" + Uri.encode(name))
    }

    /**
     * Only DISPLAY_NAME is returned, whatever projection is asked for; the app takes a story's
     * title from this name.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Waits at most ten seconds, so a test that never counts the gate down still finishes.
        gate?.await(10, TimeUnit.SECONDS)
        // getValue throws for a name that was never registered in packages.
        val file = File.createTempFile("package", null).apply { writeBytes(packages.getValue(uri.lastPathSegment!!)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
