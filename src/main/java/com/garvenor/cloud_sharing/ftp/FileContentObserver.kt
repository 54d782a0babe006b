/*
 * Watches the external MediaStore images table and, when a changed row resolves to a file path
 * inside this app's Android/media/<package>/ftp/ folder, posts that path to the given Handler as a
 * Message with arg1 = 1. Call register before use and unregister afterwards; each change runs
 * onChange, which resolves the URI through getUriToFilePath.
 */
package com.garvenor.cloud_sharing.ftp

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore

/**
 * 描述说明:监听文件发生变化
 */
class FileContentObserver(private val context: Context, private val handler: Handler) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        if (null != uri) {
            val filePath = getUriToFilePath(context, uri)
            if (null != filePath) {
                // The trailing slash makes only paths inside the ftp folder match, so a sibling
                // such as ftpx/a.jpg is ignored.
                val ftpPath =
                    android.os.Environment.getExternalStorageDirectory().absolutePath + "/Android/media/" + context.packageName + "/ftp/"
                //本应用外的不做响应
                if (!filePath.startsWith(ftpPath)) return
                //发送通知 文件路径有改变
                val message = Message()
                message.obj = filePath
                message.arg1 = 1
                handler.sendMessage(message)
            }
        }
    }

    // 注册文件变化监听
    fun register() {
        // With notifyForDescendants set to true, changes on single item URIs below the images
        // collection also reach onChange.
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this)
    }

    // 取消文件变化监听
    fun unregister() {
        context.contentResolver.unregisterContentObserver(this)
    }

    @SuppressLint("Range")
    private fun getUriToFilePath(context: Context, uri: Uri): String? {
        val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
        var filePath: String? = null
        if (cursor == null) return null
        // A null cursor or no rows gives null. A missing DATA column makes getColumnIndex return
        // -1, and the catch then leaves filePath null.
        if (cursor.moveToFirst()) {
            try {
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                filePath = cursor.getString(columnIndex)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        cursor.close()
        return filePath
    }
}
