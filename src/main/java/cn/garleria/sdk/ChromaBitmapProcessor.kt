/*
 * Converts an Android Bitmap into input for the native sRGB float renderer, runs the renderer, and
 * rebuilds an ARGB_8888 Bitmap from its output. processBitmapSrgbSmoke first asks
 * SmokeProcessability whether the bitmap may be processed, and returns a blocked result if not.
 * Otherwise it reads the pixels once into an IntArray that later phases share. It normalizes them
 * to interleaved floats, calls NativeBridge.processSrgbImage, quantizes the result back to bytes,
 * runs up to three optional byte-level passes against the input bytes, and restores the input
 * alpha. Large images split each per-pixel loop across threads over disjoint index ranges, and all
 * threads are joined before the next phase reads the array.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Holds only constants, so each call keeps all of its buffers in locals and concurrent calls share
 * no mutable state.
 */
object ChromaBitmapProcessor {
    /**
     * Masks a sign-extended byte back to 0..255 when output bytes are rebuilt into ARGB ints.
     */
    private const val CHANNEL_BYTE_MASK: Int = 0xFF
    private const val CHANNEL_COUNT_RGB: Int = 3
    private const val CHANNEL_MAX_8BIT: Float = 255.0f
    /**
     * Default pixel budget of 262,144, for example a 512x512 bitmap, passed to the preflight
     * check.
     */
    private const val DEFAULT_MAX_SMOKE_PIXELS: Int = 256 * 1024
    /** Minimum pixel count to engage the multi-thread path. */
    private const val PARALLEL_MIN_PIXELS: Int = 1024 * 1024
    /**
     * Caps the split count, so at most seven worker threads run alongside the calling thread.
     */
    private const val PARALLEL_MAX_THREADS: Int = 8
    /** Emit per-phase wall-clock timing for bitmaps with at least this
     *  many pixels. */
    private const val TIMING_LOG_MIN_PIXELS: Int = 2 * 1024 * 1024
    /**
     * Compared by exact string equality with the preflight block reason, so the two texts must
     * stay identical for the bitmap diagnostics to be reported.
     */
    private const val BITMAP_WIDE_GAMUT_BLOCK_REASON: String =
        "Bitmap smoke path does not convert wide-gamut Bitmap input"

