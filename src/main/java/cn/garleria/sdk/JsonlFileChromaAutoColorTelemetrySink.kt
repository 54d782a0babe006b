/*
 * Appends each telemetry event as one JSON line to a file, with all writer state guarded by a
 * single lock. record rotates the file aside once it exceeds maxBytes, lazily opens an append
 * writer, then writes and flushes the line. Write failures are swallowed: the writer is closed and
 * nulled so the next record reopens the file, and only the first failure in the sink's lifetime is
 * logged.
 */
package cn.garleria.sdk

import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

class JsonlFileChromaAutoColorTelemetrySink(
    private val file: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES
) : ChromaAutoColorTelemetrySink {
    private val lock = Any()
    private var writer: BufferedWriter? = null
    private var failureLogged = false

    override fun record(event: ChromaAutoColorTelemetryEvent) {
        val line = event.toJsonLine()
        synchronized(lock) {
            try {
                // The size is checked before writing, so a file can exceed maxBytes by one line: a
                // 90-byte file under a 100-byte limit still takes a 30-byte line.
                rotateIfNeededLocked()
                val target = writer ?: openWriterLocked()
                target.write(line)
                target.write("\n")
                target.flush()
            } catch (e: IOException) {
                logSinkFailureOnce("write failed", e)
                closeQuietlyLocked()
            } catch (e: RuntimeException) {
                logSinkFailureOnce("unexpected exception", e)
                closeQuietlyLocked()
            }
        }
    }

    fun close() {
        synchronized(lock) { closeQuietlyLocked() }
    }

    // Moves an oversized file aside to "<name>.rotated"; on failure keeps appending to the current file.
    private fun rotateIfNeededLocked() {
        val length = if (writer != null) file.length() else if (file.exists()) file.length() else 0L
        if (length <= maxBytes) return

        closeQuietlyLocked()
        val rotated = File(file.parentFile, "${file.name}.rotated")
        try {
            if (rotated.exists() && !rotated.delete()) {
                logSinkFailureOnce("delete previous rotation failed", null)
            } else if (file.renameTo(rotated)) {
                return
            }
        } catch (e: SecurityException) {
            logSinkFailureOnce("rotation security failure", e)
        }
        // The writer is already closed here, so after a failed rotation the next open appends to
        // the same file.
        logSinkFailureOnce("rotation failed; continuing append", null)
    }

    private fun openWriterLocked(): BufferedWriter {
        file.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }
        return BufferedWriter(FileWriter(file, true)).also { writer = it }
    }

    private fun closeQuietlyLocked() {
        val target = writer ?: return
        try {
            target.close()
        } catch (e: IOException) {
            logSinkFailureOnce("close failed", e)
        }
        writer = null
    }

    private fun logSinkFailureOnce(message: String, error: Throwable?) {
        // This is a one-shot flag, so later failures of any kind go unlogged.
        if (failureLogged) return
        failureLogged = true
        try {
            if (error != null) Log.w(SINK_TAG, "JsonlFileTelemetrySink: $message", error)
            else Log.w(SINK_TAG, "JsonlFileTelemetrySink: $message")
        } catch (_: RuntimeException) {
        }
    }

    companion object {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val DEFAULT_MAX_BYTES = 8L * 1024L * 1024L
        private const val SINK_TAG = "chroma-auto-telemetry"
    }
}
