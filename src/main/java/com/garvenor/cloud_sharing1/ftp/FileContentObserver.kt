/*
 * Watches MediaStore external images and forwards the file paths that lie under the app's
 * Android/media/<package>/ftp folder to a Handler. Each path arrives as a message with obj set to
 * the path and arg1 set to 1. onChange runs on that same handler. register and unregister are
 * driven by FtpServerManager when it starts and stops the server.
 */
package com.garvenor.cloud_sharing1.ftp

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore

class FileContentObserver(private val context: Context, private val handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)

        if (uri == null) return
        // The URI is queried for its DATA column. Rows that no longer exist or cannot be read give
        // null and are ignored.
        val filePath = getUriToFilePath(context, uri) ?: return

        // Example: with storage at /storage/emulated/0 and package p, only paths starting with
        // /storage/emulated/0/Android/media/p/ftp/ pass. Because of the trailing slash, the folder
        // itself does not match.
        if (!filePath.startsWith(Environment.getExternalStorageDirectory().absolutePath + "/Android/media/" + context.packageName + "/ftp/" )) return

        handler.sendMessage(Message().apply {
            obj = filePath
            // FtpPlugin's handler dispatches only on arg1 == 1.
            arg1 = 1
        })
    }

    fun register() {
        // True for descendants, so changes reported on individual image row URIs also trigger
        // onChange.
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this)
    }

    fun unregister() {
        context.contentResolver.unregisterContentObserver(this)
    }

    private fun getUriToFilePath(context: Context, uri: Uri): String? {
        val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
        var path: String? = null
        if (cursor.moveToFirst()) {
            // Any exception while reading the column is logged, and path stays null.
            try {
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                path = cursor.getString(index)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The cursor is closed after the read attempt, whether or not a row was found.
        cursor.close()
        return path
    }
}