    /**
     * Returns a result whose status is the preflight block status, the native failure status, or
     * Ok. outputBitmap is non-null only for Ok. params and autoColorLut go to the native render
     * unchanged, and the three flags gate the byte passes that run after it.
     */
    fun processBitmapSrgbSmoke(
        bitmap: Bitmap,
        params: NativeBridge.ProcessParams = NativeBridge.ProcessParams(),
        maxPixels: Int = DEFAULT_MAX_SMOKE_PIXELS,
        fileSourceDiagnostics: NativeBridge.SourceColorDiagnostics? = null,
        /** When true, runs the highlight chroma lock on the processed
         *  bytes, using the input bytes as reference. */
        applyHighlightChromaLock: Boolean = true,
        /** When true, runs the banding suppressor on the processed bytes,
         *  using the input bytes as reference. */
        applyBandingSuppress: Boolean = true,
        /** When true, runs the shadow chroma cap on the processed bytes
         *  before the highlight lock and the banding suppressor. */
        applyShadowChromaCap: Boolean = true,
        autoColorLut: NativeBridge.FusedAutoColorLut? = null
    ): BitmapSmokeResult {
        // Fails with IllegalArgumentException before any diagnostics or pixel work is done.
        require(maxPixels > 0) { "maxPixels must be positive" }

        val bitmapDiagnostics = NativeBridge.classifyBitmapSource(bitmap)
        // Diagnostics from the file take precedence for reporting, but preflight still receives
        // both sets separately.
        val sourceDiagnostics = fileSourceDiagnostics ?: bitmapDiagnostics
        // Sizes every buffer: inputPixels and outputPixels hold this many ints, and flatRgb and
        // the byte arrays hold three times as many entries.
        val pixelCount = bitmap.width * bitmap.height
        val preflight = SmokeProcessability.evaluate(
            SmokeProcessability.Input(
                bitmapWidth = bitmap.width,
                bitmapHeight = bitmap.height,
                bitmapConfig = bitmapDiagnostics.bitmapConfig,
                fileSourceDiagnostics = fileSourceDiagnostics,
                bitmapSourceDiagnostics = bitmapDiagnostics,
                maxPixels = maxPixels
            )
        )
        if (!preflight.canProcessSrgbSmoke) {
            // A wide-gamut block is reported with the bitmap's own diagnostics, because that
            // reason concerns the decoded Bitmap and not the file; any other reason uses
            // sourceDiagnostics.
            val blockedDiagnostics = when (preflight.processBlockReason) {
                BITMAP_WIDE_GAMUT_BLOCK_REASON -> bitmapDiagnostics
                else -> sourceDiagnostics
            }
            return blockedResult(
                sourceDiagnostics = blockedDiagnostics,
                status = preflight.blockStatus,
                warning = preflight.processBlockReason
            )
        }

        // For example, 2048x1024 is exactly 2,097,152 pixels and gets logged, while 1920x1080 is
        // 2,073,600 pixels and does not.
        val timingEnabled: Boolean = pixelCount >= TIMING_LOG_MIN_PIXELS
        var phaseCursorMs: Long = System.currentTimeMillis()
        // Logs the time elapsed since the previous mark, then moves the cursor, so each logged
        // duration covers only the work since the last phase.
        fun markPhase(phase: String) {
            if (timingEnabled) {
                val now: Long = System.currentTimeMillis()
                android.util.Log.i("chroma-smoke-timing", "$phase took ${now - phaseCursorMs}ms")
                phaseCursorMs = now
            }
        }

        val inputPixels = IntArray(pixelCount)
        // A stride equal to the width gives row-major order with index y*width+x. This array is
        // kept for the alpha and byte reference phases later on.
        bitmap.getPixels(inputPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Interleaved R,G,B floats per pixel at index i*3, each in 0..1.
        val flatRgb = FloatArray(pixelCount * CHANNEL_COUNT_RGB)
        val threads = ArrayList<Thread>()
        val maxThreads = Math.min(Runtime.getRuntime().availableProcessors(), PARALLEL_MAX_THREADS)
        // For example, with 2,000,003 pixels and 8 threads, chunk is 250,000; seven workers cover
        // 0..1,750,000 and the calling thread does the remaining 250,003.
        if (pixelCount >= PARALLEL_MIN_PIXELS && maxThreads > 1) {
            val chunk = pixelCount / maxThreads
            var cursor = 0
            for (t in 0 until maxThreads - 1) {
                val start = cursor
                val end = cursor + chunk
                // Each worker writes only its own [start, end) slice, so no locking is needed on
                // the shared array.
                val thread = Thread {
                    for (i in start until end) {
                        val color = inputPixels[i]
                        val base = i * CHANNEL_COUNT_RGB
                        // Divides by 255, so a channel of 128 becomes about 0.502.
                        flatRgb[base + 0] = Color.red(color) / CHANNEL_MAX_8BIT
                        flatRgb[base + 1] = Color.green(color) / CHANNEL_MAX_8BIT
                        flatRgb[base + 2] = Color.blue(color) / CHANNEL_MAX_8BIT
                    }
                }
                thread.start()
                threads.add(thread)
                cursor = end
            }
            // The calling thread takes the last slice, including the remainder left when
            // pixelCount is not divisible by maxThreads.
            for (i in cursor until pixelCount) {
                val color = inputPixels[i]
                val base = i * CHANNEL_COUNT_RGB
                flatRgb[base + 0] = Color.red(color) / CHANNEL_MAX_8BIT
                flatRgb[base + 1] = Color.green(color) / CHANNEL_MAX_8BIT
                flatRgb[base + 2] = Color.blue(color) / CHANNEL_MAX_8BIT
            }
            // join makes the workers' writes visible here and must finish before flatRgb goes to
            // native code.
            threads.forEach { it.join() }
        } else {
            for (i in 0 until pixelCount) {
            val color = inputPixels[i]
            val base = i * CHANNEL_COUNT_RGB
            flatRgb[base + 0] = Color.red(color) / CHANNEL_MAX_8BIT
            flatRgb[base + 1] = Color.green(color) / CHANNEL_MAX_8BIT
            flatRgb[base + 2] = Color.blue(color) / CHANNEL_MAX_8BIT
        }
        }

        markPhase("marshal-in")

        // The native renderer receives the whole interleaved buffer plus dimensions, and its
        // rgbSrgb output is read with the same i*3 layout.
        val result = NativeBridge.processSrgbImage(
            rgbSrgb = flatRgb,
            width = bitmap.width,
            height = bitmap.height,
            params = params,
            fusedAutoColorLut = autoColorLut
        )

        markPhase("native-render")

        // On native failure the diagnostics are still returned, but no bitmap is built and no byte
        // pass runs.
        if (result.status != ChromaStatus.Kind.Ok.code) {
            return BitmapSmokeResult(
                status = result.status,
                outputBitmap = null,
                sourceDiagnostics = sourceDiagnostics,
                processDiagnostics = result.diagnostics,
                warning = "Native sRGB smoke processing failed"
            )
        }

        // Convert the float output to 8-bit channels.
        var outputRgb = ByteArray(pixelCount * CHANNEL_COUNT_RGB)
        // The threads from the previous phase are already joined, so the list is emptied and
        // reused for this phase.
        threads.clear()
        if (pixelCount >= PARALLEL_MIN_PIXELS && maxThreads > 1) {
            val chunk = pixelCount / maxThreads
            var cursor = 0
            for (t in 0 until maxThreads - 1) {
                val start = cursor
                val end = cursor + chunk
                val thread = Thread {
                    for (i in start until end) {
                        val base = i * CHANNEL_COUNT_RGB
                        // Floats become 0..255 ints, and toByte keeps the low 8 bits, so 200 is
                        // stored as -56.
                        outputRgb[base + 0] = floatSrgbToChannel8(result.rgbSrgb[base + 0]).toByte()
                        outputRgb[base + 1] = floatSrgbToChannel8(result.rgbSrgb[base + 1]).toByte()
                        outputRgb[base + 2] = floatSrgbToChannel8(result.rgbSrgb[base + 2]).toByte()
                    }
                }
                thread.start()
                threads.add(thread)
                cursor = end
            }
            for (i in cursor until pixelCount) {
                val base = i * CHANNEL_COUNT_RGB
                outputRgb[base + 0] = floatSrgbToChannel8(result.rgbSrgb[base + 0]).toByte()
                outputRgb[base + 1] = floatSrgbToChannel8(result.rgbSrgb[base + 1]).toByte()
                outputRgb[base + 2] = floatSrgbToChannel8(result.rgbSrgb[base + 2]).toByte()
            }
            threads.forEach { it.join() }
        } else {
            for (i in 0 until pixelCount) {
            val base = i * CHANNEL_COUNT_RGB
            outputRgb[base + 0] = floatSrgbToChannel8(result.rgbSrgb[base + 0]).toByte()
            outputRgb[base + 1] = floatSrgbToChannel8(result.rgbSrgb[base + 1]).toByte()
            outputRgb[base + 2] = floatSrgbToChannel8(result.rgbSrgb[base + 2]).toByte()
        }
        }

        markPhase("float-to-byte")

        // Input bytes for the post-render passes; only built when one of them is enabled.
        var inputByteRgb: ByteArray? = if (
            applyHighlightChromaLock || applyBandingSuppress || applyShadowChromaCap
        ) {
            // Rebuilt from the original ARGB ints, not from flatRgb, so the passes compare against
            // the exact 8-bit input with the same signed-byte encoding as outputRgb.
            ByteArray(pixelCount * CHANNEL_COUNT_RGB).also { buf ->
                threads.clear()
                if (pixelCount >= PARALLEL_MIN_PIXELS && maxThreads > 1) {
                    val chunk = pixelCount / maxThreads
                    var cursor = 0
                    for (t in 0 until maxThreads - 1) {
                        val start = cursor
                        val end = cursor + chunk
                        val thread = Thread {
                            for (i in start until end) {
                                val color = inputPixels[i]
                                val base = i * CHANNEL_COUNT_RGB
                                buf[base + 0] = Color.red(color).toByte()
                                buf[base + 1] = Color.green(color).toByte()
                                buf[base + 2] = Color.blue(color).toByte()
                            }
                        }
                        thread.start()
                        threads.add(thread)
                        cursor = end
                    }
                    for (i in cursor until pixelCount) {
                        val color = inputPixels[i]
                        val base = i * CHANNEL_COUNT_RGB
                        buf[base + 0] = Color.red(color).toByte()
                        buf[base + 1] = Color.green(color).toByte()
                        buf[base + 2] = Color.blue(color).toByte()
                    }
                    threads.forEach { it.join() }
                } else {
                    for (i in 0 until pixelCount) {
                        val color = inputPixels[i]
                        val base = i * CHANNEL_COUNT_RGB
                        buf[base + 0] = Color.red(color).toByte()
                        buf[base + 1] = Color.green(color).toByte()
                        buf[base + 2] = Color.blue(color).toByte()
                    }
                }
            }
        } else {
            null
        }

        // Shadow chroma cap runs before the highlight lock, so the lock
        // sees its result.
        if (applyShadowChromaCap && inputByteRgb != null) {
            // The returned array replaces outputRgb, so the later passes operate on the capped
            // bytes.
            outputRgb = NativeBridge.shadowChromaCapSrgbByte(
                inputSrgbByte = inputByteRgb,
                outputSrgbByte = outputRgb,
                width = bitmap.width,
                height = bitmap.height
            )
        }
        // This block logs even when the cap was skipped, so a disabled pass shows as a near-zero
        // duration.
        if (timingEnabled) {
            val now: Long = System.currentTimeMillis()
            android.util.Log.i(
                "chroma-smoke-timing",
                "shadow-chroma-cap took ${now - phaseCursorMs}ms"
            )
            phaseCursorMs = now
        }

        // Highlight chroma lock against the input bytes.
        val canLockHighlights = applyHighlightChromaLock && inputByteRgb != null
        if (canLockHighlights) {
            // The non-null assertion holds because canLockHighlights already required inputByteRgb
            // to be non-null.
            val locked = NativeBridge.highlightChromaLockSrgbByte(
                inputSrgbByte = inputByteRgb!!,
                outputSrgbByte = outputRgb,
                width = bitmap.width,
                height = bitmap.height
            )
            // Only the locked bytes are kept from the lock's result object.
            outputRgb = locked.lockedRgbByte
        }
        if (timingEnabled) {
            val now: Long = System.currentTimeMillis()
            android.util.Log.i(
                "chroma-smoke-timing",
                "highlight-chroma-lock took ${now - phaseCursorMs}ms"
            )
            phaseCursorMs = now
        }

        // Banding suppress against the input bytes.
        if (applyBandingSuppress && inputByteRgb != null) {
            // Runs last, so it smooths the output after both the cap and the lock.
            val smooth = NativeBridge.bandingSuppressorSrgbByte(
                inputSrgbByte = inputByteRgb,
                outputSrgbByte = outputRgb,
                width = bitmap.width,
                height = bitmap.height
            )
            // Its result replaces outputRgb, which is then reassembled into pixels.
            outputRgb = smooth.resultRgbByte
        }
        if (timingEnabled) {
            val now: Long = System.currentTimeMillis()
            android.util.Log.i(
                "chroma-smoke-timing",
                "banding-suppress took ${now - phaseCursorMs}ms"
            )
            phaseCursorMs = now
        }
        // Reassemble to ARGB, keeping the input alpha.
        val outputPixels = IntArray(pixelCount)
        threads.clear()
        if (pixelCount >= PARALLEL_MIN_PIXELS && maxThreads > 1) {
            val chunk = pixelCount / maxThreads
            var cursor = 0
            for (t in 0 until maxThreads - 1) {
                val start = cursor
                val end = cursor + chunk
                val thread = Thread {
                    for (i in start until end) {
                        // Masking undoes sign extension, so a stored -56 becomes 200 again.
                        val r = outputRgb[i * CHANNEL_COUNT_RGB + 0].toInt() and CHANNEL_BYTE_MASK
                        val g = outputRgb[i * CHANNEL_COUNT_RGB + 1].toInt() and CHANNEL_BYTE_MASK
                        val b = outputRgb[i * CHANNEL_COUNT_RGB + 2].toInt() and CHANNEL_BYTE_MASK
                        // Alpha always comes from the input pixel, since the render and the byte
                        // passes carry only RGB.
                        outputPixels[i] = Color.argb(Color.alpha(inputPixels[i]), r, g, b)
                    }
                }
                thread.start()
                threads.add(thread)
                cursor = end
            }
            for (i in cursor until pixelCount) {
                val r = outputRgb[i * CHANNEL_COUNT_RGB + 0].toInt() and CHANNEL_BYTE_MASK
                val g = outputRgb[i * CHANNEL_COUNT_RGB + 1].toInt() and CHANNEL_BYTE_MASK
                val b = outputRgb[i * CHANNEL_COUNT_RGB + 2].toInt() and CHANNEL_BYTE_MASK
                outputPixels[i] = Color.argb(Color.alpha(inputPixels[i]), r, g, b)
            }
            threads.forEach { it.join() }
        } else {
            for (i in 0 until pixelCount) {
            val r = outputRgb[i * CHANNEL_COUNT_RGB + 0].toInt() and CHANNEL_BYTE_MASK
            val g = outputRgb[i * CHANNEL_COUNT_RGB + 1].toInt() and CHANNEL_BYTE_MASK
            val b = outputRgb[i * CHANNEL_COUNT_RGB + 2].toInt() and CHANNEL_BYTE_MASK
            outputPixels[i] = Color.argb(Color.alpha(inputPixels[i]), r, g, b)
        }
        }
        // The output is always ARGB_8888 whatever config the input bitmap had.
        val outputBitmap = Bitmap.createBitmap(
            outputPixels,
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )

        // Covers the byte passes' remainder, reassembly and bitmap creation since the last timing
        // mark.
        markPhase("bitmap-out")

        // Ok status pairs the new bitmap with the native diagnostics and the chosen source
        // diagnostics.
        return BitmapSmokeResult(
            status = ChromaStatus.Kind.Ok.code,
            outputBitmap = outputBitmap,
            sourceDiagnostics = sourceDiagnostics,
            processDiagnostics = result.diagnostics,
            warning = ""
        )
    }

    /**
     * Builds the early-exit result for a failed preflight check: no bitmap, the caller-chosen
     * diagnostics, and the preflight status and reason passed through unchanged.
     */
    private fun blockedResult(
        sourceDiagnostics: NativeBridge.SourceColorDiagnostics,
        status: Int,
        warning: String
    ): BitmapSmokeResult {
        return BitmapSmokeResult(
            status = status,
            outputBitmap = null,
            sourceDiagnostics = sourceDiagnostics,
            // Did not render at all.
            processDiagnostics = null,
            warning = warning
        )
    }

    /**
     * Clamps to 0..1, then scales by 255 and truncates rather than rounds. For example, 0.5 gives
     * 127, 1.2 gives 255, and -0.1 gives 0.
     */
    internal fun floatSrgbToChannel8(value: Float): Int {
        val clamped = value.coerceIn(0.0f, 1.0f)
        // The outer clamp keeps the result within 0..255 after the float-to-int conversion.
        return (clamped * CHANNEL_MAX_8BIT).toInt().coerceIn(0, CHANNEL_MAX_8BIT.toInt())
    }

    /**
     * Runs `block(start, end)` once per chunk, splitting the range across
     * up to PARALLEL_MAX_THREADS - 1 worker threads plus the caller. Below
     * PARALLEL_MIN_PIXELS the whole range runs on the caller.
     */
    @Throws(InterruptedException::class)
    private inline fun parallelForPixels(
        pixelCount: Int,
        crossinline block: (start: Int, end: Int) -> Unit
    ) {
        val maxThreads = Math.min(Runtime.getRuntime().availableProcessors(), PARALLEL_MAX_THREADS)
        if (pixelCount < PARALLEL_MIN_PIXELS || maxThreads <= 1) {
            block(0, pixelCount)
            return
        }
        val chunk = pixelCount / maxThreads
        val threads = ArrayList<Thread>(maxThreads - 1)
        var cursor = 0
        for (t in 0 until maxThreads - 1) {
            val start = cursor
            val end = cursor + chunk
            val thread = Thread { block(start, end) }
            thread.start()
            threads.add(thread)
            cursor = end
        }
        // Caller handles the tail.
        block(cursor, pixelCount)
        threads.forEach { it.join() }
    }

    /**
     * Immutable outcome of one processing call. processDiagnostics is null only when preflight
     * blocked the call, and outputBitmap is set only on the Ok path.
     */
    data class BitmapSmokeResult(
        val status: Int,
        val outputBitmap: Bitmap?,
        val sourceDiagnostics: NativeBridge.SourceColorDiagnostics,
        val processDiagnostics: NativeBridge.ProcessDiagnostics?,
        val warning: String
    )
}
